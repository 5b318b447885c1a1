/*
 * Answers questions about the device and this app: whether a package is installed, which
 * distribution channel the build belongs to, whether it is debuggable, and which activity tops the
 * foreground task. Every method is static and reads only from the Context it is given. getChannel
 * uses getChannelFromApk as the second of its three sources. The two foreground checks each look
 * only at the single most recent running task.
 */
package com.bralazo.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppDetector {

	/**
	 * 支付宝是否安装
	 */
	public static boolean isAlipayInstalled(Context context) {
		return isPackageInstalled(context, "com.eg.android.AlipayGphone");
	}

	/**
	 * 微信是否安装
	 */
	public static boolean isWeChatInstalled(Context context) {
		return isPackageInstalled(context, "com.tencent.mm");
	}

	/**
	 * 指定package的app是否安装
	 *
	 * @param context     context
	 * @param packageName 指定的package
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName)) {
			return false;
		}
		// The lookup itself is the test: it returns normally for a known package and throws
		// NameNotFoundException otherwise.
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// 应用未安装
		}
		return false;
	}

	/**
	 * 获取应用渠道
	 *
	 * @return 应用渠道
	 */
	public static String getChannel(Context context) {
		if (context == null) {
			return null;
		}
		// Each later source runs only when the earlier one gave null or "": the saved preference,
		// then an APK entry name, then the manifest meta-data key "aschannel".
		String channel = AppPreferences.getChannelConfig(context);
		if (TextUtils.isEmpty(channel)) {
			channel = getChannelFromApk(context);
			if (TextUtils.isEmpty(channel)) {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = null;
				String packageName = context.getPackageName();
				try {
					appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
					// With no meta-data bundle the exception is caught and channel keeps the APK
					// result, usually "". A missing key gives null.
					channel = appInfo.metaData.getString("aschannel");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return channel;
	}

	/**
	 * Scans the installed APK as a zip and returns "" when no entry matches or reading fails; the
	 * zip is closed in finally on every path.
	 */
	public static String getChannelFromApk(Context context) {
		//从apk包中获取
		ApplicationInfo appinfo = context.getApplicationInfo();
		String sourceDir = appinfo.sourceDir;
		String key = "lschannel_";
		String ret = "";
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(sourceDir);
			Enumeration<?> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String entryName = entry.getName();
				if (entryName.contains(key)) {
					// Only the first matching entry is used, taking text after the last marker,
					// e.g. "META-INF/lschannel_abc" yields "abc".
					ret = entryName.substring(entryName.lastIndexOf(key) + key.length());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.e("getChannelFromApk", "channel:" + ret);
		return ret;
	}

	/**
	 * 是否debug状态
	 */
	public static boolean isDebuggable(Context context) {
		String pkg = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				return (0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			}
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	/**
	 * 有其他app在运行
	 */
	public static boolean isOtherAppForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list counts as no other app in front.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		return !list.isEmpty() && !list.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}


	/**
	 * 检查当前显示的是否是自己的对话框
	 */
	public static boolean isShowingOwnDialog(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (!list.isEmpty()) {
			ComponentName cName = list.get(0).topActivity;
			// Keeps the simple class name, e.g. "com.x.ui.DialogActivity" becomes
			// "DialogActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
			String thisActName = cName.getClassName().substring(cName.getClassName().lastIndexOf(".") + 1);
			// 设置你想拉提醒的activity列表
			String REMIND_ASSIGN_ACTIVITY_NAMES =
					"WinTipsActivity,UserPrizeTipsActivity,DialogActivity,RegisterSuccessActiviy";
			// The name is tested as a substring of the whole comma-joined string, not against each
			// entry separately.
			return cName.getPackageName().equals(context.getPackageName())
					&& REMIND_ASSIGN_ACTIVITY_NAMES.contains(thisActName);
		}
		return false;
	}

}
