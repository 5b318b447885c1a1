/*
 * Shows a bottom dialog where the user picks a bid either as one price, through a count control
 * with five preset buttons, or as a start/end price pair, and passes the choice to an
 * AmountSelectListener before closing. A tab switch toggles between the two input panels and
 * records which one is active. The submit branch of onClick reads whichever panel that tab
 * selects. setAmount stores the per-bid cost and may run before or after onCreate: before, the
 * cost tips are filled once initViews has found them; after, they are rewritten at once. Without a
 * listener, submit only closes the dialog.
 */
package com.bralazo.Bidding.Detail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bralazo.cart.CountControlView;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.TabSelectView;
import com.millionaire.happybuy.R;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.UiUtils;

/**
 * 竞猜价格选择弹窗
 * 
 */
public class BidAmountDialog extends Dialog implements View.OnClickListener, CountControlView.CountChangeListener {

    /**
     * Values applied by the quick-pick buttons, button_1 through button_5 in order; onClick
     * indexes this array by fixed positions 0 to 4, so it must keep at least five entries.
     */
    private static final int[] PRESET_AMOUNTS = new int[] {
            10, 20, 50, 100, 200
    };

    /**
     * 竞猜价格选择回调
     */
    public interface AmountSelectListener {
        /**
         * 一次喊价
         */
        void onPriceSelected(int amount);

        /**
         * 连续竞猜
         */
        void onPriceRangeSelected(int start, int end);
    }

    /**
     * Per-bid cost shown in both cost tips; it is kept so that a value set before the views exist
     * can be applied later in initViews.
     */
    private int amount;

    private TextView costTipsOne;
    private TextView ruleTipsOne;
    private TextView costTipsTwo;
    private TextView ruleTipsTwo;
    private TextView startAmountText;
    private TextView endAmountText;

    /**
     * Turns true only as the last step of initViews.
     */
    private boolean initialized;
    private AmountSelectListener listener;

    private CountControlView countControl;
    private View closeButton;
    private TextView submitButton;

    private TabSelectView tabSelectView;
    private View onceView;
    private View manualView;
    /**
     * Index last reported by the tab view: 0 means the single-price panel, any other value means
     * the range panel.
     */
    private int selectedTab;

    /**
     * Window gravity and outside-touch cancelling are set here, while the full-width layout can
     * only be applied in onCreate after the content view exists.
     */
    public BidAmountDialog(Context context) {
        super(context, R.style.bottom_dialog_style);
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bidding_amount_dialog_layout);
        // Must follow setContentView; it makes the dialog span the screen width and only as tall
        // as its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        initViews();
    }

    private void initViews() {
        closeButton = findViewById(com.easemob.easeui.R.id.close);
        closeButton.setOnClickListener(this);
        onceView = findViewById(R.id.amount_once_view);
        manualView = findViewById(R.id.amount_manul_view);
        startAmountText = (TextView) findViewById(R.id.amount_num_1);
        endAmountText = (TextView) findViewById(R.id.amount_num_2);

        tabSelectView = (TabSelectView) findViewById(R.id.tab);
        tabSelectView.setOnItemSelectListener(tabListener);
        tabSelectView.initItemWithThemeColor(new int[] {
                R.string.happy_buy_bidding_amount_once_title_text,
                R.string.happy_buy_bidding_amount_manul_title_text
        });
        // Selecting tab 0 runs the tab listener at once, so onceView and manualView must already
        // be found above; afterwards the once panel is visible, the range panel gone and
        // selectedTab is 0.
        tabSelectView.select(0);
        countControl = (CountControlView) findViewById(R.id.count_control);
        countControl.setCountChangeListener(this);
        // Seeds the count control with 1; the preset buttons later reuse the same 9999999 and 1
        // arguments and differ only in the last flag.
        countControl.setCount(1, 9999999, 1, true);
        for (int id : new int[] {
                R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5
        }) {
            findViewById(id).setOnClickListener(this);
        }
        costTipsOne = (TextView) findViewById(R.id.cost_tips_1);
        ruleTipsOne = (TextView) findViewById(R.id.rule_tips_1);
        costTipsTwo = (TextView) findViewById(R.id.cost_tips_2);
        ruleTipsTwo = (TextView) findViewById(R.id.rule_tips_2);

        // Applies a cost given through setAmount before the dialog was first shown; a zero or
        // negative stored cost leaves the tips as laid out.
        if (amount > 0) {
            setAmount(amount);
        }
        ruleTipsOne.setText(SpanHelper.highlight("所喊价格若为最终唯一最低价即获胜", "唯一最低价",
                getContext().getResources().getColor(R.color.global_title_red_color)));
        ruleTipsTwo.setText(SpanHelper.highlight("所喊价格若为最终唯一最低价即获胜", "唯一最低价",
                getContext().getResources().getColor(R.color.global_title_red_color)));

        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        UiUtils.setBackgroundCompat(submitButton, ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        submitButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());

        initialized = true;
        afterInit();
    }

    @Override
    public void onCountChanged(String tag, long count) {
    }

    /**
     * 解析输入的金额，无效时返回0
     */
    protected int parseAmount(String text) {
        // Empty text and anything Integer.valueOf rejects, such as letters, decimals or values
        // beyond int range, give 0; for example "25" gives 25 and "12a" gives 0, and callers treat
        // 0 as missing input.
        int amount = 0;
        if (!TextUtils.isEmpty(text)) {
            try {
                amount = Integer.valueOf(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return amount;
    }

    @Override
    public void onClick(View v) {
        // The close button, the submit button and the five preset buttons share this handler; any
        // view that is neither close nor submit falls to the preset branch.
        if (v == closeButton) {
            dismiss();
        } else if (v == submitButton) {
            if (null != listener) {
                if (selectedTab == 0) {// 竞猜一个价格
                    // The count is read as a long and cast to int both for this check and for the
                    // callback.
                    if ((int) countControl.getCount() <= 0) {
                        Toast.makeText(getContext(), "请输入一个大于零的价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    listener.onPriceSelected((int) countControl.getCount());
                } else {
                    // 连续价格的
                    int rightAmount = parseAmount(startAmountText.getText().toString());
                    // Start text comes from amount_num_1 and end text from amount_num_2; if either
                    // parses to 0 or less, a toast is shown and the return keeps the dialog open
                    // for correction.
                    int leftAmount = parseAmount(endAmountText.getText().toString());
                    if (rightAmount <= 0) {
                        Toast.makeText(getContext(), "请输入一个大于零的起始价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (leftAmount <= 0) {
                        Toast.makeText(getContext(), "请输入一个大于零的结束价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Equal ends collapse to a single-price callback, for example start 30 and end
                    // 30 give onPriceSelected(30).
                    if (rightAmount == leftAmount) {
                        listener.onPriceSelected(rightAmount);
                    } else {
                        // Orders the pair so the callback always receives the lower value first,
                        // for example start 80 and end 50 give onPriceRangeSelected(50, 80).
                        if (rightAmount > leftAmount) {
                            // swap
                            int tmp = rightAmount;
                            rightAmount = leftAmount;
                            leftAmount = tmp;
                        }
                        listener.onPriceRangeSelected(rightAmount, leftAmount);
                    }
                }

            }
            // Reached after a callback fired or when no listener is set; validation failures
            // returned earlier without closing.
            dismiss();
        } else {
            // Falls back to the first preset if the clicked view matches none of the button ids.
            int bidAmount = PRESET_AMOUNTS[0];
            if (v.getId() == R.id.button_1) {
                bidAmount = PRESET_AMOUNTS[0];
            } else if (v.getId() == R.id.button_2) {
                bidAmount = PRESET_AMOUNTS[1];
            } else if (v.getId() == R.id.button_3) {
                bidAmount = PRESET_AMOUNTS[2];
            } else if (v.getId() == R.id.button_4) {
                bidAmount = PRESET_AMOUNTS[3];
            } else if (v.getId() == R.id.button_5) {
                bidAmount = PRESET_AMOUNTS[4];
            }

            // Replaces the current count with the preset, for example button_3 sets it to 50.
            countControl.setCount(bidAmount, 9999999, 1, false);
        }

    }

    private void afterInit() {
        if (initialized) {
        }
    }

    public void setListener(AmountSelectListener listener) {
        this.listener = listener;
    }

    public void setAmount(int amount) {
        // Safe to call at any time; the null checks skip the tip views until initViews has
        // assigned them.
        this.amount = amount;

        if (null != costTipsOne) {
            // The cost number and the currency word are highlighted separately, first in red and
            // second in gray, matching the order of the colors array.
            String tips = String.format("单次喊价消耗: %s欢乐币", this.amount);
            int[] colors = new int[] {
                    getContext().getResources().getColor(R.color.global_title_red_color),
                    getContext().getResources().getColor(R.color.global_line_gray_text_color)
            };
            costTipsOne.setText(SpanHelper.highlightEach(tips,
                    new String[] {
                            String.valueOf(this.amount), "欢乐币"
                    }, colors));
        }
        if (null != costTipsTwo) {
            String tips = String.format("单次喊价消耗: %s欢乐币", this.amount);
            int[] colors = new int[] {
                    getContext().getResources().getColor(R.color.global_title_red_color),
                    getContext().getResources().getColor(R.color.global_line_gray_text_color)
            };
            costTipsTwo.setText(SpanHelper.highlightEach(tips,
                    new String[] {
                            String.valueOf(this.amount), "欢乐币"
                    }, colors));
        }
    }

    private TabSelectView.OnItemSelectListener tabListener = new TabSelectView.OnItemSelectListener() {
        @Override
        public void onSelect(int index) {
            // Must stay in step with the visible panel, because submit reads selectedTab to decide
            // which input to validate and send.
            selectedTab = index;
            if (index == 0) {
                onceView.setVisibility(View.VISIBLE);
                manualView.setVisibility(View.GONE);
            } else {
                onceView.setVisibility(View.GONE);
                manualView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(int index) {
        }
    };
}
