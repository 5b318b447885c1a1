/*
 * Starts a native uninstall watcher through the "uninstalled_observer" library. startObserver
 * first makes sure a marker file exists under the app's files directory. It then builds a feedback
 * URL from the run count, device parameters and, if a session exists, the user id. Finally it
 * passes the URL and an optional user serial to the native init. The class is used through one
 * eagerly created instance.
 */
package com.mitalio.feedback;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DeviceInfo;
import com.bralazo.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class UnInstallHelper {

    static {
        // The native library loads when the class is first initialised, before any native call can
        // run.
        System.loadLibrary("uninstalled_observer");
    }

    private native int init(
            String serial, String os, String url);

    private static UnInstallHelper instance = new UnInstallHelper();

    public static UnInstallHelper getInstance(){
        return instance;
    }

    public void startObserver(Context context) {
        createObservedFile();

        int apkRunCount = AppPreferences.getApkRunCount(context);
        Credentials credentials = UserManager.getSession(context);
        // For a run count of 3 this gives "<webBaseUrl>/uninstall?run_count=3&<device params>",
        // and "&uid=<user>" is added when a session exists.
        String url = String.format("%s/uninstall?run_count=%s&%s",
                ApiUrls.webBaseUrl, apkRunCount, DeviceInfo.getParams());
        if (credentials != null){
            url = String.format("%s&uid=%s", url, credentials.getUser());
        }
        // Below API 17 no user serial is looked up and null is passed; the os argument is always
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            init(null, null, url);
        } else {
            init(getUserSerialNumber(context), null, url);
        }
    }

    private static void createObservedFile(){
        // The path is absolute and fixed, so it does not depend on the context's package.
        File observedFile = new File("/data/data/com.millionaire.happybuy/files/observedFile");
        if(!observedFile.exists()){
            try {
                File files = new File("/data/data/com.millionaire.happybuy/files");
                if(!files.exists()){
                    // mkdir creates only the last directory level; if that fails, no marker file
                    // is attempted.
                    if(!files.mkdir()){
                        Log.e("UninstallUtil", "创建files目录失败");
                        return;
                    } else Log.e("UninstallUtil", "创建files目录成功");
                }

                // createNewFile returns false if the file appeared in the meantime, and that case
                // is logged as a failure.
                if(observedFile.createNewFile()) {
                    Log.e("UninstallUtil", "创建observedFile成功");
                } else Log.e("UninstallUtil", "创建observedFile失败");
            }catch (IOException e){
                e.printStackTrace();
                Log.e("UninstallUtil", "创建observedFile失败");
            }
        }else{
            Log.e("UninstallUtil", "observedFile存在");
        }
    }

    /**
     * Uses reflection to call Process.myUserHandle() and then UserManager.getSerialNumberForUser
     * with that handle, turning the returned long into a string. Returns null when no user service
     * exists or when one of the caught reflection errors occurs.
     */
    private static String getUserSerialNumber(Context context) {
        String userSerial = null;
        Object myUserHandleObject;
        Object userManagerSerialNumberObject;
        Object userManagerObject = context.getSystemService(Context.USER_SERVICE);
        if(userManagerObject == null){
            Log.e("UninstallUtil", "userManager not exsit !!!");
            return userSerial;
        }
        try {
            //调用userManager的getSerialNumberForUser方法来获得user属性
            myUserHandleObject = android.os.Process.class.getMethod("myUserHandle").invoke(android.os.Process.class);
            userManagerSerialNumberObject = userManagerObject.getClass().getMethod("getSerialNumberForUser", myUserHandleObject.getClass()).invoke(userManagerObject, myUserHandleObject);
            long serial = (Long) userManagerSerialNumberObject;
            userSerial = String.valueOf(serial);
        } catch (NoSuchMethodException e) {
            Log.e("UninstallUtil", "", e);
        } catch (IllegalArgumentException e) {
            Log.e("UninstallUtil", "", e);
        } catch (IllegalAccessException e) {
            Log.e("UninstallUtil", "", e);
        } catch (InvocationTargetException e) {
            Log.e("UninstallUtil", "", e);
        }
        return userSerial;
    }
}
