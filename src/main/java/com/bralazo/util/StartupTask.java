/*
 * Runs one-off startup work on an AsyncTask background thread: it clears the stored channel
 * config, stores the channel AppDetector reports, then builds device info.
 */
package com.bralazo.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 启动任务，在后台线程执行
 */
public class StartupTask {

    public static void runStartupTasks(final Context context) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {

                AppPreferences.setChannelConfig(context, "");

                AppPreferences.setChannelConfig(context, AppDetector.getChannel(context));

                DeviceInfo deviceInfo = DeviceInfo.create(context);
                deviceInfo.buildInfo();
				
                return null;
            }
        }.execute();
        
    }
    
}
