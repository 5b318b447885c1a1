// Stand-in for the EaseMob UI helper (com.easemob.DemoHelper): its set-up; there is no IM service here.
package com.easemob;

import android.content.Context;

public class DemoHelper {
    private static final DemoHelper INSTANCE = new DemoHelper();
    private Context appContext;

    public static DemoHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
