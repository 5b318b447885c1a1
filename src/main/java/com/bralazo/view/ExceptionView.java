/*
 * Overlay that switches between a loading state and an error state. showException first checks
 * connectivity. With no network it shows a reload message, image and button; otherwise it calls
 * the ViewInitialize callback's setEmptyView and, if a suggestion list was added and this view is
 * visible, loads that list. A button click is routed by the last recorded status. Setters return
 * this so calls can be chained, and addExceptionView attaches a new instance that fills its
 * parent.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.BitmapUtils;
import com.bralazo.util.NetworkUtils;
import com.millionaire.happybuy.R;

public class ExceptionView extends RelativeLayout implements View.OnClickListener {

    private ViewInitialize mViewInitialize;

    private ImageView mExceptionImage;

    private TextView mExceptionText;

    private Button mExceptionButton;

    
    private RelativeLayout mLoadingLayout;
    private LinearLayout mExceptionLayout;
    
    private SuggestListView mSuggestListView;

    /**
     * Status codes that showException records so onClick can pick the button action.
     */
    static final int NO_NETWORAK = 0xFF;

    static final int OTHER_EXCEPTION = 0x100;

    /**
     * Starts as OTHER_EXCEPTION, so a click before any showException call goes to onEmptyClick.
     */
    private int mStatus = OTHER_EXCEPTION;

    public ExceptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ExceptionView(Context context) {
        this(context, null);
    }

    public ExceptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public static ExceptionView addExceptionView(ViewGroup parent) {
        Context context = parent.getContext();
        ExceptionView exceptionView = new ExceptionView(context);
        parent.addView(exceptionView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return exceptionView;
    }

    private void init(Context context) {
        View.inflate(this.getContext(), R.layout.exception_view, this);
        mExceptionImage = (ImageView) this.findViewById(R.id.exception_view_image);
        mExceptionText = (TextView) this.findViewById(R.id.exception_view_text);
        mExceptionButton = (Button) this.findViewById(R.id.exception_button);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.my_loading_layout);
        mExceptionLayout = (LinearLayout) findViewById(R.id.my_exception_layout);

        mExceptionButton.setOnClickListener(this);
        ThemeConfig.applyTextViewTheme(mExceptionButton);
        mExceptionButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
    }

    public ExceptionView setMessage(CharSequence text) {
        mExceptionText.setText(text);
        return this;
    }

    public ExceptionView setMessage(int resId) {
        mExceptionText.setText(this.getResources().getString(resId));
        return this;
    }

    public ExceptionView setImageView(int resId) {
        // The image is set by the BitmapLoadTask, not directly in this method.
        new BitmapUtils.BitmapLoadTask(mExceptionImage, getContext()).execute(resId);
        return this;
    }

    public ExceptionView setButtonText(CharSequence text) {
        mExceptionButton.setText(text);
        return this;
    }

    public ExceptionView setButtonText(int resId) {
        mExceptionButton.setText(this.getResources().getString(resId));
        return this;
    }

    public ExceptionView setViewInitialize(ViewInitialize viewInitialize) {
        mViewInitialize = viewInitialize;
        return this;
    }
    
    public void showLoading(){
        mLoadingLayout.setVisibility(View.VISIBLE);
        mExceptionLayout.setVisibility(View.GONE);
    }

    public void showException() {
        showException(true);
    }

    /**
     * Passing false skips the connectivity test and always takes the other-exception path.
     */
    public void showException(boolean checkNetwork) {
        mLoadingLayout.setVisibility(View.GONE);
        mExceptionLayout.setVisibility(View.VISIBLE);
        if(checkNetwork && !isNetworkConnected()){
            mStatus = NO_NETWORAK;
            setMessage(R.string.happy_buy_no_network);
            setButtonText(R.string.happy_buy_reload);
            setImageView(R.drawable.network_error_icon);
        }else{
            // Message, image and button text are left as they were in this branch; only the
            // callback and the suggestion list run.
            mStatus = OTHER_EXCEPTION;
            if(mViewInitialize != null)
                mViewInitialize.setEmptyView();
            if(mSuggestListView != null && getVisibility() == VISIBLE){
                mSuggestListView.loadData();
            }
        }
    }
    
    private boolean isNetworkConnected(){
        return NetworkUtils.isNetworkConnected(getContext());
    }
    
    @Override
    public void onClick(View v){
        if(mExceptionButton == v){
            if(mStatus == NO_NETWORAK){
                // While still offline a tap does nothing, so reload is attempted only once the
                // network is back.
                if(mViewInitialize != null && isNetworkConnected()){
                    mViewInitialize.onReloadClick();
                }
            }else{
                if(mViewInitialize != null)
                    mViewInitialize.onEmptyClick();
            }
        }
    }

    public void setButtonVisibility(int visibility) {
        if (mExceptionButton != null) {
            mExceptionButton.setVisibility(visibility);
        }
    }
    
    /**
     * Only the first call creates and adds the list. Later calls, even with a different type,
     * change nothing.
     */
    public void addSuggestView(SuggestListView.SuggestType type){
        if(mSuggestListView == null){
            mSuggestListView = new SuggestListView(getContext());
            mExceptionLayout.addView(mSuggestListView);
            mSuggestListView.setSuggestType(type);
        }
    }

    /**
     * Host callbacks: setEmptyView on a non-network error, onReloadClick and onEmptyClick from the
     * button.
     */
    public static interface ViewInitialize {

        void setEmptyView();

        void onReloadClick();
        
        void onEmptyClick();

    }
}
