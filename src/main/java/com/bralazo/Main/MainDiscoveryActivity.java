/*
 * Hosts a DiscoverFragment full screen: onCreate sets the layout, then adds the fragment's view
 * straight into the content frame, with no fragment transaction and no lifecycle call beyond
 * construction. The back button is made visible and finishes the activity.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.millionaire.happybuy.R;

public class MainDiscoveryActivity extends Activity {

    private DiscoverFragment discoveryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_discovery_activity_layout);
        setupFragment();
    }

    private void setupFragment() {
        discoveryFragment = new DiscoverFragment(this);
        View contentFrameView = findViewById(R.id.main_content_frame);
        View discoveryView = discoveryFragment.getView();
        ((ViewGroup) contentFrameView).addView(discoveryView);

        findViewById(R.id.back).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
