/*
 * Keeps one process-wide cache of receiver address lists keyed by shipping id, and runs the
 * network calls that load, delete and mark entries as default through AsyncTasks. A load fetches
 * with the current session off the main thread, sorts default entries first and stores the list,
 * so getList and openEditor read whatever the last successful load left. Only the newest load and
 * the newest delete per shipping id are tracked; starting another cancels the earlier task, so its
 * onPostExecute and callbacks do not run. Callers learn outcomes through ListCallback and
 * ResultCallback.
 */
package com.bralazo.user.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.millionaire.happybuy.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressManager {
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static AddressManager instance = new AddressManager();
    /**
     * Last successful list per shipping id, already sorted with defaults first; an id with no
     * successful load yet has no entry, so getList returns null for it.
     */
    private Map<Integer, List<ReceiverInfo>> listCache = new HashMap<>();
    private Map<Integer, LoadListTask> loadTasks = new HashMap<>();
    private Map<Integer, DeleteTask> deleteTasks = new HashMap<>();
    private boolean loaded;

    public static AddressManager getInstance() {
        return instance;
    }

    private AddressManager() {
    }

    public List<ReceiverInfo> getList(int shippingId) {
        return listCache.get(shippingId);
    }

    /**
     * Warms the cache for shipping ids 0, 1 and 2 with no callback; loaded is set even if the
     * session is missing and every load fails, so preload never retries.
     */
    public void preload(Context context) {
        if (!loaded) {
            loadList(context, 0, null);
            loadList(context, 1, null);
            loadList(context, 2, null);
        }
        loaded = true;
    }

    /**
     * Cancels any load still registered for this id before starting the new one, so two quick
     * calls for id 1 leave only the second task to fill the cache and call back; callback may be
     * null.
     */
    public void loadList(Context context, int shippingId, ListCallback callback) {
        LoadListTask task = loadTasks.get(shippingId);
        if (task != null) {
            task.cancel(true);
        }
        task = new LoadListTask(context, shippingId, callback);
        task.execute();
        loadTasks.put(shippingId, task);
    }

    public static int maxCount(int shippingId) {
        return shippingId == 1 || shippingId == 2 ? 3 : 20;
    }

    public void openEditor(Activity activity, int shippingId) {
        List<ReceiverInfo> list = getList(shippingId);
        // The limit check uses only the cached list; if no load has succeeded for this id the list
        // is null and the editor opens anyway. Example: three cached entries for id 2 reach
        // maxCount 3, so a toast is shown instead.
        if (list != null && list.size() >= maxCount(shippingId)) {
            Toast.makeText(activity, R.string.happy_buy_number_to_limit, Toast.LENGTH_SHORT).show();
        } else {
            // Ids 1 and 2 go to the number editor, told their type by extra; others open the
            // postal editor with no extras. Both use request code 1001.
            if (shippingId == 1 || shippingId == 2) {
                Intent intent = new Intent(activity, VirtualAddressEditActivity.class);
                intent.putExtra("extra_shipping_type", shippingId);
                activity.startActivityForResult(intent, 1001);
            } else {
                activity.startActivityForResult(new Intent(activity, ReceiverInfoEidtActivity.class), 1001);
            }
        }
    }

    /**
     * Delete tasks are keyed by the entry's shippingType, not its id, so this cancels whatever
     * delete is pending for that type, even one for a different entry.
     */
    public void cancelDelete(Context context, ReceiverInfo info) {
        if (context == null || info == null) {
            return;
        }
        DeleteTask task = deleteTasks.get(info.shippingType);
        if (task != null) {
            task.cancel(true);
        }
    }

    public void deleteAddress(Context context, ReceiverInfo info, ResultCallback callback) {
        if (context == null || info == null) {
            return;
        }
        // Cancelling first means a second delete of the same type suppresses the first one's
        // callback.
        cancelDelete(context, info);
        DeleteTask task = new DeleteTask(context, info, callback);
        task.execute();
        deleteTasks.put(info.shippingType, task);
    }

    public void setDefault(Context context, ReceiverInfo info, ResultCallback callback) {
        // Not tracked or cancellable: every call starts its own request, and info is sent whole
        // through modifyReceipt.
        SetDefaultTask task = new SetDefaultTask(context, info, callback);
        task.execute();
    }

    private class DeleteTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
        private Context context;
        private ReceiverInfo info;
        private ResultCallback callback;

        DeleteTask(Context context, ReceiverInfo info, ResultCallback callback) {
            this.info = info;
            this.callback = callback;
            this.context = context;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... voids) {
            Credentials session = UserManager.getSession(context);
            // No session yields a null result, which onPostExecute reports as onFailure without
            // calling the API.
            return session != null ? ApiService.removeReceipt(session.getUser(), session.getToken(), info) : null;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            // Removes the entry only if it still points at this task, so a newer delete registered
            // for the same type stays tracked.
            if (deleteTasks.get(info.shippingType) == this) {
                deleteTasks.remove(info.shippingType);
            }
            if (callback != null) {
                if (result != null && result.isSuccess()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }
    }

    private class SetDefaultTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
        private Context context;
        private ReceiverInfo info;
        private ResultCallback callback;

        SetDefaultTask(Context context, ReceiverInfo info, ResultCallback callback) {
            this.info = info;
            this.callback = callback;
            this.context = context;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... voids) {
            Credentials session = UserManager.getSession(context);
            return session != null ? ApiService.modifyReceipt(session.getUser(), session.getToken(), info) : null;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            if (callback != null) {
                if (result != null && result.isSuccess()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }
    }

    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    public class LoadListTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
        private Context context;
        private int shippingType;
        private ListCallback callback;

        LoadListTask(Context context, int shippingType, ListCallback callback) {
            this.context = context;
            this.shippingType = shippingType;
            this.callback = callback;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... voids) {
            Credentials session = UserManager.getSession(context);
            return session != null ? ApiService.getReceipts(session.getUser(), session.getToken(), shippingType) : null;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            if (result != null && result.isSuccess()) {
                // Only a successful result replaces the cache; on failure the previous list for
                // this id stays. data is cast unchecked to a list of ReceiverInfo.
                List<ReceiverInfo> list = (List<ReceiverInfo>) result.data;
                sortByDefault(list);
                listCache.put(shippingType, list);
            }
            if (callback != null) {
                callback.onResult(result);
            }
            // A cancelled task never reaches here, so it cannot remove the newer task registered
            // for this id.
            loadTasks.remove(shippingType);
        }

        private void sortByDefault(List<ReceiverInfo> list) {
            Collections.sort(list, new Comparator<ReceiverInfo>() {
                public int compare(ReceiverInfo lhs, ReceiverInfo rhs) {
                    // Descending by defaultFlag: flags [0, 1, 0] sort to [1, 0, 0].
                    // Collections.sort is stable, so entries with equal flags keep the server
                    // order.
                    return rhs.defaultFlag - lhs.defaultFlag;
                }
            });
        }
    }

    public interface ListCallback {
        void onStart();

        void onResult(ApiService.ApiResult result);
    }
}
