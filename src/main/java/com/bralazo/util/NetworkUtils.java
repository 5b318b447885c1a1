/*
 * Checks for a connected active network and shows one shared short toast for network errors.
 */
package com.bralazo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.millionaire.happybuy.R;

public class NetworkUtils {
	
	private static Toast toast;
	private static String toastMessage;
	
	public static boolean isNetworkConnected(Context context){
		if (context==null){
			return false;
		}
	    ConnectivityManager cm = (ConnectivityManager)
	    		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm==null){
			return false;
		}
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // A missing active network counts as disconnected, as does a null ConnectivityManager.
	    return activeNetwork != null && activeNetwork.isConnected();
	}
	
	public static void showNetworkError(Context context){
		if (context==null){
			return;
		}
		// Message and Toast are built once and reused, so repeated calls reshow one toast instead
		// of creating new ones; the application context keeps the static Toast from holding an
		// activity.
		if (toastMessage==null){
			toastMessage = context.getResources().getString(R.string.happy_buy_network_error);
		}
		if (toast==null){
			toast = Toast.makeText(context.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
		}
		toast.show();
	}

}
