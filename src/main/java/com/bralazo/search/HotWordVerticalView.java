/*
 * Wraps hot search words into stacked horizontal rows, each kept narrower than the screen width
 * minus the side margins. setWords first detaches every existing row and word view into two pools,
 * and tops up the word pool with new TextViews when needed. It then fills rows greedily using
 * measured text widths and starts a new row whenever the running width reaches the limit. Rows and
 * word views are reused across calls rather than recreated.
 */
package com.bralazo.search;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;
import com.bralazo.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class HotWordVerticalView extends LinearLayout {

    private List<TextView> wordViews = new ArrayList<TextView>();
    private List<LinearLayout> recycledRows = new ArrayList<LinearLayout>();
    /**
     * Computed once from the display width minus the side margin on both sides; later size changes
     * are not reflected.
     */
    private int maxRowWidth;
    private int itemHeight;
    private int sidePadding;
    private int itemMargin;
    private int itemPadding;
    /**
     * Given to word views only at creation, so set it before setWords creates them.
     */
    private OnClickListener clickListener;

    public HotWordVerticalView(Context context) {
        this(context, null);
    }

    public HotWordVerticalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotWordVerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(VERTICAL);
        itemMargin = getResources().
                getDimensionPixelOffset(R.dimen.search_hot_word_margin);
        itemPadding = getResources().
                getDimensionPixelOffset(R.dimen.search_hot_word_padding);
        itemHeight = getResources().
                getDimensionPixelOffset(R.dimen.search_hot_word_height);
        sidePadding = getResources().getDimensionPixelOffset(R.dimen.content_horizontal_margin);
        maxRowWidth = getResources().getDisplayMetrics().widthPixels - sidePadding * 2;
    }

    public void setHotWordClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    private TextView createWordView() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.
                WRAP_CONTENT, itemHeight);
        lp.rightMargin = itemMargin;

        TextView tv = new TextView(getContext());
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(itemPadding, 0, itemPadding, 0);
        tv.setFocusableInTouchMode(false);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().
                getDimensionPixelSize(R.dimen.normal_content_size_level_6));
        tv.setTextColor(getResources().getColor(R.color.text_black_color));
        tv.setOnClickListener(clickListener);
        UiUtils.setBackgroundCompat(tv, getResources().
                getDrawable(R.drawable.solid_gray_10_f3));

        return tv;
    }

    private LinearLayout obtainRow() {
        LinearLayout wordLayout;
        if (!recycledRows.isEmpty()) {
            // Reused rows keep the layout parameters they were created with.
            wordLayout = recycledRows.remove(0);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.
                    MATCH_PARENT, getResources().
                    getDimensionPixelOffset(R.dimen.search_hot_word_layout_height));
            // These side margins match the padding removed from maxRowWidth, so rows fit inside
            // the measured limit.
            lp.leftMargin = sidePadding;
            lp.rightMargin = sidePadding;
            wordLayout = new LinearLayout(getContext());
            wordLayout.setLayoutParams(lp);
            wordLayout.setGravity(Gravity.CENTER_VERTICAL);
        }
        return  wordLayout;
    }

    public void setWords(List<String> words) {
        int count = getChildCount();
        LinearLayout wordLayout;
        TextView wordView;
        // Each row's words return to the word pool and the row itself to the row pool, leaving
        // empty rows and free views for the layout pass.
        for(int i = 0; i < count; i++){
            wordLayout = (LinearLayout) getChildAt(i);
            recycledRows.add(wordLayout);
            int countView = wordLayout.getChildCount();
            for (int j = 0; j < countView; j++) {
                wordView = (TextView) wordLayout.getChildAt(j);
                wordViews.add(wordView);
            }
            wordLayout.removeAllViews();
        }
        removeAllViews();

        if(wordViews.size() < words.size()) {
            for(int i= wordViews.size(); i < words.size(); i ++ ) {
                wordView = createWordView();
                wordViews.add(wordView);
            }
        }

        // Wrap words into a new row once the row width would be exceeded
        Paint paint;
        float textWidth;
        float measureWidth = 0;
        // A first row is added even when words is empty.
        wordLayout = obtainRow();
        addView(wordLayout);
        for(String word : words){
            wordView = wordViews.remove(0);
            wordView.setText(word);
            paint = wordView.getPaint();
            textWidth = paint.measureText(word);
            // Estimated width is the text plus horizontal padding; the trailing margin is added to
            // the running total.
            float width = itemPadding * 2 + textWidth;
            measureWidth += width + itemMargin;
            // For example, with maxRowWidth 1000, padding 20, margin 10 and text widths of 300,
            // the totals run 350 and then 700. The third word brings the total to 1050, so it
            // moves to a new row whose total restarts at 350.
            if (measureWidth < maxRowWidth) {
                wordLayout.addView(wordView);
            }else {
                wordLayout = obtainRow();
                wordLayout.addView(wordView);
                addView(wordLayout);
                measureWidth = width + itemMargin;
            }
        }
    }
}
