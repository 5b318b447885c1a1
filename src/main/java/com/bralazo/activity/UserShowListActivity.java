/*
 * Hosts a LuckyShowListView that fills the root layout, configures it from two int intent extras,
 * and reports that the screen was shown.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.bralazo.user.LuckyShowListView;
import com.bralazo.util.EventReporter;
import com.bralazo.util.StatsTracker;
import com.millionaire.happybuy.R;

public class UserShowListActivity extends Activity {
    private static final String logTag = UserShowListActivity.class.getSimpleName();
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_show_list);

        initView();

        EventReporter.reportUserShaidanShow(this);
    }

    private void initView() {
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);

        // The goods_id extra is passed on as the target user id; a missing extra gives 0.
        int userId = getIntent().getIntExtra("goods_id", 0);
        // Defaults to 0 when the extra is absent.
        int escaped = getIntent().getIntExtra("active_code", 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LuckyShowListView view = new LuckyShowListView(this);
        // The active code is set before the view is added to the layout; the target user id is set
        // only after that.
        view.setActiveCode(escaped);
        rootLayout.addView(view, params);

        view.setTargetUserId(userId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end and session start and end are paired across onResume and onPause,
        // with the class name as the page name.
        StatsTracker.trackPageStart(logTag);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(logTag);
        StatsTracker.endSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
