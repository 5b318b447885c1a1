package com.bralazo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Utility methods for application package information
 */
public class PackageUtils {
	/**
	 * detect if the given package name is installed
	 * 
	 * @param context
	 *            context of this application
	 * @return true if this package was installed
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
        if (context==null || TextUtils.isEmpty(packageName)){
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        boolean install4G = false;
        try {
            // Any exception while listing packages sets install4G, which triggers the direct
            // lookup below.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages!=null) {
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    if (packageInfo.packageName.equals(packageName)) {
                        installed = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            install4G = true;
        }
        
        if (install4G){
        	try {
        		// fall back to looking up the application directly
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
				installed = appInfo!=null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
		
		return installed;
	}
	
	/**
	 * detect whether WeChat is installed on this device
	 * 
	 * @param context
	 *            context of this application
	 * @return true if WeChat was installed
	 */
	public static boolean isWeChatInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.mm");
	}
	
	/**
	 * detect whether QQ is installed on this device
	 * 
	 * @param context
	 *            context of this application
	 * @return true if QQ was installed
	 */
	public static boolean isQQInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.mobileqq");
	}
	
	public static int getVersionCode(Context context) {
		try {
			// A null context or a failed lookup is caught here, and the method returns -1.
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			return versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 聚合Qq,打开或添加
	 *
	 * @param context
	 * @param url     聚合分配的Key
	 */
	public static boolean openQrCodeLink(Context context, String url) {
		Intent intent = new Intent();
		String internalIntent = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";
		// The key is appended to the prefix as is.
		intent.setData(Uri.parse(internalIntent + url));
		try {
			// Returns false when no activity handles the link or starting it throws.
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
