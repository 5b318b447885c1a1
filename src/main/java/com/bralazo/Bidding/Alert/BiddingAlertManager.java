/*
 * Keeps countdown alerts for auction and bidding items in memory, saves them to private
 * SharedPreferences, and polls them once a second through a Handler that reschedules itself. When
 * an alert's end time falls within the next 12 seconds, the alert is dropped, a lite request is
 * sent for its gid, and the callback shows a dialog with the item's image, name, countdown and
 * struck-through price. The dialogShowing flag holds back further requests until a null callback,
 * or the dialog's cancel, open, close or failed show, clears it. start stores the context that
 * polling and both callbacks use, while addAlert, removeAlert and hasAlert work on the same list
 * and map keyed by the playid_gid_term string.
 */
package com.bralazo.Bidding.Alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.auction.AuctionApi;
import com.api.bidding.BiddingApi;
import com.api.cache.ExpiringCache;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.Logger;
import com.bralazo.util.TimeUtils;
import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Auction.model.AuctionBrief;
import com.bralazo.Bidding.Detail.BiddingDetailActivity;
import com.bralazo.Bidding.model.BiddingSummary;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 到点前12秒内弹窗提醒
 */
public class BiddingAlertManager implements AuctionApi.LiteCallback, BiddingApi.LiteCallback {

    /**
     * Set by start and used by the polling tick and both onLite callbacks. The public add, remove
     * and has calls take their own context instead.
     */
    private Context context;
    /**
     * Absolute end time in epoch milliseconds per alert key. addAlert stores now +
     * remainingTime*1000, so 30 seconds left at 1,000,000 gives 1,030,000.
     */
    private HashMap<String, Long> endTimes = new HashMap();
    /**
     * Alert keys in insertion order. The scan in checkAlerts and the saved indexes follow this
     * order, and addAlert does not check for an existing key.
     */
    private List<String> alertKeys = new ArrayList<>();
    /**
     * Set when a lite request is sent and cleared by resetDialogShowing or restartPolling. While
     * it is set, checkAlerts returns before removing any key.
     */
    private boolean dialogShowing;
    /**
     * Single eagerly created instance shared through getInstance.
     */
    private static BiddingAlertManager sInstance = new BiddingAlertManager();
    
    public static BiddingAlertManager getInstance() {
        return sInstance;
    }
    
    /**
     * Restores saved alerts and then always queues a first tick one second later, even when
     * nothing was restored. Removing message 0 first leaves only one chain of ticks pending.
     */
    public void start(Context context) {
        this.context = context;
        restoreAlerts(context);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Each dispatched message queues the next one before checking, so ticks continue every second
     * until message 0 is removed. showAlertDialog removes it while the dialog is up.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            handler.sendEmptyMessageDelayed(0, 1000);
            
            checkAlerts(context);
        }
    };

    /**
     * Picks the first key whose end time lies in (0, 12000] ms from now and removes it from memory
     * only. It then parses playId, gid and term from the key and sends one lite request: auction
     * for playId 1, bidding for playId 2.
     */
    public void checkAlerts(Context context) {
        String key = null;
        long millisec = 0;
        // When no key qualifies, the loop ends holding key and millisec from the last key that had
        // an end time, and the check after the loop decides on those.
        for (int i = 0; i < alertKeys.size(); i++) {
            key = alertKeys.get(i);

            if (endTimes.containsKey(key)) {
                long currentTime = System.currentTimeMillis();
                long endTime = endTimes.get(key);
                millisec = endTime - currentTime;

                // Example: end 1,010,000 at now 1,000,000 gives millisec 10,000, which is inside
                // the window, so the loop stops on this key. A remaining 20,000 would be skipped.
                if (!(millisec > 0 && millisec <= 12 * 1000)) {
                    continue;
                }

                break;
            }
        }
        // Returns on an empty list, or when the examined remaining time is negative or above 12
        // seconds.
        if (TextUtils.isEmpty(key) || !(millisec >= 0 && millisec <= 12 * 1000)) {
            return;
        }

        // The key stays listed while a request or dialog is pending, so a later tick can still
        // pick it if it remains in the window.
        if (dialogShowing) {
            return;
        }

        // Dropping the key before the request keeps later ticks from choosing it again, whatever
        // the request returns.
        alertKeys.remove(key);
        endTimes.remove(key);

        // Example: playid_1_gid_1234_term_5 splits into six parts, with playId at index 1, gid at
        // 3 and term at 5. Any other shape ends here.
        String[] keys = key.split("_");
        if (keys == null || keys.length != 6) {
            return;
        }
        String strPlayId = keys[1];
        String strGid = keys[3];
        String strTerm = keys[5];

        if (!(!TextUtils.isEmpty(strGid) && !TextUtils.isEmpty(strTerm))) {
            return;
        }

        // parseInt yields 0 for non-numeric text, which the positive check below turns away.
        int playId = parseInt(strPlayId);
        int gid = parseInt(strGid);
        int term = parseInt(strTerm);
        if (!(gid > 0 && term > 0)) {
            return;
        }

        // The flag is set before the asynchronous request, so ticks arriving meanwhile return
        // early.
        if (!dialogShowing) {
            dialogShowing = true;
            if ((1 == playId)) {
                requestAuctionInfo(context, gid);
            } else if (2 == playId) {
                requestBiddingInfo(context, gid);
            }
        }
    }

    /**
     * Reads the stored count, then each indexed key and its end time, and keeps only alerts with
     * more than one second left. For example, end 1,000,500 at now 1,000,000 counts as expired.
     */
    private void restoreAlerts(Context context) {
        int count = loadAlertCount(context);
        for (int i = 0; i < count; i++) {
            String key = loadAlertKey(context, i);
            // Empty keys come from indexes never written or from a null context, and are skipped.
            if (!TextUtils.isEmpty(key)) {
                long currentTime = System.currentTimeMillis();
                long endTime = loadEndTime(context, key);
                boolean isExpired = (endTime - currentTime) > 1000 ? false : true;
                if (!isExpired) {
                    alertKeys.add(key);
                    endTimes.put(key, endTime);
                }
            }
        }

        // Schedules polling here only when something was restored.
        handler.removeMessages(0);
        if (alertKeys.size() > 0) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * All alert data lives in one private preferences file. A null context logs an error and
     * yields null.
     */
    public SharedPreferences getPreferences(Context context) {
        if (context == null) {
            Logger.error("", "getPreferences ERR. context is nil");
            return null;
        }
        return context.getSharedPreferences("_bidding_alert_list", Context.MODE_PRIVATE);
    }

    /**
     * Records the alert, rewrites the saved list, clears the dialog flag and restarts ticks one
     * second later.
     */
    public void addAlert(Context context, int playId, int gid, int term, long remainingTime) {
        //key=playid_1_gid_1234_term_5
        String key = String.format("playid_%s_gid_%s_term_%s", playId, gid, term);

        long currentTime = System.currentTimeMillis();
        alertKeys.add(key);
        // remainingTime is in seconds; for example, 60 at now 1,000,000 ms stores 1,060,000.
        endTimes.put(key, currentTime + remainingTime * 1000);

        // Only indexes below the current size are rewritten. Higher stored indexes stay in the
        // file but are never read back, because restore stops at the saved count.
        saveAlerts(context);

        resetDialogShowing();
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Removes the first matching key and its end time, rewrites the saved list so the count
     * shrinks, then clears the flag and restarts polling.
     */
    public void removeAlert(Context context, int playId, int gid, int term) {
        if (context == null) {
            return;
        }
        String key = String.format("playid_%s_gid_%s_term_%s", playId, gid, term);

        alertKeys.remove(key);
        endTimes.remove(key);

        saveAlerts(context);

        restartPolling();
    }
    
    /**
     * Answers from the in-memory list, so saved alerts count only after start has restored them.
     */
    public boolean hasAlert(Context context, int playId, int gid, int term) {
        if (context == null) {
            return false;
        }
        String key = String.format("playid_%s_gid_%s_term_%s", playId, gid, term);
        return alertKeys.contains(key);
    }

    /**
     * Writes each key under its list index and its end time under key_end, then the count, with
     * one commit per write. Unboxing endTimes.get needs every listed key to have an end time.
     */
    private void saveAlerts(Context context) {
        if (alertKeys != null) {
            for (int i = 0; i < alertKeys.size(); i++) {
                String key = alertKeys.get(i);
                long endTime = endTimes.get(key);
                saveAlertKey(context, i, key);
                saveEndTime(context, key, endTime);
            }
            saveAlertCount(context);
        }
    }

    private void saveAlertKey(Context context, int i, String key) {
        if (context != null) {
            getPreferences(context).edit().putString(String.format("pre_item_index_%s", i), key).commit();
        }
    }

    /**
     * Returns an empty string for a null context or an index never written.
     */
    private String loadAlertKey(Context context, int i) {
        if (context == null) {
            return "";
        }
        return getPreferences(context).getString(String.format("pre_item_index_%s", i), "");
    }

    /**
     * Stored per key, for example as playid_1_gid_1234_term_5_end.
     */
    private void saveEndTime(Context context, String key, long endTime) {
        if (context != null) {
            getPreferences(context).edit().putLong(String.format("%s_end", key), endTime).commit();
        }
    }

    /**
     * A missing entry reads as 0, which restoreAlerts treats as expired.
     */
    private long loadEndTime(Context context, String key) {
        if (context == null) {
            return 0;
        }
        return getPreferences(context).getLong(String.format("%s_end", key), 0);
    }

    /**
     * The count equals the list size at save time and bounds the indexes read on restore.
     */
    private void saveAlertCount(Context context) {
        if (context != null) {
            getPreferences(context).edit().putInt("_pre_item_count", alertKeys.size()).commit();
        }
    }

    private int loadAlertCount(Context context) {
        if (context == null) {
            return 0;
        }
        return getPreferences(context).getInt("_pre_item_count", 0);
    }

    /**
     * Returns 0 for empty or non-numeric text such as "abc", printing the stack trace instead of
     * throwing.
     */
    protected int parseInt(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Integer.valueOf(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The answer arrives through onLite(BiddingSummary), with this manager as the callback.
     */
    private void requestBiddingInfo(Context context, int gid) {
        BiddingApi.getInstance().loadPreparingLite(context, gid, this);
    }


    /**
     * A null summary clears the flag so a later tick can pick another alert; otherwise the dialog
     * is built with the stored context as type 2.
     */
    @Override
    public void onLite(BiddingSummary biddingSummary) {
        if (biddingSummary == null) {
            resetDialogShowing();
        } else {
            showAlertDialog(context, 2, null, biddingSummary);
        }
    }

    /**
     * Auction counterpart of requestBiddingInfo, answered through onLite(AuctionBrief).
     */
    private void requestAuctionInfo(Context context, int gid) {
        AuctionApi.getInstance().loadPreparingLite(context, gid, this);
    }
    
    /**
     * Same handling as the bidding callback, using type 1 and the brief.
     */
    @Override
    public void onLite(AuctionBrief brief) {
        if (brief == null) {
            resetDialogShowing();
        } else {
            showAlertDialog(context, 1, brief, null);
        }
    }

    /**
     * Clears only the flag and leaves the polling schedule untouched.
     */
    public void resetDialogShowing() {
        dialogShowing = false;
    }

    /**
     * Clears the dialog flag and restarts polling while alerts remain.
     */
    private void restartPolling() {
        resetDialogShowing();
        handler.removeMessages(0);
        // An empty list stops the once-a-second ticks until something schedules them again.
        if (alertKeys.size() > 0) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * type: 1-Auction 2-Bidding
     */
    public void showAlertDialog(final Context context, final int type, final AuctionBrief brief, final BiddingSummary summary) {

        // Stops polling while the dialog is up. The cancel, open, close and failed-show paths each
        // call restartPolling to clear the flag and resume ticks.
        handler.removeMessages(0);
        LayoutInflater inflater = LayoutInflater.from(context);

        View contentView = inflater.inflate(R.layout.dialog_bidding_alert_layout, null);
        contentView.setMinimumHeight(DensityUtils.dpToPx(200));
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(contentView);
        // Touching outside does not dismiss, but back cancels, and the cancel listener resumes
        // polling.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                restartPolling();
            }
        });
        ImageView iconView = (ImageView) contentView.findViewById(R.id.icon_view);
        TextView titleView = (TextView) contentView.findViewById(R.id.title_view);


        TextView timeTitle = (TextView) contentView.findViewById(R.id.time_title);
        TextView timeText = (TextView) contentView.findViewById(R.id.time_text);


        // Type 1 reads the brief and type 2 the summary; the other argument is null, so the type
        // must match the non-null object.
        if (type == 1) {
            ImageLoader.loadGoodsImage(context, iconView, brief.cover);
            titleView.setText(brief.goodsName);

            // Prefers the cache's remaining time under the auction_gid_id_status key, and falls
            // back to remainTs only when there is no cache instance.
            ExpiringCache expiringCache = ExpiringCache.getInstance();
            long remainingTime = brief.remainTs;
            if (expiringCache != null) {
                String auctionKey = String.format("auction_gid_%s_id_%s_status_%s", brief.gid, brief.id, brief.status);
                remainingTime = expiringCache.remainingTime(auctionKey);
            }

            // Status 0 shows time until start, status 1 time until end, and any other status a
            // fixed zero duration.
            if (brief.status == 0) {
                timeTitle.setText("距开始:");
                timeText.setText(TimeUtils.formatDuration(context, remainingTime));
            } else if (1 == brief.status) {
                timeTitle.setText("距结束:");
                timeText.setText(TimeUtils.formatDuration(context, remainingTime));
            } else {
                timeTitle.setText("已结束:");
                timeText.setText("00时00分00秒");
            }

            TextView priceTitle = (TextView) contentView.findViewById(R.id.price_title);
            TextView priceText = (TextView) contentView.findViewById(R.id.price_text);
            priceTitle.setText("市场价:");
            priceText.setText(String.format("￥%s", brief.price));
            // ORs the strike-through flag into the existing paint flags so the market price shows
            // crossed out.
            priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (type == 2) {
            // Mirrors the auction branch, using the summary's cover, name and a bidding_ cache
            // key.
            ImageLoader.loadGoodsImage(context, iconView, summary.goodsCover);
            titleView.setText(summary.goodsName);

            ExpiringCache expiringCache = ExpiringCache.getInstance();
            long remainingTime = summary.remainTs;
            if (expiringCache != null) {
                String key = String.format("bidding_gid_%s_id_%s_status_%s", summary.gid, summary.id, summary.status);
                remainingTime = expiringCache.remainingTime(key);
            }

            if (summary.status == 0) {
                timeTitle.setText("距开始:");
                timeText.setText(TimeUtils.formatDuration(context, remainingTime));
            } else if (1 == summary.status) {
                timeTitle.setText("距结束:");
                timeText.setText(TimeUtils.formatDuration(context, remainingTime));
            } else {
                timeTitle.setText("已结束:");
                timeText.setText("00时00分00秒");
            }

            TextView priceTitle = (TextView) contentView.findViewById(R.id.price_title);
            TextView priceText = (TextView) contentView.findViewById(R.id.price_text);
            priceTitle.setText("市场价:");
            priceText.setText(String.format("￥%s", summary.price));
            priceText.getPaint().setFlags(priceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        View btnOpen = contentView.findViewById(R.id.btn_open);
        View btnClose = contentView.findViewById(R.id.dialog_close);

        // Dismisses first, then launches the matching detail screen with gid and id extras, then
        // resumes polling.
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (1 == type) {
                    Intent intent = new Intent(context, AuctionDetailActivity.class);
                    intent.putExtra("AuctionDetailActivity_KEY_EXTRA_GID", brief.gid);
                    intent.putExtra("AuctionDetailActivity_KEY_EXTRA_ID", brief.id);
                    ActivityLauncher.launchIntent(context, intent);
                } else if (2 == type) {
                    Intent intent = new Intent(context, BiddingDetailActivity.class);
                    intent.putExtra("BiddingDetailActivity_KEY_EXTRA_GID", summary.gid);
                    intent.putExtra("BiddingDetailActivity_KEY_EXTRA_ID", summary.id);
                    ActivityLauncher.launchIntent(context, intent);
                }

                restartPolling();
            }
        });

        // dismiss does not fire the cancel listener, so polling is resumed here directly.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                restartPolling();

            }
        });

        // Width is the screen width minus dpToPx(60); for example, a 1080 px screen where that
        // conversion gives 180 yields 900 px.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = screenWidth - DensityUtils.dpToPx(60);
        dialog.getWindow().setAttributes(params);
        // show can throw when the context cannot host a window, and the catch still clears the
        // flag and resumes polling.
        try {
            dialog.show();
        } catch (Exception e) {
            restartPolling();
        }
    }
}
