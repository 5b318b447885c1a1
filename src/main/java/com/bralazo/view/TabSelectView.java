package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.bralazo.util.DensityUtils;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equal-width text tabs. The selected tab's text and the bar under it take the theme
 * colour. Tapping a tab reports onClick and then selects it; select(int) reports onSelect every
 * time, also for the tab that is already selected.
 */
public class TabSelectView extends LinearLayout implements View.OnClickListener {

    public interface OnItemSelectListener {
        void onSelect(int index);

        void onClick(int index);
    }

    private LinearLayout itemsLayout;
    private View divider;
    private List<TextView> titles = new ArrayList<TextView>();
    private List<View> indicators = new ArrayList<View>();
    private int currentIndex = -1;
    private float textSize;
    private float selectedTextSize;
    private OnItemSelectListener listener;

    public TabSelectView(Context context) {
        this(context, null);
    }

    public TabSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(HORIZONTAL);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.list_divider));
        divider.setVisibility(GONE);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.tab_select_height));
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void initItemWithThemeColor(int[] titleRes) {
        initItems(titleRes, 0f, 0f);
    }

    /**
     * textSizeRes is the size of the other tabs' text, selectedTextSizeRes that of the selected
     * tab.
     */
    public void initItemWithThemeColor(int[] titleRes, int textSizeRes, int selectedTextSizeRes) {
        initItems(titleRes, getResources().getDimension(textSizeRes),
                getResources().getDimension(selectedTextSizeRes));
    }

    private void initItems(int[] titleRes, float size, float selectedSize) {
        textSize = size;
        selectedTextSize = selectedSize;
        itemsLayout.removeAllViews();
        titles.clear();
        indicators.clear();
        currentIndex = -1;
        int themeColor = ThemeManager.getInstance().getTheme().getThemeColor();
        for (int i = 0; i < titleRes.length; i++) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setTag(i);
            item.setOnClickListener(this);
            TextView title = new TextView(getContext());
            title.setText(titleRes[i]);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(ThemeManager.getInstance().getTheme().createSelectedTextColorList());
            if (size > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            item.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            View indicator = new View(getContext());
            indicator.setBackgroundColor(themeColor);
            indicator.setVisibility(INVISIBLE);
            item.addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(2)));
            itemsLayout.addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            titles.add(title);
            indicators.add(indicator);
        }
    }

    public void select(int index) {
        if (index < 0 || index >= titles.size()) {
            return;
        }
        currentIndex = index;
        for (int i = 0; i < titles.size(); i++) {
            boolean selected = i == index;
            TextView title = titles.get(i);
            title.setSelected(selected);
            if (textSize > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectedTextSize : textSize);
            }
            indicators.get(i).setVisibility(selected ? VISIBLE : INVISIBLE);
        }
        if (listener != null) {
            listener.onSelect(index);
        }
    }

    /**
     * -1 until a tab has been selected.
     */
    public int getCurrentSelectIndex() {
        return currentIndex;
    }

    /**
     * Shows or hides the line under the tabs.
     */
    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }

    public void updateTitle(int index, String title) {
        if (index >= 0 && index < titles.size()) {
            titles.get(index).setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (listener != null) {
            listener.onClick(index);
        }
        select(index);
    }
}
