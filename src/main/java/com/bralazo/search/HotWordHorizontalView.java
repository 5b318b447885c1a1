/*
 * Lays hot search words out in one horizontal row of styled TextViews that share a single click
 * listener. setWords reuses the TextViews already present and creates new ones only when there are
 * more words than views. Unused views stay pooled for later calls.
 */
package com.bralazo.search;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.millionaire.happybuy.R;
import com.bralazo.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class HotWordHorizontalView extends LinearLayout {

    /**
     * Pool of detached word views; it survives between setWords calls, so views not needed this
     * time are reused next time.
     */
    private List<TextView> wordViews = new ArrayList<TextView>();
    private int itemHeight;
    private int itemMargin;
    private int itemPadding;
    /**
     * Captured only when a view is created, so it must be set before the first setWords; existing
     * views keep the listener they were given.
     */
    private OnClickListener clickListener;

    public HotWordHorizontalView(Context context) {
        this(context, null);
    }

    public HotWordHorizontalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotWordHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        itemMargin = getResources().
                getDimensionPixelOffset(R.dimen.search_hot_word_margin);
        itemPadding = getResources().
                getDimensionPixelOffset(R.dimen.search_hot_word_padding);
        itemHeight = getResources().
                getDimensionPixelOffset(R.dimen.search_hot_word_height);
    }

    public void setHotWordClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    private TextView createWordView() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.
                WRAP_CONTENT, itemHeight);
        lp.rightMargin = itemMargin;

        TextView tv = new TextView(getContext());
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(itemPadding, 0, itemPadding, 0);
        tv.setFocusableInTouchMode(false);
        // This later gravity call replaces the CENTER_VERTICAL set above, so the text is centred
        // both ways.
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().
                getDimensionPixelSize(R.dimen.normal_content_size_level_6));
        tv.setTextColor(getResources().getColor(R.color.text_black_color));
        tv.setOnClickListener(clickListener);
        UiUtils.setBackgroundCompat(tv, getResources().
                getDrawable(R.drawable.solid_gray_10_f3));

        return tv;
    }

    public void setWords(List<String> words) {
        int count = getChildCount();
        TextView wordView;
        // Current children go back into the pool before the row is cleared, so each view is either
        // shown or pooled.
        for(int i = 0; i < count; i++){
            wordView = (TextView) getChildAt(i);
            wordViews.add(wordView);
        }
        removeAllViews();

        // Creates only the shortfall; for example, three pooled views and five words create two
        // more.
        if(wordViews.size() < words.size()) {
            for(int i= wordViews.size(); i < words.size(); i ++ ) {
                wordView = createWordView();
                wordViews.add(wordView);
            }
        }

        // Views are taken from the front of the pool in word order. words must be non-null, and an
        // empty list leaves the row empty.
        for(String word : words){
            wordView = wordViews.remove(0);
            wordView.setText(word);
            addView(wordView);
        }
    }
}
