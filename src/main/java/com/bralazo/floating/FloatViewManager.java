/*
 * Keeps one process-wide manager that owns the charge floating view and updates it from the
 * server's bill status whenever a PrefsHelper event is posted on EventBus. init must run before
 * the static show and hide calls, which do nothing until then; destroy unregisters, detaches the
 * view and clears the instance so init can build a fresh one.
 */
package com.bralazo.floating;

import android.content.Context;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.HttpRequester;
import com.bralazo.event.PrefsHelper;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FloatViewManager {

    public static FloatViewManager instance;

    private ChargeFloatView floatView;

    private Context context;

    public static FloatViewManager getInstance() {
        return instance;
    }

    /**
     * Creating the view also adds its window, so constructing a manager puts a hidden overlay on
     * screen.
     */
    public FloatViewManager(Context context) {
        this.floatView = new ChargeFloatView(context);
        this.context = context;
        EventBus.getDefault().register(this);
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new FloatViewManager(context);
        }
    }

    public static void showFloat() {
        if (instance != null) {
            instance.floatView.show();
        }
    }

    public static void hideFloat() {
        if (instance != null) {
            instance.floatView.hide();
        }
    }

    public static void destroy() {
        if (instance != null) {
            instance.unregister();
        }
    }

    private void unregister() {
        EventBus.getDefault().unregister(this);
        if (instance != null) {
            instance.floatView.detach();
            instance.floatView = null;
            instance = null;
        }
    }

    /**
     * Runs on the main thread and is skipped once the charge turn is marked complete. The can-show
     * flag is cleared until a reply with status 0 or 1 sets it again; status 4 or more marks
     * completion, which stops later requests. Missing data or a failed request hides the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateStatus(PrefsHelper event) {
        if (context == null || instance == null || AppPreferences.isCompleteChargeTurn(context)) {
            return;
        }
        AppPreferences.setCanShowChargeTurn(context, false);
        Credentials c = UserManager.getSession(context);
        if (floatView != null) {
            // Without a session the view is hidden, yet the request is still sent with the null
            // credentials.
            if (c == null) {
                floatView.setState(-1);
            }
            ApiService.getBillStatus(context, c, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess(final JSONObject response) {
                    final JSONObject data = response.optJSONObject("data");
                    UiUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            if (data != null) {
                                int status = data.optInt("status");
                                // destroy may have released the view meanwhile; the status is
                                // still recorded.
                                if (floatView != null) {
                                    floatView.setState(status);
                                }
                                // Statuses 2 and 3 change neither flag; the view shows for 2 and
                                // hides for 3.
                                if (status == 0 || status == 1) {
                                    AppPreferences.setCanShowChargeTurn(context, true);
                                } else if (status >= 4) {
                                    AppPreferences.setCompleteChargeTurn(context, true);
                                }
                            } else if (floatView != null) {
                                floatView.setState(-1);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Exception e) {
                    if (floatView != null) {
                        floatView.setState(-1);
                    }
                }
            });
        }
    }
}
