/*
 * Shows the calculation details for one activity. It reads an activity id and price from the
 * launching Intent, builds the views, then fetches a CalcResult on a background task. The price is
 * shown at once as the B value. When the fetch returns, the A value, lucky number and entry list
 * are filled in. The list starts hidden, and the toggle row shows or hides it together with the
 * heading above it. Tapping a row opens the user page for that entry's name and uid.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.CalcEntry;
import com.api.model.Credentials;
import com.api.model.CalcResult;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.util.StatsTracker;
import com.millionaire.happybuy.R;

import java.util.List;

public class GoodsExistingResultActivity extends Activity implements View.OnClickListener {
    
    private static final String TAG = GoodsExistingResultActivity.class.getSimpleName();
    private FixedHeightListView listView;
    private ResultAdapter adapter;
    /**
     * Stays null until LoadResultTask returns a non-null result; refreshList only feeds the
     * adapter once it is set.
     */
    private CalcResult result;
    private LinearLayout contentFrame;
    
    /**
     * Set from the Intent extras in readIntent; activityId goes to the fetch and activityPrice to
     * the B value.
     */
    private String activityId = null;
    private int activityPrice = 0;
    
    private TextView aValue = null;
    private TextView bValue = null;
    private TextView resultValue = null;
    
    private TextView toggleButton = null;
    private LinearLayout toggleLayout = null;
    private LinearLayout mainTitleLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_existing_activity_layout);
        
        initTitleBar();
        
        // readIntent runs before initViews because the B value text is built from activityPrice.
        readIntent();
        
        initViews();
        
        // 获取数据
        LoadResultTask task = new LoadResultTask();
        // The empty array is only passed through; loadResult ignores its parameters and reads
        // activityId from the activity.
        task.execute(new Void[0]);
    }
    
    /**
     * A missing or empty id, or a price of zero or less, ends the screen. finish() does not return
     * from onCreate, so views are still built and the load still starts.
     */
    private void readIntent() {
        Intent intent = getIntent();
        activityId = intent.getStringExtra("activity_id");
        activityPrice = intent.getIntExtra("activity_price", 0);
        if (TextUtils.isEmpty(activityId) || activityPrice <= 0) {
            finish();
        }
    }
    
    private void initTitleBar() {
        TextView text = (TextView)findViewById(R.id.title);
        text.setText(R.string.happy_buy_calculate_detail_title);
        FrameLayout backButton = (FrameLayout) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void initViews() {
        
        mainTitleLayout = (LinearLayout) findViewById(R.id.main_title);
        aValue = (TextView) findViewById(R.id.a_value);
        toggleButton = (TextView) findViewById(R.id.btn_ex_a);
        toggleLayout = (LinearLayout) findViewById(R.id.btn_ex_a_layout);
        Drawable drawable = getResources().getDrawable(com.mtdl.dlpaysdk.R.drawable.ic_launcher);
        toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        toggleButton.setCompoundDrawablePadding(10);
        
        toggleLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // listView is created in refreshList, which initViews calls below, so a click
                // always finds it set.
                if (listView != null) {
                    // The visibility is read before it changes, and every branch below depends on
                    // this old value.
                    int visibility = listView.getVisibility();
                    // Example: if the list was VISIBLE, the list and title both become GONE, the
                    // text shows the "open" string and the launcher icon returns. If it was
                    // hidden, both show, the text shows "close" and the red up arrow appears.
                    listView.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                    mainTitleLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                    toggleButton.setText(visibility != View.VISIBLE ? R.string.happy_buy_cal_result_a_close :
                        R.string.happy_buy_cal_result_a_open);
                    Drawable drawable = visibility == View.VISIBLE ?
                            getResources().getDrawable(com.mtdl.dlpaysdk.R.drawable.ic_launcher) :
                            getResources().getDrawable(R.drawable.arrow_red_up);
                    toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    toggleButton.setCompoundDrawablePadding(10);
                }
            }
        });
        
        bValue = (TextView) findViewById(R.id.b_value);
        resultValue = (TextView) findViewById(R.id.result_value);
        
        // String.format turns the int into text, so a price of 10 shows as a grey "=" followed by
        // a red "10".
        bValue.setText(Html.fromHtml(String.format("<font color=\"#919191\">=</font><font color=\"#ff302d\">%s</font>",
                activityPrice)));
        contentFrame = (LinearLayout) findViewById(R.id.a_frame);
        refreshList();
    }
    
    /**
     * Builds the list and adapter lazily on the first call. Later calls only push the current
     * result's entries and redraw. It is called once from initViews with no result, which gives an
     * empty list, and again from showResult.
     */
    private void refreshList() {
        if (listView == null) {
            listView = new FixedHeightListView(this);
            listView.setVisibility(View.GONE);
            // The list is added to a LinearLayout, so addView gives it LinearLayout.LayoutParams,
            // and the cast below depends on that.
            contentFrame.addView(listView);
            LinearLayout.LayoutParams listLayout = 
                    (LinearLayout.LayoutParams) listView.getLayoutParams();
            // The params object is changed in place before the first layout, so the bottom margin
            // takes effect without calling setLayoutParams again.
            listLayout.setMargins(0, 0, 0, (int)getResources().getDimension(
                    R.dimen.list_botoom_margin));
        }
        
        if (adapter == null) {
            adapter = new ResultAdapter(this);
            listView.setAdapter(adapter);
        }
        
        if (result != null) {
            // The adapter keeps the result's own list reference. It does not make a copy.
            adapter.setItems(result.entries);
        }
        
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Rows carry their CalcEntry as the view tag, which getView sets. Any other view routed
        // here is ignored.
        Object tag = v.getTag();
        
        if (tag instanceof CalcEntry) {
            CalcEntry entry = (CalcEntry) tag;
            Intent intent = new Intent(this, UserCenterActivity.class);
            intent.putExtra("UserCenterActivity.KEY_USER_NAME", entry.name);
            intent.putExtra("UserCenterActivity.KEY_USER_ID", entry.uid);
            startActivity(intent);
        }
    }
    
    private class ResultAdapter extends BaseAdapter {  
        
        /**
         * Null until setItems is called; getCount then reports 0, so getItem and getView are not
         * asked for rows.
         */
        private List<CalcEntry> items;
        private Context context;
  
        public ResultAdapter(Context ctx) {
            this.context = ctx;
        }
        
        public void setItems(List<CalcEntry> items) {
            this.items = items;
        }
  
        @Override  
        public int getCount() {  
            return items != null ? items.size() : 0;
        }  
  
        @Override  
        public Object getItem(int position) {  
            return items.get(position);
        }  
  
        @Override  
        public long getItemId(int position) {  
            return position;  
        }  
  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
            if (convertView == null) {  
                convertView = LayoutInflater.from(context).inflate(R.layout.goods_existing_result_list_item, parent, false);  
            }  
            
            TextView date = (TextView) convertView.findViewById(R.id.date);
            TextView number = (TextView) convertView.findViewById(R.id.number);
            TextView name = (TextView) convertView.findViewById(R.id.name);
  
            CalcEntry entry = (CalcEntry) getItem(position);
            date.setText(entry.time);
            number.setText(entry.code);
            name.setText(entry.name);
            
            convertView.setTag(entry);
            convertView.setOnClickListener(GoodsExistingResultActivity.this);
  
            return convertView;  
        }  
    } 
    
    public class FixedHeightListView extends ListView {
        
        public FixedHeightListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // let the list take its full height inside the enclosing layout
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by two
            // to fit the remaining bits. With AT_MOST the ListView measures every row and reports
            // their total height.
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }
    
    /**
     * doInBackground runs off the main thread, and onPostExecute runs on it, so all view updates
     * happen in showResult.
     */
    private class LoadResultTask extends AsyncTask {

        protected Object doInBackground(Object[] params) {
            return loadResult((Void[]) params);
        }
        
        protected void onPostExecute(Object result) {
            showResult((CalcResult) result);
        }

        @Override
        protected void onPreExecute() {
        }
        
        protected CalcResult loadResult(Void ... params) {
            // The current session credentials are read on the background thread and sent with
            // activityId to ApiClient.
            Credentials cred = UserManager.getSession(GoodsExistingResultActivity.this);
            return ApiClient.getInstance().fetchCalcResult(cred,
                    activityId);
        }
        protected void showResult(CalcResult result) {
            // A null result leaves the screen as it is: the A value and result text stay unset and
            // the list stays empty.
            if (result != null) {
                GoodsExistingResultActivity.this.result = result;
                refreshList();
                
                if (aValue != null) {
                    String resultA = GoodsExistingResultActivity.this.result.resultA;
                    // An empty string or the literal text "null" means the value is not computed
                    // yet, so a placeholder string is shown in its place. The same rule applies to
                    // luckyNumber below.
                    resultA = TextUtils.isEmpty(resultA) || "null".equals(resultA) ? 
                            getString(R.string.happy_buy_cal_result_a_cal_ing) : resultA;
                    aValue.setText(Html.fromHtml(String.format("<font color=\"#919191\">=</font><font color=\"#ff302d\">%s</font>",
                            resultA)));
                }
                
                if (resultValue != null) {
                    String des = getString(R.string.happy_buy_cal_result_cal_des);
                    String luck = GoodsExistingResultActivity.this.result.luckyNumber;
                    luck = TextUtils.isEmpty(luck) || "null".equals(luck) ?
                            getString(R.string.happy_buy_cal_result_cal_des_2) : luck;
                    // Grey description text is followed by the red lucky number, or by the
                    // fallback string when there is no number yet.
                    resultValue.setText(Html.fromHtml(String.format("<font color=\"#919191\">%s</font><font color=\"#ff302d\">%s</font>",
                            des, luck)));
                }
            }
        }
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts in onResume and ends in onPause, so each visible period is counted
        // as one span.
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
