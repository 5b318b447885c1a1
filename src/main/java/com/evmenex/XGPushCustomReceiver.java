/*
 * Turns push callbacks from the Tencent XG push SDK into app actions and status-bar notifications.
 * The status callbacks for registration, tags, unregistering and notification shows or clicks each
 * build a text and hand it to logMessage. onTextMessage parses the message body as JSON into a
 * Message, dispatches it, and then calls showNotification with source 2. showNotification filters
 * by command prefix and uses buildClickIntent to attach a tap action that opens MainActivity with
 * the command. It then reports the show through EventReporter, picking the report by source.
 */
package com.evmenex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.api.model.Message;
import com.easemob.easeui.R;
import com.bralazo.util.AppDetector;
import com.bralazo.util.EventReporter;
import com.bralazo.MainActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

/**
 * 接收信鸽推送回调，将透传消息解析后显示为通知。
 */
public class XGPushCustomReceiver extends XGPushBaseReceiver {

	private void logMessage(Context context, String text) {
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {
		String text = "您有1条新消息, " + "通知被展示 " + "， " + message.toString();
		logMessage(context, text);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		// The text is built only when a context is present; errorCode 0 means success, and any
		// other value is added to the failure text.
		if (context != null) {
			String text = (errorCode == 0) ? "反注册成功"
					: ("反注册失败" + errorCode);
			logMessage(context, text);
		}

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context != null) {
			// The tag name is quoted in the text, so an empty tag still shows as a pair of quotes.
			String text = (errorCode == 0) ? ("\""+tagName + "\"设置成功")
					: ("\""+tagName + "\"设置失败,错误码：" + errorCode);
			logMessage(context, text);
		}
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context != null) {
			String text = (errorCode == 0) ? ("\""+tagName + "\"删除成功")
					: ("\""+tagName + "\"删除失败,错误码：" + errorCode);
			logMessage(context, text);
		}
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Action type 0 is a click in the status bar and 2 is a dismissal; text stays empty for
		// any other type.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击啦。。。。。
			text = "通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除啦。。。。
			text = "通知被清除 :" + message;
		}
		// What goes to logMessage is the message's custom content, not the text built above.
		logMessage(context, message.getCustomContent());

	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// The token is read only on success, when errorCode is 0.
		if (errorCode == 0) {
			text = message + "注册成功";
			// 在这里拿token
			String token = message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		logMessage(context, text);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "收到消息:" + message.toString();

		// The custom content is preferred, and the plain content is used when the custom content
		// is null or empty.
		String customContent = message.getCustomContent();
		if ((customContent == null) || customContent.isEmpty()) {
			customContent = message.getContent();
		}
		// Any exception from JSON parsing, Message parsing or dispatch ends handling silently, so
		// no notification is shown for that message.
		try {
			JSONObject jsonObject = new JSONObject(customContent);
			Message msg = Message.parseSingle(context, jsonObject);
			Message.setEnabled(true);
			Message.dispatch(context, msg);
			showNotification(context, msg, 2);//提醒通知栏
		}catch (Exception e){
		}
	}

	/**
	 * Returns without showing anything when msg.title is empty. The first '#'-separated segment of
	 * msg.command decides suppression: "8" never shows, and "3", "9", "20" and "27" show only while
	 * another app is in the foreground.
	 */
	public static void showNotification(Context context, Message msg, int msgSource) {
		if (context == null || msg == null || TextUtils.isEmpty(msg.title)) {
			return;
		}
		// Only the part before the first '#' counts; for example "20#abc" gives "20".
		String[] serial = msg.command.split("#");
		if (serial == null || serial.length <= 0) {
			return;
		}
		if ("8".equals(serial[0])) {
			return;
		}
		if (!AppDetector.isOtherAppForeground(context)
				&& ("3".equals(serial[0])
				|| "9".equals(serial[0])
				|| "20".equals(serial[0])
				|| "8".equals(serial[0])
				|| "27".equals(serial[0]))){
			return;
		}

		// A Notification is made with the legacy fields first, and the builder below then reuses
		// its icon, ticker and time.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 设置通知的基本信息：icon、tickerText、when
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = msg.title;
		notification.when = System.currentTimeMillis();
		// 设置通知的具体信息：contentTitle、contentText、contentIntent
		PendingIntent contentIntent = buildClickIntent(context, msg, msgSource);
		// A null intent, which happens when msg.command is empty, means nothing is posted or reported.
		if (contentIntent != null) {
			notification = new Notification.Builder(context).setSmallIcon(notification.icon).setTicker(notification.tickerText)
					.setWhen(notification.when).setContentTitle(msg.title).setContentText(msg.content).setContentIntent(contentIntent).build();
			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 发送通知
			notificationManager.notify(4095, notification);
			// Source 2, used by onTextMessage, is reported as an XG push show; every other source
			// is reported as a plain message show.
			if (msgSource == 2) {
				EventReporter.reportXgPushNotifyShow(context, msg.title, msg.content);
			} else {
				EventReporter.reportMessageShow(context, msg.title, msg.content);
			}
		}

	}

	/**
	 * Builds a PendingIntent that starts MainActivity with a command action and carries the
	 * command, title, content and source as extras. Returns null when context is null or command
	 * is empty.
	 */
	private static PendingIntent buildClickIntent(Context context, Message msg, int msgSource) {
		PendingIntent pendingIntent = null;
		if (context != null) {
			String command = msg.command;
			if (!TextUtils.isEmpty(command)) {
				Intent intent = new Intent(context, MainActivity.class);
				intent.setAction("com.bralazo.buy.free.ACTION_EXECUTE_COMMAND");
				// NEW_TASK is needed because the activity is started from a non-activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("extra_command", command);
				intent.putExtra("extra_title", msg.title);
				intent.putExtra("extra_content", msg.content);
				intent.putExtra("extra_source", msgSource);
				// Request code 0 and FLAG_UPDATE_CURRENT mean every call updates the same
				// PendingIntent, so its extras always hold the latest message.
				pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		return pendingIntent;
	}

}
