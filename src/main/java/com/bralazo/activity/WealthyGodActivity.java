/*
 * Extends BrowserActivity with a cart button. The share slot shows a white-tinted cart icon, is
 * made visible and opens CartActivity, and a TipsView keyed "cart" is set up alongside it.
 */
package com.bralazo.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bralazo.Main.CartActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.cart.TipsView;
import com.millionaire.happybuy.R;

public class WealthyGodActivity extends BrowserActivity implements View.OnClickListener {
    private ImageView shareImage;
    private View shareButton;
    private TipsView tipsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the lookups search whatever content view is in place by
        // then.
        initViews();
    }

    private void initViews() {
        shareImage = (ImageView) findViewById(R.id.share_image);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_cart);
        shareImage.setImageDrawable(drawable);
        // SRC_IN keeps the icon's shape but paints every visible pixel white.
        shareImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(View.VISIBLE);

        tipsView = (TipsView) findViewById(R.id.tips_view);
        tipsView.setTipsType(TipsView.TipsType.DIGEST);
        tipsView.setTipsKey("cart");
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            Intent cartIntent = new Intent(this, CartActivity.class);
            // Asks the cart to refresh when it opens.
            cartIntent.putExtra("extra_refresh", true);
            startActivity(cartIntent);
        }
    }
}
