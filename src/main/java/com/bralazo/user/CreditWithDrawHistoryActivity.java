/*
 * Shows withdrawal records fetched page by page from ApiService.getWithdraws in a pull-to-refresh
 * list with a header row. onCreate builds the list and the empty view, then requests page 1.
 * Pull-down reloads page 1 and pull-up requests currentPage + 1. Each non-empty response either
 * replaces historyItems (page 1) or appends to it, and the inner adapter reads that field directly
 * on every call. Tapping a record opens a detail screen for that record.
 */
package com.bralazo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.WithdrawRecord;
import com.api.net.ApiService;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreditWithDrawHistoryActivity extends Activity{
	WithdrawHistoryAdapter adapter;
	/**
	 * Backing data for the adapter. loadHistory reassigns it on page 1 and appends to it on later
	 * pages; because the adapter reads this field each time, reassigning it before
	 * notifyDataSetChanged is enough.
	 */
	List<WithdrawRecord> historyItems = new ArrayList();
	PullToRefreshListView pullListView;
	/**
	 * Last page that returned at least one record; it starts at 0. It does not advance on an empty
	 * or null response: after pages 1 and 2 a pull-up asks for page 3, and if page 3 is empty the
	 * next pull-up asks for page 3 again.
	 */
	int currentPage;
	protected ExceptionView emptyView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_withdraw_history);
		initList();
		loadHistory(1);
	}

	/**
	 * Requests one page, sending the page number as a string; the callback decides whether to
	 * replace or append by comparing page with 1.
	 */
	private void loadHistory(final int page){
		emptyView.showLoading();
		ApiService.getWithdraws(this, String.valueOf(page), new ApiService.JsonCallback(){
			@Override
			public void onResult(JSONObject resObj){
				// A null response or an empty page leaves historyItems and currentPage unchanged.
				if(resObj != null){
					List<WithdrawRecord> items = WithdrawRecord.parseList(resObj);
					if(items != null && items.size() > 0){
						currentPage = page;
						if(page == 1){
							historyItems = items;
						}else{
							historyItems.addAll(items);
						}
						adapter.notifyDataSetChanged();
					}
				}
				// Runs on every response, with or without new items, pairing with showLoading at
				// the start and ending the pull gesture's refresh state.
				emptyView.showException();
				pullListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Must run before loadHistory, since its callback uses emptyView, adapter and pullListView,
	 * which are set here.
	 */
	protected void initList(){
		initEmptyView();
		pullListView = (PullToRefreshListView) findViewById(R.id.list_view);
		// The header goes on the underlying ListView, which shifts click positions by the header
		// count; onItemClick subtracts it.
		View header = getLayoutInflater().inflate(R.layout.withdraw_history_header, null);
		ListView	actualListView = (ListView) pullListView.getRefreshableView();
		actualListView.addHeaderView(header);
		adapter = new WithdrawHistoryAdapter();
		pullListView.setAdapter(adapter);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadHistory(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadHistory(currentPage + 1);
			}
		});
		actualListView.setEmptyView(emptyView);

		pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the list's header rows; clicks on them or past the end of the
				// records are ignored.
				int index = position - ((ListView) parent).getHeaderViewsCount();
				if(index >= 0 && index < historyItems.size()){
					Intent i = new Intent(CreditWithDrawHistoryActivity.this,WithDrawHistoryDetailActivity.class);
					// The record is handed to the detail activity through its static field, set
					// before startActivity, not through Intent extras.
					WithDrawHistoryDetailActivity.withDrawInfo = historyItems.get(index);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * onReloadClick restarts from page 1, and onEmptyClick does nothing.
	 */
	private void initEmptyView(){
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_withdraw_news);
				emptyView.setImageView(R.drawable.my_integral_icon);
				emptyView.setButtonVisibility(View.GONE);
			}

			@Override
			public void onReloadClick() {
				loadHistory(1);
			}

			@Override
			public void onEmptyClick() {

			}
		});
	}

	/**
	 * Has no list of its own; it reads the outer historyItems field, so it sees reassignments made
	 * in loadHistory.
	 */
	private class WithdrawHistoryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return historyItems.size();
		}

		@Override
		public Object getItem(int position) {
			return historyItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryViewHolder historyViewHolder;
			// A recycled row keeps its HistoryViewHolder in its tag, so findViewById runs only
			// when a row is first inflated.
			if(convertView != null){
				historyViewHolder = (HistoryViewHolder) convertView.getTag();
			}else{
				convertView = getLayoutInflater().inflate(R.layout.withdraw_history_item, parent, false);
				historyViewHolder = new HistoryViewHolder(convertView);
				convertView.setTag(historyViewHolder);
			}
			WithdrawRecord withDrawInfo = historyItems.get(position);
			historyViewHolder.applicationTimeView.setText(withDrawInfo.createdAt);
			// The price is converted with String.valueOf and prefixed with ¥, with no other
			// formatting.
			historyViewHolder.withDrawView.setText("¥" + String.valueOf(withDrawInfo.price));

			// status 2 = completed, 4 = failed, anything else is still processing
			if(withDrawInfo.status == 2){
				historyViewHolder.withDrawResultView.setText(R.string.is_completed);
				historyViewHolder.withDrawResultView.setTextColor(getResources().getColor(R.color.text_gray_color));
			}else if(withDrawInfo.status == 4){
				historyViewHolder.withDrawResultView.setText(R.string.withdraw_failed);
				historyViewHolder.withDrawResultView.setTextColor(getResources().getColor(R.color.text_red_color));
			}else{
				historyViewHolder.withDrawResultView.setText(R.string.in_processing);
				historyViewHolder.withDrawResultView.setTextColor(getResources().getColor(R.color.text_red_color));
			}



			historyViewHolder.withDrawCompleteTimeView.setText(withDrawInfo.updatedAt);
			return convertView;
		}

		/**
		 * Caches the four text views of one row layout.
		 */
		private class HistoryViewHolder{
			TextView applicationTimeView;
			TextView withDrawView;
			TextView withDrawResultView;
			TextView withDrawCompleteTimeView;

			public HistoryViewHolder(View view){
				applicationTimeView = (TextView) view.findViewById(R.id.application_time_view);
				withDrawView = (TextView) view.findViewById(R.id.with_draw_view);
				withDrawResultView = (TextView) view.findViewById(R.id.with_draw_result_view);
				withDrawCompleteTimeView = (TextView) view.findViewById(R.id.with_draw_complete_time_view);
			}
		}
	}

}
