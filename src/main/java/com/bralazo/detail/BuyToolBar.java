/*
 * A horizontal bar inflates the buy_tool_bar layout into itself and themes the buy and add-to-cart
 * buttons from ThemeManager's current theme. It forwards clicks on the buy button, the add-to-cart
 * button and the cart container to one BarClickListener. Its TipsView is set to the DIGEST type
 * under the key "cart". Clicks that arrive before a listener is set do nothing.
 */
package com.bralazo.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bralazo.cart.TipsView;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

public class BuyToolBar extends LinearLayout implements View.OnClickListener {

    private Button buyButton;
    private Button cartAddButton;
    private View cartButtonContainer;
    private TipsView tipsView;

    private BarClickListener barClickListener;

    /**
     * Every constructor ends in the three-argument one, so setupView runs once however the bar is
     * created.
     */
    public BuyToolBar(Context context) {
        this(context, null);
    }

    public BuyToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuyToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The orientation is set before setupView inflates the children into this bar.
        setOrientation(HORIZONTAL);
        setupView( context);
    }

    private void setupView( Context context ) {
        // Passing this as the root attaches the layout's views to the bar, which lets the
        // findViewById calls below find them.
        inflate(context, R.layout.buy_tool_bar, this);

        buyButton = (Button) findViewById(R.id.buy_button);
        ThemeConfig.applyButtonTheme( buyButton );
        buyButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        buyButton.setOnClickListener(this );

        cartAddButton = (Button) findViewById(R.id.cart_add);
        cartAddButton.setTextColor(ThemeManager.getInstance().getTheme().getHighlightButtonTextColor());
        cartAddButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getHighlightButtonBgColor());
        cartAddButton.setOnClickListener(this );

        cartButtonContainer = findViewById(R.id.cart_button_container);
        cartButtonContainer.setOnClickListener(this);

        tipsView = (TipsView) findViewById(R.id.tips_view);
        tipsView.setTipsType(TipsView.TipsType.DIGEST);
        tipsView.setTipsKey("cart");
    }

    public void setBarClickListener(BarClickListener barClickListener) {
        this.barClickListener = barClickListener;
    }

    /**
     * Matches the clicked view by reference against the three stored views; any other view is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (barClickListener != null) {
            if (v == buyButton) {
                barClickListener.onBuyClicked();
            } else if (v == cartAddButton) {
                barClickListener.onCartAddClicked();
            } else if (v == cartButtonContainer) {
                barClickListener.onCartButtonClicked();
            }
        }
    }

    /**
     * Each method stands for one of the three clickable areas and takes no arguments.
     */
    public interface BarClickListener {
        void onBuyClicked();
        void onCartAddClicked();
        void onCartButtonClicked();
    }
}
