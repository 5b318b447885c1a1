/*
 * Help screen about levels. setupContent inflates the introduction layout, fills the tip and three
 * paragraphs from HTML-bearing string resources, attaches the layout and wires the two
 * support-contact buttons. handleIntent ignores its intent.
 */
package com.bralazo.level;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bralazo.BaseActivity;
import com.bralazo.util.SupportUtils;
import com.millionaire.happybuy.R;

public class LevelIntroductionActivity extends BaseActivity {

    @Override
    protected void handleIntent(final Intent intent) {

    }

    @Override
    protected void setupContent() {
        View v = View.inflate(this, R.layout.level_introduction_activity_layout, null);
        TextView tips = (TextView) v.findViewById(R.id.introduction_tips);
        tips.setText(Html.fromHtml(getString(R.string.happy_buy_level_introduction_tips)));

        // The array needs at least three entries; fewer would throw ArrayIndexOutOfBoundsException
        // at the lookups below.
        String[] contents = getResources().getStringArray(R.array.level_introduction_content);

        ((TextView) v.findViewById(R.id.content_1)).setText(Html.fromHtml(contents[0]));
        ((TextView) v.findViewById(R.id.content_2)).setText(Html.fromHtml(contents[1]));
        ((TextView) v.findViewById(R.id.content_3)).setText(Html.fromHtml(contents[2]));

        attachView(v);
        
        setTitleText(getString(R.string.happy_buy_level_introduction));
        
        // These buttons are looked up through the activity rather than through v, so this runs
        // after attachView.
        findViewById(R.id.kf_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SupportUtils.contactSupportQq(LevelIntroductionActivity.this);
            }
        });
        
        findViewById(R.id.kf_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SupportUtils.onCallSupport(LevelIntroductionActivity.this);
            }
        });
    } 
}
