/*
 * Static payment reminder screen that sets its title text, closes from the back area and hands the
 * support contact view to SupportUtils.contactSupportQq.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralazo.util.SupportUtils;
import com.millionaire.happybuy.R;

public class UserPayTipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pay_tips);
        initViews();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("支付提醒");

        FrameLayout back = (FrameLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes; no result is set for the caller.
                finish();
            }
        });

        View contactQQ = findViewById(R.id.contact_qq);
        contactQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is passed as the context; the contact flow itself lives in
                // SupportUtils.
                SupportUtils.contactSupportQq(UserPayTipsActivity.this);
            }
        });
    }
}
