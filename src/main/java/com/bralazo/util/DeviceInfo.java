/*
 * Collects device, locale and app-version details into a DeviceInfo through create, then buildInfo
 * formats them into two static strings that getInfo and getParams return. These statics are shared
 * by all instances and hold whatever the last buildInfo call wrote. Before any call they are empty
 * strings, so buildInfo must run on a created instance before they are read. The version lookups
 * swallow failures and fall back to an empty name or a code of -1.
 */
package com.bralazo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * 标识用户身份的信息
 * 包含国籍、语言、SDK版本等信息。
 */
public class DeviceInfo {

    private static String info = "";
    /**
     * Public and non-final, so it can also be assigned directly. getParams returns this same
     * field.
     */
    public static String params = "";

    /** 安卓id **/
    public String aid = "";
    /** 国家码 **/
    public String countryCode = "";
    /** 语言 **/
    public String language = "";
    /** Android系统版本号 **/
    public String osVersion = "";
    /** 应用版本名 **/
    public String versionName = "";
    /** 应用版本号 **/
    public int versionCode = -1;
    /** Android SDK版本 **/
    public int sdkVersion;
    /** 渠道 **/
    public String channel = "";
    /** 手机型号 **/
    public String model = "";

    public static DeviceInfo create(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // Settings.Secure.getString can return null, in which case both formatted strings show the
        // text "null" for aid.
        deviceInfo.aid = getAndroidId(context);
        deviceInfo.countryCode = Locale.getDefault().getCountry();
        deviceInfo.language = Locale.getDefault().getLanguage();
        deviceInfo.sdkVersion = Build.VERSION.SDK_INT;
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.versionName = getAppVersionName(context);
        deviceInfo.versionCode = getAppVersionCode(context);
        deviceInfo.channel = AppDetector.getChannel(context);
        deviceInfo.model = Build.MODEL;

        return deviceInfo;
    }

    public void buildInfo(){
        StringBuilder sb = new StringBuilder();
        // Gives text like [aid:x],[code:US],[lan:en],[svc:23],... in this fixed order. The model
        // appears only in params.
        sb.append("[aid:").append(aid).append("]")
                .append(",[code:").append(countryCode).append("]")
                .append(",[lan:").append(language).append("]")
                .append(",[svc:").append(sdkVersion).append("]")
                .append(",[svn:").append(osVersion).append("]")
                .append(",[cvn:").append(versionName).append("]")
                .append(",[cvc:").append(versionCode).append("]")
                .append(",[chn:").append(channel).append("]");
        info = sb.toString();

        // model goes out as the type parameter.
        params = String.format("aid=%s&type=%s&chn=%s", aid, model, channel);
        // Strips every space from the whole query, including those in aid and channel. A model
        // "Pixel 3" becomes type=Pixel3.
        params = params.replace(" ", "");
    }

    public static String getInfo(){
        return info;
    }

    public static String getParams(){
        return params;
    }

    /**
     * 获取系统参数: android_id
     */
    private static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // Looks up the app's own package. Any exception leaves the empty default.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static int getAppVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any exception in the lookup leaves -1, so -1 means the code could not be read.
            versionCode = pi.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }


}
