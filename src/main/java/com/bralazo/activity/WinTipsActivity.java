/*
 * Shows a win notice screen whose description comes from the "KEY_GOODSEDS" string extra, read
 * both when the activity is created and when a new intent is delivered to it. The close button
 * only finishes the screen, while the go button opens the win history and then finishes.
 * Statistics tracking starts in onResume and ends in onPause, so each visible stretch of the
 * screen is bracketed by one start and one end call.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.user.UserWinHistoryActivity;
import com.bralazo.util.StatsTracker;
import com.millionaire.happybuy.R;

public class WinTipsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = WinTipsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win_tips_layout);
        ImageView closeBt = (ImageView) findViewById(com.easemob.easeui.R.id.close);
        ImageView goBt = (ImageView) findViewById(R.id.go);
        closeBt.setOnClickListener(this);
        goBt.setOnClickListener(this);
        handleIntent(getIntent());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.easemob.easeui.R.id.close) {
            finish();
        } else if (v.getId() == R.id.go) {
            openWinHistory();
        }
    }

    /**
     * Makes the description visible and keeps only the text after the last full-width exclamation
     * mark, falling back to the last ASCII one; with neither, the whole text is kept. For example
     * "Congratulations!Phone" displays the label followed by "Phone".
     */
    public void showGoods(String goodsDes) {
        TextView desTV = (TextView) findViewById(R.id.goods_des);
        desTV.setVisibility(View.VISIBLE);
        int startIndex = goodsDes.lastIndexOf("！");
        if (startIndex == -1) {
            startIndex = goodsDes.lastIndexOf("!");
        }
        if (startIndex != -1) {
            goodsDes = goodsDes.substring(startIndex + 1);
        }
        desTV.setText(getResources().getString(R.string.happy_buy_winner_get_goods_lable) + goodsDes);
    }

    private void openWinHistory() {
        startActivity(new Intent(this, UserWinHistoryActivity.class));
        // Finishing here takes the notice off the back stack, so Back from the history does not
        // return to it.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        handleIntent(intent);
    }

    /**
     * A null intent finishes the screen; an intent without the extra leaves the description view
     * as the layout set it.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            try {
                String goodsName = intent.getStringExtra("KEY_GOODSEDS");
                if (goodsName != null) {
                    showGoods(goodsName);
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

}
