/*
 * Base for screens that share one layout: a title bar above a frame for content. onCreate inflates
 * the layout, looks up both views, then calls setupContent and after it handleIntent with the
 * starting intent. Because of that order, subclasses can use contentFrame and titleBar in both
 * hooks. Later intents arriving through onNewIntent go to handleIntent as well.
 */
package com.bralazo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.bralazo.view.TitleBar;
import com.mtdl.dlpaysdk.R;

public abstract class BaseActivity extends Activity {
    protected FrameLayout contentFrame;
    protected TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.millionaire.happybuy.R.layout.activity_base);
        initViews();
        handleIntent(getIntent());
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(com.millionaire.happybuy.R.id.content_frame);
        titleBar = (TitleBar) findViewById(com.millionaire.happybuy.R.id.titlebar);
        setupContent();
    }

    protected abstract void setupContent();

    /**
     * Adds the child filling contentFrame in both directions; contentFrame must already be set by
     * initViews, so this is for use from setupContent onward.
     */
    protected void attachView(View childView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentFrame.addView(childView, params);
    }

    protected abstract void handleIntent(Intent intent);

    protected void setTitleText(String text) {
        titleBar.setTitle(text);
    }

    protected void setRightText(String text) {
        titleBar.setRightText(text);
    }

    /**
     * setIntent is not called, so getIntent keeps returning the intent that started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
