/*
 * Keeps the current user's CategoryPage, loaded through ApiService.getMyCredit, as an Observable
 * singleton. refresh starts a background AsyncTask that uses the stored session, and its result is
 * published on the main thread through setUserInfo, which notifies every registered Observer.
 * Starting a refresh cancels the task still held, so only the latest request publishes.
 */
package com.api.net;

import android.content.Context;
import android.os.AsyncTask;

import com.api.model.CategoryPage;
import com.api.model.Credentials;
import com.api.model.UserManager;

import java.util.Observable;

public class UserInfoManager extends Observable {

    private static UserInfoManager instance = new UserInfoManager();

    private CategoryPage userInfo;

    private LoadUserInfoTask loadTask;

    private UserInfoManager() {
    }

    public static UserInfoManager getInstance() {
        return instance;
    }

    public CategoryPage getUserInfo() {
        return userInfo;
    }

    /**
     * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
     * is set; no argument is passed, so observers read the value back through getUserInfo.
     */
    public void setUserInfo(CategoryPage userInfo) {

        this.userInfo = userInfo;
        setChanged();
        notifyObservers();
    }

    public void refresh(Context context) {
        if (loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale result
            // cannot overwrite a newer one.
            loadTask.cancel(true);
        }

        loadTask = new LoadUserInfoTask(context);
        loadTask.execute();
    }

    private class LoadUserInfoTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private Context context;

        public LoadUserInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... params) {
            // With no stored session the task returns null, and onPostExecute then publishes null.
            Credentials credentials = UserManager.getSession(context);

            if (credentials != null) {
                return ApiService.getMyCredit(credentials.getUser(), credentials.getToken());
            }

            return null;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            // Three outcomes: a successful CategoryPage is published; an expired token is passed
            // to UserManager.handleInvalidToken and leaves userInfo and the observers untouched;
            // anything else publishes null.
            if (result != null && result.isSuccess() && result.data instanceof CategoryPage) {
                setUserInfo((CategoryPage) result.data);
            } else if (result != null && result.isTokenExpired()) {
                UserManager.handleInvalidToken(context);
            } else {
                setUserInfo(null);
            }
        }
    }
}
