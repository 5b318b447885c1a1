/*
 * Shows a paged, pull-to-refresh product list split between two tabs, whose codes 2 and 3 are also
 * sent to the server as the list type. Each tab keeps its own product list and page counter, and
 * the adapter shows only the active tab's list. Every load goes through loadData, which cancels
 * any running PkLoadTask and starts one for the current tab's page. The task fetches on a
 * background thread, and its showResult either appends to or replaces that tab's list, then hands
 * it to the adapter only if that tab is still selected. Because currentTab is static, the chosen
 * tab carries over to new instances of the activity in the same process.
 */
package com.bralazo.pk;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.Product;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PkListActivity extends Activity implements OnClickListener {
    private PullToRefreshListView listView;
    private PkItemAdapter adapter;

    private Button leftTab;
    private Button rightTab;
    /**
     * Being static, this value survives recreation of the activity, so onCreate reselects and
     * loads whichever tab was chosen last.
     */
    private static int currentTab = 2; // 2 for the left tab, 3 for the right tab

    /**
     * showResult may swap these references for the server's returned list or a fresh empty list,
     * so other code must not hold on to the list objects.
     */
    private List<Product> pkItems = new ArrayList<Product>();
    private List<Product> otherItems = new ArrayList<Product>();

    private PkLoadTask loadTask;
    private ExceptionView emptyView;
    private ImageView introduceImage;
    private ListFootView footView;

    /**
     * Both counters start at 0, the first page. A pull-up increments before loading, so the first
     * append asks for page 1.
     */
    private int pageIndex; // page of the left tab
    private int otherPageIndex; // page of the right tab

    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pk_list_activity_layout);

        initViews();
        // The first load replaces rather than appends, using the current tab's counter, which is 0
        // on a fresh instance.
        loadData(currentTab, false);
    }

    private void initViews() {
        introduceImage = (ImageView) findViewById(R.id.iv_pk_introduce);
        leftTab = (Button) findViewById(R.id.tab_left);
        rightTab = (Button) findViewById(R.id.tab_right);
        leftTab.setOnClickListener(leftTabListener);
        rightTab.setOnClickListener(rightTabListener);

        leftTab.setSelected(currentTab == 2);
        rightTab.setSelected(currentTab == 3);

        listView = (PullToRefreshListView) findViewById(R.id.list_view);

        footView = new ListFootView(this);
        // showResult shows this footer when a load returns nothing and hides it otherwise.
        listView.getRefreshableView().addFooterView(footView);
        
        if (adapter == null)
            adapter = new PkItemAdapter();

        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                reloadCurrentTab();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Only the active tab's counter advances. For example, on tab 2 with pageIndex 0,
                // a pull-up sets it to 1, fetches page 1 and appends the results to pkItems.
                if (currentTab == 2) {
                    pageIndex++;
                } else if (currentTab == 3) {
                    otherPageIndex++;
                }

                loadData(currentTab, true);

            }
        });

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
                reloadCurrentTab();
            }

            @Override
            public void onEmptyClick() {
                // Unlike reload, this keeps the tab's current page counter.
                loadData(currentTab, false);
            }
        });
        listView.setEmptyView(emptyView);

        introduceImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRulesDialog();
            }
        });
    }

    /**
     * Only the active tab's counter goes back to 0, and only that tab is reloaded.
     */
    private void reloadCurrentTab() {
        // Any value other than 2 is treated as the right tab here.
        if (currentTab == 2) {
            pageIndex = 0;
        } else {
            otherPageIndex = 0;
        }
        loadData(currentTab, false);
    }

    /**
     * The page is chosen from currentTab, not pkType, so callers pass currentTab to keep the two
     * matched. Cancelling the old task means its onPostExecute is not called, because AsyncTask
     * calls onCancelled instead, so a superseded result never reaches the lists.
     */
    private void loadData(int pkType, boolean isPullToRefresh) {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new PkLoadTask(pkType, currentTab == 2 ? pageIndex : otherPageIndex,
                isPullToRefresh);
        loadTask.execute();
    }

    private OnClickListener leftTabListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            currentTab = 2;

            // The list is empty here when the last load for this tab returned nothing.
            if (pkItems == null || pkItems.isEmpty()) {
                loadData(currentTab, false);

            } else {
                // A non-empty cached list is shown at once without a server call, so returning to
                // a tab does not refresh it.
                adapter.setItems(pkItems);
                adapter.notifyDataSetChanged();
            }

            leftTab.setSelected(true);
            rightTab.setSelected(false);
        }
    };

    private OnClickListener rightTabListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            currentTab = 3;

            if (otherItems == null || otherItems.isEmpty()) {
                loadData(currentTab, false);

            } else {
                adapter.setItems(otherItems);
                adapter.notifyDataSetChanged();
            }

            leftTab.setSelected(false);
            rightTab.setSelected(true);
        }
    };

    /**
     * Type, page and append flag are fixed at construction, so a tab switch during the fetch does
     * not change which list the result is written to.
     */
    private class PkLoadTask extends AsyncTask<Void, Void, List<Product>> {
        private int pkType = 2;
        private int pageIndex = 0;
        private boolean refresh;

        public PkLoadTask(int pkType, int pageIndex, boolean refresh) {
            this.pageIndex = pageIndex;
            this.refresh = refresh;
            this.pkType = pkType;
        }

        @Override
        protected List<Product> doInBackground(Void... params) {
            return fetchList(params);
        }

        @Override
        protected void onPostExecute(List<Product> result) {
            showResult(result);
        }

        protected List<Product> fetchList(Void... params) {
            // With no session the fetch still runs, with null credentials.
            Credentials credentials = UserManager.getSession(PkListActivity.this);
            List<Product> products = null;
            if (credentials != null)
                products = ApiClient.getInstance().fetchRecords(credentials, pkType, pageIndex);
            else
                products = ApiClient.getInstance().fetchRecords(null, pkType, pageIndex);
            return products;
        }

        protected void showResult(List<Product> result) {
            super.onPostExecute(result);

            loading = false;
            if (listView != null) {
                listView.onRefreshComplete();
            }

            // The footer appears whenever this load returned nothing. That includes an empty
            // first-page replace, not just the end of paging.
            if (result == null || result.isEmpty())
                footView.show();
            else
                footView.hide();

            if (pkType == 2) {
                // An append skips a null result. A replace stores the result, or an empty list
                // when it is null.
                if (refresh) {
                    if (result != null)
                    pkItems.addAll(result);
                } else {
                    pkItems = result != null ? result : new ArrayList<Product>();
                }

                // The result always lands in its own tab's list, but it reaches the adapter only
                // if the user is still on that tab. Otherwise that tab's click handler shows it
                // later from the cache.
                if (currentTab == pkType)
                    adapter.setItems(pkItems);

            } else {
                if (refresh) {
                    if (result != null)
                        otherItems.addAll(result);
                } else {
                    otherItems = result != null ? result : new ArrayList<Product>();
                }

                if (currentTab == pkType)
                    adapter.setItems(otherItems);
            }
            emptyView.showException();

        }
    }
    

    /**
     * Keeps its own copy of the items, so later changes to pkItems or otherItems are not shown
     * until setItems is called again.
     */
    private class PkItemAdapter extends BaseAdapter {
        private List<Product> items = new ArrayList<Product>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Clears and copies the list. A null argument leaves the adapter empty, and the method
         * notifies the list itself.
         */
        public void setItems(List<Product> items) {
            this.items.clear();
            if (items != null)
                this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is created here as a PkItemView, so the cast on recycled views holds.
            if (convertView == null)
                convertView = new PkItemView(PkListActivity.this);

            Product item = items.get(position);
            ((PkItemView) convertView).bind(item);

            return convertView;
        }
    }

    /**
     * A new dialog is inflated on each call. Its close button dismisses only that instance.
     */
    private void showRulesDialog() {
        LayoutInflater inflater = LayoutInflater.from(PkListActivity.this);

        View view = inflater.inflate(R.layout.dialog_play_introduce, null);
        final Dialog dialog = new Dialog(PkListActivity.this,R.style.DialogTheme);
        dialog.setContentView(view);

        View closeBtn = view.findViewById(R.id.pk_btn_close);
        closeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the rules button id is handled, and any other view id is ignored.
        switch (v.getId()) {
        case R.id.btn_rules:
            showRulesDialog();
            break;
        }
    }
}
