/*
 * Draws a small badge showing a themed dot, a themed circle with text over it, or text alone, and
 * registers with TipsManager under a key. Both child views sit centred in the frame, and the whole
 * view starts hidden and stays so until its visibility is changed from outside this class.
 * setTipsType picks which children show, and setTipsValue fills the text.
 */
package com.bralazo.cart;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.theme.ThemeManager;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class TipsView extends FrameLayout {

	public enum TipsType {
		NONE, RED_DOT, DIGEST, TEXT
	}

	private ImageView iconView;
	private TextView textView;
	private OnSelectListener selectListener;
	private String tipsKey;
	private TipsType tipsType;

	public TipsView(Context context) {
		this(context, null);
	}

	public TipsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TipsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		iconView = new ImageView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(iconView, params);
		textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tips_text_size));
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;
		addView(textView, params2);
		setVisibility(GONE);
	}

	/**
	 * Repeating the current type does nothing. NONE changes no child views, so whatever the
	 * previous type showed stays visible.
	 */
	public void setTipsType(TipsType tipsType) {
		if (this.tipsType != tipsType) {
			this.tipsType = tipsType;
		} else {
			return;
		}
		if (tipsType == TipsType.RED_DOT) {
			// The dot background is tinted with the current theme colour each time this type is
			// chosen.
			GradientDrawable background = (GradientDrawable)getResources().getDrawable(R.drawable.tips_background_1);
			background.setColor(ThemeManager.getInstance().getTheme().getThemeColor());
			int size = getResources().getDimensionPixelOffset(R.dimen.dot_tips_size);
			FrameLayout.LayoutParams itemLayoutParams = (FrameLayout.LayoutParams)iconView.getLayoutParams();
			itemLayoutParams.width = size;
			itemLayoutParams.height = size;
			updateViewLayout(iconView, itemLayoutParams);
			UiUtils.setBackgroundCompat(iconView, background);
			iconView.setVisibility(VISIBLE);
			textView.setVisibility(GONE);
		} else if (tipsType == TipsType.DIGEST) {
			int size2 = getResources().getDimensionPixelOffset(R.dimen.tips_size_1);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)iconView.getLayoutParams();
			layoutParams.width = size2;
			layoutParams.height = size2;
			// The circle is set from the resource and then tinted through the view's own
			// background, with the text shown over it.
			iconView.setBackgroundResource(R.drawable.tips_background_1);
			GradientDrawable background = (GradientDrawable)iconView.getBackground();
			background.setColor(ThemeManager.getInstance().getTheme().getThemeColor());
			updateViewLayout(iconView, layoutParams);
			iconView.setVisibility(VISIBLE);
			textView.setVisibility(VISIBLE);
		} else if (tipsType == TipsType.TEXT) {
			iconView.setVisibility(GONE);
			textView.setVisibility(VISIBLE);
		}
	}

	public void setTipsBackground(int id) {
		iconView.setBackgroundResource(id);
	}

	public void setTipsTextSize(int unit, int size) {
		textView.setTextSize(unit, size);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	/**
	 * The value is parsed as HTML, and null or empty clears the text.
	 */
	public void setTipsValue(String digest) {
		if (!TextUtils.isEmpty(digest)) {
			textView.setText(Html.fromHtml(digest));
		} else {
			textView.setText(null);
		}
	}

	/**
	 * Unregisters the old registration only if a key was set, so the first call just registers.
	 */
	public void setTipsKey(String key) {
		TipsManager manager = TipsManager.getInstance();
		if (!TextUtils.isEmpty(tipsKey)) {
			manager.unregister(this);
		}
		tipsKey = key;
		manager.register(this);
	}

	public String getTipsKey() {
		return tipsKey;
	}

	/**
	 * Every selection change, including one to the same state, is passed on to the listener.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selectListener != null) {
			selectListener.onSelect(this, selected);
		}
	}

	public void setOnSelectListener(OnSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	public interface OnSelectListener {
		public void onSelect(TipsView view, boolean selected);
	}

}
