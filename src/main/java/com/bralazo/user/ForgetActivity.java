/*
 * Lets a user recover a password in two steps within one layout. First, sendVerifyCode has the
 * AuthCodeButton request a code for the typed phone with purpose "changepwd". Next then calls
 * verifyCode, which checks phone and code locally and then with UserManager.verifyAccount. Only on
 * success does showPasswordStep hide the phone/code section and show the password section. OK
 * calls resetPassword, which sends phone, new password and the same code to
 * UserManager.loginWithCode and closes the activity on success. onResume and onPause bracket the
 * page with StatsTracker calls.
 */
package com.bralazo.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.AuthCodeButton;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;

public class ForgetActivity extends Activity implements View.OnClickListener {
    /**
     * Page name reported to StatsTracker.
     */
    private static final String TAG = ForgetActivity.class.getSimpleName();
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private AuthCodeButton getCodeButton;
    private TextView okButton;
    private TextView nextButton;
    private View forgetContent;
    private View passwordContent;
    private EditText passwordEdit;
    private ImageView showPasswordButton;
    /**
     * Whether the password field shows plain text; togglePasswordVisibility keeps it in step with
     * showPasswordButton's selected state.
     */
    private boolean passwordVisible = false;
    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget);
        initViews();
    }

    private void initViews() {
        this.titleBar = (TitleBar) findViewById(R.id.titlebar);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_edit);
        getCodeButton = (AuthCodeButton) findViewById(R.id.get_code);
        getCodeButton.setText(getString(R.string.happy_buy_get_verify_code));
        getCodeButton.setOnClickListener(this);
        okButton = (TextView) findViewById(R.id.ok);
        // The OK label comes from the easeui library's resources, not the app's own R.
        okButton.setText(getString(com.easemob.easeui.R.string.happy_buy_ok));
        // Both action buttons take their background and text color from the current theme.
        okButton.setBackground(ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        okButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        okButton.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setText(getString(R.string.happy_buy_next));
        nextButton.setBackground(ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        nextButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        nextButton.setOnClickListener(this);

        this.forgetContent = findViewById(R.id.forget_content);
        this.passwordContent = findViewById(R.id.passowrd_content);
        // The password step starts hidden; showPasswordStep reveals it once verifyAccount
        // succeeds.
        this.passwordContent.setVisibility(View.GONE);

        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_edit);
        showPasswordButton = (ImageView) findViewById(R.id.show_password_button);
        showPasswordButton.setOnClickListener(this);
        showPasswordButton.setSelected(passwordVisible);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by identity against the stored views; this activity is the listener for all
        // four of them.
        if (getCodeButton == v) {
            sendVerifyCode();
        } else if (okButton == v) {
            resetPassword();
        } else if (nextButton == v) {
            verifyCode();
        } else if (this.showPasswordButton == v) {
            togglePasswordVisibility();
        }
    }

    private void resetPassword() {
        String phone = phoneEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // A false check stops here with no request sent. With ||, an invalid phone means the
        // password is never checked.
        if (!UserManager.checkPhone(this, phone) || !UserManager.checkPassword(this, password)) {
            return;
        }
        // The code typed in the first step is still in verifyCodeEdit, because that section is
        // only hidden, so it is sent along with the new password.
        String code = verifyCodeEdit.getText().toString();
        UserManager.getInstance().loginWithCode(this, phone, password, code, new UserManager.ResultCallback() {
            @Override
            public void onSuccess(ApiService.ApiResult result) {
                ForgetActivity.this.finish();
            }

            @Override
            public void onFail(ApiService.ApiResult result) {
                // A null result is reported as status 1, so showNetworkError always receives a
                // status value.
                int status = result != null ? result.status : 1;
                UserManager.showNetworkError(ForgetActivity.this, status, R.string.happy_buy_reset_password_fail);
            }
        });
    }

    private void verifyCode() {
        String phone = phoneEdit.getText().toString();
        String verifyCode = verifyCodeEdit.getText().toString();
        // Both checks must pass before the server is contacted; an invalid phone skips the code
        // check.
        if (!UserManager.checkPhone(this, phone) || !UserManager.checkCode(this, verifyCode)) {
            return;
        }
        UserManager.getInstance().verifyAccount(this, phone, verifyCode, new UserManager.ResultCallback() {
            @Override
            public void onSuccess(ApiService.ApiResult result) {
                showPasswordStep();
            }

            @Override
            public void onFail(ApiService.ApiResult result) {
                int status = result != null ? result.status : 1;
                UserManager.showNetworkError(ForgetActivity.this, status, R.string.happy_buy_code_error);
            }
        });

    }

    private void showPasswordStep() {
        this.titleBar.setTitle(R.string.happy_buy_reset_password_title);
        this.forgetContent.setVisibility(View.GONE);
        this.passwordContent.setVisibility(View.VISIBLE);
    }

    /**
     * Does no local phone check; the text is passed to AuthCodeButton.requestVerifyCode as typed,
     * with the purpose string "changepwd".
     */
    public void sendVerifyCode() {
        String phone = phoneEdit.getText().toString();
        getCodeButton.requestVerifyCode(this, phone, "changepwd");
    }

    private void togglePasswordVisibility() {
        // Flips the flag first, then picks the transformation. HideReturnsTransformationMethod
        // shows the characters and PasswordTransformationMethod masks them.
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            this.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        this.showPasswordButton.setSelected(passwordVisible);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page timing and session calls here pair with the end calls in onPause.
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }
}
