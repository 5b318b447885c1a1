/*
 * Builds a horizontal tab bar from a list of tab entries and reports taps on it. loadTabConfig
 * supplies the list. It comes from a stored JSON array when QuickEntryStore.isPassAppStore returns
 * true, and from the bundled asset otherwise or when that array yields nothing. init turns each
 * entry into an equally weighted cell whose view id is its list position plus START_ITEM_ID. A tap
 * selects that cell, logs a stats event, forwards the id to the listener and reports the tag at
 * that position. The static lookups reload the configuration on each call, so they agree with the
 * built bar only while the stored configuration is unchanged.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.cart.TipsView;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.EventReporter;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.StreamUtils;
import com.millionaire.happybuy.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BottomBarView extends LinearLayout implements View.OnClickListener {
	/**
	 * Offset added to a tab's list position to form its view id. With 0 the id equals the
	 * position, and both setSelect and getFragmentName(View) treat an id or index as a child or
	 * list position.
	 */
	public static final int START_ITEM_ID = 0;
	public static final int ITEM_COUNT = 5;

	/**
	 * Receives the id of each tapped cell. While it is null, taps still update selection and
	 * reporting.
	 */
	private OnBottomBarItemClickListener mListener;

	public BottomBarView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Adds one cell per configured entry in list order, so child position i holds the entry whose
	 * index is i.
	 */
	private void init(Context context) {
		setOrientation(HORIZONTAL);
		List<TabItem> items = loadTabConfig(context);
		for (TabItem item:items) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// MATCH_PARENT width combined with weight 1 gives every cell an equal share of the
			// bar's width.
			layoutParams.weight = 1;
			View view = createItem(context, item);
			if (view != null) {
				// The id doubles as the tab position: onClick passes it to the listener and
				// getFragmentName(View) uses it to find the tag.
				view.setId(item.index + START_ITEM_ID);
			}
			view.setOnClickListener(this);

			// defalut checking first item
			if (item.index == START_ITEM_ID) {
				view.setSelected(true);
			}

			// Each cell is added with its own LayoutParams instance, created fresh on every pass
			// of the loop.
			addView(view, layoutParams);
		}
	}

	/**
	 * Builds one cell: a FrameLayout holding a centred TextView with its icon above the title,
	 * plus a badge for each recognised tag. The tag picks a bundled fallback drawable, the theme's
	 * icon URLs and a badge key and type. An unrecognised tag keeps drawable 0, takes no URLs from
	 * the theme and gets no badge.
	 */
	private View createItem(Context context, TabItem item) {
		FrameLayout frameLayout = new FrameLayout(context);
		TextView textView = new TextView(context);

		String title = item.title;
		int index = item.index;
		String tipsKey = null;
		TipsView.TipsType type = TipsView.TipsType.NONE;
		// 0 means no bundled icon. getDrawable on it throws NotFoundException, which is caught
		// below and leaves d null.
		int drawable = 0;
		String normalUrl = null;
		String pressUrl = null;
		ThemeConfig theme = ThemeManager.getInstance().getTheme();

		// Theme URLs are read only when a theme exists. Empty ones fall back to the icons from the
		// tab entry after the chain.
		if (TextUtils.equals(item.tag, "main")) {
			drawable = R.drawable.tab_home;
			if (theme != null) {
				normalUrl  = theme.getMainIconNormal();
				pressUrl = theme.getMainIconPress();
			}
			tipsKey = "buy";
		} else if (TextUtils.equals(item.tag, "auction")) {
			drawable = R.drawable.tab_auction;
			if (theme != null) {
				normalUrl  = theme.getAuctionIconNormal();
				pressUrl = theme.getAuctionIconPress();
			}
			tipsKey = "auction";
		} else if (TextUtils.equals(item.tag, "bidding")) {
			drawable = R.drawable.tab_bidding;
			if (theme != null) {
				normalUrl  = theme.getBiddingIconNormal();
				pressUrl = theme.getBiddingIconPress();
			}
			tipsKey = "bidding";
			// bidding and discovery show a plain red dot, lottery, cart and gamecity use DIGEST,
			// and the remaining tags keep NONE.
			type = TipsView.TipsType.RED_DOT;
		} else if (TextUtils.equals(item.tag, "lottery")) {
			drawable = R.drawable.tab_lottery;
			if (theme != null) {
				normalUrl  = theme.getLotteryIconNormal();
				pressUrl = theme.getLotteryIconPress();
			}
			tipsKey = "lottery";
			type = TipsView.TipsType.DIGEST;
		} else if (TextUtils
				.equals(item.tag, "my")) {
			drawable = R.drawable.tab_user;
			if (theme != null) {
				normalUrl  = theme.getMyIconNormal();
				pressUrl = theme.getMyIconPress();
			}
			tipsKey = "my";
		} else if (TextUtils
				.equals(item.tag, "draw")) {
			// Reveal
			drawable = R.drawable.tab_announced;
			if (theme != null) {
				normalUrl  = theme.getDrawIconNormal();
				pressUrl = theme.getDrawIconPress();
			}
			tipsKey = "reveal";
		} else if (TextUtils
				.equals(item.tag, "discovery")) {
			drawable = R.drawable.tab_discover;
			if (theme != null) {
				normalUrl  = theme.getDiscoverIconNormal();
				pressUrl = theme.getDiscoverIconPress();
			}
			tipsKey = "discover";
			type = TipsView.TipsType.RED_DOT;
		} else if (TextUtils
				.equals(item.tag, "cart")) {
			drawable = R.drawable.btn_cart;
			if (theme != null) {
				normalUrl  = theme.getCartIconNormal();
				pressUrl = theme.getCartIconPress();
			}
			tipsKey = "cart";
			type = TipsView.TipsType.DIGEST;
		} else if (TextUtils.equals(item.tag, "gamecity")) {
			drawable = R.drawable.tab_gamecity;
			if (theme != null) {
				normalUrl = theme.getGamecityIconNormal();
				pressUrl = theme.getGamecityIconPress();
			}
			tipsKey = "gamecity";
			type = TipsView.TipsType.DIGEST;
		}

		// Theme icons take precedence. For example, with no theme or an empty theme URL, the
		// entry's own normal URL from the JSON is used instead.
		if (TextUtils.isEmpty(normalUrl)) {
			normalUrl = item.normalIcon;
		}

		if (TextUtils.isEmpty(pressUrl)) {
			pressUrl = item.pressIcon;
		}

		Drawable d;
		try {
			d = getResources().getDrawable(drawable);
		} catch (Resources.NotFoundException e) {
			d = null;
		}

		// With a theme, both URLs and the bundled drawable go to loadStateImage. Without one, only
		// the bundled drawable is placed above the text.
		if (theme != null) {
			theme.loadStateImage(textView, normalUrl, pressUrl, d);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		}

		// The same dimension sets the icon-to-text gap and, halved, the text's top margin inside
		// the cell.
		int margin = getResources().getDimensionPixelOffset(
				R.dimen.bottom_text_image_padding);
		textView.setCompoundDrawablePadding(margin);
		textView.setText(title);
		// COMPLEX_UNIT_PX is used because getDimension already returns pixels; passing the value
		// as sp would scale it a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.normal_content_size_level_4));

		if (theme != null) {
			textView.setTextColor(theme.createTabTextColorList());
		}
		textView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = margin / 2;
		params.gravity = Gravity.CENTER;
		// The text is added first, so the badge added after it draws on top of it within the
		// FrameLayout.
		frameLayout.addView(textView, params);

		// A badge is added only when one of the branches above set a key. It starts GONE.
		if (!TextUtils.isEmpty(tipsKey)) {
			TipsView tipsView = new TipsView(context);
			FrameLayout.LayoutParams tipsParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tipsParams.gravity = Gravity.CENTER;
			// With centre gravity, the left margin shifts the badge right of the cell centre and
			// the bottom margin shifts it up.
			tipsParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.bottom_tips_margin_left);
			tipsParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.bottom_tips_margin_bottom);
			tipsView.setBackgroundResource(R.drawable.tips_background_1);
			frameLayout.addView(tipsView, tipsParams);
			tipsView.setTextColor(getResources().getColor(R.color.white));
			tipsView.setTipsType(type);
			tipsView.setVisibility(View.GONE);
			tipsView.setTipsKey(tipsKey);
		}

		return frameLayout;
	}

	public void setOnItemClickerListener(OnBottomBarItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Clears selection on every child and reselects the one equal to selected. When selected is a
	 * child of this bar, exactly one cell ends up selected.
	 */
	private void updateState(View selected) {
		int count = getChildCount();
		for (int i=0; i<count; i++) {
			View view = getChildAt(i);
			view.setSelected(false);
			if (selected.equals(view)) {
				selected.setSelected(true);
			}
		}
	}

	/**
	 * Selects the child at position START_ITEM_ID + index and clears the rest, without notifying
	 * the listener or reporting. An index past the last child leaves none selected.
	 */
	public void setSelect(int index) {
		int id = START_ITEM_ID + index;
		int count = getChildCount();
		for (int i=0; i<count; i++) {
			View view = getChildAt(i);
			view.setSelected(i == id);
		}
	}

	/**
	 * Order of steps: log the event, update selection, notify the listener, then report the tag
	 * for the clicked position.
	 */
	@Override
	public void onClick(View v) {
		// report
		HashMap<String, String> map = new HashMap<String, String>();
		// __ct__ carries the tab position as text. With START_ITEM_ID 0 it equals the id, so the
		// third cell reports "2".
		map.put("__ct__", String.valueOf(v.getId() + START_ITEM_ID));
		StatsTracker.logEventWithParams(getContext(), "Main_BottomBar_Item_Click", map);
		updateState(v);
		if (mListener != null) {
			mListener.onItemClick(v.getId());
		}
		EventReporter.reportFragmentClick(getContext(), getFragmentName(v));
	}

	/**
	 * Receives the view id, which equals the tab's list position, of each tapped cell.
	 */
	public interface OnBottomBarItemClickListener {
		public void onItemClick(int id);
	}

	/**
	 * Returns the tag of the entry at index in a freshly loaded list. It returns "error" when
	 * index is at or past the end, for example index 5 with four entries.
	 */
	public static String getFragmentName(Context context, int index) {
		List<TabItem> items = loadTabConfig(context);
		if (index < items.size()) {
			TabItem item = items.get(index);
			return item.tag;
		}
		return "error";
	}

	/**
	 * Uses the view's id as the list index, which matches cells created by init.
	 */
	public static String getFragmentName(View view) {
		return getFragmentName(view.getContext(), view.getId());
	}

	/**
	 * Returns the position of the first entry whose tag equals tag. When no entry matches, the
	 * result is 0, the same as the first tab.
	 */
	public static int getPageIndex(Context context, String tag) {
		int index = 0;
		List<TabItem> list = loadTabConfig(context);
		for (int i=0; i<list.size();i++) {
			TabItem item = list.get(i);
			if (TextUtils.equals(tag, item.tag)) {
				index = i;
				return i;
			}
		}
		return index;
	}

	public static int getMainIndex(Context context) {
		return getPageIndex(context, "main");
	}

	public static int getAuctionIndex(Context context) {
		return getPageIndex(context, "auction");
	}

	public static int getBiddingIndex(Context context) {
		return getPageIndex(context, "bidding");
	}

	/**
	 * The reveal tab is configured under the tag draw.
	 */
	public static int getRevealIndex(Context context) {
		return getPageIndex(context, "draw");
	}

	/**
	 * The mine tab is configured under the tag my.
	 */
	public static int getMineIndex(Context context) {
		return getPageIndex(context, "my");
	}

	/**
	 * Each stored JSON object becomes a TabItem whose index is its array position. view_title
	 * falls back to title when it is empty.
	 */
	public static List<TabItem> loadTabConfig(Context context) {
		String jsonString = AppPreferences.getHomeTabViewConfig(context);

		boolean pass = QuickEntryStore.isPassAppStore(context);

		List<TabItem> list = new ArrayList<TabItem>();

		if (pass) {
			try {
				// A parse failure, such as an invalid string or a non-object entry, is swallowed.
				// Entries parsed before the failure stay in the list.
				JSONArray jsonArray = new JSONArray(jsonString);
				if (jsonArray != null) {
					int length = jsonArray.length();
					for (int i=0; i<length; i++) {
						JSONObject item = jsonArray.getJSONObject(i);

						String title = item.optString("title");
						String viewTitle = item.optString("view_title");
						if (TextUtils.isEmpty(viewTitle)) {
							viewTitle = title;
						}
						String key = item.optString("key");
						String normal = item.optString("normal");
						String press = item.optString("press");

						TabItem tabItem = new TabItem();
						tabItem.title = title;
						tabItem.viewTitle = viewTitle;
						tabItem.tag = key;
						tabItem.index = i;
						tabItem.normalIcon = normal;
						tabItem.pressIcon = press;
						tabItem.url = item.optString("url");

						list.add(tabItem);
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}

		// An empty result, whether the gate was closed or the stored array had no usable entries,
		// falls back to the bundled preset.
		if (list == null || list.isEmpty()) {
			list = loadPresetTabItems(context);
		}

		return list;
	}

	/**
	 * Parses the asset preset_main_tab_view with the same keys as the stored config except url,
	 * which stays null. On a read or parse failure it returns null.
	 */
	private static List<TabItem> loadPresetTabItems(Context context) {
		try {
			InputStream is = context.getAssets().open("preset_main_tab_view");
			String jsonString = StreamUtils.readString(is);
			JSONArray jsonArray = new JSONArray(jsonString);
			if (jsonArray != null) {
				List<TabItem> items = new ArrayList<TabItem>();
				int size = jsonArray.length();
				for (int i=0 ;i<size; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					String title = item.optString("title");
					String viewTitle = item.optString("view_title");
					if (TextUtils.isEmpty(viewTitle)) {
						viewTitle = title;
					}
					String key = item.optString("key");
					String normal = item.optString("normal");
					String press = item.optString("press");

					TabItem tabItem = new TabItem();
					tabItem.title = title;
					tabItem.viewTitle = viewTitle;
					tabItem.tag = key;
					tabItem.index = i;
					tabItem.normalIcon = normal;
					tabItem.pressIcon = press;

					items.add(tabItem);
				}
				return items;
			}
		} catch (Exception e) {
			// ignore
		}

		return null;
	}

	/**
	 * Holder for one tab entry. tag selects the icons and badge in createItem, and index is the
	 * entry's position in the list it came from.
	 */
	public static class TabItem {
		public String title;
		public String viewTitle;
		public String tag;
		public int index;
		public String normalIcon;
		public String pressIcon;
		public String url;
	}
}
