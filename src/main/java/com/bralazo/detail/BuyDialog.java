/*
 * A bottom-anchored dialog lets the user pick a purchase count with a stepper view, four preset
 * buttons or a max button, then confirm it. setBuyParams stores total, freeCount, minBuy, mode and
 * limit. Once onCreate has built the views, refreshCount gets a starting count from
 * QuotaCalculator, picks a preset group, sets which buttons are enabled and writes the tip text.
 * Stepper changes come back through onCountChanged, which redoes the max button and shows a
 * win-probability tip. Submit passes purchaseType and the current count to ConfirmListener, then
 * dismisses.
 */
package com.bralazo.detail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.bralazo.cart.CountControlView;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.QuotaCalculator;
import com.millionaire.happybuy.R;

public class BuyDialog extends Dialog implements View.OnClickListener, CountControlView.CountChangeListener {

    private View closeButton;
    private CountControlView countControl;
    private TextView tipsText;
    private TextView[] countButtons;
    private TextView maxButton;
    private Button submitButton;

    /**
     * The code treats total - freeCount as the remaining count (it names it totalLeft) in the max
     * button, applyCount and the preset rules.
     */
    private int total;
    private int freeCount;
    private int minBuy;
    private int limit;   //商品限购数据

    /**
     * Five groups of four values each, one value per count button; updatePresetButtons chooses a
     * group by limit and total.
     */
    private static final int[] EACH_TIMES_PRE_3 = new int[] { 3, 5, 10, 12 };
    private static final int[] EACH_TIMES_PRE_5 = new int[] { 5, 10, 20, 30 };
    private static final int[] EACH_TIMES_PRE_10 = new int[] { 5, 10, 20, 50 };
    private static final int[] EACH_TIMES_PRE_30 = new int[] { 10, 20, 50, 100 };
    private static final int[] EACH_TIMES_PRE_50 = new int[] { 10, 50, 100, 200 };
    /**
     * adjustPresets scales minBuy by these factors: minBuy 7 gives 7, 14, 21, 28.
     */
    private static final int[] multiples = new int[] { 1, 2, 3, 4 };
    private static final int[][] presets = new int[][] { EACH_TIMES_PRE_3, EACH_TIMES_PRE_5, EACH_TIMES_PRE_10,
            EACH_TIMES_PRE_30, EACH_TIMES_PRE_50 };

    //当前在用的预设组
    private int[] currentPresets = new int[4];

    private ConfirmListener confirmListener;
    /**
     * Set at the end of initViews. refreshCount does nothing while this is false, so setBuyParams
     * can run before the dialog is shown and its values are applied when onCreate runs.
     */
    private boolean initialized;
    /**
     * Passed to QuotaCalculator; 0 and any other value follow different enabling rules for the max
     * and preset buttons.
     */
    private int mode;

    private int purchaseType;
    public BuyDialog(Context context, int purchaseType) {
        super(context, R.style.bottom_dialog_style);
        //此处设置dialog在界面中的位置，若未设置，则默认中间
        getWindow().setGravity(Gravity.BOTTOM);
        //使dialog在点击外边的时候消失
        setCanceledOnTouchOutside(true);
        this.purchaseType = purchaseType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        initViews();
    }

    /**
     * Before onCreate only the field is stored; initViews calls this again so the label is set
     * once submitButton exists.
     */
    public void setPurchaseType( int purchaseType ) {
        this.purchaseType = purchaseType ;
        if ( submitButton != null ) {
            // 2 表示加入购物车
            if ( purchaseType == 2 ) {
                submitButton.setText( R.string.happy_buy_shop_detail_cart );
            } else {
                submitButton.setText( R.string.happy_buy_shop_detail_free_buy );
            }
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * countButtons[i] must line up with currentPresets[i], because onClick and updatePresetButtons
     * index both arrays the same way.
     */
    private void initViews() {

        closeButton = findViewById(com.easemob.easeui.R.id.close);
        closeButton.setOnClickListener(this);

        countControl = (CountControlView) findViewById(R.id.count_control);
        countControl.setCountChangeListener(this);
        tipsText = (TextView) findViewById(R.id.tips);

        countButtons = new TextView[4];

        TextView button1 = (TextView) findViewById(R.id.button_1);
        button1.setOnClickListener(this);
        countButtons[0] = button1;

        TextView button2 = (TextView) findViewById(R.id.button_2);
        button2.setOnClickListener(this);
        countButtons[1] = button2;

        TextView button3 = (TextView) findViewById(R.id.button_3);
        button3.setOnClickListener(this);
        countButtons[2] = button3;

        TextView button4 = (TextView) findViewById(R.id.button_4);
        button4.setOnClickListener(this);
        countButtons[3] = button4;

        maxButton = (TextView) findViewById(R.id.button_5);
        maxButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        ThemeConfig.applyButtonTheme( submitButton );
        submitButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());

        // Set only after every view field is assigned, because refreshCount below uses all of
        // them.
        initialized = true;

        setPurchaseType( this.purchaseType );
        refreshCount();
    }

    @Override
    public void onCountChanged(String count, long value) {
        updateMaxButton((int) value);
        updateTips(true);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss();
        } else if (v == submitButton) {
            if (confirmListener != null) {
                confirmListener.onConfirm( purchaseType,(int) countControl.getCount());
            }
            dismiss();
        } else if (v.getId() == R.id.button_1) {
            // Preset buttons pass limit and minBuy with the value; the max button passes other
            // arguments.
            int value = currentPresets[0];
            countControl.setCount(value, limit, minBuy, true);
            updateMaxButton(value);
        } else if (v.getId() == R.id.button_2) {
            int value = currentPresets[1];
            countControl.setCount(value, limit, minBuy, true);
            updateMaxButton(value);
        } else if (v.getId() == R.id.button_3) {
            int value = currentPresets[2];
            countControl.setCount(value, limit, minBuy, true);
            updateMaxButton(value);
        } else if (v.getId() == R.id.button_4) {
            int value = currentPresets[3];
            countControl.setCount(value, limit, minBuy, true);
            updateMaxButton(value);
        } else if (v.getId() == R.id.button_5) {
            // The max button uses the remaining count both as the value and in the argument where
            // presets pass limit.
            int value = total - freeCount;
            countControl.setCount(value, value, minBuy, true);
            updateMaxButton(value);
        }
    }

    /**
     * A count above the remaining amount goes through the max button's click handler instead.
     * Example: total 100, freeCount 40, count 80 sets the count to 60.
     */
    public void applyCount(int count) {
        if (count > total - freeCount) {
            maxButton.performClick();
        } else {
            countControl.setCount(count, limit, minBuy, true);
        }
    }

    public void setBuyParams(int total, int freeCount, int minBuy, int mode, int limit) {
        this.total = total;
        this.freeCount = freeCount;
        this.minBuy = minBuy;
        this.mode = mode;
        this.limit = limit;
        refreshCount();
    }

    private void refreshCount() {
        if (initialized) {
            // This is the only setCount call that passes false as the last argument; every click
            // path passes true.
            int count = QuotaCalculator.calculateQuota(mode, minBuy, total, freeCount);
            countControl.setCount(count, limit, minBuy, false);
            updatePresetButtons();
            updateMaxButton(count);
            updateTips(false);
        }
    }

    /**
     * After a stepper change, or when minBuy is 1 or less, the tip shows the win probability count
     * * 100 / total as a float: count 5 of total 200 gives 2.5. Counts of 1000 or more put an
     * extra tip before it. Otherwise the tip is the minimum-buy message formatted with minBuy. The
     * branch test reads minBuy, so it applies only on refreshCount.
     */
    private void updateTips(boolean isOnCountChanged) {
        if (isOnCountChanged || minBuy <= 1 || minBuy == 0) {
            float winProbability = countControl.getCount() * 100 / (float) total;
            String winProbText = String.format(getContext().getString(R.string.happy_buy_win_probability_format),
                    winProbability, ThemeManager.getInstance().getTheme().getThemeColorHex());
            if (countControl.getCount() >= 1000) {
                tipsText.setText(Html.fromHtml(getContext().getString(R.string.happy_buy_bug_dialog_1000_tips)
                        + "    " + winProbText));
            } else {
                tipsText.setText(Html.fromHtml(winProbText));
            }
        } else {
            String tips = String.format(getContext().getString(R.string.happy_buy_buy_dialog_tips_format), minBuy);
            tipsText.setText(Html.fromHtml(tips));
        }
        tipsText.setVisibility(View.VISIBLE);
    }

    /**
     * In mode 0 the button is enabled only if the remaining count is at most limit and above
     * quota. Example: total 100, freeCount 40, limit 50 gives remaining 60, which exceeds 50, so
     * it is disabled. In other modes it only needs remaining above quota, and a positive limit
     * below remaining hides it. Nothing here makes it visible again.
     */
    private void updateMaxButton(int quota) {
        int totalLeft = total - freeCount;
        if (mode == 0) {
            maxButton.setEnabled(totalLeft <= limit && totalLeft > quota );
        } else {
            maxButton.setEnabled(totalLeft > quota );
            if (limit > 0 && limit < totalLeft) {
                maxButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: limit 0 and total 200 choose index 2, which is 5, 10, 20, 50.
     */
    private void updatePresetButtons() {
        //预设值的选择：有限购且限购少于30时用最小的预设组，否则根据商品总份数选取
        int size3Index = 0;
        if ( limit > 0 && limit < 30 ) {
            size3Index = 0;
        } else if ( total < 30 ) {
            size3Index = 0;
        } else if (total < 90) {
            size3Index = 1;
        } else if (total < 500) {
            size3Index = 2;
        } else if ( total < 1000 ) {
            size3Index = 3;
        } else {
            size3Index = 4;
        }
        // This points at the shared static array. adjustPresets replaces the reference and does
        // not write into it, so the static groups keep their values.
        currentPresets = presets[size3Index];
        adjustPresets();
        int totalLeft = total - freeCount;
        for (int i = 0; i < currentPresets.length; i++) {
            TextView button = countButtons[i];
            int value = currentPresets[i];
            button.setText(String.valueOf(value));
            // In mode 0 a preset is enabled only if it is at most limit, so limit 0 disables all
            // four. In other modes a positive limit decides, and otherwise the remaining count
            // does.
            if (mode == 0) {
                button.setEnabled(limit >= value);
            } else {
                if ( limit > 0  ) {
                    button.setEnabled(limit >= value );
                } else {
                    button.setEnabled(totalLeft >= value );
                }
            }
        }
    }

    /**
     * The group is swapped only if minBuy is greater than its first value: minBuy 6 with 5, 10,
     * 20, 50 becomes 6, 12, 18, 24.
     */
    private void adjustPresets() {
        if (minBuy > currentPresets[0]) {
            currentPresets = new int[]{minBuy * multiples[0], minBuy * multiples[1], minBuy * multiples[2],
                    minBuy * multiples[3]};
        }
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Receives the purchaseType passed to the dialog and the stepper count cast to int.
     */
    public interface ConfirmListener {
        void onConfirm( int type,int count);
    }
}
