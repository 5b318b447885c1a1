/*
 * Shows a list screen whose title bar has a camera button on the right. Clicking it opens the
 * login screen when there is no session, or the user's win history otherwise. The list view is
 * configured with a target user id of 0.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.api.model.UserManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.LuckyShowListView;
import com.bralazo.user.UserWinHistoryActivity;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;

/**
 * 晒单
 */
public class ShowActivity extends Activity implements View.OnClickListener {


    private LuckyShowListView listView;
    private View backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        setupTitleBar();
        setupList();
    }

    private void setupTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_title_show_main_title)
                .setRightImage(R.drawable.ic_camera_white).setOnRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The session is checked on each click rather than at setup, so a login
                        // made later takes effect without rebuilding the title bar.
                        if (UserManager.getSession(ShowActivity.this) == null) {
                            ActivityLauncher.launch(ShowActivity.this, LoginActivity.class);
                        } else {
                            ActivityLauncher.launch(ShowActivity.this, UserWinHistoryActivity.class);
                        }
                    }
                });
    }

    private void setupList() {
        listView = (LuckyShowListView) findViewById(R.id.show_list);
        // Passes 0 as the target user id; how that shapes the list's contents is up to
        // LuckyShowListView.
        listView.setTargetUserId(0L);
    }

    @Override
    public void onClick(View v) {
        if (v == backView)
            finish();
    }


}
