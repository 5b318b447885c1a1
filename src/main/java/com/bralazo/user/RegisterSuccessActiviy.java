/*
 * Shows a registration-success dialog when started with a non-empty "extra_cmd" extra, and
 * otherwise closes itself at once. The activity never sets a content view, so the dialog is its
 * only UI. The dialog shows a prize text from QuickEntryStore. Tapping its container runs the
 * stored command through CommandUtil, while the close button and the back key only log and close.
 * Every exit path ends the activity. StatsTracker receives a dialog event for show, close and
 * back, plus page and session tracking between onResume and onPause.
 */
package com.bralazo.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralazo.message.CommandUtil;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.util.StatsTracker;
import com.millionaire.happybuy.R;

import java.util.HashMap;

public class RegisterSuccessActiviy extends Activity {

    private static final String logTag = RegisterSuccessActiviy.class
            .getSimpleName();

    private String extraCmd;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // isOk stays false when there is no intent or the command extra is empty, so the activity
        // finishes without ever showing anything.
        boolean isOk = false;
        if (intent != null) {
            extraCmd = intent.getStringExtra("extra_cmd");

            if (!TextUtils.isEmpty(extraCmd)) {
                showSuccessDialog();
                isOk = true;
            }
        }
        if (!isOk) {
            finish();
        }

    }

    private void showSuccessDialog() {
        dialog = new RegisterDialog(this);
        // Finishing on dismiss ties the activity's life to the dialog, so closing the dialog by
        // any route does not leave a blank, view-less activity behind.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // The back key cancels the dialog, which is logged as its own action before the
                // dialog is dismissed and the activity is closed.
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("动作", "返回键");
                StatsTracker.logEventWithParams(RegisterSuccessActiviy.this,
                        "Register_Success_Dialog", param);

                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

        // The show event is logged only after show() returns, so it is recorded only for dialogs
        // that were actually displayed.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("动作", "显示");
        StatsTracker.logEventWithParams(this, "Register_Success_Dialog", param);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(logTag);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(logTag);
        StatsTracker.endSession(this);
    }

    /**
     * 注册成功弹出框
     */
    public class RegisterDialog extends Dialog {

        public RegisterDialog(Context context) {
            // The dialog is themed with DialogTheme instead of the default dialog style.
            super(context, R.style.DialogTheme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title feature has to be requested before setContentView, or the window
            // rejects the request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.register_success);
            initViews();
        }

        private void initViews() {
            Button closeButton = (Button) findViewById(R.id.register_close_button);
            ((TextView) findViewById(R.id.prize)).setText(QuickEntryStore
                    .getPrize(RegisterSuccessActiviy.this));

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("动作", "关闭");
                    StatsTracker.logEventWithParams(
                            RegisterSuccessActiviy.this,
                            "Register_Success_Dialog", param);
                    RegisterDialog.this.dismiss();
                    finish();
                }
            });
            // The whole container is the tap target for running the command, while the close
            // button handles its own click first.
            View container = findViewById(R.id.container);

            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // extraCmd is the non-empty value read in onCreate, because the dialog is only
                    // built after that check passes.
                    CommandUtil.executeCommand(RegisterDialog.this
                            .getContext(), extraCmd);
                    RegisterDialog.this.dismiss();
                    finish();
                }
            });
        }

    }

}
