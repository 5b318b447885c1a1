/*
 * Runs a three-step phone registration: phone number, then SMS verification code, then password.
 * One container per step is visible at a time. requestAuthCode and submitAuthCode advance the
 * screen only in their success callbacks, which store phoneNumber and verifyCode.
 * submitRegistration later rechecks both and sends them with the password. onClick dispatches taps
 * by comparing the clicked view with the stored views. The step field picks which exit event to
 * report when the screen was opened with the extra_from flag set.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ApiService.ApiResult;
import com.bralazo.message.CommandUtil;
import com.bralazo.message.MessagePrefs;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.EventReporter;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.WebUrls;
import com.bralazo.view.AuthCodeButton;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.tencent.android.tpush.XGPushManager;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private static final String TAG = RegisterActivity.class.getSimpleName();

	private TitleBar titleBar;

	private TextView stepTips;

	private TextView phoneTip;

	private EditText phoneEdit;

	private View getCodeButton;

	private View step1Container;

	private TextView verifyTip;

	private EditText verifyCodeEdit;

	private AuthCodeButton authCodeButton;

	private View submitCodeButton;

	private View step2Container;

	private TextView messageText;

	private View step3Container;

	private CheckBox agreeCheckBox;

	private TextView termOfServiceButton;

	private TextView passwordTip;

	private EditText passwordEdit;

	private ImageView showPasswordToggle;

	private View submitButton;

	// For temp data

	private String phoneNumber;

	/**
	 * Code the server accepted in step 2, kept for the final register call.
	 */
	private String verifyCode;

	private boolean passwordVisible = false;

	/**
	 * When the caller sets it, initViews clicks the get-code button once all views are ready.
	 */
	private boolean autoSubmit = false;

	/**
	 * Gates the extra funnel events reported on close, on code request, on code submit and on
	 * password submit.
	 */
	private boolean fromFlag = false;

	/**
	 * Holds 1, 2 or 3 and is read when the title bar close is tapped to choose the exit event.
	 */
	private int step = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Extras must be read before initViews, which uses phoneNumber for prefill and autoSubmit
		// for the automatic click.
		readIntentExtras(getIntent());
		initViews();
	}

	private void readIntentExtras(Intent intent) {
		if (intent != null) {
			phoneNumber = intent.getStringExtra("extra_phone");
			autoSubmit = intent.getBooleanExtra("extra_auto_submit", false);
			fromFlag = intent.getBooleanExtra("extra_from", false);
		}
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setRightText(R.string.happy_buy_login).setOnRightClickListener(this).setOnLeftClickListener(this);

		stepTips = (TextView) findViewById(R.id.step_tips);

		phoneTip = (TextView) findViewById(R.id.phone_tip);
		phoneTip.setText(getString(R.string.happy_buy_phone_number));
		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		if (!TextUtils.isEmpty(phoneNumber)) {
			phoneEdit.setText(phoneNumber);
		}
		getCodeButton = findViewById(R.id.get_code_button);
		((TextView) getCodeButton).setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
		getCodeButton.setOnClickListener(this);
		step1Container = findViewById(R.id.step_1_contaienr);

		verifyTip = (TextView) findViewById(R.id.verify_tip);
		verifyTip.setText(getString(R.string.happy_buy_verify_code));
		verifyCodeEdit = (EditText) findViewById(R.id.verify_code_edit);
		authCodeButton = (AuthCodeButton) findViewById(R.id.get_code_tip);
		authCodeButton.setOnClickListener(this);
		submitCodeButton = findViewById(R.id.submit_code_button);
		submitCodeButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
		((TextView) submitCodeButton).setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
		submitCodeButton.setOnClickListener(this);
		messageText = (TextView) findViewById(R.id.message);
		step2Container = findViewById(R.id.step_2_container);

		agreeCheckBox = (CheckBox) findViewById(R.id.agree);
		ThemeConfig theme = ThemeManager.getInstance().getTheme();
		theme.loadStateImage(agreeCheckBox, theme.getCheckBoxUncheckIcon(), theme.getCheckBoxCheckIcon(),
				getResources().getDrawable(R.drawable.icon_checkbox));
		agreeCheckBox.setText(getString(R.string.happy_buy_agreement));
		// The agreement starts checked so the get-code button is usable; unchecking it disables
		// that button in onClick.
		agreeCheckBox.setChecked(true);
		agreeCheckBox.setOnClickListener(this);
		termOfServiceButton = (TextView) findViewById(R.id.btn_term_of_service);
		termOfServiceButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		termOfServiceButton.setOnClickListener(this);

		passwordTip = (TextView) findViewById(R.id.password_tip);
		passwordTip.setText(getString(com.easemob.easeui.R.string.happy_buy_password));
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		passwordEdit.setHint(R.string.happy_buy_password_hint);
		showPasswordToggle = (ImageView) findViewById(R.id.show_password);
		showPasswordToggle.setOnClickListener(this);
		showPasswordToggle.setSelected(false);
		submitButton = findViewById(R.id.submit);
		submitButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
		((TextView) submitButton).setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
		submitButton.setOnClickListener(this);
		step3Container = findViewById(R.id.step_3_container);

		// showPhoneStep runs before the automatic click, so step 1 is on screen when a successful
		// request swaps the containers.
		showPhoneStep();

		if (autoSubmit) {
			// performClick goes through onClick, so the same events and phone validation apply as
			// for a real tap.
			getCodeButton.performClick();
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch matches one stored view by identity; a view not matched here is ignored.
		if (v == titleBar.getLeftContainer()) {
			StatsTracker.logEvent(this, "Register_Close");
			if (fromFlag) {
				EventReporter.reportNewUserRegistrationExit(this);
				if (step == 1) {
					EventReporter.reportQuickRegisterLandingPageExit(this);
				} else if (step == 2) {
					EventReporter.reportQuickRegisterAuthCodeExit(this);
				} else if (step == 3) {
					EventReporter.reportQuickRegisterPasswordExit(this);
				}
			}
			finish();
		} else if (authCodeButton == v) {
			resendAuthCode();
		} else if (submitButton == v) {
			if (fromFlag) {
				EventReporter.reportQuickRegisterPasswordSubmit(this);
			}
			submitRegistration();
		} else if (agreeCheckBox == v) {
			// The get-code button follows the checkbox: it is enabled and selected only while the
			// agreement is checked.
			boolean enable = agreeCheckBox.isChecked();
			getCodeButton.setEnabled(enable);
			getCodeButton.setSelected(enable);
		} else if (v == termOfServiceButton) {
			WebUrls.openUrl(this, WebUrls.protocolUrl);
		} else if (showPasswordToggle == v) {
			togglePasswordVisibility();
		} else if (getCodeButton == v) {
			if (fromFlag) {
				EventReporter.reportNewUserRegistrationConfirm(this);
				EventReporter.reportQuickRegisterGetAuthCode(this);
			}
			requestAuthCode();
		} else if (submitCodeButton == v) {
			if (fromFlag) {
				EventReporter.reportQuickRegisterAuthCodeSubmit(this);
			}
			submitAuthCode();
		} else if (titleBar.getRightContainer() == v) {
			// Switching to login carries over any typed phone number and closes this screen.
			Intent intent = new Intent(this, LoginActivity.class);
			String phone = phoneEdit.getText().toString();
			if (!TextUtils.isEmpty(phone)) {
				intent.putExtra("extra_phone", phone);
			}
			startActivity(intent);
			finish();
		}
	}

	private void requestAuthCode() {
		// The step is set before the phone check, so a rejected number still leaves step at 2.
		step = 2;
		final String phone = phoneEdit.getText().toString();
		if (!UserManager.checkPhone(this, phone)) {
			EventReporter.reportRegPhoneError(this);
			return;
		}
		// The button is disabled while the request runs so it cannot be sent twice. The failure
		// callback re-enables it according to the checkbox, and the success callback re-enables it
		// directly.
		getCodeButton.setEnabled(false);
		getCodeButton.setSelected(false);
		UserManager.getInstance().checkAccount(this, phone,
				"register", new UserManager.ResultCallback() {

					@Override
					public void onSuccess(ApiResult result) {
						// Only a phone number the server accepted is kept; later steps use this
						// stored value.
						phoneNumber = phone;
						if ("register".equals("register")) {
							EventReporter.reportRegGetVerCodeSuccess(RegisterActivity.this);
						}
						// The server asks for an image captcha first
						if (result != null && (result.data instanceof Boolean) && (Boolean) result.data) {
							// The callback can arrive after the user has left, so the dialog is
							// only shown on a live activity.
							if (!isFinishing()) {
								authCodeButton.showImageAuthDialog(RegisterActivity.this, phone);
							}
						}
						// Step 2 is shown whether or not the captcha dialog was opened on top of
						// it.
						showVerifyMessage(phone);
						step1Container.setVisibility(View.GONE);
						step2Container.setVisibility(View.VISIBLE);

						String startColor = ThemeManager.getInstance().getTheme().getThemeColorHex();
						stepTips.setText(Html.fromHtml(String.format(
								getString(R.string.happy_buy_register_step_2), startColor, startColor)));
						EventReporter.reportRawEvent(RegisterActivity.this, "register_input_auth_code");

						getCodeButton.setEnabled(true);
						getCodeButton.setSelected(true);
					}

					@Override
					public void onFail(ApiResult result) {
						// A null result is reported with status 1 in the shared error display.
						int status = result != null ? result.status : 1;
						UserManager.showNetworkError(RegisterActivity.this, status, R.string.happy_buy_get_auth_code_fail);
						if ("register".equals("register")) {
							EventReporter.reportRegGetVerCodeError(RegisterActivity.this);
						}
						boolean enable = agreeCheckBox.isChecked();
						getCodeButton.setEnabled(enable);
						getCodeButton.setSelected(enable);
					}
				});
	}

	private void showVerifyMessage(String phone) {
		// The resource string has one placeholder, filled with the phone number the code was sent
		// to.
		String message = String.format(getString(R.string.happy_buy_verify_message), phone);
		messageText.setText(message);
		if (verifyCodeEdit != null) {
			verifyCodeEdit.requestFocus();
		}
	}

	private void submitAuthCode() {
		step = 3;
		// The code is validated locally before any network call; a bad code reports an event and
		// stops here.
		final String code = verifyCodeEdit.getText().toString();
		if (!UserManager.checkCode(this, code)) {
			EventReporter.reportRegVerCodeError(this);
			return;
		}
		// Verification uses the phoneNumber stored by step 1's success, not the current text of
		// phoneEdit.
		UserManager.getInstance().verifyAccount(this, phoneNumber, code, new UserManager.ResultCallback() {

			@Override
			public void onSuccess(ApiResult result) {
				verifyCode = code;
				step2Container.setVisibility(View.GONE);
				step3Container.setVisibility(View.VISIBLE);

				String startColor = ThemeManager.getInstance().getTheme().getThemeColorHex();
				stepTips.setText(Html.fromHtml(String.format(
						getString(R.string.happy_buy_register_step_3), startColor, startColor, startColor)));
				EventReporter.reportRawEvent(RegisterActivity.this, "register_set_password");

				if (passwordEdit != null) {
					passwordEdit.requestFocus();
				}
			}

			@Override
			public void onFail(ApiResult result) {
				int status = result != null ? result.status : 1;
				UserManager.showNetworkError(RegisterActivity.this, status, R.string.happy_buy_code_error);
			}
		});
	}

	private void showPhoneStep() {
		step1Container.setVisibility(View.VISIBLE);
		step2Container.setVisibility(View.GONE);
		step3Container.setVisibility(View.GONE);
		// Each step hint is an HTML string formatted with the theme colour hex. Step 1 passes it
		// once, step 2 twice and step 3 three times, one per placeholder.
		stepTips.setText(Html.fromHtml(String.format(getString(R.string.happy_buy_register_step_1),
				ThemeManager.getInstance().getTheme().getThemeColorHex())));
		EventReporter.reportRawEvent(this, "register_input_phone");
	}

	private void togglePasswordVisibility() {
		passwordVisible = !passwordVisible;
		if (passwordVisible) {
			// HideReturnsTransformationMethod shows the text as typed;
			// PasswordTransformationMethod masks it again.
			passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// The selected state of the toggle mirrors passwordVisible, so its icon matches the field.
		showPasswordToggle.setSelected(passwordVisible);
	}

	private void resendAuthCode() {
		// Resending reads the current phoneEdit text, unlike submitAuthCode, which uses the stored
		// number.
		final String phone = phoneEdit.getText().toString();
		authCodeButton.requestVerifyCode(this, phone, "register", new UserManager.ResultCallback() {

			@Override
			public void onSuccess(ApiResult result) {
				showVerifyMessage(phone);
			}

			@Override
			public void onFail(ApiResult result) {
			}
		});
	}

	private void submitRegistration() {
		String password = passwordEdit.getText().toString();

		// All three values are rechecked in order; the first failing check reports its own event
		// and nothing is sent.
		if (!UserManager.checkPhone(this, phoneNumber)) {
			EventReporter.reportRegPhoneError(this);
		} else if (!UserManager.checkCode(this, verifyCode)) {
			EventReporter.reportRegVerCodeError(this);
		} else if (!UserManager.checkPassword(this, password)) {
			EventReporter.reportRegPwdError(this);
		} else {
			UserManager.getInstance().register(this, phoneNumber, password, verifyCode, null, new RegisterCallback());
		}
	}

	public void finishRegistration() {
		// Runs the "15" command through CommandUtil, then closes the screen.
		CommandUtil.executeCommand(this, "15");
		finish();
	}

	private class RegisterCallback implements UserManager.ResultCallback {

		@Override
		public void onSuccess(ApiResult result) {
			// Tags this device on the push service once the account exists.
			XGPushManager.setTag(RegisterActivity.this, "registerUser");

			RegisterActivity context = RegisterActivity.this;
			// The last-register and last-login times are both stored as the same current moment.
			MessagePrefs.setLastRegister(context, System.currentTimeMillis());
			MessagePrefs.setLastLogin(context, System.currentTimeMillis());
			StatsTracker.logEvent(context, "Register_Success");

			if (fromFlag) {
				EventReporter.reportNewUserRegistrationSuccess(context);
			}

			Object data = result.data;
			finishRegistration();
		}

		@Override
		public void onFail(ApiResult result) {
			StatsTracker.logEvent(RegisterActivity.this, "Register_Failed");
			int status = result != null ? result.status : 1;
			// A null result is shown with status 1, as in the other failure callbacks.
			UserManager.showNetworkError(RegisterActivity.this, status, R.string.happy_buy_register_fail);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking and the stats session start here and are closed in onPause.
		StatsTracker.trackPageStart(TAG);
		StatsTracker.startSession(this);
		StatsTracker.logEvent(this, "Register_Open");
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.trackPageEnd(TAG);
		StatsTracker.endSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The close event is logged for every key, not only back. Back finishes directly and
		// consumes the key, so the fromFlag exit events of the title bar close are not reported.
		StatsTracker.logEvent(this, "Register_Close");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
