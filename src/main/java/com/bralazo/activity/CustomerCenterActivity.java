/*
 * Builds the customer service screen on top of FAQActivity. It overrides setupLayout, initHeader,
 * initViews, getQuestions and getAnswers to supply its own layout, title, views and question and
 * answer arrays, and adds support contacts and tutorial links. Click tracking is deferred: each
 * tracked click first sends the previous click's pending entry as a "Customer_center_activity"
 * event, then stores its own. Clicks on the email, QQ and phone rows are not tracked. onDestroy
 * sends the last pending click.
 */
package com.bralazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.ui.EaseMobLoginActivity;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.message.CommandUtil;
import com.bralazo.util.EmailHelper;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.SupportUtils;
import com.bralazo.util.WebUrls;
import com.millionaire.happybuy.R;

import java.util.HashMap;

public class CustomerCenterActivity extends FAQActivity implements View.OnClickListener {
    private static final String TAG2 = CustomerCenterActivity.class.getSimpleName();
    private TextView supportQq;
    private TextView supportEmail;
    private TextView supportPhone;
    private TextView supportTime;
    private TextView userGuide;
    private TextView winRules;
    private TextView awardStep;
    private TextView moreQuestions;
    private RelativeLayout feedBackLayout;
    private RelativeLayout contactSupportLayout;
    /**
     * Holds the one pending click to report; flushing before every put keeps it at no more than
     * one entry.
     */
    private HashMap<String, String> eventParams = new HashMap<String, String>();


    /**
     * Sends the pending entry and clears it, and does nothing when empty. Clicking the guide and
     * then the rules sends {"查看教程":"新手教程"} on the second click and leaves "开奖规则" pending.
     */
    private void reportClickEvents()
    {
        if(!eventParams.isEmpty()) {
            StatsTracker.logEventWithParams(this,"Customer_center_activity",eventParams);
            eventParams.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, so selecting a FAQ group records which question was
        // opened.
        setOnGroupSelectListener(new OnGroupSelectListener(){
            @Override
            public void onGroupSelected(int groupPosition) {
                // Re-reads the question array on each selection and uses groupPosition to pick the
                // question text for the "点击问题" entry.
                String[] groupElements = getResources().getStringArray(R.array.question_texts);
                if(groupPosition <= groupElements.length) {
                    reportClickEvents();
                    eventParams.put("点击问题",groupElements[groupPosition]);
                }
            }
        });

    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.new_faq_activity_layout);

    }

    @Override
    protected void initHeader() {
        // Defaults to false, so without the extra the title shows the service-center text rather
        // than the questions text.
        boolean fromSetting = getIntent().getBooleanExtra("CustomerCenterActivity.KEY_FROM_SETTINGS",false);
        TextView title = (TextView) findViewById(R.id.title);
        if(fromSetting) {
            title.setText(R.string.happy_buy_questions);
        } else {
            title.setText(R.string.happy_buy_service_center);
        }

        FrameLayout back = (FrameLayout) findViewById(R.id.back);

        // The back frame just finishes this activity.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        supportEmail = (TextView) findViewById(R.id.support_email);
        supportEmail.setOnClickListener(this);

        supportQq = (TextView) findViewById(R.id.support_qq);
        supportQq.setOnClickListener(this);
        supportPhone = (TextView) findViewById(R.id.support_phone_number);
        supportPhone.setOnClickListener(this);
        supportTime = (TextView) findViewById(R.id.support_time);
        // These strings are parsed as HTML so markup in the resources shows as styled text.
        supportEmail.setText(android.text.Html.fromHtml(getString(R.string.happy_buy_receive_tips_email)));
        supportQq.setText(android.text.Html.fromHtml(getString(R.string.happy_buy_support_qq)));
        supportTime.setText(android.text.Html.fromHtml(getString(R.string.happy_buy_support_time)));
        feedBackLayout = (RelativeLayout) findViewById(R.id.feed_back_layout);
        contactSupportLayout = (RelativeLayout) findViewById(R.id.contact_support_layout);
        feedBackLayout.setOnClickListener(this);
        contactSupportLayout.setOnClickListener(this);

        userGuide = (TextView) findViewById(R.id.user_guide);
        winRules = (TextView) findViewById(R.id.win_rules);
        awardStep = (TextView) findViewById(R.id.award_step);
        moreQuestions = (TextView) findViewById(R.id.more_questions);

        userGuide.setOnClickListener(this);
        winRules.setOnClickListener(this);
        awardStep.setOnClickListener(this);
        moreQuestions.setOnClickListener(this);
        // The header and list are set up only after every view above is bound.
        initHeader();
        initList();

    }

    @Override
    public void onClick(View v) {

        // Each tracked branch flushes the previous click before storing its own label, then
        // navigates.
        if(v == feedBackLayout) {
            reportClickEvents();
            eventParams.put("反馈消息","反馈消息");
            startActivity(new Intent(this, UserFeedBackActivity.class));
        } else if(v == contactSupportLayout) {
            reportClickEvents();
            eventParams.put("联系客服","联系客服");
            // Opens the chat login screen with a "message_to" extra of 1.
            startActivity(new Intent(this, EaseMobLoginActivity.class).putExtra("message_to", 1));
        } else if(v == userGuide) {
            reportClickEvents();
            eventParams.put("查看教程","新手教程");
            BrowserUtil.openUrl(this, CommandUtil.tutorialUrl, getString(R.string.happy_buy_new_user_guider));
        } else if(v == winRules) {
            reportClickEvents();
            eventParams.put("查看教程","开奖规则");
            WebUrls.openUrl(this, WebUrls.aboutUrl);
        } else if(v == awardStep) {
            reportClickEvents();
            eventParams.put("查看教程","领奖与晒单");
            BrowserUtil.openUrl(this, CommandUtil.awardFlowUrl, getString(R.string.happy_buy_award_step));
        } else if(v == moreQuestions) {
            reportClickEvents();
            eventParams.put("点击问题","更多问题");
            // Opens the plain FAQActivity for the full question list.
            startActivity(new Intent(this, FAQActivity.class));
        } else if(v == supportEmail) {
            EmailHelper.sendEmail(this);
        } else if(v == supportQq){
            SupportUtils.contactSupportQq(this);
        }else if(v == supportPhone){
            SupportUtils.onCallSupport(this);
        }
    }

    @Override
    protected String[] getQuestions() {
        return getResources().getStringArray(R.array.question_texts);

    }

    @Override
    protected String[] getAnswers() {
        // Answers come from their own array resource, answer_texts.
        return getResources().getStringArray(R.array.answer_texts);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracks the page under this class's own name, kept in TAG2.
        StatsTracker.trackPageStart(TAG2);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG2);
        StatsTracker.endSession(this);
    }

    @Override
    protected void onDestroy() {
        // Flushes before super.onDestroy so the last click still gets sent; otherwise it would be
        // lost with the map.
        reportClickEvents();
        super.onDestroy();
    }
}
