/*
 * Dialog with an optional title, a message or a custom content view, and up to two buttons.
 * Setters mostly store values in fields, and initDialog applies them once during onCreate. Title,
 * title color, content view, button text and button backgrounds therefore take effect only if they
 * are set before the dialog is first created. The message, its gravity and both listeners are also
 * pushed to the views when those views already exist.
 */
package com.bralazo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class CustomDialog extends Dialog {

	private TextView mTitleView;
	private View mTitleDivider;
	private TextView mMessageView;
	private TextView mLeftButton;
	private TextView mRightButton;
	private View mMiddleStub;
	
	private String mTitle;
	private int mTitleColor;
	private String mLeftTitle;
	private String mRightTitle;
	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;
	private CharSequence mMessage;

	/**
	 * -1 means no background was set. Any other value is used as a resource id and also makes that
	 * button visible.
	 */
	private int mLeftBackgroundColorId = -1;
	private int mRightBackgroundColorId = -1;
	private int mMessageGravity = Gravity.CENTER;
	private View mContentView;
	private FrameLayout mContentContainer;
	
	public CustomDialog(Context context) {
		super(context, R.style.DialogTheme);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_dialog);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the window spans the full width and is
        // as tall as its content.
        getWindow().setLayout(-1, -2);
        initDialog();
    }
    
    private void initDialog() {
    	mTitleView = (TextView)findViewById(R.id.message_title);
    	mTitleDivider = findViewById(R.id.title_divider);
    	mMessageView= (TextView)findViewById(R.id.message);
    	mLeftButton= (TextView)findViewById(R.id.ok);
    	mRightButton= (TextView)findViewById(R.id.cancel);
    	// The right button is always themed here. A background set through
    	// setRightButtonBackground is applied later in this method and replaces it.
    	UiUtils.setBackgroundCompat(mRightButton, ThemeManager.getInstance().getTheme().createButtonStateDrawable());
    	mRightButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
    	
    	mMiddleStub = findViewById(R.id.middle_stub);

    	if(!TextUtils.isEmpty(mTitle)) {
    		mTitleView.setText(mTitle);
    		mTitleView.setVisibility(View.VISIBLE);
    		mTitleDivider.setVisibility(View.VISIBLE);
    	} else {
    		mTitleView.setVisibility(View.GONE);
    		mTitleDivider.setVisibility(View.GONE);
    	}
    	// A color of 0 keeps the layout's default title color.
    	if(mTitleColor != 0) {
    		mTitleView.setTextColor(mTitleColor);
    	}
    	
    	mContentContainer = (FrameLayout)findViewById(R.id.content_container);
    	// A custom content view replaces the message text, and mMessage and mMessageGravity are
    	// then ignored.
    	if(mContentView != null) {
    		mMessageView.setVisibility(View.GONE);
    		
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
    				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    		mContentContainer.addView(mContentView, params);
    	} else {
	    	mMessageView.setText(mMessage);
	    	mMessageView.setGravity(mMessageGravity);
    	}
    	mRightButton.setOnClickListener(mRightClickListener);

    	boolean hasLeftButton = false;
    	boolean hasRightButton = false;
    	// The left button is shown if any one of text, listener or background was set. With none
    	// of them it is removed from the layout.
    	if(!TextUtils.isEmpty(mLeftTitle)) {
    		hasLeftButton = true;
    		mLeftButton.setText(mLeftTitle);
    	}
    	if(mLeftClickListener != null) {
    		hasLeftButton = true;
    		mLeftButton.setOnClickListener(mLeftClickListener);
    	}
    	if(mLeftBackgroundColorId != -1) {
    		hasLeftButton = true;
    		mLeftButton.setBackgroundResource(mLeftBackgroundColorId);
    	}
    	
    	if(hasLeftButton) {
    		mLeftButton.setVisibility(View.VISIBLE);
    	} else {
    		mLeftButton.setVisibility(View.GONE);
    	}
    	
    	if(!TextUtils.isEmpty(mRightTitle)) {
    		hasRightButton = true;
    		mRightButton.setText(mRightTitle);
    	}
    	if(mRightClickListener != null) {
    		hasRightButton = true;
    		mRightButton.setOnClickListener(mRightClickListener);
    	}
    	if(mRightBackgroundColorId != -1) {
    		hasRightButton = true;
    		mRightButton.setBackgroundResource(mRightBackgroundColorId);
    	}

    	if(hasRightButton) {
    		mRightButton.setVisibility(View.VISIBLE);
    	} else {
    		mRightButton.setVisibility(View.GONE);
    	}
    	
    	// The middle stub shows only when both buttons are visible, presumably as the separator
    	// between them.
    	if(hasLeftButton && hasRightButton) {
    		mMiddleStub.setVisibility(View.VISIBLE);
    	} else {
    		mMiddleStub.setVisibility(View.GONE);
    	}
    }
    
    public void setCustomContentView(View contentView) {
    	mContentView = contentView;
    }
    
	public void setMessageTitleColor(int color) {
		mTitleColor = color;
	}
	
	public void setMessageTitle(int resid) {
		setMessageTitle(getContext().getResources().getString(resid));
	}

	public void setMessageTitle(String title) {
		mTitle = title;
	}
	
	public void setMessage(int resid) {
		setMessage(getContext().getResources().getString(resid));
	}
	
	public void setMessage(CharSequence message) {
		if (this.mMessageView != null) {
			this.mMessageView.setText(message);
		}
		// The message is stored as well, so a value set before onCreate is applied by initDialog.
		mMessage = message;
	}
	
	public void setMessageGravity(int gravity) {
		if (this.mMessageView != null) {
			this.mMessageView.setGravity(gravity);
		}
		mMessageGravity = gravity;
	}
	
	public void setLeftListener(View.OnClickListener okListener) {
		mLeftClickListener = okListener;
		if(mLeftButton != null) {
			mLeftButton.setOnClickListener(okListener);
		}
	}
	
	public void setRightListener(View.OnClickListener cancelListener) {
		mRightClickListener = cancelListener;
		if(mRightButton != null) {
			mRightButton.setOnClickListener(cancelListener);
		}
	}

	public void setLeftButtonText(int resid) {
		mLeftTitle = getContext().getResources().getString(resid);
	}
	
	public void setRightButtonText(int resid) {
		mRightTitle = getContext().getResources().getString(resid);
	}
	
	public void setLeftButtonBackground(int backgroundId) {
		mLeftBackgroundColorId = backgroundId;
	}
	
	public void setRightButtonBackground(int backgroundId) {
		mRightBackgroundColorId = backgroundId;
	}
}
