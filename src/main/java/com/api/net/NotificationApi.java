/*
 * Fetches, caches and clears per-user notification messages from the server, keeping two sync
 * cursors and the last synced user id in app preferences. syncMessages (blocking) and
 * fetchNotifications (asynchronous) both compare the session user with the stored user id. On a
 * mismatch they wipe the local message table and reset both cursors to 0 before asking the server
 * for everything after those cursors. The stored user id is written only after a successful reply,
 * so a failed request leaves the reset to happen again next time. loadMessages reads the cached
 * rows back through MessageDao.
 */
package com.api.net;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.api.message.MessageDao;
import com.api.model.Credentials;
import com.api.model.Message;
import com.api.model.UserManager;
import com.bralazo.ApiUrls;
import com.bralazo.ApplicationCore;
import com.bralazo.message.UserSyncTask;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.StreamUtils;
import com.crash.report.ErrorReporter;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationApi {

	/**
	 * Receives the outcome of fetchNotifications: onSuccess gets the inner "data" object of a
	 * reply whose status is 0, and onFailure gets the network error reported by OkHttp.
	 */
	public interface NotificationCallback {
		void onFailure(Exception e);

		void onSuccess(JSONObject json);
	}

	/**
	 * The URL fields below are built from ApiUrls.baseUrl when the class loads, so a later change
	 * to the base is not seen until refreshUrls runs.
	 */
	private static String baseUrl = ApiUrls.baseUrl;
	
	public static String notificationsUrl = baseUrl
			+ "/api/v1/notifications/";

	public static String removeUrl = baseUrl
			+ "/api/v1/notifications/remove";

	public static String announceUrl = baseUrl
			+ "/api/v1/sysannounce/";
	
	/**
	 * Rebuilds all three endpoint URLs from the current ApiUrls.baseUrl; without this call
	 * requests keep going to the previous base.
	 */
	public static void refreshUrls(){
		baseUrl = ApiUrls.baseUrl;
		
		notificationsUrl = baseUrl
				+ "/api/v1/notifications/";

		removeUrl = baseUrl
				+ "/api/v1/notifications/remove";

		announceUrl = baseUrl
				+ "/api/v1/sysannounce/";
	}

	/**
	 * Eagerly created singleton; instances hold no fields, and the persisted state lives in
	 * preferences plus the static syncTime.
	 */
	private static NotificationApi instance = new NotificationApi();

	public static NotificationApi getInstance() {
		return instance;
	}

	/**
	 * Maps every cached row to a Message, looking columns up by name on each row; a null cursor
	 * gives an empty list, and an exception stops reading but still returns the rows collected so
	 * far, with the cursor closed in finally.
	 */
	public List<Message> loadMessages(Context context) {
		Cursor cursor = null;
		List<Message> messages = new ArrayList<Message>();
		try {
			cursor = MessageDao.getInstance().queryAll(context);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Message message = new Message();
					int messageId = cursor.getInt(cursor
							.getColumnIndex("_id"));

					int status = cursor.getInt(cursor
							.getColumnIndex("_status"));
					String createAt = cursor.getString(cursor
							.getColumnIndex("_create_at"));
					int messageType = cursor.getInt(cursor
							.getColumnIndex("_type"));
					String title = cursor.getString(cursor
							.getColumnIndex("_title"));
					String content = cursor.getString(cursor
							.getColumnIndex("_content"));

					message.id = messageId;
					message.readFlag = status;
					message.createdAt = createAt;
					message.notifyType = messageType;
					message.title = title;
					message.content = content;

					messages.add(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(cursor);
		}

		return messages;
	}
	
	/**
	 * Clears the start time recorded by scheduleSync.
	 */
	public static void resetSyncTime() {
		syncTime = 0;
	}

	/**
	 * Starts a background sync for the stored session and records when it was started.
	 */
	public static void scheduleSync() {
		// The time is recorded before the task is created and executed.
		syncTime = System.currentTimeMillis();
		new UserSyncTask(ApplicationCore.getInstance()).execute();
	}

	/**
	 * Blocking sync: resolves the stored cursors, resets them on a user switch, then delegates to
	 * requestMessages; a null session skips the user check, sends no auth headers and uses the
	 * stored cursors unchanged.
	 */
	public List<Message> syncMessages(Context context, Credentials session,
			ApiService.ApiResult result) {

		Credentials cre = session;
		long notifyId = getNotificationSyncId(context);
		long announceId = getAnnounceSyncId(context);

		long deltaNotifyId = notifyId;
		long deltaAnnounceId = announceId;
		// Example: stored user "a", session user "b" gives a wiped table, both cursors saved as 0
		// and a request from 0; when no user id was ever stored, getUserId returns null, so a
		// non-null session user also triggers the wipe.
		if (cre != null
				&& !TextUtils.equals(cre.getUser(), getUserId(context))) {
			MessageDao.getInstance().deleteAll(context);

			deltaNotifyId = 0L;
			deltaAnnounceId = 0L;

			setNotificationSyncId(context, deltaNotifyId);
			setAnnounceSyncId(context, deltaAnnounceId);
		}

		return requestMessages(context, session, deltaNotifyId, deltaAnnounceId,
				result);
	}

	/**
	 * Sends a GET with the cursors as query parameters, e.g.
	 * ...notifications/?user_sync_id=0&sys_sync_id=0; a null reply, a non-success status or any
	 * exception all end in an empty list, so callers tell failure from "no messages" only through
	 * result.
	 */
	private List<Message> requestMessages(Context context,
			Credentials session, long notifyId, long annouceId,
			ApiService.ApiResult result) {
		String url = Uri.parse(notificationsUrl).buildUpon()
				.appendQueryParameter("user_sync_id", String.valueOf(notifyId))
				.appendQueryParameter("sys_sync_id", String.valueOf(annouceId))
				.build().toString();

		List<Message> list = null;

		try {
			JSONObject data = HttpRequester.getJson(
					url,
					session != null ? authHeaders(session.getUser(),
							session.getToken()) : null, result.response);
			if (data == null) {
				return (list = new ArrayList<Message>(0));
			}

			// The server status is stored before it is checked, so the caller sees it even when
			// the request failed.
			result.status = data.getInt("status");

			if (result.isSuccess()) {
				if (session != null) {
					// The user id is saved only on success, which keeps a failed first sync for a
					// new user from being treated as done.
					setUserId(context, session.getUser());
				}
				JSONObject daData = data.getJSONObject("data");

				list = Message.parseList(context, daData);
				Message.processList(context, list);
				return list;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		list = new ArrayList<Message>(0);

		return list;
	}

	private static long syncTime = 0;

	/**
	 * Returns the inner "data" object only when "status" is 0; a missing status defaults to -1 and
	 * is rejected, and a body that is not a JSON object fails the cast, is reported and yields
	 * null.
	 */
	private JSONObject parseData(String jsonContent) {
		JSONTokener jsonParser = new JSONTokener(jsonContent);
		JSONObject data = null;
		try {
			data = (JSONObject) jsonParser.nextValue();
			if (data != null) {

				int status = data.optInt("status", -1);
				if (status == 0) {
					data = data.optJSONObject("data");
				} else {
					data = null;
				}
			}

		} catch (Exception e) {
			ErrorReporter.report(e, "");
		}
		return data;
	}

	/**
	 * Asynchronous variant: with no stored session it returns without calling either callback
	 * method, otherwise it enqueues the GET and reports through the callback.
	 */
	public void fetchNotifications(final Context context,
			final NotificationCallback callback) {
		// A new OkHttpClient is created on every call.
		OkHttpClient client = new OkHttpClient();

		Credentials session = UserManager.getSession(context);
		if (session == null) {
			return;
		}

		final String lastUser = session.getUser();
		String lastToken = session.getToken();

		long notifyId = getNotificationSyncId(context);
		long announceId = getAnnounceSyncId(context);

		long deltaNotifyId = notifyId;
		long deltaAnnounceId = announceId;
		if (session != null && !TextUtils.equals(lastUser, getUserId(context))) {
			MessageDao.getInstance().deleteAll(context);

			deltaNotifyId = 0L;
			deltaAnnounceId = 0L;

			setNotificationSyncId(context, deltaNotifyId);
			setAnnounceSyncId(context, deltaAnnounceId);
		}

		Request request = null;
		try {
			String url = String.format("%s?user_sync_id=%s&sys_sync_id=%s",
					notificationsUrl, String.valueOf(deltaNotifyId),
					String.valueOf(deltaAnnounceId));

			// Credentials travel as the X-AUTH-USER and X-AUTH-TOKEN headers on every request in
			// this class.
			request = new Request.Builder().url(url)
					.header("X-AUTH-USER", lastUser)
					.header("X-AUTH-TOKEN", lastToken)
					.header("Content-Type",
							"application/x-www-form-urlencoded;charset=utf-8")
					.get().build();

			Call call = client.newCall(request);

			call.enqueue(new Callback() {

				@Override
				public void onResponse(Response response) throws IOException {
					// Runs on an OkHttp background thread, so both callback methods are invoked
					// off the main thread.
					String res = response.body().string();
					JSONObject obj = parseData(res);
					// When parseData rejects the response, neither callback.onSuccess nor callback.onFailure is
					// called.
					if (obj != null) {
						// The user id is persisted before onSuccess, so the callback already sees
						// the new owner.
						setUserId(context, lastUser);
						callback.onSuccess(obj);
					}
				}

				@Override
				public void onFailure(Request request, IOException e) {
					callback.onFailure(e);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the single id in a JSON array sent as form field "list", e.g. id 42 becomes list=[42];
	 * the POST is fire-and-forget with no callback, and nothing is sent when session is null.
	 */
	public void removeNotification(Context context, Credentials session, long id) {
		if (session != null) {
			String lastUser = session.getUser();
			String lastToken = session.getToken();

			try {

				JSONArray array = new JSONArray();
				array.put(id);

				RequestBody requestBody = new FormEncodingBuilder().add("list",
						array.toString()).build();

				Request request = new Request.Builder().url(removeUrl)
						.header("X-AUTH-USER", lastUser)
						.header("X-AUTH-TOKEN", lastToken)
						.header("Content-Type",
								"application/x-www-form-urlencoded;charset=utf-8")
						.post(requestBody).build();

				HttpRequester.executeAsync(request, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static Map<String, String> authHeaders(String user, String token) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("X-AUTH-USER", user);
		map.put("X-AUTH-TOKEN", token);

		return map;
	}

	// 消息id持久化
	public void setNotificationSyncId(Context context, long value) {
		// commit() writes synchronously; the default of 0 read back by the getter means "fetch
		// everything".
		AppPreferences.getPreferences(context).edit()
				.putLong("_notification_sync_id", value).commit();
	}

	public long getNotificationSyncId(Context context) {
		return AppPreferences.getPreferences(context).getLong(
				"_notification_sync_id", 0);
	}

	public void setAnnounceSyncId(Context context, long value) {
		AppPreferences.getPreferences(context).edit()
				.putLong("_announce_sync_id", value).commit();
	}

	public long getAnnounceSyncId(Context context) {
		return AppPreferences.getPreferences(context).getLong(
				"_announce_sync_id", 0);
	}

	public void setBadgeFlag(Context context, int flag) {
		// The key suffix is the constant 0, so the key is always "_msg_notify_badge_flag_int_0".
		AppPreferences.getPreferences(context).edit()
				.putInt("_msg_notify_badge_flag_int_" + 0, flag).commit();
	}

	public int getBadgeFlag(Context context) {
		return AppPreferences.getPreferences(context).getInt(
				"_msg_notify_badge_flag_int_" + 0, 0);
	}

	/**
	 * This value is what the sync methods compare against the session user to detect an account
	 * switch.
	 */
	public void setUserId(Context context, String uid) {
		AppPreferences.getPreferences(context).edit()
				.putString("_msg_u_id_", uid).commit();
	}

	public String getUserId(Context context) {
		return AppPreferences.getPreferences(context).getString("_msg_u_id_",
				null);
	}
}
