/*
 * Shows a paged list of won lottery records for one uid, with pull-to-refresh and an empty/loading
 * view. Each load goes through loadPage, which cancels any running HistoryLoadTask and starts a
 * new one for the requested page. The task fetches in the background using the stored session and
 * uid, then on the main thread either replaces or extends the shared records list and hands it to
 * HistoryAdapter. The server's page report flows back through pageListener into the page field,
 * which the next pull-up uses. Tapping a row or the empty view's button runs a command string
 * through CommandUtil.
 */
package com.bralazo.user;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.LotteryResult;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.NetworkUtils;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.WinHistoryItemView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class WinHistoryView extends LinearLayout {

    private ExceptionView emptyView;
    private PullToRefreshListView listView;

    private HistoryAdapter adapter;
    /**
     * Last page number reported through pageListener; pull-up requests page + 1. It starts at 1
     * and only takes positive reports, so a report of 0 or less keeps the previous number.
     */
    private int page = 1;
    /**
     * Rows behind the adapter: a first-page result replaces this reference with the returned list,
     * later pages are appended to it, and setUid empties it.
     */
    private List<LotteryResult> records = new ArrayList<LotteryResult>();
    private ApiClient.PageListener pageListener = new ApiClient.PageListener() {
        @Override
        public void onPageLoaded(int page, int pageSize, int itemsSize) {
            if (page > 0) {
                WinHistoryView.this.page = page;
            }
        }
    };

    /**
     * At most one load is tracked; loadPage cancels the previous task before starting another.
     */
    private HistoryLoadTask loadTask = null;
    /**
     * Passed unchanged to the server with every fetch and read when the task runs; null until
     * setUid is first called.
     */
    private String uid;

    public WinHistoryView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.user_win_history_view_layout, this);
        setOrientation(VERTICAL);

        initListView();
    }

    private void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // Pull down restarts from page 1; pull up asks for the page after the last reported one,
        // e.g. after page 3 was reported a pull-up requests page 4.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
                loadPage(1);
            }

            public void onPullUpToRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
                loadPage(page + 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // getView tags every row with its LotteryResult, so the clicked record comes from
                // the view itself, and it is opened with the command "2#" followed by its refer
                // id.
                LotteryResult result = (LotteryResult) view.getTag();
                if (result != null) {
                    String command = "2#" + result.refer.id;
                    CommandUtil.executeCommand(getContext(), command);
                }
            }
        });

        initEmptyView();
    }

    private void initEmptyView() {
        emptyView = (ExceptionView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

            @Override
            public void setEmptyView() {
                Context context = getContext();

                if (context != null) {
                    // The empty message is an HTML format string filled with the theme colour hex,
                    // so its highlighted part follows the current theme.
                    emptyView.setMessage(Html.fromHtml(String.format(context.getString(R.string.happy_buy_win_hisory_empty),
                            ThemeManager.getInstance().getTheme().getThemeColorHex())));
                    emptyView.setButtonText(R.string.happy_buy_buy_quickly);
                    emptyView.setImageView(R.drawable.my_win_history_empty_icon);
                }
            }

            @Override
            public void onReloadClick() {
                loadPage(1);
            }

            @Override
            public void onEmptyClick() {
                CommandUtil.executeCommand(getContext(), "0#");
            }
        });

        listView.setEmptyView(emptyView);
    }

    /**
     * Installs a fresh empty adapter, then loads page 1; showResult fills this same adapter later
     * because it only creates one when none exists.
     */
    public void refresh() {
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        loadPage(1);
    }

    /**
     * A different uid, or the first call, drops the previous rows at once; no load starts here,
     * only through refresh, a pull or the reload button. Nothing is cleared before an adapter
     * exists.
     */
    public void setUid(String uid) {
        if (this.uid == null || !TextUtils.equals(uid, this.uid)) {
            this.uid = uid;
            if (adapter != null && records != null) {
                records.clear();
                adapter.setItems(records);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * After a successful cancel AsyncTask calls onCancelled instead of onPostExecute, so an older,
     * slower response cannot overwrite the newer one.
     */
    private void loadPage(int page) {

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new HistoryLoadTask(getContext());
        loadTask.setListener(pageListener);
        loadTask.setPage(page);

        loadTask.execute();
    }

    /**
     * The page comes from setPage rather than execute arguments, and this page field shadows the
     * view's page, so showResult sees the requested page.
     */
    private class HistoryLoadTask extends AsyncTask<Integer, Object, List<LotteryResult>> {

        private Context context;
        private ApiClient.PageListener pageListener;
        private int page = 0;

        public HistoryLoadTask(Context context) {
            this.context = context;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setListener(ApiClient.PageListener listener) {
            this.pageListener = listener;
        }

        @Override
        protected void onPreExecute() {
            emptyView.showLoading();
        }

        @Override
        protected List<LotteryResult> doInBackground(Integer... params) {
            return fetchRecords(params);
        }

        /**
         * Runs off the main thread. With no session, user and token are sent as null.
         */
        protected List<LotteryResult> fetchRecords(Integer[] params) {

            String user = null;
            String token = null;
            Credentials session = UserManager.getSession(context);
            if (session != null) {
                user = session.getUser();
                token = session.getToken();
            }

            return ApiClient.getInstance().fetchWonRecords(user, token, page, uid, pageListener);
        }

        /**
         * Page 1 or less replaces records, later pages append: requesting page 2 with 10 items
         * after a 10-item first page leaves 20 rows. Null or empty results keep the rows and only
         * report a network error when the empty view is hidden and there is no connection.
         * onRefreshComplete ends the pull state in both cases.
         */
        protected void showResult(List<LotteryResult> items) {
            emptyView.showException();

            if (items != null && !items.isEmpty()) {
                if (page <= 1) {
                    records = items;
                } else {
                    records.addAll(items);
                }

                checkRecords(items);

                // update list
                if (adapter == null) {
                    adapter = new HistoryAdapter();
                }

                adapter.setItems(records);
                adapter.notifyDataSetChanged();
            } else {
                if (emptyView.getVisibility() != View.VISIBLE) {
                    final boolean isNetworkConnected = NetworkUtils.isNetworkConnected(getContext());
                    if (!isNetworkConnected) {
                        NetworkUtils.showNetworkError(getContext());
                    }
                }
            }

            if (listView != null) {
                listView.onRefreshComplete();
            }
        }

        private void checkRecords(List<LotteryResult> items) {
            for (LotteryResult item : items) {
                if (item.mine.orderId > 0L) {
                }
            }
        }

        @Override
        protected void onPostExecute(List<LotteryResult> items) {
            showResult(items);
            super.onPostExecute(items);
        }

    }

    private class HistoryAdapter extends BaseAdapter {

        private List<LotteryResult> items;

        public HistoryAdapter() {
        }

        public void setItems(List<LotteryResult> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list only asks getItem for positions below the
            // current size.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewgroup) {
            if (convertView == null) {
                convertView = new WinHistoryItemView(WinHistoryView.this.getContext());
            }

            LotteryResult item = (LotteryResult) getItem(i);
            ((WinHistoryItemView) convertView).setStatusClicklistener(null);
            ((WinHistoryItemView) convertView).bindView(item);
            ((WinHistoryItemView) convertView).setTag(item);

            return convertView;
        }
    }
}
