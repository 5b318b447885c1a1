// Stand-in for the SwiftPass pay SDK's pay screen: billing is not available here, so it finishes at once
// with the "resultCode" PayPlugin holds ("fail" unless a test set another).
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("resultCode", PayPlugin.result));
        finish();
    }
}
