/*
 * Screen with a search bar, a category list and the item list for the selected category; tapping
 * the search bar opens the search screen. Categories are fetched in the background. Each result
 * rebuilds the list with a local "all" entry (id -1) first, keeps the previous choice when its id
 * is still present, otherwise selects the first entry, and passes the chosen id to
 * CategoryDetailController. Tapping a category updates the selection and the controller in the
 * same way. The controller's reload check refetches categories while only the local entry exists.
 */
package com.bralazo.category.categorynew;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.category.CategoryItem;
import com.bralazo.search.SearchActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.DensityUtils;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryNewActivity extends Activity {
	CategoryDetailController detailController;
	
	private ListView categoryList;
	private CategoryAdapter categoryAdapter;
	
	private List<CategoryItem> categories = new ArrayList<CategoryItem>();
	
	private CategoryItem selectedCategory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_new_activity);
		
		setupViews();
	}

	private void setupViews() {
		View searchBarLayout = findViewById(R.id.search_layout);
		searchBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CategoryNewActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
		searchBarLayout.setBackgroundColor(ThemeManager.getInstance().getTheme().getTitleBarBgColor());
		
		categoryAdapter = new CategoryAdapter();
		
		categoryList = (ListView)findViewById(R.id.category_list);
		categoryList.setAdapter(categoryAdapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions beyond the category data are ignored.
				if (position < categories.size()) {
					selectedCategory = categories.get(position);
					detailController.setCategoryId(selectedCategory.id);
					categoryAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// loadCategories runs before detailController exists. onPreExecute runs synchronously
		// inside execute, which is why it checks for null. onPostExecute runs later, after the
		// controller below has been created.
		loadCategories();		
		
		detailController = new CategoryDetailController(this);
		detailController.reloadCheck = new CategoryDetailController.LoadCondition() {			
			@Override
			public boolean shouldLoad() {
				// More than one entry means server categories arrived in addition to the local
				// "all" entry. Otherwise categories are refetched and the reload is declined. The
				// category result then calls setCategoryId, which loads because the controller
				// parked its id at -2.
				if (categories.size() > 1) {
					return true;
				}
				loadCategories();
				return false;
			}
		};
	}
	
	private class CategoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				TextView textView = new TextView(CategoryNewActivity.this);
				convertView = textView;
				
				// Rows are built in code as 45 dp high, centred 13 sp grey text. On reuse only the
				// text and background change.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(45));
				textView.setLayoutParams(params);
				textView.setTextColor(0xFF595959);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				textView.setGravity(Gravity.CENTER);
			}
			TextView textView = (TextView)convertView;
			textView.setText(categories.get(position).name);
			// The selected category gets a white background and all others light grey, matched by
			// id.
			if (selectedCategory != null && selectedCategory.id == categories.get(position).id) {
				textView.setBackgroundResource(R.color.white);
			} else {
				textView.setBackgroundResource(R.color.background_gray_light);
			}
			return convertView;
		}		
	}
	
	private CategoryLoadTask loadTask;
	private void loadCategories() {
		// Cancelling the running fetch keeps a stale result from rebuilding the list after a newer
		// one.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new CategoryLoadTask();
		loadTask.execute();
	}
	
	private class CategoryLoadTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
		@Override
		protected void onPreExecute() {
			if (detailController != null) {
				detailController.exceptionView.showLoading();
			}
		}
		
		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			Credentials sess = UserManager.getSession(CategoryNewActivity.this);
			ApiService.ApiResult result;
			if (sess != null) {
				result = ApiService.getCategories(sess.getUser(), sess.getToken());
			} else {
				result = ApiService.getCategories(null, null);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			// 添加 综合 分类
			categories.clear();
			CategoryItem all = new CategoryItem();
			all.iconRes = R.drawable.ic_all;
			all.name = getResources().getString(R.string.happy_buy_category_all_title);
			all.id = -1L;
			all.tag = null;
			categories.add(all);
			// A failed result leaves only the "all" entry, so shouldLoad will refetch on the next
			// empty-view tap.
			if (result != null && result.isSuccess()) {
				List<CategoryItem> items = (List<CategoryItem>) result.data;
				categories.addAll(items);
			}

			categoryAdapter.notifyDataSetChanged();
			
			boolean matched = false;
			// Re-points selectedCategory to the new object with the same id, so the highlight and
			// the detail list stay on the previous choice across reloads.
			if (selectedCategory != null) {
				for(int i = 0, N = categories.size(); i < N; ++i) {
					if (categories.get(i).id == selectedCategory.id) {
						selectedCategory = categories.get(i);
						matched = true;
						break;
					}
				}
			}
			// categories always holds the "all" entry here, so without a match the selection falls
			// back to it.
			if (!matched && categories.size() > 0) {
				selectedCategory = categories.get(0);
			}
			
			if (selectedCategory != null) {
				// setCategoryId loads only when the id differs from the controller's current one,
				// so a reload that keeps the same choice does not refetch its items.
				detailController.setCategoryId(selectedCategory.id);
			}
		}
	}
}
