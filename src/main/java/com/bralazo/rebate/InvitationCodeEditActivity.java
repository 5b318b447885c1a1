/*
 * Shows a fixed screen whose back control closes the activity and whose title is set to the
 * invitation-code string. Everything else comes from its layout resource; it loads no data and
 * keeps no state.
 */
package com.bralazo.rebate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.millionaire.happybuy.R;

public class InvitationCodeEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invitation_code_activity_layout);

        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.title)).
                setText(getString(R.string.happy_buy_invitation_code));
    }
}
