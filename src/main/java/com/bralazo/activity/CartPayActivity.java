/*
 * Runs the checkout screen for a cart of several items. It reads the cart from the launching
 * intent, totals the quantities into a price, and lets the user combine account balance, an
 * optional coupon and a payment channel. The balance, coupon and channel choices feed
 * payableAmount, balanceCoins and selectedPayMethod, and the refresh helpers read these three to
 * redraw how the amount is split. When the balance covers the whole amount, OrderPayTask buys
 * directly. Otherwise startPayment takes the remainder, and both its success and failure hooks
 * lead to PayConfirmTask, which checks the order and opens the result or confirmation screen.
 */
package com.bralazo.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.api.cache.IntCache;
import com.api.model.Coupon;
import com.api.model.Credentials;
import com.api.model.ItemDetail;
import com.api.model.PurchaseRecord;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.ApiService.PagedResult;
import com.api.net.PayHelper;
import com.bralazo.message.MessagePrefs;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.user.PayPacketsActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.EventReporter;
import com.bralazo.util.NumberFormatter;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.PrePayListView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pay.PayChannel;
import com.pay.PayMethodAdapter;
import com.pay.PaymentBaseActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited payment flow is driven through loadChannels, startPayment and getPayState, and
 * through the onChannelsLoaded, onPaySuccess and onPayFail hooks. As a click listener, this class
 * handles taps on the balance row and on the other-payment row.
 */
public class CartPayActivity extends PaymentBaseActivity implements View.OnClickListener {

    private static final String TAG = CartPayActivity.class.getSimpleName();

    private TextView priceText;
    private TextView balanceText;
    private LinearLayout otherLayout;
    private TextView otherPrice;
    private View balanceLayout;
    private RadioButton balanceRadio;
    private TextView balancePrice;
    private TextView balanceTips;
    private FrameLayout payMethodContainer;
    private ListView payMethodList;

    private LinearLayout packetsLayout;
    private LinearLayout packetsPriceLayout;
    private TextView packetsPrice;
    private ImageView packetsIcon;

    private TextView packetsText;
    private PayMethodAdapter payMethodAdapter;

    private LinearLayout buyListLayout;

    /**
     * The coupon currently applied, or null for none. It is set from the first coupon the server
     * returns or by the coupon screen, and its price is subtracted from totalPrice to give
     * payableAmount.
     */
    private Coupon selectedCoupon;
    /**
     * Number of usable coupons from the last successful query. setCouponText picks gray text for
     * zero and red otherwise, so this must be assigned before that call.
     */
    private int couponCount = 0;

    /**
     * Multiplies totalPrice in the price header and gates the balance and channel views. Nothing
     * in this class changes it from 1, so the payType != 0 branches are the ones that run.
     */
    private int payType = 1;

    /**
     * Filled in by PayHelper during purchaseList and fetchReferOrders. Its credit is forwarded to
     * the result screen.
     */
    private PayHelper.AwardHolder awardInfo = new PayHelper.AwardHolder();
    private long awardAmount = 0;
    /**
     * Sum of item quantities in the cart, used as the price before any coupon or balance is
     * applied.
     */
    private long totalPrice = 0;

    private PayConfirmTask payConfirmTask;

    /**
     * Account balance held as a double. Wherever it is subtracted it is first cast to long, so
     * 12.9 counts as 12.
     */
    private double balanceCoins = 0;
    /**
     * Whole-coin part of the balance applied to a split payment. startPay sets it only when the
     * balance alone cannot cover payableAmount.
     */
    private long usedBalance = 0;

    private PayChannel selectedPayMethod;
    private String orderId2 = null;

    private View lineView;
    private View moreView;
    private String pendingMessage = null;
    /**
     * totalPrice minus the selected coupon's price, recomputed in refreshCouponView.
     */
    private long payableAmount = 0;
    /**
     * Channels shown in the list, excluding type 9. The adapter reads this same list, so selection
     * flags set here appear after notifyDataSetChanged.
     */
    private ArrayList<PayChannel> payMethods = new ArrayList<PayChannel>();
    private List<PurchaseRecord> buyItems = new ArrayList<PurchaseRecord>();

    /**
     * Passed to OrderPayTask's constructor. onStartPay only records its message in pendingMessage.
     */
    private PayHelper.PayListener payCallback = new PayHelper.PayListener() {
        public void onStartPay(String message) {
            pendingMessage = message;
        }
    };

    /**
     * Maps msg.what to a toast: 1 and 2 each have their own message, and any other value shows a
     * generic error.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(CartPayActivity.this, "手慢，此商品余量已不足", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(CartPayActivity.this, "此商品不存在或已售完", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(CartPayActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity_layout);

        // Must run before initViews, because the price header and the coupon query both read
        // totalPrice. It may call finish, but onCreate still carries on through the rest of the
        // setup.
        readBuyList();
        initTitleBar();
        initViews();
        // Shows the cached balance at once, or 0 when no user is stored; loadBalance then
        // refreshes it from the server.
        AccountInfo userInfo = UserManager.getUserInfo(this);
        updateBalanceView(userInfo != null ? userInfo.balance : 0);
        loadBalance();
        initBuyList();

        // Comes last because refreshCouponView, reached from the coupon task, uses views from
        // initViews as well as the packets views set up here.
        initPacketsViews();
    }

    /**
     * Closes the screen when there is no intent, no cart list, or the quantities add up to zero or
     * less. For a cart of two items with quantities 3 and 2, totalPrice and payableAmount both
     * become 5 before channels are requested.
     */
    private void readBuyList() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        //noinspection unchecked
        buyItems = (List<PurchaseRecord>) intent.getSerializableExtra("list");
        if (buyItems == null || buyItems.isEmpty()) {
            finish();
            return;
        }

        for (PurchaseRecord item : buyItems) {
            totalPrice += item.quantity;
        }

        if (totalPrice <= 0) {
            finish();
            return;
        }
        if (totalPrice > 0) {
            payableAmount = totalPrice;
            // Channels are requested only once the total is known to be positive.
            loadChannels();
        }
    }

    /**
     * The left button asks before leaving, as the back key does; the right button opens the
     * payment tips screen.
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuitDialog();
            }
        });

        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.launch(CartPayActivity.this, UserPayTipsActivity.class);
            }
        });
    }

    /**
     * The coupon row opens PayPacketsActivity with the cart JSON, the total price and the current
     * coupon id. Its answer comes back in onActivityResult under request code 1048321.
     */
    private void initPacketsViews() {
        packetsLayout = (LinearLayout) findViewById(R.id.packets_layout);
        packetsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CartPayActivity.this, PayPacketsActivity.class);
                intent.putExtra("buy_list", buyListJson());
                intent.putExtra("price", (int) totalPrice);
                if (selectedCoupon != null) {
                    intent.putExtra("id", selectedCoupon.id);
                }
                // request code for choosing a coupon
                startActivityForResult(intent, 1048321);
            }
        });

        packetsIcon = (ImageView) findViewById(R.id.ic_packets);
        packetsText = (TextView) findViewById(R.id.packets);
        packetsPriceLayout = (LinearLayout) findViewById(R.id.packets_price_layout);

        packetsPrice = (TextView) findViewById(R.id.packets_price);
        packetsPrice.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        // Queries the coupons usable for this total; the result may preselect the first one.
        CouponLoadTask task = new CouponLoadTask((int) totalPrice);
        task.execute();
    }

    /**
     * Does nothing until initPacketsViews has found the text view. The color depends on
     * couponCount: gray for zero, red otherwise.
     */
    private void setCouponText(String text) {
        if (packetsText == null) {
            return;
        }

        packetsText.setText(text);
        if (couponCount == 0) {
            packetsText.setTextColor(getResources().getColor(R.color.text_gray_color));
        } else {
            packetsText.setTextColor(getResources().getColor(R.color.text_red_color));
        }
    }

    /**
     * Re-derives payableAmount from the coupon choice and redraws the row. With totalPrice 20 and
     * a coupon priced 3, the row shows -3 and payableAmount becomes 17; clearing the coupon
     * restores 20. With no coupon, the label changes only when couponCount is nonzero, so any
     * earlier text stays otherwise.
     */
    private void refreshCouponView() {
        if (selectedCoupon == null) {
            if (couponCount != 0) {
                setCouponText(String.format("%s个可用红包", couponCount));
            }
            packetsIcon.setVisibility(View.GONE);
            packetsText.setBackgroundColor(0x00000000);
            packetsPriceLayout.setVisibility(View.GONE);
            payableAmount = totalPrice;
        } else {
            int price = selectedCoupon.price;

            packetsText.setText(selectedCoupon.title);
            packetsText.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
            packetsText.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
            packetsPrice.setText(String.format("-%s", price));

            packetsIcon.setVisibility(View.VISIBLE);
            packetsPriceLayout.setVisibility(View.VISIBLE);
            payableAmount = totalPrice - selectedCoupon.price;
        }

        // Both of these read the payableAmount just set, so they must come after it.
        updateOtherPrice();
        updateBalanceText();
    }

    /**
     * Stores the balance and switches the balance option on or off. With payType nonzero and a
     * balance of 0 or less, the radio is unchecked and hidden and the row disabled. Any positive
     * balance checks the radio, so the balance is used first by default.
     */
    private void updateBalanceView(double coins) {
        balanceCoins = coins;
        String balance = NumberFormatter.formatFloor(coins);
        String text;
        if (balanceCoins <= 0 && (payType != 0)) {
            balanceRadio.setChecked(false);
            balanceLayout.setEnabled(false);
            balanceRadio.setVisibility(View.INVISIBLE);
            balanceTips.setTextColor(getResources().getColor(R.color.text_gray_color));
            text = String.format(getResources().getString(R.string.happy_buy_balance_coin_gray), balance);
        } else {
            balanceRadio.setChecked(true);
            balanceLayout.setEnabled(true);
            balanceRadio.setVisibility(View.VISIBLE);
            balanceTips.setTextColor(getResources().getColor(R.color.text_black_color));
            text = String.format(getResources().getString(R.string.happy_buy_balance_coin_red), balance,
                    ThemeManager.getInstance().getTheme().getThemeColorHex());
        }

        // The string resources are formatted as HTML, the enabled one with the theme color, so the
        // text goes through Html.fromHtml.
        balanceText.setText(Html.fromHtml(text));
        updateBalanceText();
        // Recomputes the channel's share now that the balance has changed.
        refreshPayableState();
    }

    /**
     * Shows what remains for a channel after the balance. With payableAmount 10 and a checked
     * balance of 3.7, 10 - 3 = 7 and the row shows ￥7; at 0 or below the text is cleared and
     * hidden. Only the first channel's flag is set; selectedPayMethod and the adapter are left as
     * they are.
     */
    private void refreshPayableState() {
        long needPayment = payableAmount;
        if (balanceRadio.isChecked()) {
            needPayment -= (long) balanceCoins;
        }

        if (needPayment > 0) {
            otherPrice.setVisibility(View.VISIBLE);
            otherPrice.setText(String.format("￥%s", needPayment));
            if (payMethods != null && !payMethods.isEmpty()) {
                PayChannel channel = payMethods.get(0);
                channel.setSelected(true);
            }
        } else {
            otherPrice.setText(null);
            otherPrice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the header, buy button, balance row and channel container. The click handlers set here
     * feed startPay and onClick.
     */
    private void initViews() {
        priceText = (TextView) findViewById(R.id.price);
        // The header price is totalPrice times payType, formatted with the theme color.
        String text = String.format(getResources().getString(R.string.happy_buy_pay_coin),
                ThemeManager.getInstance().getTheme().getThemeColorHex(), NumberFormatter.formatFloor(totalPrice * payType));
        priceText.setText(Html.fromHtml(text));

        balanceText = (TextView) findViewById(R.id.balance);
        final Button buyButton = (Button) findViewById(R.id.btn_buy);
        UiUtils.setBackgroundCompat(buyButton, ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        buyButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the button for one second stops a double tap from starting two
                // payments. The delayed post re-enables it whatever startPay did.
                v.setEnabled(false);
                startPay();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);

                StatsTracker.logEvent(CartPayActivity.this, "BuyActivity_Click_Buy");
            }
        });

        otherLayout = (LinearLayout) findViewById(R.id.other_layout);
        moreView = findViewById(R.id.more);
        lineView = findViewById(R.id.line_view);
        // The other-payment row and its divider are hidden only when payType is 0.
        if (payType == 0) {
            otherLayout.setVisibility(View.INVISIBLE);
            lineView.setVisibility(View.INVISIBLE);
        } else {
            otherLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        }
        payMethodContainer = (FrameLayout) findViewById(R.id.payMethodListView);
        // Added in code so that the custom measuring in PayMethodListView applies inside the
        // container.
        payMethodList = new PayMethodListView(this);
        payMethodContainer.addView(payMethodList);
        balanceLayout = findViewById(R.id.balance_layout);
        // Taps on this row and on otherLayout are handled in onClick below.
        balanceLayout.setOnClickListener(this);
        balanceRadio = (RadioButton) findViewById(R.id.radio0);
        balancePrice = (TextView) findViewById(R.id.balance_price);
        balancePrice.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        balanceTips = (TextView) findViewById(R.id.balance_tips);
        otherPrice = (TextView) findViewById(R.id.other_price);
        otherLayout.setOnClickListener(this);
    }

    /**
     * Adds the cart list under the header, collapsed at first. Tapping the area toggles the list
     * and flips the arrow on priceText between down and up.
     */
    private void initBuyList() {
        buyListLayout = (LinearLayout) findViewById(R.id.buy_list);
        final PrePayListView listView = new PrePayListView(this);
        listView.bindData(buyItems);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buyListLayout.addView(listView, params);
        listView.setVisibility(View.GONE);
        buyListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listView.getVisibility() == View.VISIBLE) {
                    listView.setVisibility(View.GONE);
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_arrow_down_pressed);
                    priceText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_arrow_up_pressed);
                    priceText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }

            }
        });
    }

    /**
     * A null list means loading failed: only a toast is shown, and earlier channels stay in place.
     * Otherwise the list is rebuilt without type 9 channels. When payableAmount exceeds the
     * balance, for example 30 against 12.5, the first channel is selected and the list shown;
     * otherwise the list is hidden behind the more view. A new adapter is attached on each call.
     */
    @Override
    protected void onChannelsLoaded(ArrayList<PayChannel> realChannels) {
        super.onChannelsLoaded(realChannels);
        if (realChannels == null) {
            Toast.makeText(this, "获取支付方式失败", Toast.LENGTH_SHORT).show();
        } else {
            // channel type 9 is not offered here
            payMethods.clear();
            for (PayChannel channel : realChannels) {
                if (9 != channel.getType()) {
                    payMethods.add(channel);
                }
            }

            if (payableAmount > balanceCoins) {
                selectPayMethod(0);
                payMethodList.setVisibility(View.VISIBLE);
                moreView.setVisibility(View.GONE);
                lineView.setVisibility(View.VISIBLE);
            } else {
                payMethodList.setVisibility(View.INVISIBLE);
                moreView.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.GONE);
            }

            payMethodAdapter = new PayMethodAdapter(this, payMethods);
            payMethodList.setAdapter(payMethodAdapter);
            payMethodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Picking a channel drops the balance when the balance alone would cover
                    // everything. Without this, startPay would take the balance path and ignore
                    // the channel. The remainder is then redrawn.
                    selectPayMethod(position);
                    uncheckBalanceIfEnough();
                    updateOtherPrice();
                }
            });
        }
    }

    /**
     * -1 is outside the list, so selectPayMethod leaves nothing selected.
     */
    private void clearPaySelection() {
        selectPayMethod(-1);
    }

    /**
     * Clears every channel flag, then selects the given index only when it lies within the list.
     * Any other index, including -1, sets selectedPayMethod to null. The adapter is refreshed once
     * one exists.
     */
    private void selectPayMethod(int index) {
        //noinspection ConstantConditions
        if (payMethods != null) {
            for (PayChannel channel : payMethods) {
                channel.setSelected(false);
            }
            if (index >= 0 && index < payMethods.size()) {
                selectedPayMethod = payMethods.get(index);
                selectedPayMethod.setSelected(true);
            } else {
                selectedPayMethod = null;
            }
        } else {
            selectedPayMethod = null;
        }
        if (payMethodAdapter != null) {
            payMethodAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Success and failure both go through refreshAfterPay, so the server is asked about the order
     * either way. Only success reports the channel type.
     */
    @Override
    protected void onPaySuccess(String orderId) {
        super.onPaySuccess(orderId);
        refreshAfterPay(orderId);
        StatsTracker.logEvent(this, "BuyActivity_Buy_Ali_Success");
        if (selectedPayMethod != null) {
            EventReporter.reportPaySuccess(this, selectedPayMethod.getType());
        }
    }

    @Override
    protected void onPayFail(String orderId) {
        super.onPayFail(orderId);
        refreshAfterPay(orderId);
        StatsTracker.logEvent(this, "BuyActivity_Buy_Ali_Failed");
    }

    /**
     * On success the cached account is read again and the view redrawn; a failure leaves the shown
     * balance unchanged.
     */
    private void loadBalance() {
        UserManager.getInstance().refreshUser(this, new UserManager.ResultCallback() {
            @Override
            public void onSuccess(ApiResult result) {
                AccountInfo userInfo = UserManager.getUserInfo(CartPayActivity.this);
                double balances = userInfo != null ? userInfo.balance : 0;
                updateBalanceView(balances);
            }

            @Override
            public void onFail(ApiResult result) {
            }
        });
    }

    /**
     * onActivityResult matches request code 3842, and there result code 4081 counts as a completed
     * login.
     */
    private void startLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // request code for the login screen
        startActivityForResult(intent, 3842);
    }

    /**
     * Without a session the login screen opens instead; an empty user or token gives a toast and
     * stops.
     */
    private void startPay() {
        Credentials credential = UserManager.getSession(this);
        if (credential == null) {
            startLogin();
            StatsTracker.logEvent(this, "BuyActivity_Buy_Login");
            return;
        }

        String userId = credential.getUser();
        String userToken = credential.getToken();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userToken)) {
            Toast.makeText(this, "未知错误，请尝试重新登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // The balance path is tried first when the balance is checked, or when a coupon has
        // brought the amount to zero or less. If payableAmount fits within the balance,
        // OrderPayTask buys everything without a channel. Otherwise the whole-coin balance is kept
        // in usedBalance for the split below.
        if (balanceRadio.isChecked() || payableAmount <= 0) {
            if (payableAmount <= balanceCoins) {
                StatsTracker.logEvent(this, "BuyActivity_Buy_Balance");
                OrderPayTask task = new OrderPayTask(userId, userToken, payCallback);
                task.execute();
                return;
            }
            usedBalance = (long) balanceCoins;
        }
        // With no channel selected, nothing further happens. Example: totalPrice 50, a coupon
        // priced 5 and a checked balance of 12.9. payableAmount 45 exceeds the balance, so
        // usedBalance is 12 and the channel is asked for 50 - 12 - 5 = 33, with 50 passed as the
        // full price.
        if (selectedPayMethod != null) {
            int id = 0;
            long payAmount = totalPrice;
            if (balanceRadio.isChecked()) {
                payAmount -= usedBalance;
            }
            if (selectedCoupon != null) {
                id = selectedCoupon.id;
                payAmount -= selectedCoupon.price;
            }
            startPayment(orderId2, payAmount, totalPrice, buyListJson(), selectedPayMethod.getType(), credential, id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a login, the balance, channels and coupons are all reloaded for the new account.
        if (requestCode == 3842) {
            // login succeeded
            if (resultCode == 4081) {
                loadBalance();
                if (payType > 0) {
                    loadChannels();
                }
                CouponLoadTask task = new CouponLoadTask((int) totalPrice);
                task.execute();
            }
        } else if (requestCode == 1048321) {
            // Any return from the coupon screen replaces the coupon, even a cancel with no data. A
            // Coupon under couponlite selects it; anything else clears it.
            Serializable packet = data == null ? null : data.getSerializableExtra("couponlite");
            if (packet instanceof Coupon) {
                selectedCoupon = (Coupon) packet;
            } else {
                selectedCoupon = null;
            }
            refreshCouponView();
        }
    }

    /**
     * Hands off to confirmPayment, which looks up the order number itself.
     */
    private void refreshAfterPay(String orderId) {
        confirmPayment();
    }

    /**
     * Works out the same remainder as refreshPayableState, but also keeps the selection
     * consistent. A positive remainder selects the first channel when none is chosen. A remainder
     * of 0 or less clears the selection, since nothing is left for a channel to pay.
     */
    private void updateOtherPrice() {
        long payAmount = payableAmount;
        if (balanceRadio.isChecked()) {
            payAmount -= (long) balanceCoins;
        }
        if (payAmount > 0) {
            otherPrice.setVisibility(View.VISIBLE);
            otherPrice.setText(String.format("￥%s", payAmount));
            if (selectedPayMethod == null) {
                selectPayMethod(0);
            }
        } else {
            otherPrice.setVisibility(View.INVISIBLE);
            clearPaySelection();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Each resume also checks the inherited pay state and may start a confirmation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
        StatsTracker.logEvent(this, "BuyActivity_Open");
        checkPendingOrder();
    }

    /**
     * Starts a confirmation only when getPayState() returns 2.
     */
    private void checkPendingOrder() {
        if (getPayState() == 2) {
            confirmPayment();
        }
    }

    /**
     * Needs a session; without one nothing runs. Any confirmation already running is cancelled
     * first, so only the newest task reports. The orderId used here is the inherited field, not
     * orderId2.
     */
    private void confirmPayment() {
        Credentials credential = UserManager.getSession(this);
        if (credential != null) {
            if (payConfirmTask != null) {
                payConfirmTask.cancel(true);
            }
            payConfirmTask = new PayConfirmTask(credential, orderId);
            payConfirmTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void uncheckBalanceIfEnough() {
        // Uncheck the balance when it covers the payable amount
        if (payableAmount <= balanceCoins) {
            // For example, with payableAmount 8 and a balance of 10 the radio is cleared and the
            // balance price emptied.
            balanceRadio.setChecked(false);
            updateBalanceText();
        }
    }

    /**
     * Shows the balance actually spent: the smaller of payableAmount and the whole-coin balance.
     * With a balance of 12.6, payable 8 shows ￥8 and payable 20 shows ￥12. When the radio is
     * unchecked the text is empty.
     */
    private void updateBalanceText() {
        if (balanceRadio.isChecked()) {
            long payment = Math.min(payableAmount, (long) balanceCoins);
            balancePrice.setText(String.format("￥%s", payment));
        } else {
            balancePrice.setText("");
        }
    }

    /**
     * Tapping the balance row toggles it and redraws the remainder. Turning it off, or tapping the
     * other-payment row, reveals the channel list.
     */
    @Override
    public void onClick(View v) {
        if (v == balanceLayout) {
            boolean checked = !balanceRadio.isChecked();
            balanceRadio.setChecked(checked);
            updateOtherPrice();
            if (!checked) {
                payMethodList.setVisibility(View.VISIBLE);
                moreView.setVisibility(View.GONE);
                lineView.setVisibility(View.VISIBLE);
            }
        } else if (v == otherLayout) {
            payMethodList.setVisibility(View.VISIBLE);
            moreView.setVisibility(View.GONE);
            lineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server for the coupons usable on this price and cart. The call fills couponResult
     * as an out parameter, which is read back on the main thread.
     */
    private class CouponLoadTask extends AsyncTask<Void, Void, ApiResult> {
        private ApiService.PagedResult couponResult = new PagedResult();
        int price;

        public CouponLoadTask(int price) {
            this.price = price;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            // Without a session, or with empty credentials, the result stays null, which
            // onPostExecute handles like a failure.
            ApiResult result = null;
            Credentials credential = UserManager.getSession(CartPayActivity.this);
            if (credential != null) {
                String userId = credential.getUser();
                String userToken = credential.getToken();
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken)) {
                    String buyList = buyListJson();
                    result = ApiService.getAvailableCoupons(userId, userToken, price, buyList, couponResult);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            super.onPostExecute(apiResult);
            // On success the first returned coupon is applied at once; if the count is positive
            // but no items came back, only the count is shown. An expired token is passed to
            // UserManager, and any other outcome shows the no-coupon text.
            if (apiResult != null && apiResult.isSuccess()) {
                int size = couponResult.totalCount;
                couponCount = size;
                if (size > 0) {
                    if (couponResult.items.size() > 0) {
                        selectedCoupon = couponResult.items.get(0);
                        refreshCouponView();
                    } else {
                        setCouponText(String.format("%s个可用红包", size));
                    }
                } else {
                    setCouponText("无可用红包");
                }
            } else if (apiResult != null && apiResult.isTokenExpired()) {
                UserManager.handleInvalidToken(CartPayActivity.this);
            } else {
                if (packetsText != null) {
                    packetsText.setTextColor(getResources().getColor(R.color.text_gray_color));
                }
                setCouponText("无可用红包");
            }
        }
    }

    /**
     * Gives the same total as totalPrice, recomputed as an int for the result screen.
     */
    private int sumBuyAmount() {
        int amount = 0;
        for (PurchaseRecord item : buyItems) {
            amount += item.quantity;
        }
        return amount;
    }

    /**
     * Buys the whole cart from the balance in one request, sending the coupon id or 0. A progress
     * dialog shows while it runs and is dismissed whatever the outcome.
     */
    private class OrderPayTask extends AsyncTask<Void, Void, ApiResult> {

        private String userId;
        private String userToken;
        private ProgressDialog progressDialog;

        public OrderPayTask(String userId, String userToken, PayHelper.PayListener listener) {
            this.userId = userId;
            this.userToken = userToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CartPayActivity.this);
            progressDialog.setMessage(CartPayActivity.this.getText(R.string.happy_buy_progress_dlg_loading));
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(Void... voids) {
            int couponId = selectedCoupon == null ? 0 : selectedCoupon.id;
            String buyList = buyListJson();
            return PayHelper.getInstance().purchaseList(buyList, couponId, userId, userToken, awardInfo);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // A forbidden redirect shows the limit message. A result whose data is not a List is
            // treated as a failed lookup.
            if (result != null && result.isForbiddenHttp() && result.isRedirect()) {
                Toast.makeText(CartPayActivity.this, R.string.happy_buy_pay_error_limit, Toast.LENGTH_SHORT).show();
            } else {
                if (result == null || !(result.data instanceof List)) {
                    Toast.makeText(CartPayActivity.this, "查询购买结果失败", Toast.LENGTH_LONG).show();
                } else {
                    // On success the result screen gets the order details, the bought quantity and
                    // the award credit. The account is then refreshed, the purchase time stored,
                    // and this screen closed.
                    List<ItemDetail> detailList = buildResultList((List<ItemDetail>) result.data);
                    Intent intent = new Intent(CartPayActivity.this, CartPayResultActivity.class);
                    intent.putExtra("list", (Serializable) detailList);
                    intent.putExtra("CartPayResultActivity.KEY_BUY_AMOUNT", sumBuyAmount());
                    if (awardInfo != null) {
                        intent.putExtra("KEY_AWARD_CREDIT", awardInfo.credit);
                    }
                    startActivity(intent);
                    UserManager.getInstance().refreshUserInfo(getApplicationContext());

                    // 最后一次购买的时间戳
                    MessagePrefs.setLastBuy(CartPayActivity.this, System.currentTimeMillis());

                    CartPayActivity.this.finish();
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * After a channel payment, fetches the orders behind orderNo, filling awardInfo, then routes
     * by the status cached for that order number.
     */
    private class PayConfirmTask extends AsyncTask<Void, Void, List<ItemDetail>> {

        private Credentials orderAccount;
        private String orderNo;

        private ProgressDialog progressDialog = null;

        public PayConfirmTask(Credentials creditial, String orderId) {
            orderAccount = creditial;
            orderNo = orderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CartPayActivity.this);
            progressDialog.setMessage(CartPayActivity.this.getText(R.string.happy_buy_pay_result_confirming));
            progressDialog.show();
        }

        @Override
        protected List<ItemDetail> doInBackground(Void... voids) {
            return PayHelper.getInstance().fetchReferOrders(orderAccount, orderNo, awardInfo);
        }

        /**
         * A cancelled AsyncTask does not run onPostExecute, so the dialog is closed here instead.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(List<ItemDetail> list) {
            super.onPostExecute(list);
            // The status comes from IntCache, not from the returned list. Any value other than 0
            // or 1 is handled as success.
            final int status = IntCache.getInstance().get(orderNo);
            if (0 == status) {
                // 支付失败
                Toast.makeText(CartPayActivity.this, "购买失败", Toast.LENGTH_LONG).show();
            } else if (1 == status) {
                // 需要重新确认
                Toast.makeText(CartPayActivity.this, "支付确认", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(CartPayActivity.this, BuyResultConfirmActivity.class);
                CartPayActivity.this.startActivity(intent);
                CartPayActivity.this.finish();
            } else {
                List<ItemDetail> resultList = buildResultList(list);
                // 支付成功
                Intent intent = new Intent(CartPayActivity.this, CartPayResultActivity.class);
                intent.putExtra("list", (Serializable) resultList);
                intent.putExtra("CartPayResultActivity.KEY_BUY_AMOUNT", sumBuyAmount());
                if (awardInfo != null) {
                    intent.putExtra("KEY_AWARD_CREDIT", awardInfo.credit);
                }
                startActivity(intent);
                CartPayActivity.this.finish();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private List<ItemDetail> buildResultList(List<ItemDetail> orders) {
        // Empty or null input returns an empty list. Orders are matched to cart items by activity id
        // (kept in name), and a match copies desc and timestamp and sets cover to the current time.
        if (orders != null && !orders.isEmpty() && buyItems != null && !buyItems.isEmpty()) {
            // One timestamp string is computed up front and stamped on every matched order. Each
            // order is checked against every cart item, and the input list itself is changed and
            // returned.
            long date = System.currentTimeMillis();
            String desc = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss").format(new Date(date));
            for (ItemDetail record : orders) {
                for (PurchaseRecord buyItem : buyItems) {
                    if (TextUtils.equals(record.name, buyItem.lite.id)) {
                        record.desc = buyItem.lite.desc;
                        record.timestamp = buyItem.lite.term;
                        record.cover = desc;
                    }
                }
            }
        } else {
            orders = new ArrayList<ItemDetail>(0);
        }
        return orders;
    }

    /**
     * Produces the buy list that PayHelper.purchaseList takes, such as
     * [{"activity_id":"a","buy_quantity":3}]. The same string goes to the coupon query, the coupon
     * screen and the purchase call.
     */
    private String buyListJson() {
        JSONArray array = new JSONArray();
        for (PurchaseRecord record : buyItems) {
            // A record whose put throws is left out, and the remaining records still go in.
            try {
                array.put(new JSONObject().put("activity_id", record.lite.id).put("buy_quantity", record.quantity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * A channel list that reports its full content height, used in the page layout built by
     * initViews.
     */
    public class PayMethodListView extends ListView {

        public PayMethodListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // measure at full height so the list does not scroll inside its parent
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            // Integer.MAX_VALUE >> 2 fits in the 30 size bits that a MeasureSpec leaves beside its
            // two mode bits.
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }

    /**
     * The back key is consumed and sent to the same quit dialog as the title bar; other keys keep
     * their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showQuitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The left button closes both the dialog and the screen; the right button closes only the
     * dialog.
     */
    private void showQuitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(R.string.happy_buy_user_pay_quit_tips);
        dialog.setLeftButtonText(R.string.happy_buy_user_pay_quit_tips_yes);
        dialog.setRightButtonText(R.string.happy_buy_user_pay_quit_tips_no);
        dialog.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CartPayActivity.this.finish();
            }
        });

        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
