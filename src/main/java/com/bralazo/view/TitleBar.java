/*
 * Provides a themed title bar with a title, a left back area and a right area that shows either
 * text or an image, plus a tips badge. The constructor inflates the bar layout, applies the theme
 * colors and back icon, then reads optional XML attributes for the title and the visibility of
 * each side. Setters return the bar so calls can be chained, and a tap on the left area finishes
 * the hosting Activity until setOnLeftClickListener replaces that behavior.
 */
package com.bralazo.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralazo.cart.TipsView;
import com.bralazo.res.ResourceIds;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class TitleBar extends RelativeLayout implements View.OnClickListener {

    private TextView mTitle;

    private FrameLayout mRightContainer;
    private FrameLayout mBackContainer;

    private ImageView mBackImg;
    private ImageView mRightImg;

    private TextView mLeftText;

    private TextView mRightText;

    private TipsView mTipsView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init must run before the attributes are read, since setTitle and the visibility setters use
     * the views it finds.
     */
    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.TitleBar);
        // Index 0 holds the title, 1 and 2 the left and right visibility.
        String title = a.getString(0);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // -1 marks an absent attribute, so the layout's own visibility is kept; any other value
        // goes straight to setVisibility, e.g. 8 for GONE.
        int leftVisible = a.getInt(1, -1);
        if (leftVisible != -1) {
            setLeftVisible(leftVisible);
        }
        int rightVisible = a.getInt(2, -1);
        if (rightVisible != -1) {
            setRightVisible(rightVisible);
        }
        // Returns the TypedArray to the system; it must not be read after this.
        a.recycle();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.top_bar, this);
        mTitle = (TextView) findViewById(R.id.title);
        mBackContainer = (FrameLayout) findViewById(R.id.back);
        mBackImg = (ImageView) findViewById(R.id.back_img);
        mRightContainer = (FrameLayout) findViewById(R.id.share);
        mLeftText = (TextView) findViewById(R.id.left_text);
        mRightText = (TextView) findViewById(R.id.right_text);
        mRightImg = (ImageView) findViewById(R.id.share_image);
        mTipsView = (TipsView) findViewById(R.id.tips_view);

        mBackContainer.setOnClickListener(this);
        // Skipped when the layout has no back image; otherwise the icon comes from the current
        // theme.
        if (null != mBackImg) {
            ImageLoader.loadImageWithRes(getContext(), mBackImg, ThemeManager.getInstance().getTheme().getTitleBarBackIcon(), com.easemob.easeui.R.drawable.btn_back);
        }
        findViewById(R.id.rootview).setBackgroundColor(ThemeManager.getInstance().getTheme().getTitleBarBgColor());
        mTitle.setTextColor(ThemeManager.getInstance().getTheme().getTitleBarTextColor());
    }

    public TitleBar setTitle(int title) {
        mTitle.setText(title);
        return this;
    }

    public TitleBar setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    /**
     * The right side shows text or an image, never both: setting text shows the container and the
     * text and hides the image, and the image setters do the reverse.
     */
    public TitleBar setRightText(int text) {
        mRightText.setText(text);
        setRightVisible(VISIBLE);
        mRightText.setVisibility(VISIBLE);
        mRightImg.setVisibility(GONE);
        return this;
    }

    /**
     * The same swap on the left: the text replaces the back image, but the container's click
     * listener is unchanged, so the default back action still applies.
     */
    public TitleBar setLeftText(int text) {
        mLeftText.setText(text);
        setLeftVisible(VISIBLE);
        mLeftText.setVisibility(VISIBLE);
        mBackImg.setVisibility(GONE);
        return this;
    }

    public TitleBar setRightText(CharSequence text) {
        mRightText.setText(text);
        setRightVisible(VISIBLE);
        mRightText.setVisibility(VISIBLE);
        mRightImg.setVisibility(GONE);
        return this;
    }

    public TitleBar setRightTextBg(int resId) {
        mRightText.setBackgroundResource(resId);
        return this;
    }

    /**
     * Each argument goes through DensityUtils.dpToPx before use, so callers pass dp values.
     */
    public TitleBar setRightTextBgPadding(int left, int top, int right, int bottom) {
        mRightText.setPadding(DensityUtils.dpToPx(left), DensityUtils.dpToPx(top),
                DensityUtils.dpToPx(right), DensityUtils.dpToPx(bottom));
        return this;
    }

    public TitleBar setLeftImage(Drawable drawable) {
        mBackImg.setImageDrawable(drawable);
        return this;
    }

    public TitleBar setLeftImage(int resId) {
        mBackImg.setImageResource(resId);
        return this;
    }

    public TitleBar setRightImage(Drawable drawable) {
        mRightImg.setImageDrawable(drawable);
        setRightVisible(VISIBLE);
        mRightImg.setVisibility(VISIBLE);
        mRightText.setVisibility(GONE);
        return this;
    }

    public TitleBar setRightImage(int resId) {
        mRightImg.setImageResource(resId);
        setRightVisible(VISIBLE);
        mRightImg.setVisibility(VISIBLE);
        mRightText.setVisibility(GONE);
        return this;
    }

    /**
     * Replaces this bar as the left listener, so the default finish on back no longer runs.
     */
    public TitleBar setOnLeftClickListener(OnClickListener listener) {
        mBackContainer.setOnClickListener(listener);
        return this;
    }

    public TitleBar setOnRightClickListener(OnClickListener listener) {
        mRightContainer.setOnClickListener(listener);
        return this;
    }

    public View getRightContainer() {
        return mRightContainer;
    }

    public View getLeftContainer() {
        return mBackContainer;
    }

    /**
     * Takes a View visibility constant and applies it to the whole container, including its text
     * or image.
     */
    public TitleBar setLeftVisible(int visible) {
        mBackContainer.setVisibility(visible);
        return this;
    }

    public TitleBar setRightVisible(int visible) {
        mRightContainer.setVisibility(visible);
        return this;
    }

    public TitleBar setRightImageVisible(int visible) {
        // Changes only the image; unlike setRightImage it touches neither the text nor the
        // container.
        mRightImg.setVisibility(visible);
        return this;
    }

    public TitleBar setRightTextVisible(int visible) {
        mRightText.setVisibility(visible);
        return this;
    }

    public TipsView getTipsView() {
        return mTipsView;
    }

    public TitleBar setTipsType(TipsView.TipsType type) {
        mTipsView.setTipsType(type);
        return this;
    }

    /**
     * Takes a color resource id, which is resolved here, not a color value.
     */
    public TitleBar setTipsTextColor(int textColor) {
        mTipsView.setTextColor(getResources().getColor(textColor));
        return this;
    }

    public TitleBar setTipsBackground(int drawable) {
        mTipsView.setTipsBackground(drawable);
        return this;
    }

    public TitleBar setTipsKey(String key) {
        mTipsView.setTipsKey(key);
        return this;
    }

    public ImageView getRightImage() {
        return mRightImg;
    }

    public ImageView getLeftImage() {
        return mBackImg;
    }

    @Override
    public void onClick(View v) {
        // Only the back container is handled here, and the view's context must be an Activity for
        // finish to be reached.
        if (v == mBackContainer) {
            ((Activity) getContext()).finish();
        }
    }
}
