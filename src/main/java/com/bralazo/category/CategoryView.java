/*
 * One cell of the category grid: an icon, a title and a small dot in the theme colour. bind fills
 * these from a CategoryItem and reads the category's enabled flag from CategoryPreferences to
 * decide whether the dot shows.
 */
package com.bralazo.category;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class CategoryView extends LinearLayout {

    private ImageView iconView;
    private ImageView tipsView;
    private TextView titleView;

    public CategoryView(Context context) {
        this(context, null);
    }

    public CategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        inflate(context, R.layout.category_view, this);
        iconView = (ImageView) findViewById(R.id.icon);
        tipsView = (ImageView) findViewById(R.id.tips);
        // The dot background is a gradient drawable tinted with the current theme colour and sized
        // to the dot_tips_size dimension.
        GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.tips_background_1);
        d.setColor(ThemeManager.getInstance().getTheme().getThemeColor());
        int size = getResources().getDimensionPixelOffset(R.dimen.dot_tips_size);
        // The cast requires the inflated layout to place the tips view inside a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipsView.getLayoutParams();
        params.width = size;
        params.height = size;
        tipsView.setLayoutParams(params);
        tipsView.setBackground(d);
        titleView = (TextView) findViewById(R.id.title);
        UiUtils.setBackgroundCompat(this, getResources().getDrawable(R.color.global_background_color));
    }

    public void bind(CategoryItem category) {
        if (TextUtils.isEmpty(category.name)) {
            // empty item for padding
            tipsView.setVisibility(GONE);
        } else {
            // A remote iconUrl takes precedence over a local iconRes. Items parsed from JSON carry
            // a URL, while the "all" item has only iconRes.
            if (category.iconUrl != null) {
                ImageLoader.loadHolderAvatar(getContext(), iconView, category.iconUrl);
            } else if (category.iconRes != 0) {
                iconView.setImageDrawable(getResources().getDrawable(category.iconRes));
            }
            titleView.setText(category.name);
            boolean state = CategoryPreferences.getInstance().isCategoryEnabled(getContext(), category.id);
            // The dot shows only for a tagged category whose flag is still on, and ids never
            // written count as on. The "all" item has a null tag, so it never shows the dot.
            if (!TextUtils.isEmpty(category.tag) && state) {
                tipsView.setVisibility(VISIBLE);
            } else {
                tipsView.setVisibility(GONE);
            }
        }
    }
}
