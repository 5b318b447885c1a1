// Stand-in for the EaseMob customer-service chat screen (com.easemob.ui): there is no IM service here, so it
// tells the user so and finishes.
package com.easemob.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class EaseMobLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "在线客服暂不可用", Toast.LENGTH_SHORT).show();
        finish();
    }
}
