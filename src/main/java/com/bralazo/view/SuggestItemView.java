/*
 * Renders one recommended lottery item as a tappable card with its cover image, description and a
 * progress bar of how much of its target has been taken, and opens the matching detail screen on
 * tap. SuggestListView creates one card per item and passes the track type that is reported with
 * each tap; bindData must supply the item before a tap can be handled.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

/**
 * 推荐数据项条目
 */
public class SuggestItemView extends LinearLayout implements View.OnClickListener {

    private LotteryItem goodsInfo;
    private ImageView goodsImgView;
    private TextView goodsDesView;
    private ProgressBar goodsProgressView;
    private String mTrackType;

    public SuggestItemView(Context context) {
        this(context, null);
    }

    public SuggestItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuggestItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setupView();
    }

    private void setupView() {
        View contentView = View.inflate(getContext(), R.layout.suggest_item_view, this);
        // The inflated root is this view, so the whole card, not one child, receives taps.
        contentView.setOnClickListener(this);
        goodsImgView = (ImageView) findViewById(R.id.good_img);
        goodsDesView = (TextView) findViewById(R.id.good_des);
        goodsProgressView = (ProgressBar) findViewById(R.id.progress1);
        // The progress drawable comes from the current theme and is created separately for each
        // card.
        goodsProgressView.setProgressDrawable(ThemeManager.getInstance().getTheme()
                .createProgressDrawable());
    }

    public void bindData(LotteryItem goods, String trackType) {
        // A null item is ignored and leaves any earlier item and track type in place.
        if (goods != null) {
            mTrackType = trackType;
            goodsInfo = goods;
            ImageLoader.loadGoodsImage(getContext(), goodsImgView, goods.cover);
            goodsDesView.setText(goods.desc);
            int total = goods.targetAmount;
            int taken = goods.currentAmount;
            float percent = 0.0f;
            // A zero target keeps the bar at 0 instead of dividing by zero; e.g. 50 taken of 200
            // gives 0.25, shown as progress 25.
            if (total != 0) {
                percent = (float) taken / total;
            }
            // The cast truncates, so 199 of 200 (99.5%) shows as 99.
            goodsProgressView.setProgress((int) (percent * 100));
        }
    }

    /**
     * This needs bindData to have run with a non-null item. pk 0 opens the lucky-item
     * detail with the buy dialog off; every other value opens the PK detail. The event is reported
     * with the track type given at bind time.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        if (goodsInfo.pk == 0) {
            intent.setClass(getContext(), LuckyItemDetailActivity.class);
            intent.putExtra("LuckyItemDetailActivity.KEY_DATA", goodsInfo);
            intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", false);
        } else {
            intent.setClass(getContext(), PkGoodsDetailActivity.class);
            intent.putExtra("key_goods", goodsInfo);
        }
        getContext().startActivity(intent);
        EventReporter.reportEvent(getContext(), mTrackType);
    }
}
