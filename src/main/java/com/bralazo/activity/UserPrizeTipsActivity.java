/*
 * Shows a credit amount taken from the ProgressObservable in ObservableRegistry and offers links
 * onward, reporting to EventReporter that the prompt was shown. The credit and a show id are read
 * once at creation. Each click on a handled view finishes the screen. The go button first opens
 * that show in UserShowDetailActivity with the guide flag set, and the credit detail link first
 * opens IntegrationDetailActivity.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.ProgressObservable;
import com.bralazo.user.IntegrationDetailActivity;
import com.bralazo.util.EventReporter;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.AspectRatioImageView;
import com.millionaire.happybuy.R;

public class UserPrizeTipsActivity extends Activity implements View.OnClickListener {
    private static final String logTag = UserPrizeTipsActivity.class.getSimpleName();

    /**
     * Taken from observer.total; stays 0 when no ProgressObservable is registered.
     */
    private int credit;
    /**
     * Taken from observer.progress; 0 means the go button only closes this screen.
     */
    private int showId;

    private TextView prizeCreditView;
    private TextView creditDetailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_prize_tips_layout);

        // Read once here; later changes to the observable are not reflected on this screen.
        ProgressObservable observer = ObservableRegistry.getInstance().get(ProgressObservable.class);
        if (observer != null) {
            credit = observer.total;
            showId = observer.progress;
        }

        prizeCreditView = (TextView) findViewById(R.id.prize_credit);
        prizeCreditView.setText(String.valueOf(credit));

        creditDetailView = (TextView) findViewById(R.id.credit_detail);
        creditDetailView.setOnClickListener(this);

        AspectRatioImageView go = (AspectRatioImageView) findViewById(R.id.go);
        go.setOnClickListener(this);

        // The close view's id comes from another package's R class rather than this app's.
        ImageView close = (ImageView) findViewById(com.easemob.easeui.R.id.close);
        close.setOnClickListener(this);

        EventReporter.reportShowPrizeSuccessTipsShow(this);
    }

    @Override
    public void onClick(View v) {
        // The go view is matched by id and the credit link by reference; the close view matches
        // neither branch and just finishes.
        if (v.getId() == R.id.go) {
            if (showId != 0) {
                Intent intent = new Intent(this, UserShowDetailActivity.class);
                intent.putExtra(UserShowDetailActivity.EXTRA_SHOW_GUIDE, true);
                // Cast to long because UserShowDetailActivity reads this extra with getLongExtra,
                // which returns its default 0 for an int value.
                intent.putExtra(UserShowDetailActivity.KEY_SHOW_ID, (long) showId);
                startActivity(intent);

                EventReporter.reportShowPrizeSuccessTipsOkClick(this);
            }
        } else if (v == creditDetailView) {
            startActivity(new Intent(this, IntegrationDetailActivity.class));
        }
        // Reached on every click, including go when showId is 0.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
