/*
 * A stepper with decrease and increase buttons around an EditText that holds a count, a maximum
 * and a step unit. Buttons add or subtract one unit and rewrite the text, while typing is parsed
 * back by a TextWatcher. Every path uses the same enabling rule: decrease needs count >= unit and
 * increase needs count <= max - unit. mManualChange lets setCount(..., false) rewrite the text
 * without notifying the CountChangeListener. Field focus is kept in a static flag, and the
 * selection is saved on blur for a TextFocusListener.
 */
package com.bralazo.cart;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.millionaire.happybuy.R;

public class CountControlView extends LinearLayout
                                implements View.OnClickListener, 
                                           View.OnFocusChangeListener{
    
	protected Button mDecreaseButton;
    protected Button mIncreaseButton;
    protected long mCount;
    protected long mMaxCount;
    protected long mUnit;
    protected EditText mEditText;
    protected CountChangeListener mCountChangeListener;
    /**
     * False only between a non-manual updateCountShow and the next afterTextChanged, which reads
     * it and then restores true so later typing notifies.
     */
    protected boolean mManualChange;
    protected TextFocusListener mFocusChangeListener;
    /**
     * Static, so it holds the latest focus change of any instance's field, not only this one's.
     */
    private static boolean sFocused = false;

    protected int mSelectionStart;
    protected int mSelectionEnd;

    public CountControlView(Context context) {
        this(context, null);
    }

    public CountControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CountControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, R.layout.count_control);
    }

    /**
     * A custom layout must still contain views with the ids increase, decrease and edit, because
     * init casts them.
     */
    public CountControlView(int layoutRes, Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, layoutRes);
    }

	private void init(Context context, int layoutRes) {
    	inflate(context, layoutRes, this);
        setOrientation(LinearLayout.HORIZONTAL);

        mIncreaseButton = (Button) findViewById(R.id.increase);
        mIncreaseButton.setOnClickListener(this);

        mDecreaseButton = (Button) findViewById(R.id.decrease);
        mDecreaseButton.setOnClickListener(this);

        mEditText = (EditText) findViewById(R.id.edit);
        mEditText.setOnFocusChangeListener(this);
        
        setBackgroundResource(R.drawable.count_control_bg);
        mEditText.addTextChangedListener(getTextWatcher());
    }

    protected TextWatcher getTextWatcher() {
        TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
                // Empty or unparseable text becomes 0 and is not capped here. With max 30 and unit
                // 7, a count of 23 keeps increase enabled (23 <= 23) and 24 disables it.
                updateCount();
                mDecreaseButton.setEnabled(mCount >= mUnit);
                mIncreaseButton.setEnabled(mCount <= mMaxCount - mUnit);
				if (mManualChange) {
					if (mCountChangeListener != null ) {
						mCountChangeListener.onCountChanged(null, mCount);
					}
				}

                mManualChange = true;
			}
		};
		
		return watcher;
	}

    /**
     * With manual true the resulting text change reaches the listener; with false it does not.
     */
    public void setCount(long count, long max, long unit, boolean manual) {
    	mCount = count;
    	mMaxCount = max;
    	mUnit = unit;
    	updateCountShow(manual);
    }
    
	@Override
	public void onClick(View v) {
        // The text is re-read first, so typed digits are the base of the step. With max 30 and
        // unit 5, 10 steps to 15; at 26 increase is refused because 26 > 25, and the button is
        // disabled.
        updateCount();
		if (mDecreaseButton == v) {
			//数量小于unit时让button不能点击
			if (mCount >= mUnit) {
				mCount = mCount - mUnit;
			}  else {
				mDecreaseButton.setEnabled(false);
			}
		} else if (mIncreaseButton == v) {
			//加一个unit后超过最大购买数量时按钮不能点击
			if (mCount <= mMaxCount - mUnit) {
				mCount = mCount + mUnit;
			} else {
				mIncreaseButton.setEnabled(false);
			}
		}

        updateCountShow(true);

        if (mCountChangeListener != null) {
            mCountChangeListener.onCountChanged(null, mCount);
        }
	}
	
	protected void updateCount() {
		String text = mEditText.getText().toString();
		mCount = getTextCount(text);
	}
	
	/**
	 * Integer.valueOf accepts a sign, so "-5" gives -5. Non-decimal text or values beyond int
	 * range are logged and give 0.
	 */
	protected int getTextCount(String text) {
		int count = 0;
		if (!TextUtils.isEmpty(text)) {
		    try {
		        count = Integer.valueOf(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
		}
		
		return count;
	}

	private void updateCountShow(boolean manual) {
        mManualChange = manual;
		String countShow = String.valueOf(mCount);
		mEditText.setText(countShow);
        
        mDecreaseButton.setEnabled(mCount >= mUnit);
        
        mIncreaseButton.setEnabled(mCount <= mMaxCount - mUnit);
	}

    /**
     * Returns the value of the current text, not only the last stored count.
     */
    public long getCount() {
    	updateCount();
        return mCount;
    }

    public void setCountChangeListener(CountChangeListener listener) {
        mCountChangeListener = listener;
    }
    
    public static boolean isEditTextFocused(){
    	return sFocused;
    }

    public interface CountChangeListener {
        public void onCountChanged(String id, long count);
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		sFocused = hasFocus;
		
		
		// Because the selection is saved only on blur, a focus gain reports the range from the
		// previous blur.
		if (!hasFocus) {
			mSelectionStart = mEditText.getSelectionStart();
			mSelectionEnd = mEditText.getSelectionEnd();
		}
		
		if (mFocusChangeListener != null) {
			mFocusChangeListener.onTextFocusChanged(v, hasFocus, mSelectionStart, mSelectionEnd);
		}
	}
	
	public void setTextFocusChangeListener(TextFocusListener listener) {
		mFocusChangeListener = listener;
	}
	
	public interface TextFocusListener {
		public void onTextFocusChanged(View v, boolean hadFocus, int startPosition, int endPosition); 
	}

    /**
     * Fits the selection to the text length. With the text "12", (0,1) selects that range, (1,5)
     * puts the cursor at 1 and (3,5) puts it at the end. Note that end must be strictly less than
     * the length, so (0,2) only places the cursor at 0.
     */
    public void setTextFocus(int start, int end) {
        mEditText.requestFocus();
        int mLenth = mEditText.getText().toString().length();


        if (mLenth > end) {
            mEditText.setSelection(start,end);
        }else if (mLenth > start){
            mEditText.setSelection(start);
        }else {
            mEditText.setSelection(mLenth);
        }
    }
}
