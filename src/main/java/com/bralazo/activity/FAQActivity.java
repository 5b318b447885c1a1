/*
 * Shows frequently asked questions as an expandable list, in which each question opens to its
 * answer, with both loaded from string-array resources. onCreate calls setupLayout and then
 * initViews. initList fills the questions and answers fields before it creates the adapter, which
 * reads those arrays directly from the FAQActivity it was given as context. Protected hooks for
 * the layout, title and arrays let a subclass change the content. The adapter collapses the
 * previously expanded group whenever another one expands, and reports each expansion to an
 * optional listener.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.util.EventReporter;
import com.bralazo.util.StatsTracker;
import com.millionaire.happybuy.R;

public class FAQActivity extends Activity {

    /**
     * Used as the page name for StatsTracker in onResume and onPause.
     */
    private final static String TAG = FAQActivity.class.getSimpleName();
    private ExpandableListAdapter adapter;
    private ExpandableListView listView;
    /**
     * questions[i] pairs with answers[i]; answers needs at least as many entries as questions,
     * because the child of group i reads answers[i].
     */
    private String[] questions;
    private String[] answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        initViews();
        EventReporter.reportFaqShow(this);
    }

    protected void setupLayout() {
        setContentView(R.layout.faq_activity_layout);
    }

    protected void initViews() {
        initHeader();
        initList();
    }

    protected void initHeader() {
        ((TextView) findViewById(R.id.title)).setText(getPageTitle());
        ((FrameLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected String getPageTitle() {
        return getString(R.string.happy_buy_questions);
    }

    /**
     * The arrays must be assigned before the adapter is set, because the list asks getGroupCount,
     * which reads questions.
     */
    protected void initList() {
        listView = (ExpandableListView) findViewById(R.id.question_list);
        // Removes the built-in group arrow; each group view shows its own up or down indicator
        // image instead.
        listView.setGroupIndicator(null);
        questions = getQuestions();
        answers = getAnswers();
        adapter = new FaqListAdapter(this, listView);
        listView.setAdapter(adapter);
    }

    protected String[] getQuestions() {
        return getResources().getStringArray(R.array.more_questions);
    }

    protected String[] getAnswers() {
        return getResources().getStringArray(R.array.more_answers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }

    /**
     * Takes effect only after initList has created the adapter; before that, adapter is null and
     * the call does nothing.
     */
    public void setOnGroupSelectListener(OnGroupSelectListener listener) {
        if (adapter != null && adapter instanceof FaqListAdapter) {
            ((FaqListAdapter) adapter).setOnGroupSelectListener(listener);
        }
    }

    public interface OnGroupSelectListener {

        public void onGroupSelected(int groupSelected);

    }

    /**
     * Although it is static, it casts context to FAQActivity to read the arrays, so context must
     * be a FAQActivity or a subclass of it.
     */
    public static class FaqListAdapter implements ExpandableListAdapter {

        private Context context;
        private ExpandableListView listView;
        /**
         * -1 means no group has been expanded yet.
         */
        int expandedGroup = -1;

        protected OnGroupSelectListener listener = null;

        public void setOnGroupSelectListener(OnGroupSelectListener newListener) {
            this.listener = newListener;
        }

        public FaqListAdapter(Context context, ExpandableListView listView) {
            this.context = context;
            this.listView = listView;
        }

        /**
         * Observers are ignored because the question and answer arrays do not change after
         * initList.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getGroupCount() {
            return ((FAQActivity) context).questions.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each question has exactly one child, its answer.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * A new view gets a fresh holder stored as its tag; the tag read below then serves both
         * new and recycled views.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.faq_list_group_view, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.questionText = (TextView) convertView.findViewById(R.id.question_text);
                viewHolder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.questionText.setText(((FAQActivity) context).questions[groupPosition]);
            // The up arrow shows an expanded group and the down arrow a collapsed one.
            int resId = isExpanded ? R.drawable.icon_arrow_up_default :
                    R.drawable.icon_arrow_down_default;
            viewHolder.indicator.setBackgroundResource(resId);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.faq_list_child_view, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.answerText = (TextView) convertView.findViewById(R.id.answer_text);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.answerText.setText(((FAQActivity) context).answers[groupPosition]);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Always false, even when the questions array is empty.
            return false;
        }

        /**
         * For example, with group 0 open, expanding group 2 collapses 0 and records 2, so only one
         * answer stays open. Re-expanding the recorded group collapses nothing.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            if (expandedGroup != -1 && expandedGroup != groupPosition) {
                listView.collapseGroup(expandedGroup);
            }
            expandedGroup = groupPosition;
            if (listener != null) {
                listener.onGroupSelected(groupPosition);
            }
        }

        /**
         * expandedGroup is not reset here, so after a manual collapse, the next expansion of
         * another group calls collapseGroup on an already collapsed group.
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }

        /**
         * Group views fill questionText and indicator, and child views fill only answerText.
         */
        private static class ViewHolder {
            public TextView questionText;
            public TextView answerText;
            public ImageView indicator;
        }
    }

}
