/*
 * Shows an order's numbers in a grid, under the goods title and a line with the count, all taken
 * first from the launching Intent. When fewer numbers arrive than the order count, or when the
 * title bar's right button is tapped, a LoadNumbersTask fetches them in the background with the
 * user's session. Back on the main thread, the task either puts the new list into the adapter and
 * updates the count, or shows an error message and a contact link. Page and session tracking run
 * from onResume to onPause.
 */
package com.bralazo.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.api.net.ApiClient;
import com.api.model.Credentials;
import com.api.model.UserManager;
import com.bralazo.util.DialogUtils;
import com.bralazo.util.SupportUtils;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.TitleBar;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class CheckNumberActivity extends Activity {

    /**
     * This initial empty list is replaced in readIntentExtras by the Intent's list, which can be
     * null; the adapter's getCount treats null as an empty grid.
     */
    private List<String> numbers = new ArrayList<String>();
    /**
     * Defaults to 0 when the extra is missing, so a missing count never triggers a reload.
     */
    private int orderNumberCount;
    private long orderId;
    private String activityId;

    private GridView numberList;
    private TextView goodsTitle;
    private TextView countText;
    private String title;
    /**
     * A value of 0 means no term prefix is shown before the title.
     */
    private long term;
    private TextView errorMessage;
    private TextView contactUs;
    private NumberAdapter adapter;

    private static final String TAG = CheckNumberActivity.class
            .getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_number);
        // Must run before initViews, which reads title, term, count and numbers. A task started
        // here reports back only after onCreate returns, because onPostExecute is posted to the
        // main thread, so the views it touches already exist.
        readIntentExtras();
        initViews();
    }

    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setRightText(R.string.happy_buy_check_num_refresh)
                .setRightVisible(View.VISIBLE)
                .setOnRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap starts a new task with its own progress dialog, using the ids
                        // read from the Intent.
                        new LoadNumbersTask(activityId, orderId).execute();
                    }
                });

        goodsTitle = (TextView) findViewById(R.id.goods_title);
        countText = (TextView) findViewById(R.id.count);

        // With term 12, the title is the term format filled with 12, followed by the title; with
        // 0, the title alone is shown.
        if (term != 0) {
            String titile2 = String.format(getResources().getString(
                    R.string.happy_buy_format_term), term)
                    + title;
            goodsTitle.setText(titile2);
        } else {
            goodsTitle.setText(title);
        }
        showCostText(orderNumberCount);

        numberList = (GridView) findViewById(R.id.number_list);
        // The adapter keeps the same list reference as the activity until a load hands it a new
        // one.
        adapter = new NumberAdapter(numbers);
        numberList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        errorMessage = (TextView) findViewById(R.id.error_message);

        contactUs = (TextView) findViewById(R.id.contact_us);
        contactUs.setText(Html
                .fromHtml(getString(R.string.happy_buy_check_num_contact_us)));
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportUtils.contactSupportQq(CheckNumberActivity.this);
            }
        });
    }

    /**
     * The format string gets the theme colour as hex and the count, and is rendered as HTML. At
     * start the count is the order's count; after a successful load it is the size of the loaded
     * list.
     */
    private void showCostText(int count) {
        String text = String.format(getResources().getString(
                R.string.happy_buy_winner_view_user_cost_des_text1), ThemeManager.getInstance()
                .getTheme().getThemeColorHex(), count);
        countText.setText(Html.fromHtml(text));
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        numbers = intent.getStringArrayListExtra("KEY_LIST");
        title = intent.getStringExtra("KEY_TITLE");
        term = intent.getLongExtra("KEY_TERM", 0);
        orderNumberCount = intent.getIntExtra("KEY_ORDER_NUMBER_COUNT", 0);
        orderId = intent.getLongExtra("KEY_ORDER_ID", 0);
        activityId = intent.getStringExtra("KEY_ACTIVITY_ID");

        // Fewer numbers were passed in than the order holds, so reload them
        if ((numbers == null ? 0 : numbers.size()) < orderNumberCount) {
            // For example, 3 numbers passed for an order of 5 starts a load; a null list with a
            // count of 0 does not.
            new LoadNumbersTask(activityId, orderId).execute();
        }
    }

    private class NumberAdapter extends BaseAdapter {
        private List<String> numbers;

        public NumberAdapter(List<String> numbers) {
            this.numbers = numbers;
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
         */
        public void setNumbers(List<String> numbers) {
            this.numbers = numbers;
        }

        @Override
        public int getCount() {
            return numbers == null ? 0 : numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as a TextView; a new one is created only when none is
            // given.
            if (convertView == null) {
                convertView = new TextView(CheckNumberActivity.this);
            }
            TextView tv = (TextView) convertView;
            String text = numbers.get(position);
            tv.setText(text);
            return tv;
        }
    }

    private class LoadNumbersTask extends AsyncTask<Void, Void, List<String>> {

        private String activityId;
        private long orderId;
        private ProgressDialog asyncProgressDialog = null;

        public LoadNumbersTask(String activityId, long orderId) {
            this.activityId = activityId;
            this.orderId = orderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            asyncProgressDialog = new ProgressDialog(CheckNumberActivity.this);
            asyncProgressDialog
                    .setMessage(getText(R.string.happy_buy_progress_dlg_loading));
            asyncProgressDialog.show();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Runs off the main thread, so it may read the session and call the network, but must
            // not touch views.
            Credentials session = UserManager
                    .getSession(CheckNumberActivity.this);
            List<String> list = ApiClient.getInstance().fetchNumbers(
                    session, activityId, orderId);
            return list;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            onNumbersLoaded(result);
        }

        /**
         * A null or empty result counts as failure: the error views are shown and the grid keeps
         * its previous list and count.
         */
        protected void onNumbersLoaded(List<String> loadedNumbers) {
            // Once the activity is destroyed its dialog window is gone, and dismiss() throws;
            // dismissDialog drops that.
            if (asyncProgressDialog != null && asyncProgressDialog.isShowing()) {
                DialogUtils.dismissDialog(asyncProgressDialog);
            }
            // Apart from its dialog, a finishing activity is left untouched.
            if (isFinishing()) {
                return;
            }
            if (loadedNumbers == null || loadedNumbers.size() == 0) {
                errorMessage.setVisibility(View.VISIBLE);
                contactUs.setVisibility(View.VISIBLE);
            } else {
                errorMessage.setVisibility(View.GONE);
                contactUs.setVisibility(View.GONE);
                // The activity's list, the adapter's list and the count text are all switched to
                // the loaded list together.
                numbers = loadedNumbers;
                adapter.setNumbers(numbers);
                adapter.notifyDataSetChanged();
                showCostText(numbers.size());
            }
            super.onPostExecute(loadedNumbers);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the page-end and session-end calls in onPause, so each visible period is
        // tracked once.
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }

}
