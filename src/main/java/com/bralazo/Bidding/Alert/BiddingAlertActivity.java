/*
 * Bare Activity that only forwards creation to the platform and sets up no content of its own.
 */
package com.bralazo.Bidding.Alert;

import android.app.Activity;
import android.os.Bundle;

public class BiddingAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
