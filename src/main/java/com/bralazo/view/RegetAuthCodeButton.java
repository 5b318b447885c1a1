/*
 * Verification-code button variant with a fixed label that shows black bold text when enabled and
 * gray regular text when not.
 */
package com.bralazo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.millionaire.happybuy.R;

public class RegetAuthCodeButton extends AuthCodeButton {

    public RegetAuthCodeButton(Context context) {
        this(context, null);
    }

    public RegetAuthCodeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegetAuthCodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText(R.string.happy_buy_requery_verify_code);
        setTextColor(getResources().getColor(R.color.text_black_color));
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Restyles the text for the enabled state. The constructor applies the enabled style directly,
     * so the button starts black and bold.
     */
    @Override
    protected void onEnable(boolean enabled) {
        if(enabled) {
            setTextColor(getResources().getColor(R.color.text_black_color));
            setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            setTextColor(getResources().getColor(R.color.text_gray_color));
            setTypeface(Typeface.DEFAULT);
        }
    }
}
