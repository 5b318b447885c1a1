/*
 * Overlay with a grid of categories for the user to pick from. Building it inflates the layout,
 * wires the grid and starts a background load at once. When the load finishes, the categories list
 * is refilled and the adapter redrawn. The adapter always puts a synthetic "all" item first.
 * Tapping a cell passes the item to the registered listener and hides the overlay, so the owner
 * only has to make it visible again to reuse it.
 */
package com.bralazo.category;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectView extends LinearLayout {

    private GridView gridView;
    private CategoryAdapter adapter;
    private List<CategoryItem> categories = new ArrayList<CategoryItem>();
    private CategoryLoadTask loadTask;
    private OnCategorySelectListener listener;

    public interface OnCategorySelectListener {
        void onCategorySelect(CategoryItem item);
    }

    public CategorySelectView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.category_select_view_layout, this);
        // Translucent black scrim (alpha 0xcc) behind the grid.
        setBackgroundColor(0xcc000000);
        // Bind views.
        initGrid();
    }

    private void initGrid() {
        adapter = new CategoryAdapter();
        gridView = (GridView) findViewById(R.id.category_container);
        gridView.setAdapter(adapter);
        gridView.setSelector(getResources().getDrawable(R.color.translucent_color));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CategoryItem item = (CategoryItem) adapter.getItem(position);
                notifySelected(item);
                // The overlay hides itself after every pick rather than being removed, so its
                // loaded categories stay for the next time it is shown.
                setVisibility(GONE);
            }
        });
        loadCategories();
    }

    private void notifySelected(CategoryItem item) {
        if (listener != null) {
            listener.onCategorySelect(item);
        }
    }

    private void loadCategories() {
        // Cancelling the earlier task stops its onPostExecute, so a stale response cannot
        // overwrite the newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new CategoryLoadTask(getContext());
        loadTask.execute();
    }

    private class CategoryAdapter extends BaseAdapter {

        private CategoryItem allItem;
        private CategoryItem emptyItem;

        CategoryAdapter() {
            allItem = new CategoryItem();
            allItem.iconRes = R.drawable.ic_all;
            allItem.name = getResources().getString(R.string.happy_buy_category_all_title);
            // Id -1 marks the "all" choice; listeners receive it as the selected id.
            allItem.id = -1;
            allItem.tag = null;
            emptyItem = new CategoryItem();
        }

        @Override
        public int getCount() {
            // With no categories the grid still shows two cells: "all", then the blank emptyItem
            // that getItem returns for every position past 0.
            if (categories.isEmpty()) return 2;
            // The extra slot is the leading "all" item, so position p maps to categories[p - 1].
            return categories.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                return allItem;
            }
            if (categories.isEmpty()) {
                return emptyItem;
            }
            return categories.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryView view;
            if (convertView == null) {
                view = new CategoryView(getContext());
            } else {
                // Recycled cells are reused and rebound to the item at the new position.
                view = (CategoryView) convertView;
            }
            CategoryItem item = (CategoryItem) getItem(position);
            view.bind(item);
            return view;
        }
    }

    private class CategoryLoadTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private Context context;

        public CategoryLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... voids) {
            return fetchCategories(voids);
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult data) {
            onCategoriesLoaded(data);
        }

        protected ApiService.ApiResult fetchCategories(Void... voids) {
            ApiService.ApiResult data;
            Credentials c = UserManager.getSession(context);
            // A signed-in session sends its user and token; without one, the request is made with
            // both set to null.
            if (c != null) {
                data = ApiService.getCategories(c.getUser(), c.getToken());
            } else {
                data = ApiService.getCategories(null, null);
            }
            return data;
        }

        protected void onCategoriesLoaded(ApiService.ApiResult data) {
            // Clearing first means a null or failed result leaves only the padding cell after
            // "all".
            categories.clear();
            if (data != null && data.isSuccess()) {
                // The unchecked cast requires the successful result's data to be a list of
                // CategoryItem.
                List<CategoryItem> list = (List<CategoryItem>) data.data;
                categories.addAll(list);
            }
            // keep the grid filled in pairs alongside the leading "all" item
            if (categories.size() % 2 == 0) {
                // For example, 4 loaded items get a blank fifth, giving 6 cells with "all", while
                // 3 items are left alone and give 4 cells. An empty list also gets one blank item.
                categories.add(new CategoryItem());
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnCategorySelectCallback(OnCategorySelectListener callback) {
        listener = callback;
    }

}
