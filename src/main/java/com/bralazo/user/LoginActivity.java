/*
 * Signs a user in with phone number and password, and can remember the password per phone and fill
 * it back in when that phone is typed. onCreate builds the views, copies a phone number from the
 * launching intent, starts a background preload of stored secrets and registers as an observer of
 * UserManager. doLogin checks both fields and calls UserManager.login. On success it saves or
 * removes the stored secret and sends off sync, timestamp and event posts; on failure it picks a
 * dialog or error message by status. The screen finishes with result code 4081 once an observer
 * notification finds user info present.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.model.SecureStore;
import com.api.net.ApiService;
import com.api.net.NotificationApi;
import com.bralazo.event.PaymentType;
import com.bralazo.event.PrefsHelper;
import com.bralazo.message.MessagePrefs;
import com.bralazo.message.UserSyncTask;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.UpdateObservable;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.WebUrls;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Observable;
import java.util.Observer;

public class LoginActivity extends Activity implements View.OnClickListener, Observer {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText phoneEdit;
    private EditText passwordEdit;

    private TextView forgetPasswordView;
    private TextView loginButton;
    private TextView registerButton;

    private ImageView showPasswordView;
    private CheckBox rememberPasswordBox;

    private TextView aboutLuckyShowView, consumerProtectionView, privacyProtocolView;
    private TitleBar titleBar;
    /**
     * Starts false to match the masked default input and the unselected show-password icon set in
     * initViews.
     */
    private boolean passwordVisible = false;
    /**
     * Stays false until the preload in loadRememberedAccount finishes. Phone edits made before
     * then never trigger autofill, including the one from fillPhoneFromIntent.
     */
    private boolean autoFillEnabled;
    /**
     * Despite its name, this holds the last password text the user typed. It is restored into the
     * password field when a typed phone has no stored secret.
     */
    private String lastPhoneInput;
    /**
     * Set just before the phone watcher writes the password field, so the password watcher skips
     * that programmatic change instead of recording it in lastPhoneInput.
     */
    private boolean ignoreNextPasswordChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initViews();
        fillPhoneFromIntent();
        loadRememberedAccount();
        // Paired with deleteObserver in onDestroy, so notifications stop reaching the activity
        // once it is destroyed.
        UserManager.getInstance().addObserver(this);
    }

    private void fillPhoneFromIntent() {
        Intent intent = getIntent();
        // A missing extra gives null, which setText shows as an empty field.
        String phone = intent.getStringExtra("extra_phone");
        phoneEdit.setText(phone);
    }

    @Override
    protected void onDestroy() {
        UserManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    private void initViews() {
        titleBar = findViewById(R.id.titlebar);
        titleBar.setOnLeftClickListener(this);

        phoneEdit = findViewById(R.id.phone_edit);
        passwordEdit = findViewById(R.id.password_edit);

        forgetPasswordView = findViewById(R.id.forget_password);
        forgetPasswordView.setText(getString(R.string.happy_buy_forget_password));
        forgetPasswordView.setOnClickListener(this);

        loginButton = findViewById(R.id.login_button);

        loginButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());

        loginButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());

        loginButton.setText(getString(R.string.happy_buy_login));
        loginButton.setOnClickListener(this);

        registerButton = findViewById(R.id.register_button);
        ThemeConfig.applyTextViewTheme(registerButton);
        registerButton.setText(getString(R.string.happy_buy_register));
        registerButton.setOnClickListener(this);

        showPasswordView = findViewById(R.id.show_password);
        showPasswordView.setOnClickListener(this);
        showPasswordView.setSelected(false);

        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: the user types "abc", so lastPhoneInput becomes "abc". A remembered
                // phone is then typed, and the phone watcher sets the flag and writes the saved
                // secret. This branch is skipped, lastPhoneInput keeps "abc", and the flag is
                // reset to false for the next change.
                if (!ignoreNextPasswordChange) {
                    lastPhoneInput = s.toString();
                }
                ignoreNextPasswordChange = false;
            }
        });

        rememberPasswordBox = findViewById(R.id.remember_parssword);
        com.bralazo.theme.ThemeConfig themeConfig = ThemeManager.getInstance().getTheme();
        themeConfig.loadStateImage(rememberPasswordBox, themeConfig.getCheckBoxUncheckIcon(), themeConfig.getCheckBoxCheckIcon(),
                getResources().getDrawable(R.drawable.icon_checkbox));
        // The checkbox state is read from SecureStore here and saved on every click, separately
        // from login. The secret itself is only written or removed after a successful login in
        // doLogin.
        rememberPasswordBox.setChecked(SecureStore.isRememberPassword(this));
        rememberPasswordBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SecureStore.setRememberPassword(LoginActivity.this, rememberPasswordBox.isChecked());
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each phone edit looks up a secret keyed by the whole current phone text.
                // Example: typing a remembered phone fills its saved password. Adding one more
                // digit finds none, so the field reverts to what the user last typed
                // (lastPhoneInput, empty if null).
                if (autoFillEnabled) {
                    String phone = s.toString();
                    String password = SecureStore.getSecret(LoginActivity.this, phone);
                    if (!TextUtils.isEmpty(password)) {
                        ignoreNextPasswordChange = true;
                        passwordEdit.setText(password);
                    } else {
                        ignoreNextPasswordChange = true;
                        passwordEdit.setText(lastPhoneInput);
                    }
                }
            }
        });

        aboutLuckyShowView = (TextView) findViewById(R.id.about_lucky_shop);
        consumerProtectionView = (TextView) findViewById(R.id.consumer_protection_description);
        privacyProtocolView = (TextView) findViewById(R.id.privacy_protocol);
        aboutLuckyShowView.setOnClickListener(this);
        consumerProtectionView.setOnClickListener(this);
        privacyProtocolView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference; the title bar's back action is recognised by comparing
        // with titleBar.getLeftContainer().
        if (v == forgetPasswordView) {
            startActivity(new Intent(this, ForgetActivity.class));
            StatsTracker.logEvent(this, "LoginActivity_Forget");
        } else if (v == titleBar.getLeftContainer()) {
            StatsTracker.logEvent(this, "LoginActivity_Back");
            finish();
        } else if (v == loginButton) {
            StatsTracker.logEvent(this, "LoginActivity_Login");
            doLogin();
        } else if (v == registerButton) {
            StatsTracker.logEvent(this, "LoginActivity_Register");
            startActivity(new Intent(this, RegisterActivity.class));
        } else if (showPasswordView == v) {
            togglePasswordVisibility();
        } else if (aboutLuckyShowView == v) {
            WebUrls.openUrl(this, WebUrls.aboutHlgUrl);
        } else if (consumerProtectionView == v) {
            WebUrls.openUrl(this, WebUrls.consumerProtectionUrl);
        } else if (privacyProtocolView == v) {
            WebUrls.openUrl(this, WebUrls.privacyPolicyUrl);
        }
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        // HideReturnsTransformationMethod shows the characters plainly and
        // PasswordTransformationMethod masks them. The icon's selected state mirrors the flag.
        if (passwordVisible) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        showPasswordView.setSelected(passwordVisible);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is logged under the same event name as the title bar's back action and finishes the
        // screen. The key event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            StatsTracker.logEvent(this, "LoginActivity_Back");
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications may arrive off the main thread, so the check and finish are posted to the
        // UI thread. Any notification that finds user info present closes the screen with result
        // code 4081.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (UserManager.getUserInfo(LoginActivity.this) != null) {
                    setResult(4081);
                    finish();
                }
            }
        });
    }

    private void doLogin() {
        final String phone = phoneEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        // Both checks must pass before any request is made. Because of &&, checkPassword is
        // skipped when checkPhone rejects the phone.
        if (UserManager.checkPhone(LoginActivity.this, phone)
                && UserManager.checkPassword(LoginActivity.this, password)) {

            UserManager.getInstance().login(LoginActivity.this, phone, password, new UserManager.ResultCallback() {
                @Override
                public void onSuccess(ApiService.ApiResult result) {
                    StatsTracker.setUserId(phone);
                    // The remember choice is applied per phone only after success. Checked stores
                    // this password under this phone; unchecked deletes any stored one. A failed
                    // login therefore never changes stored secrets.
                    if (rememberPasswordBox.isChecked()) {
                        SecureStore.putSecret(LoginActivity.this, phone, password);
                    } else {
                        SecureStore.removeSecret(LoginActivity.this, phone);
                    }
                    new UserSyncTask(LoginActivity.this).execute();
                    MessagePrefs.setLastLogin(LoginActivity.this, System.currentTimeMillis());
                    ObservableRegistry registry = ObservableRegistry.getInstance();
                    // When ObservableRegistry returns null, the UpdateObservable notification is
                    // skipped but the EventBus posts still go out.
                    if (registry != null) {
                        registry.get(UpdateObservable.class).notifyChanged();
                    }
                    EventBus.getDefault().post(new PaymentType());

                    EventBus.getDefault().post(new PrefsHelper());
                }

                @Override
                public void onFail(ApiService.ApiResult result) {
                    // A null result is treated as status 1. Status 120 leads to the dialog
                    // offering registration, and a forbidden result leads to the abnormal-account
                    // dialog. Anything else reaches showNetworkError with the login-failed text;
                    // for example, a null result arrives there with status 1.
                    int status = result != null ? result.status : 1;
                    if (status == 120) {
                        showUxinLoginDialog();
                    } else if (result != null && result.isForbidden()) {
                        showAbnormalAccountDialog();
                    } else {
                        UserManager.showNetworkError(LoginActivity.this, status, R.string.happy_buy_login_fail);
                    }
                }
            });
        }
    }

    private void showAbnormalAccountDialog() {
        final CustomDialog dialog = new CustomDialog(LoginActivity.this);
        // The message resource is parsed with Html.fromHtml, so markup in it is rendered rather
        // than shown as text.
        dialog.setMessage(Html.fromHtml(getString(R.string.happy_buy_account_abnormal_message)));
        dialog.setRightButtonText(R.string.happy_buy_close);
        dialog.setRightListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showUxinLoginDialog() {
        final CustomDialog dialog = new CustomDialog(LoginActivity.this);
        dialog.setMessageTitle(R.string.happy_buy_uxin_login_title);
        dialog.setMessage(R.string.happy_buy_uxin_login_message);
        dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
        dialog.setRightButtonBackground(R.drawable.selector_btn_with_red_color);
        // Confirming opens RegisterActivity with the current phone under "extra_phone", the same
        // key fillPhoneFromIntent reads, then dismisses the dialog.
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("extra_phone", phoneEdit.getText().toString());
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void loadRememberedAccount() {
        // The preload runs on a background thread. Only onPostExecute, on the main thread, turns
        // autofill on, so the phone watcher never reads secrets before the preload has completed.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SecureStore.preloadSecrets(LoginActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                autoFillEnabled = true;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
        StatsTracker.logEvent(this, "LoginActivity_Open");
        // Each resume first resets the NotificationApi sync time and then schedules a sync, in
        // that order.
        NotificationApi.resetSyncTime();
        NotificationApi.scheduleSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page and session tracking that onResume started, keeping each start and end
        // paired.
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }
}
