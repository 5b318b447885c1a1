/*
 * Acts as a screen that never shows a view: it reads title, content, source and command extras
 * from the launching intent, reports a click when both title and content are present, runs the
 * command through CommandUtil, and then finishes itself.
 */
package com.bralazo.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bralazo.util.EventReporter;

public class CommandActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("extra_title");
            String content = intent.getStringExtra("extra_content");
            int source = intent.getIntExtra("extra_source", 0);
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                // Source 2 goes to the push-notify click report; any other value, including the
                // default 0 when the extra is absent, goes to the message click report.
                if (source == 2) {
                    EventReporter.reportXgPushNotifyClick(this, title, content);
                } else {
                    EventReporter.reportMessageClick(this, title, content);
                }
            }
            String command = intent.getStringExtra("extra_command");
            if (!TextUtils.isEmpty(command)) {
                CommandUtil.executeCommand(this, command, title);
            }
        }

        // Reached on every path, including a null intent, so the activity always closes after one
        // pass.
        finish();
    }
}
