/*
 * Drives a payment from loading the channel list, through creating an order and fetching pay info,
 * to launching an in-app page, a system link or a payment SDK, and reports outcomes through
 * overridable hooks. Subclasses call loadChannels, which runs ChannelLoadTask off the main thread
 * and passes the possibly trimmed list to onChannelsLoaded. They then call startPayment or
 * startPaymentWithCode, which run PaymentTask to create an order id and fetch pay info, and then
 * dispatch on the channel id and the result's data type. orderId, selectedChannel and payState are
 * shared by the tasks, the SDK callbacks and onActivityResult.
 */
package com.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.SdkConfig;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bx.pay.BXPay;
import com.bx.pay.WPayApplication;
import com.bx.pay.backinf.PayCallback;
import com.crash.report.ErrorReporter;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.util.AppDetector;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.millionaire.happybuy.R;
import com.millionaire.happybuy.wxapi.WXPayEntryActivity;
import com.mtdl.dlpaysdk.activity.DLPayManager;
import com.mtdl.dlpaysdk.callback.DLCallBack;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible for initiating payment flow
 * <p/>
 * - 获取渠道列表
 * - 创建 pay info
 * - 调起支付
 */
public class PaymentBaseActivity extends Activity {

    /**
     * Written by PaymentTask.requestPayInfo on a worker thread and later passed to onPaySuccess,
     * onPayFail and onPayCancel; null before any payment starts or when order creation returns
     * null.
     */
    protected String orderId;
    /**
     * Never assigned in this class; when it is set and its appId is non-empty, that id feeds the
     * SdkConfig and the channel 26 launch.
     */
    protected PayChannel selectedChannel;
    /**
     * Holds one of the PAY_STATE constants: unpaid from onCreate, paying from
     * PaymentTask.onPreExecute, and payed once a flow returns or ends with an error message.
     */
    private int payState;

    /**
     * Gives subclasses read-only access; only this class moves the state.
     */
    protected int getPayState() {
        return payState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payState = PAY_STATE_UNPAID;
    }

    /**
     * Each call starts a new task, so calling twice delivers two onChannelsLoaded callbacks.
     */
    protected void loadChannels() {
        ChannelLoadTask channelLoadTask = new ChannelLoadTask();
        channelLoadTask.execute();
    }

    /**
     * For channels 3, 13, 26 and 22 without WeChat installed, only a toast is shown, no task runs
     * and payState is left as it was; otherwise giftId is passed as -1.
     */
    protected void startPayment(String appId, long phoneId, long userId, String fromCate, int channelId,
                                Credentials session, int chargeTypeId) {
        // 这些渠道需要已安装微信
        if ((channelId == 3 || channelId == 13
                || channelId == 26 || channelId == 22)
                && !AppDetector.isWeChatInstalled(PaymentBaseActivity.this)) {
            Toast.makeText(PaymentBaseActivity.this, R.string.happy_buy_wx_app_not_installed, Toast.LENGTH_SHORT).show();
        } else {
            PaymentTask paymentTask = new PaymentTask(appId, phoneId, userId, fromCate, channelId, session, chargeTypeId, -1);
            paymentTask.execute();
        }
    }

    /**
     * Same check and flow as startPayment, except the caller's giftId reaches the pay-info
     * request.
     */
    protected void startPaymentWithCode(String appId, long phoneId, long userId, String fromCate, int channelId,
                                        Credentials session, int chargeTypeId, int giftId) {
        if ((channelId == 3 || channelId == 13
                || channelId == 26 || channelId == 22)
                && !AppDetector.isWeChatInstalled(PaymentBaseActivity.this)) {
            Toast.makeText(PaymentBaseActivity.this, R.string.happy_buy_wx_app_not_installed, Toast.LENGTH_SHORT).show();
        } else {
            PaymentTask paymentTask = new PaymentTask(appId, phoneId, userId, fromCate, channelId, session, chargeTypeId, giftId);
            paymentTask.execute();
        }
    }

    /**
     * Called on the main thread with the loaded list, which may be null; the default does nothing.
     */
    protected void onChannelsLoaded(ArrayList<PayChannel> payChannels) {

    }

    /**
     * Only request code 1 is handled, which is the code the default branch of handlePayResult
     * launches with. The success check is case-insensitive, so "SUCCESS" counts, while an empty or
     * other value calls onPayFail; a result code other than RESULT_OK calls neither hook.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 支付页面返回处理
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("resultCode");
                if (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("success")) {
                    onPaySuccess(orderId);
                } else {
                    onPayFail(orderId);
                }
            }
            // Set for every result code under request 1, so a backed-out payment also counts as
            // finished.
            payState = PAY_STATE_PAYED;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hook for subclasses, called from onActivityResult and from the payByBxPay callback; the
     * default does nothing.
     */
    protected void onPaySuccess(String orderId) {

    }

    /**
     * Hook called only from the payByBxPay callback when the result is "cancel".
     */
    protected void onPayCancel(String orderId) {

    }

    /**
     * Hook called from onActivityResult and from the payByBxPay error, fail and pause results.
     */
    protected void onPayFail(String orderId) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 获得渠道列表任务
    public class ChannelLoadTask extends AsyncTask<Void, Void, ArrayList<PayChannel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<PayChannel> doInBackground(Void... params) {
            // Reads the session and fetches channels on the worker thread, so the call into
            // PaySdkInit does not block the UI.
            Credentials session = UserManager.getSession(PaymentBaseActivity.this);
            ArrayList<PayChannel> channels = PaySdkInit.getPayChannels(PaymentBaseActivity.this, session);
            return channels;
        }

        @Override
        protected void onPostExecute(ArrayList<PayChannel> payChannels) {
            // Unless QuickEntryStore.isPassAppStore returns true, a list of more than one channel
            // is cut in place to its first entry; for example [A, B, C] becomes [A]. A null list
            // or a single entry passes through unchanged.
            if (!QuickEntryStore.isPassAppStore(PaymentBaseActivity.this) && payChannels != null && payChannels.size() > 1) {
                PayChannel channel = payChannels.get(0);
                payChannels.clear();
                payChannels.add(channel);
            }
            super.onPostExecute(payChannels);
            // Runs on the main thread after the trim, so subclasses can update views directly.
            onChannelsLoaded(payChannels);
        }
    }

    // 支付任务
    public class PaymentTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private String appId;
        private long phoneId;
        private long userId;
        private String fromCate;
        private int channelId;
        /**
         * The caller's credentials, used both to create the order id and in both pay-info
         * requests.
         */
        private Credentials orderInfo;
        private int chargeTypeId;
        /**
         * Is -1 when the task comes from startPayment.
         */
        private int giftId;

        public PaymentTask(String appId, long phoneId, long userId, String fromCate, int channelId,
                           Credentials orderInfo, int chargeTypeId, int giftId) {
            this.channelId = channelId;
            this.orderInfo = orderInfo;
            this.phoneId = phoneId;
            this.appId = appId;
            this.userId = userId;
            this.fromCate = fromCate;
            this.chargeTypeId = chargeTypeId;
            this.giftId = giftId;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the state reads paying while the
            // request is in flight.
            payState = PAY_STATE_PAYING;
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... params) {
            ApiService.ApiResult result = requestPayInfo();
            return result;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            // Dispatch happens on the main thread because every branch shows toasts or starts
            // activities.
            handlePayResult(result);
        }

        /**
         * Runs on the worker thread: it creates the order id, builds an optional SdkConfig,
         * reports the order outcome, requests pay info and reports the submission outcome, in that
         * order.
         */
        protected ApiService.ApiResult requestPayInfo() {
            ApiService.ApiResult result = null;
            // 1. 获取 orderId
            orderId = PaySdkInit.createOrderId(orderInfo, channelId);

            // The config stays null unless selectedChannel has an app id, so the plain request may
            // receive a null config.
            SdkConfig sdkConfig = null;
            if (selectedChannel != null && !TextUtils.isEmpty(selectedChannel.appId)) {
                sdkConfig = new SdkConfig();
                sdkConfig.wxAppId = selectedChannel.appId;
            }
            // With no order id, no pay info is requested and the null result makes handlePayResult
            // show the generic error toast.
            if (orderId == null) {
                result = null;
                EventReporter.reportChargePayId(PaymentBaseActivity.this, false);
            } else {
                EventReporter.reportChargePayId(PaymentBaseActivity.this, true);
                // For channels 21 and 22 the config is replaced by a fresh one carrying only the
                // version string, so an app id set above is dropped.
                if (channelId == 21 || channelId == 22) {
                    sdkConfig = new SdkConfig();
                    sdkConfig.sdkVersion = "android_v1_0_11";
                }
                // A null or empty fromCate takes the full request, with chargeTypeId, giftId and
                // sdkConfig; otherwise the code request is used, which takes none of these three.
                if (TextUtils.isEmpty(fromCate)) {
                    result = PaySdkInit.requestPayInfo(orderInfo, orderId, phoneId, appId, userId, channelId,
                            chargeTypeId, giftId, sdkConfig);
                } else {
                    result = PaySdkInit.requestCodePayInfo(orderInfo, phoneId, orderId, fromCate, channelId);
                }
                // The submission counts as a success only when the result is non-null and
                // isSuccess is true.
                if (result != null && result.isSuccess()) {
                    EventReporter.reportChargeSubmit(getApplicationContext(), true);
                } else {
                    EventReporter.reportChargeSubmit(getApplicationContext(), false);
                }
            }
            return result;
        }

        /**
         * Checks run in order: a null result, then a forbidden redirect with its limit message,
         * then a non-success result, and only then dispatch on whether data is a String, a
         * PaySdkInit.PayResult or anything else.
         */
        protected void handlePayResult(ApiService.ApiResult result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), "支付异常，请稍候尝试", Toast.LENGTH_SHORT).show();
            } else {
                if (result.isForbiddenHttp() && result.isRedirect()) {
                    Toast.makeText(PaymentBaseActivity.this, R.string.happy_buy_pay_error_limit, Toast.LENGTH_SHORT).show();
                } else if (!result.isSuccess()) {
                    Toast.makeText(getApplicationContext(), "支付异常，请稍候尝试", Toast.LENGTH_SHORT).show();
                } else {
                    if (result.data instanceof String) {
                        String pingPPPayInfo = (String) result.data;
                        if (!TextUtils.isEmpty(pingPPPayInfo)) {
                            // Channel 9 passes phoneId as the second argument, and the state is
                            // set to payed as soon as the SDK call starts, before its callback
                            // arrives.
                            if (channelId == 9) {
                                payByBxPay(pingPPPayInfo, phoneId);
                                payState = PAY_STATE_PAYED;
                            } else if (channelId == 13) {
                                // Channel 13 expects {"xml":{"pay_info":...}} and opens
                                // WAPPayActivity with pay_info as its "url" extra; a parse error
                                // is reported without a toast.
                                try {
                                    JSONObject jsonStr = new JSONObject(pingPPPayInfo);
                                    JSONObject jsonObj = jsonStr.getJSONObject("xml");
                                    String pay_info = jsonObj.getString("pay_info");
                                    Intent intent = new Intent(PaymentBaseActivity.this, WAPPayActivity.class);
                                    intent.putExtra("url", pay_info);
                                    startActivity(intent);
                                } catch (JSONException e) {
                                    ErrorReporter.report(e, "");
                                }
                            } else if (channelId == 26 || channelId == 18) {
                                // Expects {"xml":{"token_id":...}}. Parse errors are reported
                                // and a toast is shown.
                                try {
                                    JSONObject jsonStr = new JSONObject(pingPPPayInfo);
                                    JSONObject jsonObj = jsonStr.getJSONObject("xml");
                                    String token_id = jsonObj.getString("token_id");
                                    RequestMsg msg = new RequestMsg();
                                    msg.setTokenId(token_id);
                                    Logger.debug("pay_info", "token:  " + token_id);
                                    // Channel 26 also stores the app id in the static
                                    // WXPayEntryActivity.appId before the plugin launch and fails
                                    // with a toast when none is set; channel 18 goes to the H5 pay
                                    // call without an app id.
                                    if (channelId == 26) {
                                        msg.setTradeType(MainApplication.WX_APP_TYPE);
                                        if (selectedChannel != null && !TextUtils.isEmpty(selectedChannel.appId)) {
                                            WXPayEntryActivity.appId = selectedChannel.appId;
                                            msg.setAppId(selectedChannel.appId);
                                            PayPlugin.unifiedAppPay(PaymentBaseActivity.this, msg);
                                        } else {
                                            Toast.makeText(PaymentBaseActivity.this, "支付失败，请选择其他支付方式", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        msg.setTradeType(MainApplication.PAY_NEW_ZFB_WAP);
                                        PayPlugin.unifiedH5Pay(PaymentBaseActivity.this, msg);
                                    }

                                } catch (JSONException e) {
                                    ErrorReporter.report(e, "");
                                    Toast.makeText(getApplicationContext(), "支付异常，请稍候尝试", Toast.LENGTH_SHORT).show();
                                }
                            } else if (channelId == 12) {
                                // Channel 12 expects {"url":...} and opens it in BrowserActivity;
                                // an empty url does nothing.
                                try {
                                    JSONObject jsonStr = new JSONObject(pingPPPayInfo);
                                    String url = jsonStr.getString("url");
                                    if (!TextUtils.isEmpty(url)) {
                                        Intent i = new Intent(PaymentBaseActivity.this, BrowserActivity.class);
                                        i.putExtra("BrowserActivity.KEY_URL", url);
                                        i.putExtra("BrowserActivity.KEY_TITLE", "");
                                        i.putExtra("BrowserActivity.CHN", false);
                                        startActivity(i);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorReporter.report(e, "");
                                    Toast.makeText(getApplicationContext(), "支付异常，请稍候尝试", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Every other channel starts this package's WXPayEntryActivity by
                                // class name with the raw string as the charge extra, using
                                // request code 1 so that onActivityResult receives the outcome.
                                Intent intent = new Intent();
                                String packageName = getPackageName();
                                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                                intent.setComponent(componentName);
                                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", pingPPPayInfo);
                                startActivityForResult(intent, 1);
                            }
                        } else {
                            // An empty pay-info string is treated as a network error: toast, state
                            // set to payed, and an empty-data event reported.
                            Toast.makeText(PaymentBaseActivity.this, "网络错误,暂时无法支付", Toast.LENGTH_SHORT).show();
                            payState = PAY_STATE_PAYED;
                            EventReporter.reportChargeDataIsEmpty(PaymentBaseActivity.this);
                        }
                    } else if (result.data instanceof PaySdkInit.PayResult) {
                        // Nothing happens unless type is non-null and content is non-empty; type
                        // then chooses the in-app browser with a URL, a system VIEW intent, the
                        // browser with raw HTML, or an SDK launch from JSON, and an unknown type
                        // does nothing.
                        PaySdkInit.PayResult payResult = (PaySdkInit.PayResult) result.data;
                        if (payResult.type != null && !TextUtils.isEmpty(payResult.content)) {
                            if ("url".equals(payResult.type)) {
                                // Channel 20 URLs are opened only when WeChat is installed.
                                if (channelId == 20 && !AppDetector.isWeChatInstalled(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(), R.string.happy_buy_wx_app_not_installed, Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent i = new Intent(PaymentBaseActivity.this, BrowserActivity.class);
                                    i.putExtra("BrowserActivity.KEY_URL", payResult.content);
                                    i.putExtra("BrowserActivity.KEY_TITLE", "");
                                    i.putExtra("BrowserActivity.CHN", false);
                                    startActivity(i);
                                }
                            } else if ("sys_url".equals(payResult.type)) {
                                Intent it = new Intent();
                                it.setAction(Intent.ACTION_VIEW);
                                it.setData(Uri.parse(payResult.content));
                                startActivity(it);
                            } else if ("html_text".equals(payResult.type)) {
                                Intent i = new Intent(PaymentBaseActivity.this, BrowserActivity.class);
                                i.putExtra("BrowserActivity.KEY_DATA", payResult.content);
                                i.putExtra("BrowserActivity.KEY_TITLE", "");
                                startActivity(i);
                            } else if ("sdk".equals(payResult.type)) {
                                // The SDK is launched only for channels 21 and 22, and other
                                // channels parse and stop. Missing keys become 0 or "". Any
                                // exception is reported and a toast is shown.
                                try {
                                    JSONObject object = new JSONObject(payResult.content);
                                    // optInt and optString return 0 and "" for missing keys, so a
                                    // partial JSON still reaches the SDK call with defaults.
                                    int amount = object.optInt("amount");
                                    String appid = object.optString("appid");
                                    String signature = object.optString("signature");
                                    String body = object.optString("body");
                                    String clientIp = object.optString("clientIp");
                                    String mchntOrderNo = object.optString("mchntOrderNo");
                                    String notifyUrl = object.optString("notifyUrl");
                                    String payChannelId = object.optString("payChannelId");
                                    String subject = object.optString("subject");

                                    if (channelId == 21 || channelId == 22) {
                                        DLPayManager.getInstance(PaymentBaseActivity.this, appid).startDLPaysdkWithSign(signature, clientIp, subject, amount, body, mchntOrderNo, notifyUrl, "", "", "", payChannelId, new DLCallBack() {

                                            @Override
                                            public void dlPayResult(String resultCode, String resultInfo) {
                                                // A null or empty resultInfo is replaced with
                                                // placeholder text, so the -1 branch of
                                                // resultHandler always has text to append.
                                                Message msg = new Message();
                                                if (resultInfo != null && !resultInfo.equals("")) {
                                                    msg.obj = resultInfo;
                                                } else {
                                                    msg.obj = "空值";
                                                }
                                                // The SDK's result code becomes msg.what, which
                                                // resultHandler maps to a toast: 0, 1, 2 and -1 each
                                                // have their own message and any other value shows a
                                                // generic failure.
                                                msg.what = Integer.parseInt(resultCode);
                                                resultHandler.sendMessage(msg);
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    ErrorReporter.report(e, "");
                                    Toast.makeText(getApplicationContext(), "支付异常，请稍候尝试", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    } else {
                        // Data of any other type, including null, is handled like an empty
                        // pay-info string, but without the empty-data report.
                        Toast.makeText(PaymentBaseActivity.this, "网络错误,暂时无法支付", Toast.LENGTH_SHORT).show();
                        payState = PAY_STATE_PAYED;
                    }
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so DL
     * SDK results are shown there. It only shows toasts and neither calls the pay hooks nor
     * changes payState.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    Toast.makeText(PaymentBaseActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(PaymentBaseActivity.this, "用户取消支付", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(PaymentBaseActivity.this, "待支付", Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    // Only the -1 case appends msg.obj, which dlPayResult always fills.
                    Toast.makeText(PaymentBaseActivity.this, "支付失败 " + msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(PaymentBaseActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    break;


            }
        }

    };

    /**
     * Initializes the SDK environment on every call, passes the pay-info string as private data
     * under "pay_id", and starts payment with the code from getChannelCode. The callback calls
     * onPaySuccess, onPayCancel or onPayFail according to "result"; a missing or unrecognized
     * result calls no hook.
     */
    protected void payByBxPay(String stringUrl, long channelId) {
        WPayApplication.initEnv(this);// 初始化SDK


        String payChannelType = getChannelCode(channelId);
        BXPay pay = new BXPay(this);
        Map<String, String> devPrivate = new HashMap<>();
        devPrivate.put("pay_id", stringUrl);
        pay.setDevPrivate(devPrivate);

        pay.pay(payChannelType, new PayCallback() {
            @Override
            public void pay(Map arg0) {
                String payResult = (String) arg0.get("result");
                String payType = (String) arg0.get("payType");
                String payCode = (String) arg0.get("payCode");
                String price = (String) arg0.get("price");
                String logCode = (String) arg0.get("logCode");
                String showMsg = (String) arg0.get("showMsg");

                // TextUtils.equals accepts null, so a map without "result" simply matches no
                // branch.
                if (TextUtils.equals(payResult, "success")) {
                    onPaySuccess(orderId);
                } else if (TextUtils.equals(payResult, "cancel")) {
                    onPayCancel(orderId);
                } else if (TextUtils.equals("error", payResult) || TextUtils.equals("fail", payResult) || TextUtils.equals("pause", payResult)) {
                    onPayFail(orderId);
                    // Only failure results show the SDK's own message, as a long toast.
                    Toast.makeText(PaymentBaseActivity.this, showMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Returns the same code for every channelId.
     */
    private String getChannelCode(long channelId) {
        return "0006";
    }

    /**
     * State values run from 1 to 3 in the order a payment moves through them.
     */
    private static final int PAY_STATE_UNPAID = 1;
    private static final int PAY_STATE_PAYING = 2;
    private static final int PAY_STATE_PAYED = 3;

}
