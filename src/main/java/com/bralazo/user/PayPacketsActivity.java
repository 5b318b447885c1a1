/*
 * Lets the user pick a coupon for a purchase and returns the choice to the caller through
 * setResult. It builds on the list, exception view and pull-to-refresh handling of
 * MyPacketsActivity. initData reads the price, preset id and buy list, adds a "do not use" header
 * row and starts PacketsLoadTask. That task queries the available coupons for the current session
 * and fills PacketsAdapter. selectedPacket is shared: the adapter draws the checked row from it,
 * and selectPacket sets it and ends the activity.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.Coupon;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.ApiService.PagedResult;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.RedPacketsItemView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class PayPacketsActivity extends MyPacketsActivity {

	/**
	 * Purchase price sent with the coupon query; a value of 0 makes initViews finish the activity.
	 */
	private int price;

	/**
	 * Id of a coupon to preselect once results arrive; 0 means none.
	 */
	private int presetPacketId;

	private String buyList;

	private Coupon selectedPacket;

	/**
	 * Paging state and result holder passed to the coupon query. onQueryResult reads items and
	 * pendingItems from it after each call.
	 */
	private PagedResult packetsResult = new PagedResult();

	private PacketsAdapter packetsAdapter;

	private PacketsLoadTask loadTask;

	@Override
	protected void initData() {
		initViews();
		tabSelect.setVisibility(View.GONE);

		packetsAdapter = new PacketsAdapter();
		LinearLayout hintContainer = new LinearLayout(this);
		TextView hintView = new TextView(this);
		hintView.setText(R.string.happy_buy_do_not_use_packets);
		hintView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelOffset(R.dimen.normal_content_size_level_1));
		hintView.setGravity(Gravity.CENTER);
		hintView.setBackgroundDrawable(getResources().getDrawable(R.drawable.stroke_red_button));
		int hintHeight = getResources().getDimensionPixelOffset(R.dimen.do_not_use_packets_height);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, hintHeight);
		int vMargin = getResources().getDimensionPixelOffset(R.dimen.do_not_use_packets_margin_vertical);
		int hMargin = getResources().getDimensionPixelOffset(R.dimen.do_not_use_packets_margin_horizontal);
		layoutParams.setMargins(hMargin, vMargin, hMargin, vMargin);
		hintContainer.addView(hintView, layoutParams);
		hintContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the header returns RESULT_OK with no coupon extra, so the caller gets no
				// coupon.
				selectedPacket = null;
				selectPacket(null, null);
			}
		});
		((ListView) listView.getRefreshableView()).addHeaderView(hintContainer);

		listView.setAdapter(packetsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Only rows tagged with a Coupon count. The header row has no such tag and is
				// handled by its own listener.
				Object object = view.getTag();
				if (object instanceof Coupon) {
					selectPacket(view, (Coupon) object);
				}
			}
		});
		loadPackets(false);
	}

	@Override
	protected boolean needsRedPacketHint() {
		return true;
	}

	@Override
	protected void closeActivity() {
		// Back or close returns the current selection, so leaving without touching the list still
		// reports the preset or last-picked coupon.
		selectPacket(null, selectedPacket);
	}

	/**
	 * For a list row, a disabled coupon is ignored and a checked row is unchecked while the screen
	 * stays open. An unchecked row is checked and returned. With no view (the header or a close),
	 * the given packet, possibly null, is returned at once.
	 */
	private void selectPacket(View view, Coupon packet) {
		if (view instanceof RedPacketsItemView) {
			RedPacketsItemView itemView = (RedPacketsItemView) view;
			if (!itemView.isPacketEnable()) {
				return;
			} else if (itemView.isChecked()) {
				selectedPacket = null;
				itemView.bind(packet, true, true);
			} else {
				selectedPacket = packet;
				itemView.bind(packet, false, true);
			}
		}
		// Unchecking a list item only updates the view; the result is returned otherwise
		if ((view instanceof RedPacketsItemView) && selectedPacket == null) {
			return;
		}
		Intent intent = new Intent();
		if (packet != null) {
			// Leaving the extra out when packet is null is how the caller learns that no coupon
			// was chosen.
			intent.putExtra("couponlite", packet);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void initViews() {
		Intent intent = getIntent();
		if (intent != null) {
			price = intent.getIntExtra("price", 0);
			presetPacketId = intent.getIntExtra("id", 0);
			buyList = intent.getStringExtra("buy_list");
		}
		if (price == 0) {
			finish();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadPackets(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadPackets(true);
	}

	private void loadPackets(boolean loadNext) {
		// Cancelling the running task stops its onPostExecute, so an older response cannot
		// overwrite the results of the newer request.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (!loadNext) {
			// Pull-down restarts at page 0; pull-up leaves packetsResult's page as it is for the
			// next query.
			packetsResult.page = 0;
		}
		loadTask = new PacketsLoadTask(price);
		loadTask.execute();
	}

	private class PacketsAdapter extends BaseAdapter {

		/**
		 * Usable coupons, drawn enabled; the pending list in extraPackets follows them and is
		 * drawn disabled.
		 */
		private List<Coupon> packets = new ArrayList<Coupon>(0);

		private List<Coupon> extraPackets = new ArrayList<Coupon>(0);

		@Override
		public int getCount() {
			return packets.size() + extraPackets.size();
		}

		@Override
		public Object getItem(int position) {
			int normalCount = packets.size();
			// Positions past the usable list index into the pending list. For example, with 3
			// usable and 2 pending coupons, position 4 maps to extraPackets.get(1).
			return position < normalCount ? packets.get(position) : extraPackets.get(position - normalCount);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				itemView = new RedPacketsItemView(PayPacketsActivity.this);
			}
			Coupon packet = (Coupon) getItem(position);
			// Only rows from the usable list are bound as enabled.
			boolean enabled = position < packets.size();
			// The row is checked when its coupon id matches the selection, so the check mark
			// follows selectedPacket across recycled views.
			if (selectedPacket != null && selectedPacket.id == packet.id) {
				((RedPacketsItemView) itemView).bind(enabled, packet, true, needsRedPacketHint());
			} else {
				((RedPacketsItemView) itemView).bind(enabled, packet, false, needsRedPacketHint());
			}
			// The item click listener reads this tag to find the row's coupon.
			itemView.setTag(packet);
			return itemView;
		}
	}

	private class PacketsLoadTask extends AsyncTask<Void, Void, ApiResult> {

		int price;

		public PacketsLoadTask(int price) {
			this.price = price;
		}

		@Override
		protected void onPreExecute() {
			exceptionView.showLoading();
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return queryPackets(params);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onQueryResult(result);
		}

		protected ApiResult queryPackets(Void... params) {
			// Stays null when there is no session or its user or token is empty; onQueryResult
			// then only ends the refresh.
			ApiResult result = null;
			Credentials session = UserManager.getSession(PayPacketsActivity.this);
			if (session != null) {
				String user = session.getUser();
				String token = session.getToken();
				if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(token)) {
					result = ApiService.getAvailableCoupons(user, token, price, buyList, packetsResult);
				}
			}
			return result;
		}

		protected void onQueryResult(ApiResult result) {
			super.onPostExecute(result);
			exceptionView.showException();
			if (result != null && result.isSuccess()) {
				packetsAdapter.packets = packetsResult.items;
				packetsAdapter.extraPackets = packetsResult.pendingItems;
				// The preset is applied only while nothing is selected, so a reload keeps the
				// user's pick. If several items match, the last one wins.
				if (selectedPacket == null && packetsResult.items.size() > 0 && presetPacketId != 0) {
					for (Coupon item : packetsResult.items) {
						if (item.id == presetPacketId) {
							selectedPacket = item;
						}
					}
				}
				packetsAdapter.notifyDataSetChanged();
			} else if (result != null && result.isTokenExpired()) {
				UserManager.handleInvalidToken(PayPacketsActivity.this);
			}
			// The refresh indicator is stopped on success and on failure alike.
			if (listView != null) {
				listView.onRefreshComplete();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always goes through closeActivity, which returns the current selection and
			// finishes.
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
}
