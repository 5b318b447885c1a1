/*
 * A bottom-anchored dialog for picking a bid amount. A count control starts at 1, and five preset
 * buttons overwrite it with 10, 20, 50, 100 or 200. Submit hands the current count, narrowed to
 * int, to the registered listener and closes the dialog. Close dismisses it without any callback.
 * All view lookups and click wiring happen in onCreate, so the listener may be set at any time
 * before submit is tapped.
 */
package com.bralazo.Auction.Detail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralazo.cart.CountControlView;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

/**
 * The dialog listens to its own close, submit and preset views and to count changes from the count
 * control.
 */
public class AuctionAmountDialog extends Dialog
        implements View.OnClickListener, CountControlView.CountChangeListener {
    /**
     * Stays null until setOnAmountSelectedListener is called; with no listener, submit still
     * dismisses but reports nothing.
     */
    private OnAmountSelectedListener listener;

    /**
     * The window gravity is set here, before the dialog is shown, so it opens at the bottom of the
     * screen; a touch outside it cancels it.
     */
    public AuctionAmountDialog(Context context) {
        super(context, R.style.bottom_dialog_style);
        Window w = getWindow();
        w.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_amount_dialog_layout);
        // Applied after setContentView so the dialog spans the full width while its height wraps
        // the layout.
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        initViews();
    }

    private void initViews() {
        // The close view id comes from a different library's R class than the rest of this
        // layout's ids.
        closeView = findViewById(com.easemob.easeui.R.id.close);
        closeView.setOnClickListener(this);

        countControl = (CountControlView) findViewById(R.id.count_control);
        countControl.setCountChangeListener(this);
        // Passes the same second and third arguments that the preset path in onClick uses; only
        // the starting value (1 here) and the final flag differ.
        countControl.setCount(1, 9999999L, 1, true);

        // Only the first four presets go into this array; the fifth button is kept in its own
        // field, but all five still route to onClick.
        presetButtons = new TextView[4];
        TextView presetButton = (TextView)findViewById(R.id.button_1);
        presetButton.setOnClickListener(this);
        presetButtons[0] = presetButton;
        presetButton = (TextView)findViewById(R.id.button_2);
        presetButton.setOnClickListener(this);
        presetButtons[1] = presetButton;
        presetButton = (TextView)findViewById(R.id.button_3);
        presetButton.setOnClickListener(this);
        presetButtons[2] = presetButton;
        presetButton = (TextView)findViewById(R.id.button_4);
        presetButton.setOnClickListener(this);
        presetButtons[3] = presetButton;
        fifthPresetButton = (TextView)findViewById(R.id.button_5);
        fifthPresetButton.setOnClickListener(this);

        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(this);
        // The submit view gets the theme's state drawable as background, and both its title and
        // description take the theme text color.
        UiUtils.setBackgroundCompat(submitView, ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        TextView textView = (TextView)submitView.findViewById(R.id.text_title);
        TextView textView2 = (TextView)submitView.findViewById(R.id.text_des);
        textView.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        textView2.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        // Set as the last step of initViews, so checkReady sees true only once every view is
        // bound.
        isInitialized = true;
        checkReady();
    }

    private View closeView;

    private CountControlView countControl;

    /**
     * Index i belongs to button_(i+1); for example, button_3 maps to index 2, which is 50.
     */
    private static final int[] amountPresets = new int[]{10, 20, 50, 100, 200};

    private TextView[] presetButtons;

    private TextView fifthPresetButton;

    private View submitView;

    private boolean isInitialized;

    @Override
    public void onCountChanged(String displayText, long countLong) {

    }

    /**
     * Clicks are dispatched by view identity for close and submit, and by id for the presets.
     */
    @Override
    public void onClick(View v) {
        if (v == closeView) {
            dismiss();
        }else if (v == submitView){
            if (listener != null){
                // The count is read at submit time and narrowed to int for the listener.
                listener.onAmountSelected((int)countControl.getCount());
            }
            dismiss();
        }else {
            // If the clicked id matches none of the five buttons, the amount falls back to the
            // first preset, 10.
            int amount = amountPresets[0];
            if (v.getId() == R.id.button_1) {
                amount = amountPresets[0];
            } else if (v.getId() == R.id.button_2) {
                amount = amountPresets[1];
            } else if (v.getId() == R.id.button_3) {
                amount = amountPresets[2];
            } else if (v.getId() == R.id.button_4) {
                amount = amountPresets[3];
            } else if (v.getId() == R.id.button_5) {
                amount = amountPresets[4];
            }

            // A preset replaces the current count rather than adding to it; tapping button_4 after
            // typing 7 leaves 100.
            countControl.setCount(amount, 9999999L, 1, false);
        }
    }

    private void checkReady() {
        if (!isInitialized) {
            return;
        }

    }

    /**
     * Replaces any listener set earlier.
     */
    public void setOnAmountSelectedListener(OnAmountSelectedListener listener){
        this.listener = listener;
    }

    public interface OnAmountSelectedListener{
        public void onAmountSelected(int amount);
    }
}
