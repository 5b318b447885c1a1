/*
 * Shows the support mail, phone and QQ entries from view_contact in a vertical list. Each tap is
 * handed to EmailHelper or SupportUtils. The mail and QQ texts are string resources formatted with
 * the theme colour hex and rendered as HTML; the phone text keeps whatever the layout sets.
 */
package com.bralazo.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.bralazo.util.EmailHelper;
import com.bralazo.util.SupportUtils;
import com.millionaire.happybuy.R;

public class ContactView extends LinearLayout implements View.OnClickListener {

    private TextView mMailView;
    private TextView mPhoneView;
    private TextView mQQView;

    public ContactView(Context context) {
        this(context, null);
    }

    public ContactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * Each of the mail and QQ formats takes the theme colour as its only argument. The theme is
     * read without a null check, so ThemeManager must hold one here.
     */
    private void setupView(Context context) {
        inflate(context, R.layout.view_contact, this);
        setOrientation(LinearLayout.VERTICAL);
        mMailView = (TextView) findViewById(R.id.suport_mail);
        String text = getResources().getString(R.string.happy_buy_support_mail_address);
        mMailView.setText(Html.fromHtml(String.format(text, 
                ThemeManager.getInstance().getTheme().getThemeColorHex())));
        mMailView.setOnClickListener(this);
        mPhoneView = (TextView) findViewById(R.id.support_tel);
        mPhoneView.setOnClickListener(this);
        mQQView = (TextView) findViewById(R.id.support_qq);
        String qq = getResources().getString(R.string.happy_buy_support_qq);
        mQQView.setText(Html.fromHtml(String.format(qq, ThemeManager.getInstance().getTheme().getThemeColorHex())));
        mQQView.setOnClickListener(this);
    }
    
    /**
     * Compares by identity with the three cached children, so taps on any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == mMailView) {
            EmailHelper.sendEmail(getContext());
        } else if (v == mPhoneView) {
            SupportUtils.onCallSupport(getContext());
        } else if (v == mQQView) {
            SupportUtils.contactSupportQq(getContext());
        }
    }
}
