/*
 * Changes the account's phone number in two steps. The code button requests a verification code
 * for the typed number with purpose "changephone", and OK sends number and code to
 * UserManager.bindAccount. On success the user is logged out and, once logout succeeds, sent to
 * LoginActivity while this screen finishes, so the change is followed by a fresh sign-in. Input is
 * checked only on submit, through UserManager.checkPhone and checkCode.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.AuthCodeButton;
import com.millionaire.happybuy.R;

public class ModifyPhoneActivity extends Activity implements View.OnClickListener {
    private static final String TAG = ModifyPhoneActivity.class.getSimpleName();
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private AuthCodeButton codeButton;
    private TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_phone);
        initViews();
    }

    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_edit);

        codeButton = (AuthCodeButton) findViewById(R.id.get_code);
        codeButton.setText(getString(R.string.happy_buy_get_verify_code));
        codeButton.setOnClickListener(this);

        okButton = (TextView) findViewById(R.id.ok);
        // The OK label comes from the easeui library's resources, while its background and text
        // color follow the current theme.
        okButton.setText(getString(com.easemob.easeui.R.string.happy_buy_ok));
        okButton.setBackground(ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        okButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        okButton.setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_edit);

    }

    @Override
    public void onClick(View v) {
        if (codeButton == v) {
            requestCode();
        } else if (okButton == v) {
            submitPhone();
        }
    }

    public void requestCode() {
        String phoneNo = phoneEdit.getText().toString();

        // The raw field text goes to the button with no local check of the number first.
        codeButton.requestVerifyCode(ModifyPhoneActivity.this, phoneNo, "changephone");
    }

    private void submitPhone() {
        String phoneNo = phoneEdit.getText().toString();
        String code = verifyCodeEdit.getText().toString();

        // Both checks must pass; && stops at a failing phone check, so the code is not checked in
        // that case.
        if (UserManager.checkPhone(this, phoneNo) && UserManager.checkCode(this, code)) {
            ApiService.ProfileUpdate profile = new ApiService.ProfileUpdate();
            // The update carries the new phone together with the code received for it.
            profile.phone = phoneNo;
            profile.authCode = code;
            UserManager.getInstance().bindAccount(this, profile, new UserManager.ResultCallback() {

                @Override
                public void onSuccess(ApiService.ApiResult result) {
                    final Context context = ModifyPhoneActivity.this;
                    // A successful change triggers logout; only when logout succeeds does the
                    // login screen open and this screen finish.
                    UserManager.getInstance().logout(context, new UserManager.ResultCallback() {

                        @Override
                        public void onSuccess(ApiService.ApiResult result) {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            ModifyPhoneActivity.this.startActivity(loginIntent);
                            ModifyPhoneActivity.this.finish();
                        }

                        @Override
                        public void onFail(ApiService.ApiResult result) {
                        }
                    });
                }

                @Override
                public void onFail(ApiService.ApiResult result) {
                    // A null result is shown with status 1.
                    int status = result != null ? result.status : 1;
                    UserManager.showNetworkError(ModifyPhoneActivity.this, status, R.string.happy_buy_modify_fail);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page and session start here pair with the end calls in onPause.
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
