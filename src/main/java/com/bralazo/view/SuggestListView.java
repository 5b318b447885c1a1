/*
 * Shows a titled list of recommended items below another screen and fetches them in the
 * background. setSuggestType picks a scene, loadData() reloads only when the last successful load
 * is more than five minutes old, and loadData(type) sets the title and track type, cancels any
 * running fetch and starts a new one. The fetch result replaces the item rows and makes the view
 * visible, or hides the view when nothing came back.
 */
package com.bralazo.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.net.ApiClient;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.millionaire.happybuy.R;

import java.util.List;

/**
 * 推荐底部的View
 */
public class SuggestListView extends LinearLayout {

    private TextView mTitle;
    private LinearLayout mItemGroup;
    private String mTrackType;
    private static final String TAG = "SuggestListView";
    private LoadSuggestGoodsTask mLoadTask;
    /**
     * Used by loadData() with no argument; loadData(type) also overwrites it.
     */
    private SuggestType mSuggestType = SuggestType.FOR_WIN_RECORED;
    private static final long LOAD_DURATION = 5 * 60 * 1000; // 5分钟更新一次
    /**
     * Starts at 0, so the first loadData() always fetches; it is set only after a non-empty
     * result, so failed or empty fetches are retried on the next call.
     */
    private long mLastLoadTime;

    public enum SuggestType {
        FOR_WIN_RECORED, // 中奖记录商品推荐
        FOR_CART,        // 购物车结算推荐
        FOR_BUY_RECORED  // 购买记录的推荐
    }

    public SuggestListView(Context context) {
        this(context, null);
    }

    public SuggestListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuggestListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView();
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.global_background_color));
        setVisibility(VISIBLE);
    }

    private void setupView() {
        View.inflate(getContext(), R.layout.suggest_list_view, this);
        mTitle = (TextView) findViewById(R.id.suggest_title);
        mItemGroup = (LinearLayout) findViewById(R.id.item_group);
    }

    public void setSuggestType(SuggestType type) {
        mSuggestType = type;
    }

    public void loadData() {
        if(System.currentTimeMillis() - mLastLoadTime > LOAD_DURATION) {
            loadData(mSuggestType);
        }
    }

    public void loadData(SuggestType type) {
        int scene = 1; // 1:中奖记录, 2:购物车, 3:购物记录
        mSuggestType = type;
        String trackType = null;
        switch (type) {
            case FOR_WIN_RECORED:
                mTitle.setText(getContext().getString(R.string.happy_buy_esay_goods));
                scene = 1;
                trackType = "easy_goods";
                break;
            case FOR_CART:
                mTitle.setText(getContext().getString(R.string.happy_buy_like_goods));
                scene = 2;
                trackType = "like_goods";
                break;
            case FOR_BUY_RECORED:
                mTitle.setText(getContext().getString(R.string.happy_buy_hot_goods));
                scene = 3;
                trackType = "hot_goods";
                break;
        }
        // Saved before the fetch starts, since addItem and onPostExecute read it when the results
        // arrive.
        mTrackType = trackType;
        // A cancelled AsyncTask does not run onPostExecute, so an older, slower response cannot
        // overwrite the rows of the newest request.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        mLoadTask = new LoadSuggestGoodsTask(getContext());
        mLoadTask.execute(scene);
    }


    /**
     * Appends rather than replaces, which is why onPostExecute clears the group first; each row
     * gets the current track type.
     */
    public void addItem(List<LotteryItem> goods) {
        if (goods != null) {
            for (LotteryItem g : goods) {
                SuggestItemView itemView = new SuggestItemView(getContext());
                itemView.bindData(g, mTrackType);
                mItemGroup.addView(itemView);
            }
        }
    }

    /** 后台加载推荐商品 */
    private class LoadSuggestGoodsTask extends AsyncTask<Integer, Void, List<LotteryItem>> {

        private Context mContext;

        LoadSuggestGoodsTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<LotteryItem> doInBackground(Integer... params) {
            // Runs off the main thread; params[0] is the scene number passed to execute.
            return ApiClient.getInstance().fetchListByScene(mContext, params[0]);
        }

        @Override
        protected void onPostExecute(List<LotteryItem> lotteryItems) {
            super.onPostExecute(lotteryItems);
            // On success the old rows are removed before the new ones are added, the load time is
            // stamped and the show event is reported; null or empty hides the view with INVISIBLE,
            // which keeps its space in the layout.
            if (lotteryItems != null && !lotteryItems.isEmpty()) {
                mItemGroup.removeAllViews();
                addItem(lotteryItems);
                setVisibility(VISIBLE);
                mLastLoadTime = System.currentTimeMillis();
                EventReporter.reportEmptySuggestionShow(getContext(), mTrackType);
            } else {
                Logger.error(TAG, "can't get suggest goods");
                setVisibility(INVISIBLE);
            }
        }
    }
}
