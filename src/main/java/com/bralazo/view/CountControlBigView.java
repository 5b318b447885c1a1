/*
 * Gives the parent CountControlView the count_control_big layout and a text watcher. The watcher
 * caps typed input at mMaxCount, recomputes the count, enables the minus and plus buttons and
 * notifies the listener.
 */
package com.bralazo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.bralazo.cart.CountControlView;
import com.millionaire.happybuy.R;

public class CountControlBigView extends CountControlView {

    public CountControlBigView(Context context) {
        this(context, null);
    }

    public CountControlBigView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountControlBigView(Context context, AttributeSet attrs, int defStyle) {
        super(R.layout.count_control_big, context, attrs, defStyle);
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing above the cap replaces the text with the cap and moves the cursor to its
                // end; for example, with mMaxCount 50, typing 75 becomes 50. This setText fires
                // the watcher again.
                if (getTextCount(s.toString()) > mMaxCount) {
                    String str = String.valueOf(mMaxCount);
                    mEditText.setText(str);
                    mEditText.setSelection(str.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCount();
                // Minus stays enabled while one unit can be removed, and plus while one more unit
                // fits under the cap; with unit 10 and max 50, plus is enabled up to 40.
                mDecreaseButton.setEnabled(mCount >= mUnit);
                mIncreaseButton.setEnabled(mCount <= mMaxCount - mUnit);
                // The listener hears only changes made while mManualChange is true. The flag is
                // reset to true afterwards, so clearing it silences just the next change.
                if (mManualChange && mCountChangeListener != null) {
                    mCountChangeListener.onCountChanged(null, mCount);
                }

                mManualChange = true;
            }
        };
    }
}
