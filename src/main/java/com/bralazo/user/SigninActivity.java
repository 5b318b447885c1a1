/*
 * Handles a sign-in hand-off. When the "login_token" extra holds "token#user_id", it saves the
 * session through UserManager and starts fetching the user's info. Its single button opens
 * MainActivity whether or not a token arrived.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.api.model.UserManager;
import com.bralazo.MainActivity;
import com.bralazo.util.ActivityLauncher;
import com.millionaire.happybuy.R;

public class SigninActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity_signin);
        ((Button) findViewById(R.id.button)).setOnClickListener(this);

        handleLoginToken();
    }

    @Override
    public void onClick(View v) {
        ActivityLauncher.launch(this, MainActivity.class);
    }

    // The login token extra has the form "token#user_id"
    private void handleLoginToken() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String loginToken = intent
                .getStringExtra("login_token");
        if (TextUtils.isEmpty(loginToken)) {
            return;
        }

        // For example, "abc#42" gives token "abc" and user "42", and any further '#' segments are
        // ignored. "abc#" splits to just ["abc"] because trailing empty strings are dropped, so it
        // returns without saving.
        String[] array = loginToken.split("#");
        if (array == null || array.length < 2) {
            return;
        }

        String token = array[0];
        String user_id = array[1];
        UserManager.saveSession(this, user_id, token);

        // No callback is passed, so the fetched info is not reported back to this screen.
        UserManager.getInstance().fetchUserInfo(this, token, user_id, null);
    }
}
