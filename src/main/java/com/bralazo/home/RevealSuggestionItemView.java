/*
 * Shows one upcoming-draw goods item with its image, its title, and a status line that is
 * recomputed on each countdown callback from the item and the time left in ExpiringCache. When the
 * computed status is 2, it starts a background detail fetch. A non-null result for the item still
 * bound marks that item finished with its winner, switches the label and notifies the
 * GoodsRevealedListener. Each view runs at most one fetch, because starting a new fetch or
 * detaching from the window cancels the previous one.
 */
package com.bralazo.home;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.api.model.Credentials;
import com.api.model.Lottery;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.countdown.CountdownView;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.TimeUtils;
import com.millionaire.happybuy.R;

/**
 * 即将开奖列表项
 */
public class RevealSuggestionItemView extends CountdownView {
    private ImageView imageView;
    private TextView titleView;
    private TextView statusView;
    private RevealFetchTask fetchTask;
    private LotteryItem currentItem;
    private GoodsRevealedListener revealedListener;

    public RevealSuggestionItemView(Context context) {
        this(context, null);
    }

    public RevealSuggestionItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealSuggestionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    public void setGoodsRevealedListener(GoodsRevealedListener listener) {
        this.revealedListener = listener;
    }

    private void setupView(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.reveal_suggest_view, this);
        imageView = (ImageView) findViewById(R.id.image);
        titleView = (TextView) findViewById(R.id.title);
        statusView = (TextView) findViewById(R.id.status);
        // The layout's status background must be a GradientDrawable or this cast throws. It is
        // tinted with the current theme color.
        GradientDrawable drawable = (GradientDrawable) statusView.getBackground();
        drawable.setColor(ThemeManager.getInstance().getTheme().getThemeColor());
    }

    public void bindItem(LotteryItem item) {
        currentItem = item;
        // A null item leaves the image and title as they were and only ends the countdown.
        if (item != null) {
            ImageLoader.loadGoodsImage(getContext(), imageView, item.cover);
            titleView.setText(item.name);
            updateStatus(item);
        } else {
            setCountEnd(true);
        }
    }

    @Override
    public void onCountdown() {
        // This follows bindItem's rule, so a cleared item ends the countdown instead of updating
        // text.
        if (currentItem != null) {
            updateStatus(currentItem);
        } else {
            setCountEnd(true);
        }
    }

    private void updateStatus(LotteryItem item) {
        // The remaining time stays 0 when no cache instance exists, and that 0 feeds both the
        // status and the text.
        long remaining = 0;
        ExpiringCache cache = ExpiringCache.getInstance();
        if (cache != null) {
            remaining = cache.remainingTime(item.id);
        }
        int status = TimeUtils.getStatus(item, remaining);
        String text = TimeUtils.formatCountdown(getContext(), status, remaining);
        statusView.setText(text);
        // Every update that yields status 2 restarts the fetch, because startFetch cancels the one
        // in flight.
        if (status == 2) {
            startFetch(item.id);
        }
        // Only status 1 keeps the countdown running.
        setCountEnd(status != 1);
    }

    private void startFetch(String goodsId) {
        // Keeping one task per view stops an older result from racing a newer one.
        cancelFetch();
        fetchTask = new RevealFetchTask(goodsId);
        fetchTask.execute();
    }

    private void cancelFetch() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A cancelled AsyncTask skips onPostExecute, so a detached view never has its text or
        // listener touched.
        cancelFetch();
    }

    private class RevealFetchTask extends AsyncTask<Void, Void, Lottery> {
        private Context context;
        private String goodsId;

        public RevealFetchTask(String id) {
            goodsId = id;
        }

        @Override
        protected void onPreExecute() {
            // Reads the context on the UI thread before the background work uses it to get the
            // session.
            context = getContext();
        }

        @Override
        protected Lottery doInBackground(Void... voids) {
            return fetchInBackground(voids);
        }

        protected Lottery fetchInBackground(Void[] params) {
            Credentials credentials = UserManager.getSession(context);
            ApiClient apiClient = ApiClient.getInstance();
            return apiClient.fetchDetail(credentials, goodsId);
        }

        @Override
        protected void onPostExecute(Lottery lottery) {
            deliverResult(lottery);
        }

        protected void deliverResult(Lottery lottery) {
            // The id check drops results for an item the view was rebound away from, such as a
            // reused list row now showing other goods. A null result leaves the status text
            // unchanged.
            if (currentItem != null && TextUtils.equals(goodsId, currentItem.id) && lottery != null) {
                // This changes the bound LotteryItem object itself, so every other holder of that
                // reference sees the winner and status 4.
                currentItem.winner = lottery;
                currentItem.status = 4;
                statusView.setText(getResources().getString(R.string.happy_buy_finished));
                if (revealedListener != null) {
                    revealedListener.onGoodsRevealed();
                }
            }
        }
    }

    public interface GoodsRevealedListener {

        void onGoodsRevealed();

    }
}
