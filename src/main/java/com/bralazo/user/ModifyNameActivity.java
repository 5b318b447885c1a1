/*
 * Lets the signed-in user edit their nickname. The field is pre-filled from the cached account
 * info, checked locally when OK is tapped, then sent to the server through
 * UserManager.bindAccount. Only after the server reports success is the cached AccountInfo
 * updated, saved and the screen closed; on failure an error is shown and the screen stays open.
 */
package com.bralazo.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.util.StatsTracker;
import com.millionaire.happybuy.R;

public class ModifyNameActivity extends Activity implements View.OnClickListener {
	/**
	 * Page name reported to StatsTracker in onResume and onPause.
	 */
	private static final String TAG = ModifyNameActivity.class.getSimpleName();
	private EditText nickNameEdit;
	private View clearButton;
	private View okButton;
	private View backButton;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_name);
		initViews();
	}

	public void initViews() {
		nickNameEdit = (EditText) findViewById(R.id.nick_name);
		clearButton = findViewById(R.id.clear_button);
		clearButton.setOnClickListener(this);

		okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(this);

		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.happy_buy_modify_name_title));

		AccountInfo info = UserManager.getUserInfo(this);
		if (info != null) {
			nickNameEdit.setText(info.nickName);
			// Moves the cursor to the end of a non-empty pre-filled name so typing appends to it.
			if (nickNameEdit.getText() != null) {
				String nickName = nickNameEdit.getText().toString();
				if (!TextUtils.isEmpty(nickName)) {
					nickNameEdit.setSelection(nickName.length());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == clearButton) {
			nickNameEdit.setText("");
		} else if (v == backButton) {
			finish();
		} else if (v == okButton) {
			submitName();
		}
	}

	private void submitName() {
		final String nickName = nickNameEdit.getText().toString();
		// Checks run in order: empty, longer than 10 characters, then spaces only; a 10-character
		// name passes, an 11-character one is refused.
		if (TextUtils.isEmpty(nickName)) {
			Toast.makeText(this, R.string.happy_buy_no_empty_nick_name, Toast.LENGTH_SHORT).show();
		} else if (nickName.length() > 10) {
			Toast.makeText(this, R.string.happy_buy_too_long_nick_name, Toast.LENGTH_SHORT).show();
		} else if (nickName.contains(" ") && nickName.split(" ").length == 0) {
			// Reached for a name of spaces only: splitting "   " on " " gives only empty strings,
			// which split drops as trailing, so the array length is 0.
			Toast.makeText(this, R.string.happy_buy_nick_name_can_not_be_blank, Toast.LENGTH_SHORT)
			        .show();
		} else {
			ApiService.ProfileUpdate profile = new ApiService.ProfileUpdate();
			profile.nickName = nickName;
			// Only the nickName field is set, so the update carries just the name change.
			UserManager.getInstance().bindAccount(this, profile, new UserManager.ResultCallback() {

				@Override
				public void onSuccess(ApiService.ApiResult result) {
					ModifyNameActivity activity = ModifyNameActivity.this;
					// The cached account changes only after the server accepts the name, keeping
					// it in step with the server.
					AccountInfo info = UserManager.getUserInfo(activity);
					info.nickName = nickName;
					UserManager.getInstance().saveUser(activity, info);
					ModifyNameActivity.this.finish();
				}

				@Override
				public void onFail(ApiService.ApiResult result) {
					// A null result is reported with status 1.
					int status = result != null ? result.status : 1;
					UserManager.showNetworkError(ModifyNameActivity.this, status,
					        R.string.happy_buy_modify_fail);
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
