/*
 * A vertical LinearLayout that inflates the prize-tips layout, shows an instruction string
 * rendered from HTML, and passes taps on its close image to an optional listener. The owner
 * decides what closing does.
 */
package com.bralazo.user;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;

public class UserShowPrizeTipsView extends LinearLayout {

    public interface CloseClickListener {
        void onClose();
    }

    private TextView contentView;
    private ImageView closeButton;
    private CloseClickListener closeListener;

    public UserShowPrizeTipsView(Context context) {
        // All three constructors end in initView, so the view is built the same way from code or
        // from XML.
        this(context, null);
    }

    public UserShowPrizeTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserShowPrizeTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.user_show_prize_tips, this);
        setOrientation(LinearLayout.VERTICAL);
        contentView = (TextView) findViewById(R.id.content);
        contentView.setText(Html.fromHtml(getResources().getString(R.string.happy_buy_user_show_instruction)));
        closeButton = (ImageView) findViewById(com.easemob.easeui.R.id.close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, a tap on the close image does nothing.
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }

    public void setCloseClickListener(CloseClickListener closeListener) {
        this.closeListener = closeListener;
    }

}
