/*
 * Shows a contact screen with the app version and contact rows. Each row opens the website, sends
 * an email, opens the feedback screen, or contacts support by QQ or phone. initViews binds each
 * row and registers the activity as their one click listener. onClick then picks the action by
 * comparing the clicked view against the stored fields.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bralazo.util.EmailHelper;
import com.bralazo.util.SupportUtils;
import com.millionaire.happybuy.R;

public class ContactUsActivity extends Activity implements View.OnClickListener{
    private View  webContainer;
    private View mailContainer;
    private View feedbackContainer;

    private View phoneContainer;
    private View qqContainer;
    private TextView versionText;
    private View contactMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity_layout);
        initViews();

    }

    private void initViews() {
        versionText = (TextView) findViewById(R.id.version_text);
        // getVersionText returns null if the package lookup fails, and setText(null) leaves the
        // version label empty.
        versionText.setText(getVersionText());
        webContainer = findViewById(R.id.web_container);
        webContainer.setOnClickListener(this);
        mailContainer = findViewById(R.id.mail_container);
        mailContainer.setOnClickListener(this);

        feedbackContainer = findViewById(R.id.feedback_container);
        feedbackContainer.setOnClickListener(this);
        phoneContainer = findViewById(R.id.phone_container);
        phoneContainer.setOnClickListener(this);
        qqContainer = findViewById(R.id.qq_container);
        qqContainer.setOnClickListener(this);

        contactMore = findViewById(R.id.contact_more);
        contactMore.setOnClickListener(this);

        TextView emailValue = (TextView) findViewById(R.id.email_value);
        // Styles the email value like a link, underlined and blue; it gets no click listener of
        // its own.
        emailValue.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        emailValue.setTextColor(Color.BLUE);

    }

    /**
     * Joins the localized version label with the package's versionName. Any exception is printed
     * and swallowed, so the caller gets null rather than a crash.
     */
    public String getVersionText() {
        String versionText = null;
        String versionName = null;

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),
                          0);
            versionName = pinfo.versionName;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getString(R.string.happy_buy_version_name)).append(versionName);
            versionText = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionText;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference, so each branch fires only for the exact view bound in
        // initViews.
        if(v == webContainer) {
            String url = getString(R.string.happy_buy_official_website_url);
            // The website URL comes from a string resource and is opened with ACTION_VIEW by
            // whatever app handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        }else if(v == mailContainer) {
            EmailHelper.sendEmail(this);
        }else if(v == feedbackContainer) {
            Intent intent = new Intent(this, UserFeedBackActivity.class);
            startActivity(intent);
        }else if(v == qqContainer){
            SupportUtils.contactSupportQq(this);

        }else if(v == phoneContainer){
            SupportUtils.onCallSupport(this);

        }else if (v == contactMore){
            EmailHelper.sendEmail(this);

        }

    }


}
