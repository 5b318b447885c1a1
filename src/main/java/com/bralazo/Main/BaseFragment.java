/*
 * Gives each tab page a fragment-like shape while the hosting Activity does the real work:
 * context, resources and activity starts are forwarded to it. The view is built once on demand
 * through createView, and a visibility flag starts true, is cleared by onHide and set again by
 * onShow. Lifecycle hooks are empty so subclasses override only those they need.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

public abstract class BaseFragment {
    protected View rootView;
    private Activity activity;
    private boolean visible = true;

    public BaseFragment(Activity context) {
        activity = context;
    }

    public Context getContext() {
        return activity;
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean isVisible() {
        return visible;
    }

    public View getView() {
        // Cached after the first build, so createView runs only once.
        if (rootView == null) {
            rootView = createView(activity);
        }
        return rootView;
    }

    public Resources getResources() {
        return activity.getResources();
    }

    public void onPageStart() {

    }

    public void onHide() {
        visible = false;
    }

    public void onShow() {
        visible = true;
    }

    abstract public View createView(Context inflater);

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStop() {
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {

    }

    public void onStart() {

    }

    public void onRestart() {

    }
}
