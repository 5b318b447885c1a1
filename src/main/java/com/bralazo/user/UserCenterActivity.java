/*
 * Shows a user's public center page. The header uses the name, id and avatar from the intent, and
 * the user's level comes from a public-profile request. Below it, three tabs show purchase
 * history, win history and the show list. Each tab page is created on first use, kept in the
 * content frame, and reloaded with the current user id whenever it is shown. The profile request
 * runs as a single AsyncTask: onStop cancels it, onStart restarts it if it was cancelled, and
 * onNewIntent reloads everything for the new user.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.bralazo.level.LevelBrief;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.TabSelectView;
import com.millionaire.happybuy.R;

public class UserCenterActivity extends Activity implements View.OnClickListener {

    private static final String logTag = UserCenterActivity.class
            .getSimpleName();

    private TabSelectView tabSelectView;

    private LinearLayout frameProfile;

    private LinearLayout contentFrame;

    private UserProfileBanner headerView;

    private BuyHistoryView buyListPage;

    private WinHistoryView luckyListPage;

    private UserShowListView showListPage;

    private int selectedTab;

    private String userName;

    private String userId;

    private String userAvatar;

    /**
     * Only the latest profile task is kept, so one can be cancelled or restarted before another
     * begins.
     */
    private LoadProfileTask profileTask;

    private TabSelectView.OnItemSelectListener tabSelectListener = new TabSelectView.OnItemSelectListener() {

        @Override
        public void onSelect(int position) {
            // Reselecting a tab is not ignored, so it reloads that page.
            selectedTab = position;
            showTab(selectedTab);
        }

        @Override
        public void onClick(int position) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        // The intent is read before the views are built, so the header starts with the passed user
        // info. The profile task started here delivers its result in onPostExecute, which runs
        // after onCreate on the main thread, so headerView exists by then.
        readIntent(getIntent());
        initViews();
    }

    private void readIntent(Intent intent) {
        if (intent != null) {
            userName = intent
                    .getStringExtra("UserCenterActivity.KEY_USER_NAME");
            userId = intent.getStringExtra("UserCenterActivity.KEY_USER_ID");
            userAvatar = intent
                    .getStringExtra("UserCenterActivity.KEY_USER_AVATAR");

            loadProfile();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
        // A new intent for an existing instance refreshes the header and returns to the first tab,
        // whose page then reloads with the new userId.
        headerView.setUserInfo(userName, userId, userAvatar);
        tabSelectView.select(0);
    }

    private void initViews() {
        frameProfile = (LinearLayout) findViewById(R.id.frame_profile);
        frameProfile.setBackgroundColor(ThemeManager.getInstance().getTheme()
                .getThemeColor());
        tabSelectView = (TabSelectView) findViewById(R.id.tab);
        contentFrame = (LinearLayout) findViewById(R.id.frame_content);
        initHeader();
        initTabs();
    }

    private void initHeader() {
        headerView = new UserProfileBanner(this);
        headerView.setUserInfo(userName, userId, userAvatar);
        frameProfile.addView(headerView);
    }

    private void initTabs() {
        tabSelectView.setOnItemSelectListener(tabSelectListener);
        tabSelectView.initItemWithThemeColor(new int[] {
                R.string.happy_buy_me_buy_list, R.string.happy_buy_me_lucky_list,
                R.string.happy_buy_user_show_list });
        tabSelectView.select(0);
        tabSelectView.setDividerVisibility(View.VISIBLE);
    }

    private void showTab(int position) {
        // All pages are hidden first, so only the selected one stays visible. A page is created
        // and added once, then reused.
        hideAllPages();

        switch (position) {
        case 0:
            if (buyListPage == null) {
                buyListPage = new BuyHistoryView(this);
                contentFrame.addView(buyListPage, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // The uid is set again on every show, because onNewIntent can change userId after a
            // page has been created.
            buyListPage.setUid(userId);
            buyListPage.reload();
            buyListPage.setVisibility(View.VISIBLE);
            break;
        case 1:
            if (luckyListPage == null) {
                luckyListPage = new WinHistoryView(this);
                contentFrame.addView(luckyListPage, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            luckyListPage.setUid(userId);
            luckyListPage.refresh();
            luckyListPage.setVisibility(View.VISIBLE);
            break;
        case 2:
            if (showListPage == null) {
                showListPage = new UserShowListView(this);
                contentFrame.addView(showListPage, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            showListPage.setUid(userId);
            showListPage.refresh();
            showListPage.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    private void hideAllPages() {
        if (buyListPage != null) {
            buyListPage.setVisibility(View.GONE);
        }

        if (luckyListPage != null) {
            luckyListPage.setVisibility(View.GONE);
        }

        if (showListPage != null) {
            showListPage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A task that onStop cancelled is restarted when the activity comes back, so the level
        // still gets filled in.
        if (profileTask != null && profileTask.isCancelled()) {
            loadProfile();
        }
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
        cancelProfileTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 接口调用
    private void loadProfile() {
        // Any earlier task is cancelled first, and a cancelled AsyncTask does not run
        // onPostExecute. Only the newest request updates the header.
        cancelProfileTask();
        profileTask = new LoadProfileTask();
        profileTask.execute();
    }

    private void cancelProfileTask() {
        if (profileTask != null) {
            profileTask.cancel(true);
        }
    }

    private class LoadProfileTask extends
            AsyncTask<Void, Void, ApiResult> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            applyProfile(result);
        }

        protected ApiResult loadInBackground(Void... params) {
            ApiResult result;
            Credentials credentials = UserManager
                    .getSession(UserCenterActivity.this);
            // With a session, the viewer's user and token go with the request. Without one, the
            // same profile is requested with nulls for both.
            if (credentials != null) {
                result = ApiService.getPublicProfile(credentials.getUser(),
                        credentials.getToken(), userId);
            } else {
                result = ApiService.getPublicProfile(null, null, userId);
            }
            return result;
        }

        protected void applyProfile(ApiResult result) {
            // Only the level badge is updated. A failed or null result leaves the header as it
            // was.
            if (result != null && result.isSuccess()) {

                LevelBrief profile = (LevelBrief) result.data;
                headerView.setLevel(profile.level, profile.levelIcon,
                        profile.levelIconBig);
            }

        }
    }
}
