/*
 * Hosts the cart screen: onCreate builds the layout, installs a keyboard watcher on the root view,
 * then creates a CartFragment and adds its view straight into the content frame with no fragment
 * transaction. Both the watcher and setupFragment drive the fragment through onStart and
 * onRestart, which the fragment treats as keyboard-hidden and keyboard-shown signals. An intent
 * carrying the "extra_refresh" flag, at creation or through onNewIntent, makes CartDataManager
 * reload the cart.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bralazo.cart.CartDataManager;
import com.millionaire.happybuy.R;
import com.bralazo.util.EventReporter;

public class CartActivity extends Activity {


    private boolean keyboardVisible;
    private CartFragment cartFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_activity_layout);
        setupKeyboardListener();
        setupFragment();
        EventReporter.reportCartActivityShow(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent covers a reused instance, so a new refresh request is still honoured.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing intent or flag means no reload; the cart keeps whatever CartDataManager
        // already holds.
        if (intent != null && intent.getBooleanExtra("extra_refresh", false)) {
            CartDataManager.getInstance().refresh(this, 0, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 获取键盘高度，如果高度有变化，更新
     */
    private void setupKeyboardListener() {
        final View rootLayout = findViewById(R.id.cart_activity);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A root view more than 120 px taller than the layout counts as keyboard shown,
                // e.g. 1920 - 1200 = 720 takes the first branch.
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                if (heightDiff > 120) {
                    // The listener is registered before setupFragment runs, so the fragment can
                    // still be null on an early layout pass.
                    if (cartFragment != null) {
                        cartFragment.onRestart();
                    }
                    keyboardVisible = true;
                } else {
                    if (cartFragment != null) {
                        cartFragment.onStart();
                    }
                    keyboardVisible = false;
                }
            }
        });
    }

    private void setupFragment() {
        cartFragment = new CartFragment(this);
        View contentFrameView = findViewById(R.id.main_content_frame);
        View cartView = cartFragment.getView();
        ((ViewGroup) contentFrameView).addView(cartView);
        // No layout pass has run yet inside onCreate, so keyboardVisible is normally still false
        // and onStart is the usual path.
        if (keyboardVisible) {
            cartFragment.onRestart();
        } else {
            cartFragment.onStart();
        }
        cartFragment.onHide();
        cartFragment.onPageStart();
        findViewById(R.id.back).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        cartFragment.setEditing(false);
    }
}
