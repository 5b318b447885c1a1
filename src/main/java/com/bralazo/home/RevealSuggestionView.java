/*
 * Shows three suggested goods and a "more" link, and keeps them current from the server. Attaching
 * to a window starts an AsyncTask that fetches a status list with the user's session. Its result
 * fills the left, middle and right slots, and a refresh three minutes later is posted on the
 * shared UI handler while the view stays attached. When any slot reports its goods as revealed,
 * the whole row reloads at once. Each new load cancels the running task and any pending refresh,
 * and detaching cancels both.
 */
package com.bralazo.home;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.Main.MainDrawActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.home.RevealSuggestionItemView.GoodsRevealedListener;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.millionaire.happybuy.R;
import com.bralazo.util.EventReporter;
import com.bralazo.util.UiUtils;

import java.util.List;

/**
 * 开奖后的推荐
 */
public class RevealSuggestionView extends LinearLayout implements View.OnClickListener {

    /**
     * The three slots stand for list positions 0, 1 and 2 in onClick and openGoodsDetail.
     */
    private RevealSuggestionItemView leftItem;
    private RevealSuggestionItemView middleItem;
    private RevealSuggestionItemView rightItem;
    private TextView moreView;
    /**
     * Only the most recent task is kept; loadSuggestions cancels it before replacing it.
     */
    private SuggestionTask loadTask;
    /**
     * Holds the last result with at least three items, or null until one arrives; slot clicks
     * index into it.
     */
    private List<LotteryItem> goodsList;
    private GoodsRevealedListener revealListener;
    /**
     * Lets a finishing task avoid posting another refresh once the view has left the window.
     */
    private boolean attached;

    /**
     * showGoods posts this three minutes after each load, and every reload or cancel first removes
     * a pending copy, so at most one is queued.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadSuggestions();
        }
    };

    public RevealSuggestionView(Context context) {
        this(context, null);
    }

    public RevealSuggestionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealSuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * Runs from the constructor so the slots exist before attach; the layout must hold left,
     * middle, right and more with these view types, or the casts fail.
     */
    private void setupView(Context context) {
        inflate(context, R.layout.reveal_suggest_view_container, this);
        leftItem = (RevealSuggestionItemView) findViewById(R.id.left);
        leftItem.setOnClickListener(this);

        middleItem = (RevealSuggestionItemView) findViewById(R.id.middle);
        middleItem.setOnClickListener(this);

        rightItem = (RevealSuggestionItemView) findViewById(R.id.right);
        rightItem.setOnClickListener(this);

        moreView = (TextView) findViewById(R.id.more);
        moreView.setOnClickListener(this);

        bindListeners();
    }

    private void bindListeners() {
        // One listener is shared by all three slots, so a reveal in any slot reloads the whole
        // row.
        revealListener = new GoodsRevealedListener() {
            @Override
            public void onGoodsRevealed() {
                loadSuggestions();
            }
        };

        leftItem.setGoodsRevealedListener(revealListener);
        middleItem.setGoodsRevealedListener(revealListener);
        rightItem.setGoodsRevealedListener(revealListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set after the task starts, but onPostExecute is delivered later on the main
        // thread, so showGoods sees attached as true.
        loadSuggestions();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A task cancelled this way gets onCancelled instead of onPostExecute, so showGoods never
        // runs for it after detach.
        cancelLoad();
        super.onDetachedFromWindow();
        attached = false;
    }

    /**
     * Public so callers can force a reload; each call replaces the running task instead of queuing
     * another.
     */
    public void loadSuggestions() {
        cancelLoad();
        loadTask = new SuggestionTask();
        loadTask.execute();
    }

    /**
     * Pending refreshes are removed only once a task has existed, since refreshRunnable is only
     * posted from a task's showGoods.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            UiUtils.getHandler().removeCallbacks(refreshRunnable);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == moreView) {
            Intent intent = new Intent(getContext(), MainDrawActivity.class);
            getContext().startActivity(intent);

            EventReporter.reportRebateSuggestionAllClick(getContext());
        } else if (v == leftItem) {
            openGoodsDetail(0);
        } else if (v == middleItem) {
            openGoodsDetail(1);
        } else if (v == rightItem) {
            openGoodsDetail(2);
        }
    }

    private void openGoodsDetail(int position) {
        // Guards clicks before a full list has arrived; goodsList is only ever stored with three
        // or more items, so positions 0 to 2 are then valid.
        if (goodsList == null || goodsList.size() <= position) {
            return;
        }

        LotteryItem item = goodsList.get(position);

        Intent intent = new Intent();
        // A pk of 0 opens the regular detail screen; any other value opens the PK screen, and the
        // two use different extra keys for the item.
        if (item.pk == 0) {
            intent.setClass(getContext(), LuckyItemDetailActivity.class);
            intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
        } else {
            intent.setClass(getContext(), PkGoodsDetailActivity.class);
            intent.putExtra("key_goods", item);
        }
        getContext().startActivity(intent);

        // The reported position is the slot index, 0 to 2.
        EventReporter.reportRebateSuggestionItemClick(getContext(), position);
    }

    private class SuggestionTask extends AsyncTask<Void, Void, List<LotteryItem>> {

        private Context context;
        @Override
        protected void onPreExecute() {
            // The context is taken on the main thread before doInBackground runs.
            context = RevealSuggestionView.this.getContext();
        }

        @Override
        protected List<LotteryItem> doInBackground(Void... params) {
            // Runs off the main thread; the returned list, possibly null, goes unchanged to
            // onPostExecute.
            Credentials session = UserManager.getSession(context);
            return ApiClient.getInstance().fetchStatusList(session, 0, null);
        }

        @Override
        protected void onPostExecute(List<LotteryItem> result) {
            showGoods(result);
        }

        protected void showGoods(List<LotteryItem> goodsList) {
            // The list is stored and the slots are rebound only with 3 or more items; otherwise
            // the slots keep their previous goods and clicks still open those.
            if (goodsList != null && goodsList.size() >= 3) {
                RevealSuggestionView.this.goodsList = goodsList;
                leftItem.bindItem(goodsList.get(0));
                middleItem.bindItem(goodsList.get(1));
                rightItem.bindItem(goodsList.get(2));
            }
            // The reschedule happens even when the result was unusable, so a null or short list is
            // retried after 180000 ms (3 × 60 × 1000).
            Handler handler = UiUtils.getHandler();
            handler.removeCallbacks(refreshRunnable);
            if (attached) {
                handler.postDelayed(refreshRunnable, 3 * 60 * 1000);
            }
        }
    }
}
