/*
 * Runs a message sync on a worker thread: it reads the stored session and passes it, with a new
 * empty ApiResult, to NotificationApi.syncMessages. Nothing is returned, and the post-execute step
 * only calls the base implementation.
 */
package com.bralazo.message;

import android.content.Context;
import android.os.AsyncTask;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.NotificationApi;

public class UserSyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public UserSyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... args) {
        return syncUserData(args);
    }

    @Override
    protected void onPostExecute(Void result) {
        handleSyncResult(result);
    }

    protected Void syncUserData(Void... args) {
        // credentials is null when there is no session, and it is passed on unchanged.
        Credentials credentials = UserManager.getSession(context);

        ApiService.ApiResult apiResult = new ApiService.ApiResult();
        NotificationApi.getInstance().syncMessages(context, credentials, apiResult);

        return null;
    }

    protected void handleSyncResult(Void result) {
        super.onPostExecute(result);
    }
}
