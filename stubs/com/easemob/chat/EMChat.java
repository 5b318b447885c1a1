// Stand-in for the EaseMob IM SDK (com.easemob.chat): its set-up; there is no IM service here.
package com.easemob.chat;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();
    private String appkey;
    private boolean debugMode;

    public static EMChat getInstance() {
        return INSTANCE;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
