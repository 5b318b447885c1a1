/*
 * Shows the status, receiver details and shipping details of one order record. The data comes
 * either from a serialized "receipt_info" extra or, when that extra is missing, from OrderApi
 * using the order and activity ids, with onInfoLoaded storing the order's fields and redrawing.
 * refreshStatus drives three renderers in turn: status texts and panel visibility, the receiver
 * block, and the shipping block. All three read the shared shippingType, activeCode and
 * orderDetail fields. Whenever the screen closes, finish reports the status and ids back to the
 * caller if an order id is known.
 */
package com.bralazo.user.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.ExpressInfo;
import com.api.model.LotteryResult;
import com.api.model.UserManager;
import com.api.model.detail.Order;
import com.api.net.OrderApi;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.StringUtils;
import com.bralazo.util.WebUrls;
import com.millionaire.happybuy.R;

public class ReceiverInfoShowActivity extends Activity implements OrderApi.ActivityInfoCallback {
    private static final String TAG = ReceiverInfoShowActivity.class.getSimpleName();
    private String orderId;
    private String activityId;
    private String goodsImageUrl;

    private View virtualContainer;
    private View realContainer;
    private TextView statusTitle;
    private TextView statusSubtitle;
    private View submitTipsView;
    private TextView submitTipsContent;
    private TextView receiverNameView;
    private TextView receiverPhoneView;
    private TextView receiverAddressView;
    private TextView keyView;
    private TextView valueView;
    private View shippingContainer;
    private ImageView goodsImage;
    private TextView expressView;
    private TextView expressNumView;
    private ImageView arrowView;
    private View tagIcon;
    private View tipsContainer;
    private TextView receiverShippingTips;
    private TextView noteTips;
    private View specialTipsContainer;
    private TextView specialTipsContent;


    /**
     * Comes from the intent extra or from the loaded order.
     */
    private ReceiverInfo receiverInfo;
    /**
     * Only onInfoLoaded sets this field. Until then it is null and the shipping texts show the
     * "unknown" placeholder.
     */
    private ExpressInfo shippingInfo;
    /**
     * Read from the intent with 1 as the default. finish returns this value, and onInfoLoaded does
     * not change it.
     */
    private int infoStatus;
    private int shippingType;
    private int playId;
    /**
     * A value of -1 means the extra was absent. In that case updateStatusViews decides the tag
     * icon from orderDetail instead of from this code.
     */
    private int activeCode;
    private Order orderDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receiver_info_show_activity_layout);
        initViews();
        // Runs after initViews because refreshStatus writes to the views that initViews looks up.
        handleIntent(getIntent());
        Logger.debug("ReceiverInfoShowActivity", "onCreate");
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
        }

        playId = intent.getIntExtra("EXTRA_PLAY_ID", 0);
        orderId = intent.getStringExtra("order_id");
        activityId = intent.getStringExtra("activity_id");
        infoStatus = intent.getIntExtra("info_status", 1);
        goodsImageUrl = intent.getStringExtra("goods_image");
        activeCode = intent.getIntExtra("active_code", -1);

        receiverInfo = ReceiverInfo.fromJsonString(intent.getStringExtra("receipt_info"));

        // When the extra gives no entry, the screen needs both ids to fetch the order and
        // otherwise closes.
        if (receiverInfo == null) {
            // 没有传入收货信息，只能请求服务器了
            if (TextUtils.isEmpty(activityId) || TextUtils.isEmpty(orderId)) {
                finish();
            } else {
                loadOrderInfo();
            }
        } else {
            // Only this path sets shippingType from the intent data. On the server path it stays 0
            // until onInfoLoaded runs.
            shippingType = receiverInfo.shippingType;
        }
        // Drawn right away, even while the order is still loading. Receiver labels without values
        // and the "unknown" shipping texts are shown until onInfoLoaded draws again.
        refreshStatus(infoStatus);
    }

    private void refreshStatus(int status) {
        updateStatusViews(status);
        showReceiverInfo(receiverInfo);
        showShippingInfo(shippingInfo);
    }

    /**
     * The branches cover status 5 and above, 4 and 3. A lower status, such as the intent default
     * 1, changes only the tag icon. At 5 and above, types 1, 2 and 3 use the title_4 texts, with
     * subtitle_4 only when activeCode is not -1 and isFlagB is true, while other types use the
     * title_3 texts. In every branch from 5 up, only the shipping panel is shown.
     */
    private void updateStatusViews(int status) {
        if (status >= 5) {
            if (shippingType == 2 || shippingType == 1 ||
                    shippingType == 3) {
                statusTitle.setText(R.string.happy_buy_receive_status_title_4);
                if (activeCode == -1) {
                    statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_no_share));
                } else if (LotteryResult.isFlagB(activeCode)) {
                    statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_4));
                } else {
                    statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_no_share));
                }

            } else {
                statusTitle.setText(getString(R.string.happy_buy_receive_status_title_3));
                statusSubtitle.setText(R.string.happy_buy_receive_status_subtitle_3);
            }

            submitTipsView.setVisibility(View.GONE);
            shippingContainer.setVisibility(View.VISIBLE);
            tipsContainer.setVisibility(View.GONE);
            specialTipsContainer.setVisibility(View.GONE);

        } else if (status == 4) {
            statusTitle.setText(getString(R.string.happy_buy_receive_status_title_2));
            statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_2));
            submitTipsView.setVisibility(View.GONE);
            shippingContainer.setVisibility(View.VISIBLE);
            tipsContainer.setVisibility(View.VISIBLE);
            specialTipsContainer.setVisibility(View.GONE);

        } else if (status == 3) {
            if (shippingType == 2) {
                statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_4));
                shippingContainer.setVisibility(View.VISIBLE);
                specialTipsContainer.setVisibility(View.VISIBLE);
                specialTipsContent.setText(Html.fromHtml(getString(R.string.happy_buy_receive_special_tips_qq)));
                submitTipsView.setVisibility(View.GONE);
            } else if (shippingType == 3) {
                statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_4));
                shippingContainer.setVisibility(View.VISIBLE);
                specialTipsContainer.setVisibility(View.VISIBLE);
                specialTipsContent.setText(Html.fromHtml(getString(R.string.happy_buy_receive_special_tips_credit)));
                submitTipsView.setVisibility(View.GONE);
            } else if (shippingType == 1) {
                statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_4));
                shippingContainer.setVisibility(View.VISIBLE);
                specialTipsContainer.setVisibility(View.GONE);
                submitTipsView.setVisibility(View.GONE);
            } else {
                statusSubtitle.setText(getString(R.string.happy_buy_receive_status_subtitle_1));
                shippingContainer.setVisibility(View.GONE);
                specialTipsContainer.setVisibility(View.GONE);
                submitTipsView.setVisibility(View.VISIBLE);
            }
            statusTitle.setText(getString(R.string.happy_buy_receive_status_title_1));
            tipsContainer.setVisibility(View.GONE);
        }

        // With no active code, the icon is shown only when a loaded order has showId 0, so it
        // stays hidden until the order arrives. With a code, the icon is hidden when isFlagB is
        // true.
        if (activeCode == -1) {
            if (orderDetail != null && orderDetail.showId == 0) {
                tagIcon.setVisibility(View.VISIBLE);
            } else {
                tagIcon.setVisibility(View.GONE);
            }
        } else {
            if (LotteryResult.isFlagB(activeCode)) {
                tagIcon.setVisibility(View.GONE);
            } else {
                tagIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The express name and the tracking number are each put into an HTML format string, and a null
     * or blank value falls back to the "unknown" text. The goods image is loaded from the intent
     * URL, or the default drawable is used when there is no URL.
     */
    public void showShippingInfo(ExpressInfo shippingInfo) {
        String expressFormat = getString(R.string.happy_buy_receiver_shipping_express_format);
        String expressValue = shippingInfo != null && !StringUtils.isBlank(shippingInfo.express) ? shippingInfo.express : getString(R.string.happy_buy_receiver_unknown);
        expressView.setText(Html.fromHtml(String.format(expressFormat, expressValue)));

        String expressNumFormat = getString(R.string.happy_buy_receiver_shipping_express_num_format);
        String expressNumValue = shippingInfo != null && !StringUtils.isBlank(shippingInfo.expressNum) ? shippingInfo.expressNum : getString(R.string.happy_buy_receiver_unknown);
        expressNumView.setText(Html.fromHtml(String.format(expressNumFormat, expressNumValue)));

        if (!TextUtils.isEmpty(goodsImageUrl)) {
            ImageLoader.loadGoodsImage(this, goodsImage, goodsImageUrl);
        } else {
            goodsImage.setImageDrawable(getResources().getDrawable(R.drawable.goods_default_icon));
        }

        // The arrow appears only when both the express name and the number are non-empty, which
        // hints that the panel can be tapped.
        if (shippingInfo == null || TextUtils.isEmpty(shippingInfo.express) || TextUtils.isEmpty(shippingInfo.expressNum)) {
            arrowView.setVisibility(View.GONE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
        }
    }


    private void initViews() {
        View topBg = findViewById(R.id.top_view_bg);
        topBg.setBackgroundColor(ThemeManager.getInstance().getTheme().getUserCenterTopBgColor());
        statusTitle = (TextView) findViewById(R.id.status_title);
        statusSubtitle = (TextView) findViewById(R.id.status_subtitle);
        submitTipsView = findViewById(R.id.submit_tips);
        submitTipsContent = (TextView) findViewById(R.id.submit_tips_content);
        submitTipsContent.setText(Html.fromHtml(getString(R.string.happy_buy_receive_tips_content)));
        receiverNameView = (TextView) findViewById(R.id.receiver_name);
        receiverPhoneView = (TextView) findViewById(R.id.receiver_phone);
        receiverAddressView = (TextView) findViewById(R.id.receiver_address);
        realContainer = findViewById(R.id.real_container);
        keyView = (TextView) findViewById(R.id.key);
        valueView = (TextView) findViewById(R.id.value);
        virtualContainer = findViewById(R.id.virtual_container);
        shippingContainer = findViewById(R.id.shipping_container);
        goodsImage = (ImageView) findViewById(R.id.goods_image);
        expressView = (TextView) findViewById(R.id.express);
        expressNumView = (TextView) findViewById(R.id.express_num);
        arrowView = (ImageView) findViewById(R.id.arrow);

        // 跳转到物流
        shippingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing unless both values are non-blank. Otherwise logisticsUrl is
                // filled with the express name first and the number second, then opened.
                if (shippingInfo == null || StringUtils.isBlank(shippingInfo.express) || StringUtils.isBlank(shippingInfo.expressNum)) {
                    return;
                }
                String logistics = String.format(WebUrls.logisticsUrl, shippingInfo.express, shippingInfo.expressNum);
                WebUrls.openUrl(ReceiverInfoShowActivity.this, logistics);
            }
        });

        tagIcon = findViewById(R.id.tag_icon);
        tipsContainer = findViewById(R.id.tips_container);
        receiverShippingTips = (TextView) findViewById(R.id.receiver_shipping_tips);
        receiverShippingTips.setText(Html.fromHtml(getString(R.string.happy_buy_receive_shipping_tips)));
        noteTips = (TextView) findViewById(R.id.note_tips);
        noteTips.setText(Html.fromHtml(getString(R.string.happy_buy_receive_tips_detail)));
        specialTipsContainer = findViewById(R.id.special_tips_container);
        specialTipsContent = (TextView) findViewById(R.id.special_tips_content);
    }

    /**
     * Types 1 and 2 show the entry's number under their own label. Type 3 shows the user from the
     * current session and ignores the entry. Any other type shows name, phone and address through
     * HTML format strings, using empty text for null fields. With no entry, only the bare labels
     * followed by a colon are shown.
     */
    private void showReceiverInfo(ReceiverInfo receiverInfo) {
        if (shippingType == 1) {
            keyView.setText(getString(R.string.happy_buy_phone_number) + ":");
            valueView.setText(receiverInfo == null ? "" : receiverInfo.number);
            virtualContainer.setVisibility(View.VISIBLE);
            realContainer.setVisibility(View.GONE);
        } else if (shippingType == 2) {
            keyView.setText(getString(R.string.happy_buy_qq_number) + ":");
            valueView.setText(receiverInfo == null ? "" : receiverInfo.number);
            virtualContainer.setVisibility(View.VISIBLE);
            realContainer.setVisibility(View.GONE);
        } else if (shippingType == 3) {
            keyView.setText("ID:");
            Credentials credentials = UserManager.getSession(this);
            valueView.setText(credentials != null ? credentials.getUser() : "");
            virtualContainer.setVisibility(View.VISIBLE);
            realContainer.setVisibility(View.GONE);
        } else {
            if (receiverInfo != null) {
                String nameFormat = getString(R.string.happy_buy_receiver_name_format);
                receiverNameView.setText(Html.fromHtml(String.format(nameFormat, StringUtils.nullToEmpty(this.receiverInfo.name))));
                String phoneFormat = getString(R.string.happy_buy_receiver_phone_format);
                receiverPhoneView.setText(Html.fromHtml(String.format(phoneFormat, StringUtils.nullToEmpty(this.receiverInfo.phone))));
                String addressFormat = getString(R.string.happy_buy_receiver_address_format);
                // The address line is the region names followed directly by the street address,
                // with no separator, and either part may be empty.
                receiverAddressView.setText(Html.fromHtml(String.format(addressFormat, StringUtils.nullToEmpty(this.receiverInfo.getRegionNames()) + StringUtils.nullToEmpty(this.receiverInfo.address))));
            } else {
                receiverNameView.setText(String.format("%s:", getString(R.string.happy_buy_receiver_name)));
                receiverPhoneView.setText(String.format("%s:", getString(R.string.happy_buy_receiver_phone)));
                receiverAddressView.setText(String.format("%s:", getString(R.string.happy_buy_receiver_address)));
            }
            virtualContainer.setVisibility(View.GONE);
            realContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        // This override runs on every close, including the back button and the early finish calls
        // in handleIntent. With a non-empty order id the caller gets RESULT_OK with the intent's
        // info_status and the two ids. Without one the result is RESULT_CANCELED.
        if (!TextUtils.isEmpty(orderId)) {
            Intent data = new Intent();
            data.putExtra("info_status", infoStatus);
            data.putExtra("order_id", String.valueOf(orderId));
            data.putExtra("activity_id", activityId);
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }
        super.finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Page and session tracking start here and are ended in onPause, so each visible period is
        // counted once.
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }

    private void loadOrderInfo() {
        // This activity is passed as the callback, so the reply arrives in onInfoLoaded.
        OrderApi.getInstance().getActivityInfo(this, activityId, orderId, playId, this);
    }

    @Override
    public void onInfoLoaded(Order order) {
        // A loaded order replaces the receiver, shipping, type and order fields, then redraws
        // using order.status, not infoStatus. A null order only shows a toast, and the placeholder
        // views stay as they are.
        if (order != null) {
            this.receiverInfo = order.receiptInfo;
            this.shippingInfo = order.shipping;
            this.shippingType = order.shippingType;
            this.orderDetail = order;
            refreshStatus(order.status);
        } else {
            Toast.makeText(this, R.string.happy_buy_order_address_get_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
