/*
 * Loads the category list in an AsyncTask and shows it in a grid behind a fixed "all" cell.
 * loadCategories cancels any running task and starts a new one. The task's result replaces the
 * shared categories list that the adapter reads, padded with a blank cell so the cell count is
 * even. Tapping a named cell opens CategoryDetailActivity for its id and name and turns off its
 * flag in CategoryPreferences.
 */
package com.bralazo.category;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.util.EventReporter;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends Activity {
	
	private CategoryAdapter adapter;
	private ExceptionView emptyView;
	private GridView gridView;
	/**
	 * Loaded categories without the "all" cell; replaced on each load and read by the adapter.
	 */
	private List<CategoryItem> categories = new ArrayList<CategoryItem>();
	
	private CategoryLoadTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.category_activity_layout);
		initViews();
	}

	private void initViews() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			
			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_goods_empty);
				emptyView.setButtonText(R.string.happy_buy_reload_quickly);
				emptyView.setImageView(R.drawable.transaction_empty_icon);
			}
			
			@Override
			public void onReloadClick() {
				loadCategories();
			}
			
			@Override
			public void onEmptyClick() {
				loadCategories();
			}
		});
		
		adapter = new CategoryAdapter();
		
		gridView = (GridView) findViewById(R.id.category_container);
		gridView.setAdapter(adapter);
		gridView.setEmptyView(emptyView);
		gridView.setSelector(getResources().getDrawable(R.color.translucent_color));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CategoryItem item = (CategoryItem) adapter.getItem(position);
				// Blank padding cells have no name, so they open nothing; the click is still
				// reported, with the empty name.
				if(!TextUtils.isEmpty(item.name)){
					openDetail(CategoryActivity.this,item.id,item.name);
					CategoryPreferences.getInstance().setCategoryEnabled(CategoryActivity.this, item.id, false);
					
					// The tapped cell is rebound at once after the preference change, rather than
					// waiting for the next adapter refresh.
					if(view instanceof CategoryView){
						((CategoryView)view).bind(item);
					}
				}
				
				EventReporter.reportCategoryItemClick(CategoryActivity.this, item.name);
			}
		});
		
		loadCategories();
	}
	
	private static void openDetail(Context context,long categoryId,String name){
		Intent intent = new Intent(context,CategoryDetailActivity.class);
		intent.putExtra(CategoryDetailActivity.PARAM_TITLE, name);
		intent.putExtra(CategoryDetailActivity.PARAM_CATEGORY_ID, categoryId);
		context.startActivity(intent);
	}
	
	/**
	 * A cancelled AsyncTask skips onPostExecute, so only the newest load writes categories.
	 */
	private void loadCategories(){
		if(loadTask != null)
			loadTask.cancel(true);
		
		loadTask = new CategoryLoadTask();
		loadTask.execute();
	}
	
	private class CategoryAdapter extends BaseAdapter{
		
		/**
		 * Fixed first cell with id -1, which CategoryDetailActivity loads through its all-goods
		 * path.
		 */
		private CategoryItem allItem = new CategoryItem();
		private CategoryItem emptyItem;
		CategoryAdapter(){
			allItem.iconRes = R.drawable.ic_all;
			allItem.name = CategoryActivity.this.getResources().getString(R.string.happy_buy_category_all_title);
			allItem.id = -1;
			allItem.tag = null;
			
			emptyItem = new CategoryItem();
		}

		@Override
		public int getCount() {
			// Before any data it reports 2, the "all" cell beside one blank cell. Example: 5
			// loaded categories stay unpadded and give 6 cells.
			return categories.isEmpty() ? 2 : categories.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if(position == 0)
				return allItem;
			else{
				// Position 0 is always the "all" cell, so list positions are shifted by one.
				return categories.isEmpty() ? emptyItem : categories.get(position - 1);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null)
				view = new CategoryView(CategoryActivity.this);
			
			CategoryItem item = (CategoryItem) getItem(position);
			CategoryView categoryView = (CategoryView) view;
			categoryView.bind(item);
			
			return view;
		}
		
	}
	
	private class CategoryLoadTask extends AsyncTask<Void, Void, ApiService.ApiResult>{

		@Override
		protected void onPreExecute() {
			emptyView.showLoading();
		}
		
		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			// Runs off the UI thread; without a session the categories are requested with a null
			// user and token.
			Credentials session = UserManager.getSession(CategoryActivity.this);
			
			ApiService.ApiResult result = null;
			if(session != null)
				result = ApiService.getCategories(session.getUser(),session.getToken());
			else
				result = ApiService.getCategories(null,null);
			
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			categories.clear();
			// A null or failed result leaves categories empty, which the padding below turns into
			// one blank cell. Example: 4 categories become 5 and, with "all", 6 cells; 3 stay 3,
			// giving 4.
			if(result != null){
				if(result.isSuccess()){
					List<CategoryItem> items = (List<CategoryItem>) result.data;
					categories.addAll(items);
				}
			}
			// pad with a blank cell so the grid, including the "all" cell, has an even count
			if(categories.size() % 2 == 0){
				CategoryItem emptyItem = new CategoryItem();
				categories.add(emptyItem);
			}
				
			emptyView.showException();
			adapter.notifyDataSetChanged();
		}
		
	}
}
