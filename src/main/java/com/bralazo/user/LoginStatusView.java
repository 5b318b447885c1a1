/*
 * Shows either a login/register prompt or the signed-in user's avatar, name, ID, balance and level
 * icon, and routes taps to login, account, recharge, QR code, settings, share, customer service or
 * a QQ group link. UserManager notifications go through a main-looper Handler to refreshUserState,
 * which swaps the visible containers and binds AccountInfo fields. setMenuItems places up to two
 * of the preset qq/share/service views in a top menu, and refreshUserState reveals that menu only
 * for a signed-in user. The QQ group key is fetched by an AsyncTask, which is cancelled when a new
 * one starts or the view leaves the window.
 */
package com.bralazo.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.activity.SettingActivity;
import com.bralazo.level.LevelIconUtils;
import com.bralazo.rebate.RebateQRCodeActivity;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.NumberFormatter;
import com.bralazo.util.PackageUtils;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.WebUrls;
import com.millionaire.happybuy.R;
import com.pay.ChargeActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 登录状态显示View
 */
public class LoginStatusView extends LinearLayout implements View.OnClickListener, Observer {

    private View avatarLayout, userInfoContainer, integrationContainer;
    private ImageView avatarView;
    private TextView nicknameView, balanceView, rechargeView;
    private ImageView levelIconView;
    private View settingsView, qrCodeView, loginContainer, registerView, loginButton;
    private TextView addQqView, shareView, customerServiceView;
    /**
     * Holds the result of the last refreshUserState. onClick uses it to send avatar and info taps
     * to UserInfoActivity when signed in, or to LoginActivity otherwise.
     */
    private boolean loggedIn = false;

    private View topMenuFrame;
    private LinearLayout topMenuContainer;
    /**
     * Maps the names accepted by setMenuItems ("qq", "share", "service") to their views. Any other
     * name finds no view and is skipped.
     */
    private Map<String, View> menuItems = new HashMap<>(3);

    /**
     * Bound to the main looper, so message 1 from update runs refreshUserState on the UI thread
     * whatever thread notifies. The initializer can call getContext() because field initializers
     * run after the superclass constructor has set the context.
     */
    private Handler handler = new Handler(getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                refreshUserState();
            }
        }
    };

    /**
     * Refers only to the latest QQ group request; startQqGroupCheck cancels the previous one
     * before replacing it.
     */
    private QqGroupTask qqGroupTask;

    public LoginStatusView(Context context) {
        this(context, null);
    }

    public LoginStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.login_status, this);

        findViewById(R.id.top_container).setBackgroundColor(
                ThemeManager.getInstance().getTheme().getTitleBarBgColor());

        topMenuFrame = findViewById(R.id.top_menu_container_frame);
        topMenuFrame.setVisibility(GONE);
        topMenuContainer = (LinearLayout) findViewById(R.id.top_menu_container);

        avatarView = findViewById(R.id.avatar_login);
        avatarView.setOnClickListener(this);
        avatarLayout = findViewById(R.id.avatar_layout);
        userInfoContainer = findViewById(R.id.user_info_container);
        userInfoContainer.setOnClickListener(this);
        integrationContainer = findViewById(R.id.integration_container);

        nicknameView = findViewById(R.id.nickname);

        balanceView = findViewById(R.id.banace_middle);
        balanceView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        rechargeView = findViewById(R.id.recharge);
        ThemeConfig.applyButtonTheme(rechargeView);
        rechargeView.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        findViewById(R.id.balance_view_frame).setOnClickListener(this);
        rechargeView.setText(getResources().getString(R.string.happy_buy_recharge));
        avatarView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));

        qrCodeView = findViewById(R.id.qrcode);
        qrCodeView.setOnClickListener(this);
        loginContainer = findViewById(R.id.login_container);
        loginContainer.setOnClickListener(this);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        registerView = findViewById(R.id.register_button);
        registerView.setOnClickListener(this);

        levelIconView = findViewById(R.id.level_icon);

        addQqView = findViewById(R.id.add_qq);
        addQqView.setOnClickListener(this);
        shareView = findViewById(R.id.share);
        shareView.setOnClickListener(this);
        customerServiceView = findViewById(R.id.customer);
        customerServiceView.setOnClickListener(this);
        settingsView = findViewById(R.id.settings_view);
        settingsView.setOnClickListener(this);

        // Registered here at construction and again in onAttachedToWindow; onDetachedFromWindow
        // removes the registration.
        UserManager.getInstance().addObserver(this);

        menuItems.put("qq", addQqView);
        menuItems.put("share", shareView);
        menuItems.put("service", customerServiceView);

        // Cleared so the top menu shows nothing until setMenuItems fills it.
        topMenuContainer.removeAllViews();
    }

    private void refreshUserState() {
        AccountInfo user = UserManager.getUserInfo(getContext());
        // Signed out: the login prompt is shown and the user info area is made INVISIBLE, so it
        // keeps its space. The avatar, integration area, top menu and settings become GONE, and
        // the balance text is reset to "0".
        if (user == null) {
            loggedIn = false;
            loginContainer.setVisibility(VISIBLE);
            userInfoContainer.setVisibility(INVISIBLE);
            integrationContainer.setVisibility(GONE);
            avatarView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
            balanceView.setText("0");
            avatarLayout.setVisibility(GONE);
            topMenuFrame.setVisibility(GONE);
            settingsView.setVisibility(GONE);
        } else {
            loggedIn = true;
            loginContainer.setVisibility(GONE);
            avatarLayout.setVisibility(VISIBLE);
            userInfoContainer.setVisibility(VISIBLE);
            integrationContainer.setVisibility(View.VISIBLE);
            // The top menu is revealed only when setMenuItems has added at least one child. For
            // example, after setMenuItems(null) it stays hidden even when signed in.
            if (topMenuContainer.getChildCount() > 0) {
                topMenuFrame.setVisibility(VISIBLE);
            }
            bindUserInfo(user);
            settingsView.setVisibility(View.VISIBLE);
        }
    }

    private void bindUserInfo(AccountInfo userInfo) {
        UserManager userManager = UserManager.getInstance();
        userManager.showAvatar(avatarView, userInfo);
        userManager.showUserName(nicknameView, userInfo);
        TextView idView = (TextView) findViewById(R.id.id);
        // The label text is fixed in the format string, and userInfo.id fills %s.
        idView.setText(String.format("用户ID: %s",userInfo.id));
        String formatBalance = NumberFormatter.formatFloor(userInfo.balance);
        balanceView.setText(formatBalance);
        // The remote levelIcon is loaded together with a local drawable that LevelIconUtils picks
        // for the numeric userInfo.level.
        ImageLoader.loadImageWithRes(getContext(), levelIconView, userInfo.levelIcon,
                LevelIconUtils.getLevelIconRes(getContext(),userInfo.level));
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        if (avatarView == v || userInfoContainer == v) {
            if (loggedIn) {
                ActivityLauncher.launch(context, UserInfoActivity.class);
            } else {
                ActivityLauncher.launch(context, LoginActivity.class);
            }

        } else if (loginContainer == v || v == loginButton) {
            ActivityLauncher.launch(context, LoginActivity.class);

        } else if (R.id.balance_view_frame == v.getId()) {
            openChargePage();

        } else if (qrCodeView == v) {
            ActivityLauncher.launch(context, RebateQRCodeActivity.class);

        } else if (registerView == v) {
            ActivityLauncher.launch(context, RegisterActivity.class);

        } else if (addQqView == v) {
            onAddQqClick();

        } else if (shareView == v) {
            ShareHelper.shareText(context, "my_info");

        } else if (customerServiceView == v) {
            WebUrls.openUrl(context, WebUrls.serviceUrl);
        } else if (settingsView == v) {
            ActivityLauncher.launch(getContext(), SettingActivity.class);
        }
    }

    private void onAddQqClick() {
        startQqGroupCheck();

    }

    private void openChargePage() {
        Intent intent = new Intent(getContext(), ChargeActivity.class);
        getContext().startActivity(intent);

    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other observable are ignored; for UserManager, message 1 queues
        // the refresh on the main thread.
        if (observable instanceof UserManager) {
            handler.sendEmptyMessage(1);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshing on attach brings the view up to date with sign-in changes made while it was
        // detached and unregistered.
        refreshUserState();
        UserManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UserManager.getInstance().deleteObserver(this);
        // A cancelled AsyncTask does not run onPostExecute. No link opens and no toast appears
        // after the view has left the window.
        cancelQqGroupCheck();
    }

    private void startQqGroupCheck() {
        // Repeated taps cancel the earlier request first, so only the latest response is acted on.
        cancelQqGroupCheck();
        qqGroupTask = new QqGroupTask();
        qqGroupTask.execute();
    }

    private void cancelQqGroupCheck() {
        if (qqGroupTask != null) {
            qqGroupTask.cancel(true);
        }
    }

    public void setMenuItems(String[] menuNames) {
        // The container is rebuilt on every call. For non-empty input the frame's visibility is
        // not changed here; refreshUserState sets it.
        topMenuContainer.removeAllViews();
        // Null or empty input leaves the menu empty and hides its frame.
        if (menuNames == null || menuNames.length == 0) {
            topMenuFrame.setVisibility(GONE);
            return;
        }
        // at most the first two menu names are shown
        String[] neededMenusNames = menuNames.length > 1
                ? new String[] { menuNames[0], menuNames[1] }
                : new String[] { menuNames[0] };
        // With one name, no divider is added. With two names, a 1 px wide, full-height divider
        // follows the first position. Example: {"qq","share","service"} yields the qq view, a
        // divider, then the share view. The divider is added by position, whether or not the first
        // name matched a view.
        if (neededMenusNames.length == 1) {
            View view = menuItems.get(neededMenusNames[0]);
            if (view != null) {
                topMenuContainer.addView(view);
            }
        } else {
            for (int i = 0; i < neededMenusNames.length; i++) {
                View view = menuItems.get(neededMenusNames[i]);
                if (view != null) {
                    topMenuContainer.addView(view);
                }
                if (i != neededMenusNames.length - 1) {
                    View divider = new View(getContext());
                    divider.setBackgroundColor(getResources().getColor(R.color.text_divider_color));
                    divider.setLayoutParams(new LayoutParams(1, LayoutParams.MATCH_PARENT));
                    topMenuContainer.addView(divider);
                }
            }
        }
    }

    private class QqGroupTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
        private Context context;

        @Override
        protected void onPreExecute() {
            // The context is captured on the main thread before the background call and reused for
            // the link and the toast.
            context = getContext();
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... params) {
            Credentials session = UserManager.getSession(context);
            // Without a session the request is still made, with a null user and token.
            ApiService.ApiResult result = session != null
                    ? ApiService.getQqGroupKey(session.getUser(), session.getToken())
                            : ApiService.getQqGroupKey(null, null);
            return result;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            boolean success = false;
            // Success needs a successful result and openQrCodeLink returning true, with
            // result.data read as the link string. Any other outcome, including a null result,
            // shows the add-QQ-group error toast.
            if (result != null && result.isSuccess()) {
                success = PackageUtils.openQrCodeLink(context, (String) result.data);
            }
            if (!success) {
                Toast.makeText(context, R.string.happy_buy_add_qq_group_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
