/*
 * Row view for one goods entry: picture, title, target amount, remaining amount, a progress bar
 * and a unit label, all filled by bind. Tapping the row opens a detail screen chosen by the goods'
 * pk field. The cart button either opens that same screen, for goods with a purchase limit, or
 * runs a stock check, tries to add a computed quantity to the cart and then passes the picture to
 * the click callback. The click handlers read the goods field, so they act on whichever item was
 * bound last.
 */
package com.bralazo.category;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.LotteryItem;
import com.bralazo.cart.CartDataManager;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.QuotaCalculator;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class DetailItemView extends RelativeLayout {

    /**
     * The item bound last; it stays null until bind runs, which is why both click handlers check
     * it.
     */
    private LotteryItem goods;

    private ImageView goodsPicture;
    private ImageView tagView;
    private TextView titleView;
    private TextView totalView;
    private TextView remainderView;
    private ProgressBar progressBar;
    private ImageView cartView;
    private OnItemClickCallback clickCallback;

    /**
     * Interface definition for a callback to be invoked when goods are added to the cart from a DetailItemView.
     */
    public interface OnItemClickCallback {
        void onGoodsClick(View view, LotteryItem goods);

    }

    public DetailItemView(Context context) {
        this(context, null);
    }

    public DetailItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.detail_item_view, this);
        goodsPicture = (ImageView) findViewById(R.id.goods_picture);
        tagView = (ImageView) findViewById(R.id.tag);
        cartView = (ImageView) findViewById(R.id.cart);
        titleView = (TextView) findViewById(R.id.title);
        totalView = (TextView) findViewById(R.id.total);
        remainderView = (TextView) findViewById(R.id.remainder);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The progress drawable comes from the theme, so each row matches the current colour.
        progressBar.setProgressDrawable(ThemeManager.getInstance().getTheme().createProgressDrawable());
        cartView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods != null) {
                    // Goods with a purchase limit skip the cart and open their detail screen
                    // instead; for pk 0 an extra asks that screen to open its buy dialog.
                    if (goods.buyLimit > 0) {
                        Context context = getContext();
                        Intent intent = new Intent();
                        if (goods.pk == 0) {
                            intent.setClass(getContext(), LuckyItemDetailActivity.class);
                            intent.putExtra("LuckyItemDetailActivity.KEY_DATA", goods);
                            if (goods.buyLimit > 0) {
                                intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", true);
                            }
                        } else {
                            intent.setClass(getContext(), PkGoodsDetailActivity.class);
                            intent.putExtra("key_goods", goods);
                        }
                        context.startActivity(intent);
                    } else {
                        // check cart capacity and remaining stock before adding
                        int check = CartDataManager.getStockStatus(CartDataManager.getInstance()
                                        .getCartItems(), goods.id, goods.unit);
                        if (check == 2) {
                            Toast.makeText(getContext(), R.string.happy_buy_cart_full_message
                                    , Toast.LENGTH_SHORT).show();
                        } else if (check == 1) {
                            Toast.makeText(getContext(), R.string.happy_buy_no_enough_goods_message
                                    , Toast.LENGTH_SHORT).show();
                        } else if (check == 0) {
                            // The quantity added comes from QuotaCalculator, using price, unit,
                            // target and current amounts; the same numbers are then reported to
                            // EventReporter.
                            int quantity = QuotaCalculator.calculateQuota(goods.price, goods.unit, goods.targetAmount, goods.currentAmount);
                            CartDataManager.getInstance().changeQuantity(getContext(), goods.id, quantity, new CartDataManager.ToastCallback(getContext(), goods.id));
                            EventReporter.reportAddToCartValueDistribution(getContext(), goods.unit, goods.price, quantity);
                        }
                        // The callback fires after the stock check whatever its result, and
                        // receives the picture view, so it also runs when a toast refused the add.
                        if (clickCallback != null) {
                            clickCallback.onGoodsClick(goodsPicture, goods);
                        }
                    }
                }
            }
        });
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (goods != null) {
                    Context context = getContext();
                    Intent intent = new Intent();
                    // pk 0 opens LuckyItemDetailActivity with the goods under its data key; any
                    // other pk opens PkGoodsDetailActivity under "key_goods".
                    if (goods.pk == 0) {
                        intent.setClass(getContext(), LuckyItemDetailActivity.class);
                        intent.putExtra("LuckyItemDetailActivity.KEY_DATA", goods);
                        if (goods.buyLimit > 0) {
                            intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", true);
                        }
                    } else {
                        intent.setClass(getContext(), PkGoodsDetailActivity.class);
                        intent.putExtra("key_goods", goods);
                    }
                    context.startActivity(intent);
                }
            }
        });


    }

    public void bind(LotteryItem goods) {
        this.goods = goods;
        ImageLoader.loadGoodsImage(getContext(), goodsPicture, goods.cover);
        titleView.setText(goods.name);
        // category_need is a format string filled with the target amount and then rendered as
        // HTML.
        String strTotal = String.format(getResources().getString(R.string.category_need), String.valueOf(goods.targetAmount));
        totalView.setText(Html.fromHtml(strTotal));

        String string = String.format(getResources().getString(R.string.happy_buy_remainder_format)
                , ThemeManager.getInstance().getTheme().getThemeColorHex(), String.valueOf(goods.targetAmount - goods.currentAmount));
        remainderView.setText(Html.fromHtml(string));
        float progress = 0;
        // A zero target leaves progress at 0 instead of dividing by zero. Otherwise 30 of 120
        // gives 0.25, shown as 25, and the int cast truncates, so 1 of 3 shows 33.
        if (goods.targetAmount != 0) {
            progress = (float) goods.currentAmount / goods.targetAmount;
        }
        progressBar.setProgress((int) (progress * 100));
        UiUtils.setUnitLabel(getContext(), tagView, goods.unit, goods.price, goods.buyLimit);
    }

    /** Sets a callback to be invoked when goods are added to the cart from this view. */
    public void setOnClickCallback(OnItemClickCallback callback) {
        clickCallback = callback;
    }
}
