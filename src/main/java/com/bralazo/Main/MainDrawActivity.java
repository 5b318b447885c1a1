/*
 * Hosts a CountDownFragment full screen by adding its view straight into the content frame, then
 * shows a back button that finishes the activity.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.millionaire.happybuy.R;

public class MainDrawActivity extends Activity  {

    private CountDownFragment drawFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_draw_activity_layout);
        setupFragment();
    }

    private void setupFragment() {
        drawFragment = new CountDownFragment(this);
        View contentFrameView = findViewById(R.id.main_content_frame);
        View drawView = drawFragment.getView();
        ((ViewGroup) contentFrameView).addView(drawView);

        // onHide comes first; onPageStart then reaches loadIfNeeded, which loads page 1 when
        // isVisible() returns false.
        drawFragment.onHide();
        drawFragment.onPageStart();
        findViewById(R.id.back).setVisibility(View.VISIBLE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
