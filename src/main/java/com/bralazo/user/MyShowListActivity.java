/*
 * Hosts a MyShowHistoryView list of the user's show entries and routes taps by entry status:
 * statuses 1 and 8 go to a tips page shown once per entry or to the prize page, and statuses 2 and
 * 4 open the detail page. The list is refreshed on particular activity results, or after the tips
 * page through the pendingRefresh flag checked in onResume. Opening without a session starts
 * LoginActivity for a result with request code 0xff; returning with any result code but 4081 sends
 * the user to MainActivity.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.api.model.UserManager;
import com.api.model.detail.ProductItem;
import com.bralazo.MainActivity;
import com.bralazo.activity.ShowPrizeActivity;
import com.bralazo.activity.UserShowDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;

public class MyShowListActivity extends Activity {

    private static final String TAG = MyShowListActivity.class.getSimpleName();

    private FrameLayout listContent;
    /**
     * Built in code and added to the frame; refreshed at startup and after the results handled
     * below.
     */
    private MyShowHistoryView showList;

    /**
     * Set when the tips page is launched so onResume refreshes the list once on return.
     */
    private boolean pendingRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_show_list_activity_layout);

        initTitleBar();
        initList();
        // Runs after initList, so the list has already started its first refresh when login is
        // asked for.
        checkLogin();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        ImageLoader.loadImageWithRes(this, titleBar.getRightImage(), ThemeManager.getInstance().getTheme().getTitleBarTipsIcon(),  R.drawable.select_btn_tips_circles);
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.launch(MyShowListActivity.this, MyShowTipsActivity.class);
            }
        });
    }

    private void initList() {
        listContent = (FrameLayout) findViewById(R.id.list_content);
        showList = new MyShowHistoryView(this);
        listContent.addView(showList);
        showList.setOnItemClickListener(new MyShowHistoryView.ShowItemListener() {
            @Override
            public void onShowClick(ProductItem showItem) {
                onShowItemClick(showItem);
            }

            @Override
            public void onShowLongClick(ProductItem showItem) {
                // A long press on an entry with either highlight flag opens MainActivity at
                // BottomBarView's index; other entries act as a normal tap.
                if (showItem.status == ProductItem.HIGHLIGHT_FLAG_2
                        || showItem.status == ProductItem.HIGHLIGHT_FLAG_4) {
                    Intent intent = new Intent(MyShowListActivity.this, MainActivity.class);
                    intent.putExtra("extra_index", BottomBarView.getMainIndex(MyShowListActivity.this));
                    startActivity(intent);
                } else {
                    onShowItemClick(showItem);
                }
            }
        });
        showList.refresh();
    }

    private void checkLogin() {
        if (UserManager.getSession(this) == null) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(loginIntent, 0xff);
        }
    }

    private void onShowItemClick(ProductItem showItem) {
        int status = showItem.status;
        // Statuses other than 1, 8, 4 and 2 make the tap do nothing.
        if (1 == status || 8 == status) {
            Intent intent = null;
            int requestCode = 0;
            // The entry id is recorded right away, so the next tap on the same entry goes to
            // ShowPrizeActivity instead of the tips page.
            if (AppPreferences.shouldShowTip(this, String.valueOf(showItem.id))) {
                // the list is refreshed in onResume after the tips page
                pendingRefresh = true;
                // A negative request code makes startActivityForResult return no result, which is
                // why pendingRefresh drives the refresh.
                requestCode = -1;
                intent = new Intent(this, MyShowTipsActivity.class);
                AppPreferences.addShowTip(this, String.valueOf(showItem.id));
            } else {
                intent = new Intent(this, ShowPrizeActivity.class);
            }
            int goodsId = (int) showItem.gid;
            int term = (int) showItem.term;
            // Both target pages get the same goods id and term extras, cast from the item's fields
            // to int.
            intent.putExtra("ShowPrizeActivity.KEY_GOODS_ID", goodsId);
            intent.putExtra("ShowPrizeActivity.KEY_GOODS_TERM", term);
            startActivityForResult(intent, requestCode);
        } else if (4 == status || 2 == status) {
            long aid = showItem.id;
            Intent intent = new Intent(this, UserShowDetailActivity.class);
            intent.putExtra("KEY_SHOW_ID", aid);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the prize page; a result of 65281 clears any pending refresh and
        // refreshes now.
        if (requestCode == 0 && resultCode == 65281) {
            pendingRefresh = false;
            if (showList != null) {
                showList.refresh();
            }
        } else if (requestCode == 255) {
            // Request code 255 is the login started by checkLogin as 0xff; 4081 refreshes the
            // list, and any other result leaves for MainActivity.
            if (resultCode == 4081) {
                pendingRefresh = false;
                if (showList != null) {
                    showList.refresh();
                }
            } else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("extra_index", BottomBarView.getMainIndex(this));
                startActivity(mainIntent);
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
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);

        // Cleared before refreshing so each trip to the tips page triggers one refresh.
        if (pendingRefresh) {
            pendingRefresh = false;
            if (showList != null) {
                showList.refresh();
            }
        }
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
