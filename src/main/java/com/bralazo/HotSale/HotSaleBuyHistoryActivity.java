/*
 * Shows a paged list of hot-sale purchase records with pull-down reload and pull-up paging. Each
 * load goes through HotSaleApi with this activity as the callback. Page 1 replaces the shared list
 * and later pages are appended to it, and that list backs the adapter. An empty view takes the
 * list's place when it has no rows.
 */
package com.bralazo.HotSale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.api.hotsale.HotSaleApi;
import com.api.hotsale.HotSaleItem;
import com.bralazo.MainActivity;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class HotSaleBuyHistoryActivity extends Activity implements HotSaleApi.ListCallback {

	private ExceptionView emptyView;
	private PullToRefreshListView listView;
	private HotSaleRecentAdapter adapter;

	private int currentPage;
	private List<HotSaleItem> hotSaleGoods = new ArrayList<HotSaleItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotsale_history_activity_layout);

		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		// Must run before setAdapter, since refreshList is what creates the adapter on its first
		// call.
		refreshList();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 加载第一页
				loadPage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 加载下一页
				loadPage(currentPage + 1);
			}
		});

		initEmptyView();

		// 立即加载第一页
		loadPage(1);
	}

	private void initEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);

		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

			// 在这个方法中设置空界面的显示与消息
			@Override
			public void setEmptyView() {

				// 设置自定义消息内容
				emptyView.setMessage(R.string.happy_buy_no_last_hot_sale_goods_data);
				emptyView.setButtonText("立即购买");
				emptyView.setButtonVisibility(View.GONE);
				emptyView.setImageView(R.drawable.my_activitys_empty_icon);
			}

			@Override
			public void onReloadClick() {
				// 加载第一页
				loadPage(1);
			}

			@Override
			public void onEmptyClick() {
				// Opens the main screen at the index BottomBarView reports, with extra_order 5.
				Intent intent = new Intent(HotSaleBuyHistoryActivity.this, MainActivity.class);
				intent.putExtra("extra_index", BottomBarView.getMainIndex(HotSaleBuyHistoryActivity.this));
				intent.putExtra("extra_order", 5);
				startActivity(intent);
			}
		});

		if (listView != null) {
			listView.setEmptyView(emptyView);
		}
	}

	private void loadPage(int page) {
		HotSaleApi.getInstance().loadRecordList(this, page, this);
	}

	@Override
	public void onHotSaleListLoadComplete(int status, int page, List<HotSaleItem> data) {
		if (listView != null) {
			listView.onRefreshComplete();
		}

		if (emptyView != null) {
			emptyView.showException();
		}

		// A null or empty page returns before currentPage changes, so the next pull-up asks for
		// the same page again: with currentPage 2, an empty page 3 leaves it at 2 and the
		// following pull requests 3 again.
		if (null == data || data.isEmpty()) {
			return;
		}

		currentPage = page;
		if (1 == page) { // 重新读取第一页时需要清空旧数据
			hotSaleGoods.clear();
		}

		hotSaleGoods.addAll(data);
		refreshList();
	}

	private void refreshList() {
		if (null == hotSaleGoods) {
			hotSaleGoods = new ArrayList<HotSaleItem>();
		}

		listView.onRefreshComplete();

		// 如果Adapter没有创建，那么创建一个
		if (adapter == null) {
			// The adapter receives the same list object this activity fills, and setItems passes
			// it again on each refresh.
			adapter = new HotSaleRecentAdapter(this, hotSaleGoods);
		}

		// 更新数据，刷新界面
		adapter.setItems(hotSaleGoods);
		adapter.notifyDataSetChanged();
	}
}
