/*
 * Shows the signed-in account's profile (avatar, id, nickname, phone, invitation code, level) and
 * lets the user change it. As an Observer of UserManager, the page re-reads the stored AccountInfo
 * on every notification, refreshes its views, and finishes once no account is stored. A nickname
 * edit is sent when the keyboard hides or when the title bar's back control is tapped. A new
 * avatar goes through pick or capture, then crop, then PrepareAvatarTask (decode, shrink, save
 * locally, upload the bytes), then UploadAvatarTask (store the resulting URL on the profile). The
 * pendingImageUri field carries the file location between the camera, crop and result steps.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.ApiService.ProfileUpdate;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.level.LevelIconUtils;
import com.bralazo.level.MyLevelActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.rebate.RebateQRCodeActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.CustomProgressDialog;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.qiniu.PictureUploader;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppDetector;
import com.bralazo.util.BitmapUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.FileUtils;
import com.bralazo.util.KeyboardVisibilityListener;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Acts as the click handler for every tappable row and as the observer that repaints the page when
 * the stored account changes.
 */
public class UserInfoActivity extends Activity implements OnClickListener, Observer {

	private static final String TAG = UserInfoActivity.class.getSimpleName();
	private TitleBar titleBar;
	private ImageView avatarView;
	private View rebateQrcode;
	private TextView rebateQrcodeTips;
	private View avatarContainer;
	private TextView idLabel;
	private TextView idValue;
	private TextView nickNameLabel;
	private EditText nickNameValue;
	private View nickNameContainer;
	private TextView phoneNumberTips;
	private TextView phoneNumberValue;
	private View phoneContainer;
	private View logoutButton;
	private View levelContainer;
	private ImageView levelIcon;
	private TextView levelValue;
	private View invitationCodeContainer;
	private TextView invitationCodeValue;
	/**
	 * File URI that the camera or crop activity writes into. Each createCaptureUri call replaces
	 * it, so after a crop it points at the cropped file rather than the source photo.
	 */
	private Uri pendingImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		initViews();
		// Fills the views once before observing, so the page shows current data even if no
		// notification ever arrives.
		update(null, null);
		// Paired with deleteObserver in onDestroy; without the removal, UserManager would keep
		// notifying and touching views of a destroyed activity.
		UserManager.getInstance().addObserver(this);
		// Keeps the keyboard closed on entry even though the nickname row is an editable field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onDestroy() {
		UserManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setOnLeftClickListener(this);
		avatarView = (ImageView) findViewById(R.id.avatar);
		avatarContainer = findViewById(com.easemob.easeui.R.id.avatar_container);
		avatarContainer.setOnClickListener(this);

		idLabel = (TextView) findViewById(R.id.id);
		idLabel.setText(getString(R.string.happy_buy_rebate_id));
		idValue = (TextView) findViewById(R.id.id_value);

		nickNameLabel = (TextView) findViewById(R.id.nick_name);
		nickNameLabel.setText(com.easemob.easeui.R.string.happy_buy_nickname);
		nickNameValue = (EditText) findViewById(R.id.nick_name_value);
		// The cursor is hidden until the keyboard appears; the keyboard listener below toggles it.
		nickNameValue.setCursorVisible(false);
		nickNameContainer = findViewById(R.id.nick_name_container);
		nickNameContainer.setOnClickListener(this);

		phoneNumberTips = (TextView) findViewById(R.id.phone_number_tips);
		phoneNumberTips.setText(R.string.happy_buy_phone_number);
		phoneNumberValue = (TextView) findViewById(R.id.phone_number_value);
		phoneContainer = findViewById(R.id.phone_container);
		phoneContainer.setOnClickListener(this);

		logoutButton = findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(this);

		avatarView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
		rebateQrcodeTips = (TextView) findViewById(R.id.rebate_qrcode_tips);
		// The title string is a format whose placeholder receives the current theme colour in hex,
		// and the result is rendered as HTML.
		rebateQrcodeTips.setText(Html.fromHtml(String.format(getString(R.string.happy_buy_rebate_qrcode_title),
				ThemeManager.getInstance().getTheme().getThemeColorHex())));
		rebateQrcode = findViewById(R.id.rebate_qrcode);
		rebateQrcode.setOnClickListener(this);

		invitationCodeValue = (TextView) findViewById(R.id.invitation_code_value);
		invitationCodeContainer = findViewById(R.id.invitation_code_container);

		levelContainer = findViewById(R.id.level_container);
		levelContainer.setOnClickListener(this);
		levelIcon = (ImageView) findViewById(R.id.level_icon);
		levelIcon.setOnClickListener(this);
		levelValue = (TextView) findViewById(R.id.level_value);
		levelValue.setOnClickListener(this);

		// Hiding the keyboard counts as the end of a nickname edit, so a changed name is sent
		// without closing the page.
		new KeyboardVisibilityListener(findViewById(R.id.activity_main_layout))
				.addListener(new KeyboardVisibilityListener.KeyboardListener() {
					@Override
					public void onShown(int height) {
						nickNameValue.setCursorVisible(true);
					}

					@Override
					public void onHidden() {
						nickNameValue.setCursorVisible(false);
						if (isNicknameChanged()) {
							saveNickname(false);
						}
					}
				});
	}

	/**
	 * True only when the field is non-blank after trimming, a stored nickname exists, and the
	 * untrimmed text differs from it. For example, stored "Ann" with field "Ann " gives true,
	 * while a field of "   " gives false. If the stored nickname is null, edits are never treated
	 * as changes.
	 */
	private boolean isNicknameChanged() {
		String newName = nickNameValue.getText().toString();
		AccountInfo userInfo = UserManager.getUserInfo(this);
		return newName != null && newName.trim().length() > 0 && userInfo.nickName != null
				&& !TextUtils.equals(newName, userInfo.nickName);
	}

	/**
	 * Sends a ProfileUpdate carrying only the new nickname. When the server accepts it, the
	 * AccountInfo read before the request is updated and persisted. With autoFinish true (the back
	 * control), the page closes only after success; on failure it stays open with an error.
	 */
	private void saveNickname(final boolean autoFinish) {
		final String newName = nickNameValue.getText().toString();
		final AccountInfo userInfo = UserManager.getUserInfo(this);

		ProfileUpdate profileUpdate = new ProfileUpdate();
		profileUpdate.nickName = newName;
		UserManager.getInstance().bindAccount(UserInfoActivity.this, profileUpdate,
				new UserManager.ResultCallback() {
					@Override
					public void onSuccess(ApiResult result) {
						// The local copy is changed only after the server confirms, so a failed
						// request leaves the stored name untouched.
						userInfo.nickName = newName;
						UserManager.getInstance().saveUser(UserInfoActivity.this, userInfo);
						Toast.makeText(getApplication(), R.string.happy_buy_userinfo_nickname_toast, Toast.LENGTH_SHORT)
								.show();
						if (autoFinish) {
							finish();
						}
					}

					@Override
					public void onFail(ApiResult result) {
						// A null result is reported with status 1.
						int status = result != null ? result.status : 1;
						UserManager.showNetworkError(UserInfoActivity.this, status,
								R.string.happy_buy_modify_fail);
					}
				});
	}

	/**
	 * Ignores both arguments and re-reads the stored account, so any change notification repaints
	 * the whole page. The work runs in a Runnable posted through UiUtils. A missing account (for
	 * example after logout) closes the page.
	 */
	@Override
	public void update(Observable observable, Object data) {
		UiUtils.post(new Runnable() {

			@Override
			public void run() {
				AccountInfo userInfo = UserManager.getUserInfo(UserInfoActivity.this);
				if (userInfo == null) {
					finish();
				} else {
					UserManager userManager = UserManager.getInstance();
					userManager.showAvatar(avatarView, userInfo);
					idValue.setText(String.valueOf(userInfo.id));
					phoneNumberValue.setText(userInfo.phone);
					userManager.showUserName(nickNameValue, userInfo);

					// An empty inviter id shows a hint string in place of the code.
					invitationCodeValue.setText(TextUtils.isEmpty(userInfo.inviterId) ? getString(R.string.happy_buy_invitation_code_tips) : userInfo.inviterId);
					// The invitation row becomes clickable only once an account has been shown,
					// since its click handler reads that account.
					invitationCodeContainer.setOnClickListener(UserInfoActivity.this);

					levelValue.setText(userInfo.levelName);
					int levelIconRes = LevelIconUtils.getLevelIconRes(UserInfoActivity.this, userInfo.level);
					// Level icon on the left and arrow on the right; zero means no drawable on the
					// top and bottom edges.
					levelValue.setCompoundDrawablesWithIntrinsicBounds(levelIconRes, 0, R.drawable.icon_arrow_right, 0);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in initViews.
		if (v == avatarContainer) {
			showAvatarPicker();
		} else if (v == nickNameContainer) {
			startActivity(new Intent(UserInfoActivity.this, ModifyNameActivity.class));
		} else if (v == phoneContainer) {
			startActivity(new Intent(UserInfoActivity.this, ModifyPhoneActivity.class));
		} else if (v == titleBar.getLeftContainer()) {
			// Back from the title bar saves a pending nickname change first and closes only after
			// the save succeeds; with no change it closes at once.
			if (isNicknameChanged()) {
				saveNickname(true);
			} else {
				finish();
			}
		} else if (v == logoutButton) {
			showLogoutDialog();
		} else if (v == rebateQrcode) {
			startActivity(new Intent(UserInfoActivity.this, RebateQRCodeActivity.class));
		} else if (v == invitationCodeContainer) {
			// Builds the invitation page URL. With inviter name "a b", id 42 and channel c1, the
			// query is ?name=a%20b&id=42&chn=c1. A null name becomes an empty name value, and the
			// id is appended without encoding.
			AccountInfo userInfo = UserManager.getUserInfo(this);
			String fillInvitedCodeUrl = CommandUtil.fillInvitedCodeUrl;
			String channel = AppDetector.getChannel(getApplicationContext());
			String url;
			if (!TextUtils.isEmpty(userInfo.inviterId)) {
				url = new StringBuilder(fillInvitedCodeUrl).append("?name=")
						.append(Uri.encode(userInfo.inviterName == null ? "" : userInfo.inviterName)).append("&")
						.append("id=").append(userInfo.inviterId)
						.append("&chn=").append(channel)
						.toString();
			} else {
				// Without an inviter, only the channel is passed.
				url = new StringBuilder(fillInvitedCodeUrl).append("?chn=").append(channel).toString();
			}
			BrowserUtil.openUrl(UserInfoActivity.this, url,
					getString(R.string.happy_buy_invitation_code_edit_title));
		} else if(v == levelIcon || v == levelValue || v == levelContainer){
			ActivityLauncher.launch(UserInfoActivity.this, MyLevelActivity.class);
			// Records the tap as a "my_level" event after the level page is launched.
			EventReporter.reportMyPage(this, "my_level");
		}
	}

	/**
	 * The left button confirms logout, and the page then closes only if logout succeeds. The right
	 * button runs the "0#" command through CommandUtil and closes the page.
	 */
	private void showLogoutDialog() {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(R.string.happy_buy_user_loginout_tips);
		dialog.setLeftButtonText(R.string.happy_buy_user_loginout_tips_yes);
		dialog.setRightButtonText(R.string.happy_buy_user_loginout_tips_no);
		dialog.setLeftListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
				dialog.dismiss();
			}
		});
		dialog.setRightListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommandUtil.executeCommand(UserInfoActivity.this, "0#");
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * On success, records the logout for stats and closes the page. On failure nothing happens and
	 * the page stays open.
	 */
	private void logout() {
		UserManager.getInstance().logout(this, new UserManager.ResultCallback() {
			@Override
			public void onSuccess(ApiResult result) {
				StatsTracker.trackLogout();
				finish();
			}

			@Override
			public void onFail(ApiResult result) {
			}
		});
	}

	/**
	 * The picker only routes to one of the two image sources; the result comes back through
	 * onActivityResult.
	 */
	private void showAvatarPicker() {
		AvatarPickerDialog dialog = new AvatarPickerDialog(this);
		dialog.setCallback(new AvatarPickerDialog.AvatarPickerCallback() {
			@Override
			public void onTakePhoto() {
				openCamera();
			}

			@Override
			public void onChooseFromGallery() {
				openGallery();
			}
		});
		dialog.show();
	}

	/**
	 * Clears the previous URI, then starts capture (request 200) only if some app handles it. If
	 * none does, nothing happens and the URI stays null.
	 */
	private void openCamera() {
		pendingImageUri = null;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, createCaptureUri());
			startActivityForResult(intent, 200);
		}
	}

	/**
	 * Creates an empty file named by the current time in milliseconds, in the app's external
	 * pictures directory. It stores the file's URI in pendingImageUri as a side effect and returns
	 * it.
	 */
	private Uri createCaptureUri() {
		File fileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = new File(fileDir, String.valueOf(System.currentTimeMillis()) + ".jpg");
		FileUtils.createFile(file);

		pendingImageUri = Uri.fromFile(file);
		return pendingImageUri;
	}

	/**
	 * The gallery result arrives in the returned Intent's data, so pendingImageUri is cleared. A
	 * missing gallery app is caught and logged.
	 */
	private void openGallery() {
		try {
			pendingImageUri = null;
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, 100);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request 100 (gallery) crops the returned URI; 200 (camera) crops the captured file; 300
	 * (crop) starts avatar preparation on the cropped file. Cancelled or failed results of any
	 * request are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			if (data != null && data.getData() != null) {
				cropImage(data.getData());
			}
		} else if (requestCode == 200 && resultCode == RESULT_OK) {
			if (pendingImageUri != null) {
				cropImage(pendingImageUri);
			}
		} else if (requestCode == 300 && resultCode == RESULT_OK) {
			if (pendingImageUri != null) {
				new PrepareAvatarTask(pendingImageUri).execute();
			}
		}
	}

	/**
	 * Asks a crop activity for a 1:1, 280 by 280 image written to a fresh file from
	 * createCaptureUri. That file replaces pendingImageUri for the 300 result. If no activity
	 * handles the crop action, the flow ends after logging.
	 */
	private void cropImage(final Uri imgUri) {
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(imgUri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", 280);
			cropIntent.putExtra("outputY", 280);
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCaptureUri());
			startActivityForResult(cropIntent, 300);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Final stage of an avatar change, started once the image bytes are uploaded. It stores the
	 * uploaded image's URL as the profile's avatar and, on success, updates the stored account and
	 * the bitmap cache.
	 */
	private class UploadAvatarTask extends AsyncTask<Void, Void, ApiResult> {

		private Credentials avatarInfo;
		private Bitmap bitmap;
		private String avatarUrl;
		private CustomProgressDialog progressDialog;
		private String localPath;

		public UploadAvatarTask(Credentials avatarInfo, Bitmap bitmap, String avatarUrl, String localPath) {
			this.avatarInfo = avatarInfo;
			this.bitmap = bitmap;
			this.avatarUrl = avatarUrl;
			this.localPath = localPath;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog created here is dismissed first thing in onPostExecute.
			progressDialog = new CustomProgressDialog(UserInfoActivity.this);
			progressDialog.setMessage(getString(R.string.happy_buy_update_avatar_message));
			progressDialog.show();
		}

		protected ApiResult doInBackground(Void... params) {
			ProfileUpdate profile = new ProfileUpdate();
			profile.avatarId = avatarUrl;
			// Runs off the main thread, sending a ProfileUpdate that holds only the new avatar
			// URL.
			return ApiService.updateProfile(avatarInfo, profile);
		}

		protected void onPostExecute(ApiResult result) {
			progressDialog.dismiss();
			// Three outcomes: success updates local state; an expired token goes to UserManager's
			// invalid-token handling; anything else, including a null result, shows an error using
			// status 1 when there is no result.
			if (result != null && result.isSuccess()) {
				AccountInfo userInfo = UserManager.getUserInfo(UserInfoActivity.this);
				userInfo.avatarId = avatarUrl;

				UserManager userManager = UserManager.getInstance();
				// The bitmap is cached under the same URL that becomes avatarId, before the
				// account is saved.
				userManager.cacheBitmap(userInfo.avatarId, bitmap);
				userManager.saveUser(UserInfoActivity.this, userInfo);
				Toast.makeText(UserInfoActivity.this, R.string.happy_buy_avatar_upload_success, Toast.LENGTH_SHORT)
						.show();
			} else if (result != null && result.isTokenExpired()) {
				UserManager.handleInvalidToken(UserInfoActivity.this);
			} else {
				int status = result != null ? result.status : 1;
				UserManager.showErrorToast(UserInfoActivity.this, status, R.string.happy_buy_avatar_upload_fail,
						R.string.happy_buy_modify_fail);
			}
		}
	}

	/**
	 * First stage of an avatar change. It decodes the cropped file, shrinks it, saves a local copy
	 * the stored account points at, then uploads JPEG bytes and hands the resulting URL to
	 * UploadAvatarTask.
	 */
	private class PrepareAvatarTask extends AsyncTask<Void, Void, Boolean> {
		private CustomProgressDialog progressDialog;
		private Uri imageUri;
		private Bitmap bitmap;
		private ApiResult uploadResult;

		public PrepareAvatarTask(Uri imageUri) {
			this.imageUri = imageUri;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new CustomProgressDialog(UserInfoActivity.this);
			progressDialog.setMessage(getString(R.string.happy_buy_update_avatar_message));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// retry decoding a few times while the cropped image is not readable yet
			int loopCount = 0;
			// The test runs before the increment, so there are at most 15 decode attempts with 200
			// ms waits, about 3 seconds. Any exception stops retrying at once.
			while (loopCount++ < 15) {
				try {
					bitmap = BitmapFactory.decodeFile(imageUri.getPath());
					if (bitmap == null) {
						Logger.debug("avatar", "bitmap is null, wait");
						// wait requires holding the object's monitor; without the synchronized
						// block it throws IllegalMonitorStateException.
						synchronized (this) {
							wait(200);
						}
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}

			// A missing image fails the task. An image wider or taller than 120 is scaled to
			// exactly 120 by 120 (a 280 by 280 crop becomes 120 by 120, a 300 by 200 one is
			// stretched) and the original is recycled. An image within 120 in both dimensions is
			// kept as is.
			if (bitmap == null) {
				Logger.debug("avatar", "bitmap is null, abort");
				return false;
			} else if (bitmap.getWidth() > 120 || bitmap.getHeight() > 120) {
				// resize
				final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
				bitmap.recycle();
				bitmap = scaled;

				// Views can only be touched on the main thread, so the shrunken preview is posted
				// there before the upload starts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						avatarView.setImageBitmap(scaled);
						avatarView.setScaleType(ScaleType.FIT_XY);
					}
				});

			}

			ApiService.QiniuToken token = null;
			Context applicationContext = getApplicationContext();
			AccountInfo userInfo = UserManager.getUserInfo(applicationContext);
			// With no stored account there is nothing to attach the avatar to, so the task fails
			// and the error toast appears.
			if (userInfo == null) {
				return false;
			}
			// store image into local first
			String simpleFileName = String.format("%s.png", bitmap.hashCode());
			String tempFileUrl = String.format("%s%s%s", userInfo.id, File.separator, simpleFileName);
			File saveFile = new File(getFilesDir(), tempFileUrl);

			FileUtils.saveBitmap(saveFile, bitmap);
			UserManager userManager = UserManager.getInstance();
			userManager.cacheBitmap(saveFile.getAbsolutePath(), bitmap);
			userInfo.avatarFile = saveFile.getAbsolutePath();
			// Clear avatar id
			final String oldAvatarId = userInfo.avatarId;
			userInfo.avatarId = null;

			userManager.saveUser(applicationContext, userInfo);

			final Credentials credentials = UserManager.getSession(UserInfoActivity.this);
			// The upload token is fetched synchronously on this background thread; no token fails
			// the task.
			token = PictureUploader.getUploadToken(credentials);
			if (token == null) {
				return false;
			}

			PictureUploader uploader = PictureUploader.getInstance();
			// The upload sends JPEG bytes at quality 50, not the PNG written locally.
			byte[] data = BitmapUtils.toJpegBytes(bitmap, 50);
			if (data == null) {
				return false;
			} else {
				final ApiService.QiniuToken finalToken = token;
				// A random UUID is the upload key. The final URL is the token's host string with
				// the key appended directly, with no separator added.
				String key = UUID.randomUUID().toString();
				// The upload reports back through its listener. This task returns true once the
				// upload has started, so its progress dialog closes before the upload ends and
				// UploadAvatarTask shows its own.
				uploader.uploadData(finalToken.token, data, key, new PictureUploader.UploadListener() {
					@Override
					public void onProgress(String key, double progress) {

					}

					@Override
					public void onResult(String key, boolean isOK) {
						if (isOK) {
							final String fullAvatarUrl = finalToken.host + key;
							new UploadAvatarTask(credentials, bitmap, fullAvatarUrl, oldAvatarId).execute();
						} else {
							// Upload failure is reported with the fallback status 1.
							UserManager.showErrorToast(UserInfoActivity.this, 1,
									R.string.happy_buy_avatar_upload_fail, R.string.happy_buy_modify_fail);
						}
					}
				});

				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			progressDialog.dismiss();
			if (!success) {
				int status = uploadResult != null ? uploadResult.status : 1;
				UserManager.showErrorToast(UserInfoActivity.this, status, R.string.happy_buy_avatar_upload_fail,
						R.string.happy_buy_modify_fail);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page and session tracking begun here are ended in onPause.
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
