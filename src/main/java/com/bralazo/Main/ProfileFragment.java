/*
 * Shows the profile tab: a login header above a menu list filled from a background config load,
 * with a hidden title bar whose settings button opens the settings screen. UserInfoManager
 * notifications, and each onResume, refresh the integration tip from the current user info. Until
 * the menu arrives the adapter shows twelve invisible placeholder rows with dividers turned off;
 * showMenu fills the shared menu list and restores the divider height. Member info sets the
 * withdraw preference from a server check.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.api.model.CategoryPage;
import com.api.model.Credentials;
import com.api.model.MenuItem;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ConfigManager;
import com.api.net.HttpRequester;
import com.api.net.UserInfoManager;
import com.bralazo.activity.SettingActivity;
import com.bralazo.cart.TipsManager;
import com.bralazo.message.UserSyncTask;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginStatusView;
import com.bralazo.user.MineItemView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ProfileFragment extends BaseFragment implements View.OnClickListener, Observer {
    private MenuAdapter adapter;
    private ListView listView;
    private TitleBar titleBar;
    private LoginStatusView loginView;
    private int dividerHeight;
    /**
     * The same list instance is handed to the adapter in showMenu, so changes made here are what
     * the adapter draws.
     */
    private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    // 当前活跃的请求任务
    LoadMenuTask loadTask;

    public ProfileFragment(Activity context) {
        super(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.debug("ProfileFragment", "onCreate ProfileFragment......");
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy.
        UserInfoManager.getInstance().addObserver(this);
    }

    @Nullable
    @Override
    public View createView(Context inflater) {
        rootView = LayoutInflater.from(inflater).inflate(R.layout.user_page, null);
        listView = (ListView) rootView.findViewById(R.id.list);
        titleBar = (TitleBar) rootView.findViewById(R.id.titlebar);
        titleBar.setRightImageVisible(View.VISIBLE)
                .setRightVisible(View.VISIBLE).setOnRightClickListener(this);
        titleBar.setVisibility(View.GONE);
        ImageLoader.loadImageWithRes(getContext(), titleBar.getRightImage(),
                ThemeManager.getInstance().getTheme().getTitleBarSettingIcon(), R.drawable.icon_setting);
        initView();
        return rootView;
    }

    /**
     * 初始化导航列表
     */
    private void initView() {
        loginView = new LoginStatusView(getContext());
        adapter = new MenuAdapter(getContext());
        // 添加头部
        listView.addHeaderView(loginView);
        listView.setAdapter(adapter);
        // The list's own divider height is saved and set to zero while placeholders show; showMenu
        // puts it back once a menu result arrives.
        dividerHeight = listView.getDividerHeight();
        listView.setDividerHeight(0);
        UserManager.getInstance().refreshUserInfo(getContext());
        loadMenu();
        loadMemberInfo();
    }

    private void loadMemberInfo() {
        Credentials credentials = UserManager.getSession(getContext());
        // Without a session the withdraw flag is stored false; a server reply stores true only
        // when data.on equals 1, and a failed request stores true.
        if (credentials == null) {
            AppPreferences.setWithdrawStatus(getContext(), false);
        } else {
            ApiService.checkWithdrawOn(credentials, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A missing data object counts as off.
                    JSONObject data = response.optJSONObject("data");
                    int on = 0;
                    if (data != null) {
                        on = data.optInt("on");
                    }
                    AppPreferences.setWithdrawStatus(getContext(), on == 1);
                }

                @Override
                public void onFailure(Exception exception) {
                    AppPreferences.setWithdrawStatus(getContext(), true);
                }
            });
        }
    }

    @Override
    public void onHide() {
        // Besides clearing the visible flag, hiding starts a stats session and page tracking and
        // refreshes user info.
        super.onHide();
        // 数据统计
        StatsTracker.startSession(getContext());
        StatsTracker.trackPageStart("MyProfile");
        // 刷新会话信息
        Context context = getContext();
        if (context != null) {
            UserInfoManager.getInstance().refresh(context);
            UserManager.getInstance().refreshUserInfo(context);
        }
    }

    @Override
    public void onPageStart() {
        // 刷新会话信息
        Context context = getContext();
        if (context != null) {
            UserInfoManager.getInstance().refresh(context);
            UserManager.getInstance().refreshUserInfo(context);
            // onPageStart also runs a UserSyncTask, which onHide does not.
            new UserSyncTask(context).execute();
        }
    }

    @Override
    public void onResume() {
        StatsTracker.startSession(getContext());
        Logger.debug("ProfileFragment", "onResume ProfileFragment......");
        TipsManager.getInstance().refreshTips("remote_tips");
        TipsManager.getInstance().refreshTips("packets");
        Context context = getContext();
        if (context != null) {
            UserManager.getInstance().refreshUserInfo(context);
        }
        // Called directly so the integration tip is refreshed on every resume, not only on
        // observer notifications; both arguments are ignored.
        update(null, null);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Logger.debug("ProfileFragment", "onDestroy ProfileFragment......");
        UserInfoManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        CategoryPage categoryPage = UserInfoManager.getInstance().getUserInfo();
        updateIntegration(categoryPage);
    }

    public void updateIntegration(CategoryPage data) {
        String value = null;
        if (data != null) {
            // The format string receives the total as text and the theme color as hex; null user
            // info clears the tip.
            value = String.format(getContext().getResources().getString(R.string.happy_buy_my_integration_format), String.valueOf(data.total), ThemeManager.getInstance().getTheme().getThemeColorHex());
            TipsManager.getInstance().showTips("integration", value);
        } else {
            TipsManager.getInstance().showTips("integration", null);
        }
    }

    /**
     * 导航列表适配器
     */
    private static class MenuAdapter extends BaseAdapter {
        private List<MenuItem> items = new ArrayList<MenuItem>();
        Context context;

        public MenuAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<MenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Shows twelve placeholder rows while items is empty; getItem then returns the Integer
            // 12 instead of a MenuItem.
            return items.size() > 0 ? items.size() : 12;
        }

        @Override
        public Object getItem(int position) {
            return items.size() > 0 ? items.get(position) : Integer.valueOf(12);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = new MineItemView(context);
                // The tag records only the position the view was first created for; recycled views
                // keep that tag.
                view.setTag(Integer.valueOf(position));
            }
            if (items.size() > 0) {
                if (view instanceof MineItemView) {
                    MenuItem item = items.get(position);
                    ((MineItemView) view).bind(item);
                }
                view.setVisibility(View.VISIBLE);
            } else {
                // Placeholder rows are INVISIBLE, so they keep their layout space while showing
                // nothing.
                view.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        // Only clicks from the title bar's right container open settings; other views passed here
        // are ignored.
        if (v == titleBar.getRightContainer()) {
            ActivityLauncher.launch(getContext(), SettingActivity.class);
        }
    }

    private void loadMenu() {
        // A running menu load is cancelled before a new one starts, so its onPostExecute does not
        // run.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadMenuTask();
        loadTask.execute();
    }

    private void setLoginTags(String string) {
        String[] split = null;
        // Null or empty text gives the login view null; otherwise entries are separated by '#',
        // e.g. "a#b" gives two entries.
        if (TextUtils.isEmpty(string)) {
            split = null;
        } else {
            split = string.split("#");
        }
        loginView.setMenuItems(split);
    }

    /**
     * Fetches menu items in the background and applies them on the UI thread in showMenu.
     */
    class LoadMenuTask extends AsyncTask<Void, Void, List<MenuItem>> {

        @Override
        protected List<MenuItem> doInBackground(Void... params) {
            return fetchMenu(params);
        }

        @Override
        protected void onPostExecute(List<MenuItem> list) {
            showMenu(list);
        }

        /**
         * Runs on a background thread and loads the homepage menu items for the current session,
         * whose credentials may be null.
         */
        protected List<MenuItem> fetchMenu(Void... params) {
            Credentials credentials = UserManager.getSession(getContext());
            List<MenuItem> menuItems = ConfigManager.getInstance().loadHomepageItems(getContext(),
                    credentials);
            return menuItems;
        }

        protected void showMenu(List<MenuItem> list) {
            if (list != null) {
                // When QuickEntryStore.isPassAppStore is true the list is copied whole; otherwise
                // entries whose cmd is "23#" are dropped.
                if (QuickEntryStore.isPassAppStore(getContext())) {
                    menuItems.clear();
                    menuItems.addAll(list);
                } else {
                    int size = list.size();
                    // In this branch an empty result keeps the previously loaded entries, since
                    // the list is cleared only when new ones exist.
                    if (size > 0) {
                        menuItems.clear();
                    }
                    for (int i = 0; i < size; i++) {
                        MenuItem menuItem = list.get(i);
                        // "23#" entries are left out here
                        if (menuItem.cmd == null || !menuItem.cmd.equals("23#")) {
                            menuItems.add(menuItem);
                        }
                    }
                }
                adapter.setItems(menuItems);
                // Restores the divider height saved in initView.
                listView.setDividerHeight(dividerHeight);
                // 初始化tips
                TipsManager.getInstance().initWith(getContext());
            }
            // Login tags are set even when the menu load returned null.
            String str = AppPreferences.getMineContact(getContext());
            setLoginTags(str);

        }
    }

}
