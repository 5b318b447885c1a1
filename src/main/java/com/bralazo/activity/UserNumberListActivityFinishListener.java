/*
 * Click listener that finishes the UserNumberListActivity held in its activity field.
 */
package com.bralazo.activity;

import android.view.View;

class UserNumberListActivityFinishListener implements View.OnClickListener {
    UserNumberListActivity activity;

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
