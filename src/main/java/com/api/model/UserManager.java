/*
 * Keeps the signed-in user's session and account info, and runs the account, address and login
 * requests that use them. The session (user id and token) and the account JSON live both in static
 * fields and in the "user_info_file" shared preferences. getSession and getUserInfo fill the
 * fields lazily from preferences, while saveSession, saveUserInfo and logout write or clear them.
 * Each request is a BaseTask: request runs off the main thread, then onResult dismisses any
 * progress dialog, routes the ApiResult to a ResultCallback and, on an expired token, logs out and
 * opens the login screen.
 */
package com.api.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.ApiService.OrderItem;
import com.api.net.ApiService.ProfileUpdate;
import com.api.net.UserInfoManager;
import com.bralazo.cart.CartDataManager;
import com.bralazo.event.PrefsHelper;
import com.bralazo.share.SocialShareManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.address.ReceiverInfo;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DialogUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.view.RoundBitmapDrawableWithStroke;
import com.millionaire.happybuy.R;
import com.tencent.android.tpush.XGPushManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class UserManager extends Observable {

	/**
	 * Created eagerly. The constructor is private, so getInstance is the only way to obtain it.
	 */
	private static UserManager instance = new UserManager();
	/**
	 * Bitmaps are keyed by avatar id or file path. Weak references let them be collected, so a
	 * lookup can return null even after caching.
	 */
	private Map<String, WeakReference<Bitmap>> avatarCache = new HashMap<String, WeakReference<Bitmap>>();
	/**
	 * Null until loaded from preferences or set by saveUserInfo, and cleared by logout.
	 */
	private static AccountInfo userInfo;
	/**
	 * Null means not yet loaded or logged out; getSession reloads it from preferences when it is
	 * null.
	 */
	private static Credentials session;
	private static Map<String, Object> cache = new HashMap<String, Object>();

	private UserManager() {
	}

	public static UserManager getInstance() {
		return instance;
	}

	/**
	 * Accepts only non-empty numbers that start with "1" and whose length equals the
	 * phone_number_length resource. Anything else shows a toast and returns false.
	 */
	public static boolean checkPhone(Context context, String phone) {
		boolean success = false;
		int phoneLength = context.getResources().getInteger(
				R.integer.phone_number_length);
		if (TextUtils.isEmpty(phone) || phone.length() != phoneLength
				|| (!phone.startsWith("1"))) {
			Toast.makeText(context, R.string.happy_buy_invalid_phone,
					Toast.LENGTH_SHORT).show();
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Checks a minimum length only, with no upper bound or digit check.
	 */
	public static boolean checkQq(Context context, String qq) {
		boolean success = false;
		int qqLength = context.getResources().getInteger(
				R.integer.qq_number_length);
		if (TextUtils.isEmpty(qq) || qq.length() < qqLength) {
			Toast.makeText(context, R.string.happy_buy_invalid_qq,
					Toast.LENGTH_SHORT).show();
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Length must be 6 to 20 inclusive: 6 characters pass, while 5 or 21 fail with a toast.
	 */
	public static boolean checkPassword(Context context, String password) {
		boolean success = false;
		if (TextUtils.isEmpty(password) || password.length() < 6
				|| password.length() > 20) {
			Toast.makeText(context, R.string.happy_buy_invalid_password,
					Toast.LENGTH_SHORT).show();
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Only checks that the code is non-empty.
	 */
	public static boolean checkCode(Context context, String code) {
		boolean success = false;
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(context, R.string.happy_buy_code_error,
					Toast.LENGTH_SHORT).show();
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * Uses the generic network-error string as the offline message and errorResId as the fallback.
	 */
	public static void showNetworkError(Context context, int errorCode,
			int errorResId) {
		showErrorToast(context, errorCode, R.string.happy_buy_network_error,
				errorResId);
	}

	/**
	 * Server codes 101 to 104 map to fixed messages. Any other code shows errorResId1 when no
	 * network is connected and errorResId2 otherwise; for example, code 500 while offline shows
	 * errorResId1.
	 */
	public static void showErrorToast(Context context, int errorCode,
			int errorResId1, int errorResId2) {
		int errorMessageId = errorResId2;
		if (errorCode == 101) {
			errorMessageId = R.string.happy_buy_user_not_exist;
		} else if (errorCode == 102) {
			errorMessageId = R.string.happy_buy_password_error;
		} else if (errorCode == 103) {
			errorMessageId = R.string.happy_buy_code_error;
		} else if (errorCode == 104) {
			errorMessageId = R.string.happy_buy_phone_has_registed;
		} else {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, and that case is
			// treated like a disconnected one.
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo == null || networkInfo.isConnected() == false) {
				errorMessageId = errorResId1;
			}
		}
		Toast.makeText(context, errorMessageId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends ApiService.dealOrder with the stored session and no progress dialog. Without a
	 * session, request returns null, which BaseTask reports as onFail(null).
	 */
	public void requestWithSession(final Context context, final String userId,
			final String orderId, final ResultCallback callback) {
		new BaseTask(context, false, callback) {

			@Override
			protected ApiResult request(Void... params) {
				Credentials verifier = UserManager.getSession(context);
				if (verifier != null) {
					return ApiService.dealOrder(verifier, userId, orderId);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * orderIds and orderType become EditAddressTask's addressId and addressType, which are sent to
	 * ApiService.awardOrder.
	 */
	public void editAddress(Context context, String orderIds, int orderType,
			ReceiverInfo address, ResultCallback callback) {
		new EditAddressTask(context, true, orderIds, orderType, address,
				callback).execute();
	}

	/**
	 * Runs FetchAddressTask, whose request calls ApiService.removeReceipt.
	 */
	public void deleteAddress(Context context, ReceiverInfo address,
			ResultCallback callback) {
		new FetchAddressTask(context, true, address, callback).execute();
	}

	/**
	 * Runs SaveAddressTask, which calls ApiService.addReceipt.
	 */
	public void addAddress(Context context, ReceiverInfo address,
			ResultCallback callback) {
		new SaveAddressTask(context, true, address, callback).execute();
	}

	/**
	 * Runs RemoveAddressTask, whose request calls ApiService.modifyReceipt.
	 */
	public void modifyAddress(Context context, ReceiverInfo address,
			ResultCallback callback) {
		new RemoveAddressTask(context, true, address, callback).execute();
	}

	public void bindAccount(Context context, ProfileUpdate profile,
			ResultCallback callback) {
		new BindAccountTask(context, true, callback, profile).execute();
	}

	/**
	 * Calls ApiService.sendAuthCode for the account and type, and needs no session.
	 */
	public void checkAccount(Context context, final String account,
			final String type, ResultCallback callback) {
		new BaseTask(context, false, callback) {

			@Override
			protected ApiResult request(Void... params) {
				return ApiService.sendAuthCode(account, type);
			}

		}.execute();
	}

	/**
	 * Calls ApiService.verifyAuthCode with no session and no dialog.
	 */
	public void verifyAccount(Context context, final String type,
			final String code, ResultCallback callback) {
		new BaseTask(context, false, callback) {

			@Override
			protected ApiResult request(Void... params) {
				return ApiService.verifyAuthCode(type, code);
			}

		}.execute();
	}

	/**
	 * Shows a progress dialog, so context must be an Activity, because BaseTask casts it.
	 */
	public void logout(Context context, ResultCallback callback) {
		new LogoutTask(context, true, callback).execute();
	}

	public void login(Context context, String phone, String password,
			ResultCallback callback) {
		new LoginTask(context, phone, password, true, callback).execute();

	}

	/**
	 * The arguments are passed as phone, code, password to LoginWithCodeTask, which calls
	 * ApiService.resetPassword and saves no session.
	 */
	public void loginWithCode(Context context, String phone, String password,
			String code, ResultCallback callback) {
		new LoginWithCodeTask(context, phone, code, password, true, callback)
				.execute();
	}

	/**
	 * RegisterTask registers and then logs in with the same phone and password.
	 */
	public void register(Context context, String phone, String password,
			String code, String inviterCode, ResultCallback callback) {
		new RegisterTask(context, phone, password, code, inviterCode, true,
				callback).execute();
	}

	/**
	 * Persists first so observers reading getUserInfo see the new value, then marks the object
	 * changed (without setChanged, notifyObservers does nothing), then hands a cart refresh to
	 * UiUtils.post. When called from a task's request, observers are notified on the background
	 * thread. Passing null clears the stored account.
	 */
	public void saveUser(final Context context, AccountInfo userInfo) {
		UserManager.saveUserInfo(context, userInfo);
		setChanged();
		notifyObservers();
		UiUtils.post(new Runnable() {

			@Override
			public void run() {
				CartDataManager.getInstance().refresh(context, 0, true);
			}
		});
	}

	/**
	 * Runs without a callback, so failures go unreported apart from expired-token handling.
	 */
	public void refreshUserInfo(Context context) {
		UserManager.getInstance().refreshUser(context, null);
	}

	/**
	 * Uses the given user and token instead of the stored session. A successful AccountInfo result
	 * is saved on the worker thread before the callback runs.
	 */
	public void fetchUserInfo(final Context context, final String token,
			final String user, ResultCallback callback) {
		new BaseTask(context, false, callback) {
			@Override
			protected ApiResult request(Void... params) {
				ApiResult result = ApiService.getUserInfo(user, token);
				if (result.isSuccess() && result.data instanceof AccountInfo) {
					saveUser(context, (AccountInfo) result.data);
				}
				return result;
			}
		}.execute();
	}

	/**
	 * With no stored session, the result stays null and the callback receives onFail(null).
	 */
	public void refreshUser(final Context context, ResultCallback callback) {
		new BaseTask(context, false, callback) {

			@Override
			protected ApiResult request(Void... params) {
				Credentials verifier = UserManager.getSession(context);
				ApiResult result = null;
				if (verifier != null) {
					result = ApiService.getUserInfo(verifier.getUser(),
							verifier.getToken());
					if (result.isSuccess() && result.data instanceof AccountInfo) {
						saveUser(context, (AccountInfo) result.data);
					}
				}
				return result;
			}
		}.execute();
	}

	/**
	 * Prefers the nickname and falls back to the phone. The text is left unchanged when both are
	 * empty or userInfo is null.
	 */
	public void showUserName(TextView textView, AccountInfo userInfo) {
		if (textView != null) {
			if (userInfo != null) {
				if (!TextUtils.isEmpty(userInfo.nickName)) {
					textView.setText(userInfo.nickName);
				} else if (!TextUtils.isEmpty(userInfo.phone)) {
					textView.setText(userInfo.phone);
				}
			}
		}
	}

	/**
	 * Ignores empty keys and null bitmaps.
	 */
	public void cacheBitmap(String key, Bitmap bitmap) {
		if (!TextUtils.isEmpty(key) && bitmap != null) {
			avatarCache.put(key, new WeakReference<Bitmap>(bitmap));
		}
	}

	/**
	 * Checks avatarId first (from the cache, otherwise via ImageLoader), then avatarFile (from the
	 * cache, otherwise decoded in the background), and otherwise shows the default drawable. A
	 * null userInfo also gets the default.
	 */
	public void showAvatar(ImageView imageView, AccountInfo userInfo) {
		if (imageView != null) {
			if (userInfo == null) {
				imageView.setImageDrawable(imageView.getContext()
						.getResources().getDrawable(R.drawable.default_avatar));
			} else {
				if (!TextUtils.isEmpty(userInfo.avatarId)) {
					Bitmap bitmap = getCachedBitmap(userInfo.avatarId);
					if (bitmap != null) {
						setRoundAvatar(imageView, bitmap);
					} else {
						// Bitmaps loaded here are not stored in avatarCache; only LoadAvatarTask
						// and cacheBitmap fill it.
						ImageLoader.loadAvatar(imageView.getContext(),
								imageView, userInfo.avatarId);
					}
				} else if (!TextUtils.isEmpty(userInfo.avatarFile)) {
					Bitmap bitmap = getCachedBitmap(userInfo.avatarFile);
					if (bitmap != null) {
						setRoundAvatar(imageView, bitmap);
					} else {
						LoadAvatarTask task = new LoadAvatarTask(
								userInfo.avatarFile, imageView);
						task.execute();
					}
				} else {
					imageView.setImageDrawable(imageView.getContext()
							.getResources()
							.getDrawable(R.drawable.default_avatar));
				}
			}
		}
	}

	private static void setRoundAvatar(ImageView imageView, Bitmap bitmap) {
		Resources res = imageView.getResources();
		RoundBitmapDrawableWithStroke drawable = new RoundBitmapDrawableWithStroke(
				res, bitmap);
		imageView.setImageDrawable(drawable);
	}

	/**
	 * Returns null both for a missing key and for a bitmap that has already been collected.
	 */
	private Bitmap getCachedBitmap(String key) {
		Bitmap bitmap = null;
		WeakReference<Bitmap> bitmapRef = avatarCache.get(key);
		if (bitmapRef != null) {
			bitmap = bitmapRef.get();
		}
		return bitmap;
	}

	/**
	 * The logout runs inside the posted runnable and shows a progress dialog, so context must be
	 * an Activity. Both outcomes show the invalid-token toast and open the login screen; onFail
	 * also clears the stored account through saveUser(context, null).
	 */
	public static void handleInvalidToken(final Context context) {
		UiUtils.post(new Runnable() {

			@Override
			public void run() {
				if (context != null) {
					UserManager.getInstance().logout(context,
							new ResultCallback() {

								@Override
								public void onSuccess(ApiResult result) {
									Toast.makeText(context,
											R.string.happy_buy_token_invalid_message,
											Toast.LENGTH_SHORT).show();
									openLoginActivity(context);
								}

								@Override
								public void onFail(ApiResult result) {
									UserManager.getInstance().saveUser(context,
											null);
									UserManager.saveSession(context, null,
											null);
									Toast.makeText(context,
											R.string.happy_buy_token_invalid_message,
											Toast.LENGTH_SHORT).show();
									openLoginActivity(context);
								}
							});
				}
			}
		});
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already on the back stack and removes the
	 * activities above it. Any exception from startActivity is printed and ignored.
	 */
	public static void openLoginActivity(Context context) {
		try {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the whole preferences file, not just the session keys, so the saved account and
	 * "local_cart" go too. It also clears the in-memory fields, share counts and all WebView
	 * storage. A null ctx still clears the in-memory state.
	 */
	public static void logout(Context ctx) {
		if (null != ctx) {
			ctx.getSharedPreferences("user_info_file", Context.MODE_PRIVATE).edit()
					.clear().commit();
		}
		cache.clear();
		userInfo = null;
		session = null;
		SocialShareManager.getInstance().clearShareCounts();
		WebStorage.getInstance().deleteAllData();
	}

	/**
	 * Writes only when context, uid and token are all non-empty; otherwise nothing changes,
	 * including the in-memory session. logout is what clears a session.
	 */
	public static void saveSession(Context ctx, String uid, String token) {
		if (null != ctx && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {
			ctx.getSharedPreferences("user_info_file", Context.MODE_PRIVATE).edit()
					.putString("user_id_pref", uid).putString("user_token_pref", token)
					.commit();
			session = new Credentials(uid, token);
		}
	}

	/**
	 * The in-memory session wins. Otherwise both preference keys must be non-empty to build one,
	 * and a null ctx with no cached session returns null.
	 */
	public static Credentials getSession(Context ctx) {
		if (null != session) {
			return session;
		}
		if (null != ctx) {
			SharedPreferences sp = ctx.getSharedPreferences("user_info_file",
					Context.MODE_PRIVATE);
			String userId = sp.getString("user_id_pref", null);
			String sessId = sp.getString("user_token_pref", null);
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sessId)) {
				session = new Credentials(userId, sessId);
			}
		}
		return session;
	}

	/**
	 * Logged in only means a session exists; the account info may still be missing.
	 */
	public static boolean isLoggedIn(Context context) {
		return null != getSession(context);
	}

	/**
	 * Loads lazily from "user_info_pref". A missing or unparsable value leaves userInfo null, so
	 * the next call reads preferences again. A successful load tags StatsTracker with the phone.
	 */
	public static AccountInfo getUserInfo(Context context) {
		if (null != userInfo) {
			return userInfo;
		}
		if (null != context) {
			SharedPreferences sp = context.getSharedPreferences("user_info_file",
					Context.MODE_PRIVATE);
			userInfo = AccountInfo.fromJson(sp.getString("user_info_pref", null));
			if (null != userInfo) {
				StatsTracker.setUserId(userInfo.phone);
			}
		}
		return userInfo;
	}

	/**
	 * Package-private; saveUser is the public path that also notifies observers. With a null
	 * context nothing changes, not even the field. A null info stores a null string, which removes
	 * the key.
	 */
	static void saveUserInfo(Context context, AccountInfo info) {
		if (null != context) {
			userInfo = info;
			SharedPreferences sp = context.getSharedPreferences("user_info_file",
					Context.MODE_PRIVATE);
			String json = null == info ? null : info.toString();
			sp.edit().putString("user_info_pref", json).commit();
		}
	}

	/**
	 * ctx must be non-null here. Null orders, or a null array from toJsonArray, store null, which
	 * removes "local_cart".
	 */
	public static void saveLocalCart(Context ctx, List<OrderItem> orders) {
		SharedPreferences sp = ctx.getSharedPreferences("user_info_file",
				Context.MODE_PRIVATE);
		String s = null;
		if (null != orders) {
			JSONArray array = OrderItem.toJsonArray(orders);
			if (null != array) {
				s = array.toString();
			}
		}
		sp.edit().putString("local_cart", s).commit();
	}

	/**
	 * onSuccess receives only non-null results whose isSuccess is true; onFail receives every
	 * other result, including null.
	 */
	public static interface ResultCallback {
		public void onFail(ApiResult result);

		public void onSuccess(ApiResult result);
	}

	/**
	 * Adds a receiver address for the stored session. With no session, request returns null.
	 */
	private class SaveAddressTask extends BaseTask {
		private ReceiverInfo address;

		public SaveAddressTask(Context context, boolean showDialog,
				ReceiverInfo address, ResultCallback callback) {
			super(context, showDialog, callback);
			this.address = address;
		}

		@Override
		protected ApiResult request(Void... params) {
			ApiResult result = null;
			Credentials verifier = UserManager.getSession(context);
			if (verifier != null) {
				result = ApiService.addReceipt(verifier.getUser(),
						verifier.getToken(), address);
			}
			return result;
		}

	}

	/**
	 * Sends the address to ApiService.modifyReceipt for the stored session. With no session,
	 * request returns null.
	 */
	private class RemoveAddressTask extends BaseTask {

		private ReceiverInfo address;

		public RemoveAddressTask(Context context, boolean showDialog,
				ReceiverInfo address, ResultCallback callback) {
			super(context, showDialog, callback);
			this.address = address;
		}

		@Override
		protected ApiResult request(Void... params) {
			ApiResult result = null;
			Credentials verifier = UserManager.getSession(context);
			if (verifier != null) {
				result = ApiService.modifyReceipt(verifier.getUser(),
						verifier.getToken(), address);
			}
			return result;
		}

	}

	/**
	 * The address field is declared after the constructor, but it is assigned the same way.
	 */
	private class FetchAddressTask extends BaseTask {

		public FetchAddressTask(Context context, boolean showDialog,
				ReceiverInfo address, ResultCallback callback) {
			super(context, showDialog, callback);
			this.address = address;
		}

		private ReceiverInfo address;

		@Override
		protected ApiResult request(Void... params) {
			ApiResult result = null;
			Credentials verifier = UserManager.getSession(context);
			if (verifier != null) {
				result = ApiService.removeReceipt(verifier.getUser(),
						verifier.getToken(), address);
			}
			return result;
		}
	}

	/**
	 * Sends the stored session, the id string, the type and the address to ApiService.awardOrder.
	 */
	private class EditAddressTask extends BaseTask {

		private String addressId;
		private ReceiverInfo address;
		private int addressType;

		public EditAddressTask(Context context, boolean showDialog,
				String addressId, int addressType, ReceiverInfo address,
				ResultCallback callback) {
			super(context, showDialog, callback);
			this.addressId = addressId;
			this.address = address;
			this.addressType = addressType;
		}

		@Override
		protected ApiResult request(Void... params) {
			ApiResult result = null;
			Credentials verifier = UserManager.getSession(context);
			if (verifier != null) {
				result = ApiService.awardOrder(verifier, addressId, addressType,
						address);
			}
			return result;
		}

	}

	/**
	 * Sends the phone, code and new password to ApiService.resetPassword. The result is not saved
	 * as a session.
	 */
	private class LoginWithCodeTask extends BaseTask {

		private String phone;
		private String code;
		private String password;

		@Override
		protected ApiResult request(Void... params) {
			return ApiService.resetPassword(phone, code, password);
		}

		public LoginWithCodeTask(Context context, String phone, String code,
				String password, boolean showDialog, ResultCallback callback) {
			super(context, showDialog, callback);
			this.phone = phone;
			this.code = code;
			this.password = password;
		}

	}

	/**
	 * Sends the ProfileUpdate with the stored session to ApiService.updateProfile.
	 */
	private class BindAccountTask extends BaseTask {

		private ProfileUpdate info;

		public BindAccountTask(Context context, boolean showDialog,
				ResultCallback callback, ProfileUpdate info) {
			super(context, showDialog, callback);
			this.info = info;
		}

		@Override
		protected ApiResult request(Void... params) {
			ApiResult result = null;
			Credentials verifier = UserManager.getSession(context);
			if (verifier != null) {
				result = ApiService.updateProfile(verifier, info);
			}
			return result;

		}

	}

	/**
	 * Local state is cleared even when there is no session or the server call fails. The server's
	 * reply is ignored and a status-0 result is returned.
	 */
	private class LogoutTask extends BaseTask {

		@Override
		protected ApiResult request(Void... params) {
			Credentials verifier = UserManager.getSession(context);
			if (verifier != null) {
				ApiService.logout(verifier.getUser(), verifier.getToken());
			}
			// saveUser(null) notifies observers before logout wipes the preferences file.
			UserManager.getInstance().saveUser(context, null);
			UserManager.logout(context);
			ApiResult result = new ApiResult();
			result.status = 0;
			XGPushManager.unregisterPush(context);//反注册
			XGPushManager.registerPush(context,"*");//全注册
			XGPushManager.deleteTag(context,"Login");
			XGPushManager.setTag(context,"unLogin");//设置tag
			return result;
		}

		/**
		 * Runs on the main thread after the callback, because super.onResult comes first. It then
		 * clears the cart, the user-info holder, the tips and the charge state, and posts a
		 * PrefsHelper event.
		 */
		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			CartDataManager.getInstance().clearAndRefresh(context);
			UserInfoManager.getInstance().setUserInfo(null);
			AppPreferences.resetTips(context);
			AppPreferences.resetChargeTurn(context);
			EventBus.getDefault().post(new PrefsHelper());
		}

		public LogoutTask(Context context, boolean showDialog,
				ResultCallback callback) {
			super(context, showDialog, callback);
		}

	}

	/**
	 * On success, the session is saved before saveUser so observers and the cart refresh see a
	 * logged-in session. Then the uid is recorded and push registration switches to the user id
	 * with the "Login" tag.
	 */
	private class LoginTask extends BaseTask {
		private String password, phone;

		public LoginTask(Context context, String phone, String password,
				boolean showDialog, ResultCallback callback) {
			super(context, showDialog, callback);
			this.password = password;
			this.phone = phone;
		}

		@Override
		protected ApiResult request(Void... params) {
			ApiResult result = ApiService.login(phone, password);
			if (result.isSuccess()) {
				if (result.data instanceof AccountInfo) {
					AccountInfo user = (AccountInfo) result.data;
					UserManager.saveSession(context, user.id, user.getToken());
					UserManager.getInstance().saveUser(context, (AccountInfo)result.data);
					AppPreferences.setLoginUid(context, user.id);
					XGPushManager.registerPush(context,user.id);
					XGPushManager.deleteTag(context,"unLogin");
					XGPushManager.setTag(context,"Login");

				}
			}
			return result;
		}

	}

	private class RegisterTask extends BaseTask {
		private String phone, password, code, inviteCode;
		private Context appContext;

		public RegisterTask(Context context, String phone, String password,
				String code, String inviteCode, boolean showDialog,
				ResultCallback callback) {
			super(context, showDialog, callback);
			this.phone = phone;
			this.password = password;
			this.code = code;
			this.inviteCode = inviteCode;
			this.appContext = context;
		}

		/**
		 * A failed follow-up login leaves no session, while the callback still receives the
		 * registration success.
		 */
		@Override
		protected ApiResult request(Void... params) {
			ApiResult result = ApiService.register(phone, password, code,
					inviteCode);
			// log in right after registering; the registration result is returned
			if (result.isSuccess()) {
				ApiResult loginResult = ApiService.login(phone, password);
				if (loginResult.isSuccess()) {
					if (loginResult.data instanceof AccountInfo) {
						AccountInfo user = (AccountInfo) loginResult.data;
						UserManager.saveSession(context, user.id,
								user.getToken());
						UserManager.getInstance().saveUser(context,
								(AccountInfo) loginResult.data);
						// Tracks the typed phone, whereas getUserInfo uses the phone from the
						// saved account.
						StatsTracker.setUserId(phone);
						XGPushManager.registerPush(context,user.id);
						XGPushManager.deleteTag(context,"unLogin");
						XGPushManager.setTag(context,"Login");
						EventBus.getDefault().post(new PrefsHelper());
					}
				}
			}
			return result;
		}
	}

	/**
	 * Base for every request. Subclasses implement request, which runs in doInBackground, and
	 * onPostExecute passes its result to onResult on the main thread. A true showDialog requires
	 * context to be an Activity because onPreExecute casts it.
	 */
	public abstract static class BaseTask extends AsyncTask<Void, Void, Object> {
		protected Context context;
		protected ProgressDialog progressDialog;
		protected boolean showProgress;
		protected ResultCallback callback;

		public BaseTask(Context context, boolean showDialog,
				ResultCallback callback) {
			this.context = context;
			this.showProgress = showDialog;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				progressDialog = new ProgressDialog(context);
				DialogUtils.showDialog((Activity) context, progressDialog);
			}
		}

		protected abstract ApiResult request(Void... params);

		@Override
		protected Object doInBackground(Void... params) {
			return request(params);
		}

		@Override
		protected void onPostExecute(Object rst) {
			// request returns an ApiResult, so this cast holds for every subclass.
			onResult((ApiResult) rst);
		}

		/**
		 * Order matters: the dialog is dismissed first, then the callback runs, then expired
		 * tokens are handled. Subclasses that override this should call super. Errors while
		 * dismissing are printed so the callback still runs.
		 */
		protected void onResult(ApiResult result) {
			try {
				if (progressDialog != null) {
					DialogUtils.dismissDialog(progressDialog);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (callback != null) {
				if (result != null && result.isSuccess()) {
					callback.onSuccess(result);
				} else {
					callback.onFail(result);
				}
			}
			// Runs after the callback, so the caller's onFail sees the expired result before the
			// logout and login screen.
			if (result != null && result.isTokenExpired()) {
				handleInvalidToken(context);
			}
		}

	}

	/**
	 * Decodes a local file path off the main thread and caches the bitmap under that path.
	 */
	private class LoadAvatarTask extends AsyncTask<Void, Void, Bitmap> {
		private String path;
		private ImageView imageView;

		public LoadAvatarTask(String path, ImageView imageView) {
			this.path = path;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			return decodeImage(arg0);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			onBitmapLoaded(result);
		}

		protected Bitmap decodeImage(Void... arg0) {
			// Returns null when the file is missing or cannot be decoded; the image view is then
			// left unchanged.
			return BitmapFactory.decodeFile(path);
		}

		protected void onBitmapLoaded(Bitmap result) {
			if (result != null) {
				setRoundAvatar(imageView, result);
				// Keyed by path, matching the avatarFile lookup in showAvatar.
				avatarCache.put(path, new WeakReference<Bitmap>(result));
			}
		}
	}
}
