/*
 * Row view for a discover list. It holds a picture, a title, a subtitle, a HOT/new tag image, a
 * tips badge and a divider. Callers fill these either from resource ids or from a Notice through
 * bindView, which also keeps the Notice as the view tag. setDividerHeight sets the divider's
 * height and picks its color from that height.
 */
package com.bralazo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.Notice;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class DiscoverItemView extends RelativeLayout {

    private ImageView mPictureView;

    private TextView mTipsView;

    private ImageView mTagView;

    private TextView mTitleView;

    private TextView mSubTitleView;

    private View mDivider;

    private static final String TIPS_NEW = "NEW";

    private static final String TIPS_HOT = "HOT";

    public DiscoverItemView(Context context) {
        this(context, null);
    }

    public DiscoverItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so setupView runs once on every construction path.
     */
    public DiscoverItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context) {
        // The layout is inflated into this view itself, so the lookups below search this view's
        // own tree.
        inflate(context, R.layout.discover_item_view, this);
        mPictureView = (ImageView) findViewById(R.id.picture);
        mTipsView = (TextView) findViewById(R.id.tips);
        mTitleView = (TextView) findViewById(R.id.title);
        mSubTitleView = (TextView) findViewById(R.id.sub_title);
        mTagView = (ImageView) findViewById(R.id.tag);
        this.setBackgroundColor(getResources().getColor(R.color.global_background_color));
        mDivider = findViewById(R.id.custom_divider);
    }

    public void setPicture(int resId) {
        mPictureView.setImageDrawable(getResources().getDrawable(resId));
    }

    public void setTitle(int resId) {
        mTitleView.setText(resId);
    }

    public CharSequence getTitle() {
        return mTitleView.getText();
    }
    
    public void setSubTitle(int resId) {
        mSubTitleView.setText(resId);
    }

    public void showTips() {
        mTipsView.setVisibility(View.VISIBLE);
    }

    public void hidTips() {
        mTipsView.setVisibility(View.GONE);
    }
    
    /**
     * The Notice is kept as the view tag, so a click handler can read it back. The tips badge
     * shows only when notify is positive.
     */
    public void bindView(Notice notice){
        ImageLoader.loadHolderAvatar(getContext(), mPictureView, notice.icon);
        updateTags(notice.tag);
        mTitleView.setText(notice.title);
        mSubTitleView.setText(notice.desc);
        if(notice.notify > 0){
            showTips();
        }else{
            hidTips();
        }
        setTag(notice);
    }

    /**
     * A null or empty tag hides the tag image.
     */
    public void updateTags(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            // The tag is upper-cased, so "hot" in any case matches. Any other non-empty tag, not
            // only NEW, gets the new drawable.
            if (TIPS_HOT.equals(tag.toUpperCase())) {
                UiUtils.setBackgroundCompat(mTagView, getResources().getDrawable(R.drawable.ic_discover_hot));
            } else {
                UiUtils.setBackgroundCompat(mTagView, getResources().getDrawable(R.drawable.ic_discover_new));
            }
            mTagView.setVisibility(View.VISIBLE);
        } else {
            mTagView.setVisibility(View.GONE);
        }
    }
    
    /**
     * height is in dp. Exactly 0.5 selects the list divider color; any other value, including 1,
     * selects the gray color.
     */
    public void setDividerHeight(double height) {
        LayoutParams params = (LayoutParams) mDivider.getLayoutParams();
        params.height = DensityUtils.dpToPxDouble(height);
        if (height == 0.5) {
            mDivider.setBackgroundResource(R.color.list_divider);
        } else {
            mDivider.setBackgroundResource(R.color.global_gray_color);
        }
    }
    
    public void setDividerVisibility(int visibility) {
        mDivider.setVisibility(visibility);
    }
}
