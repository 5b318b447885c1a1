/*
 * Shows the detail screen of one PK round. GoodsDetailTask loads the round's details in the
 * background, and onGoodsLoaded then sets the shared fields status, unit, currentGid, pkSize and
 * uidMap. It fills the PkView list header with the cover, status, trend and player balls, and
 * starts RivalLoadTask. While the round is ongoing (status 1) it also pages the history list.
 * rankIcon, showRivals, loadHistory and the adapter read those fields afterwards. Each loader
 * cancels its previous task before starting another, and onDestroy cancels all three tasks and
 * stops the header timer.
 */
package com.bralazo.pk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.api.cache.ExpiringCache;
import com.api.model.Credentials;
import com.api.model.Lottery;
import com.api.model.LotteryItem;
import com.api.model.RecordInfo;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.bralazo.detail.ItemDetailView;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.NetworkUtils;
import com.bralazo.view.EmptyView;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.bralazo.view.NextTermBtnView;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PkGoodsDetailActivity extends Activity implements View.OnClickListener {
    private PullToRefreshListView pullListView;
    private HistoryAdapter historyAdapter;
    private ListFootView footView;

    private LotteryItem goods = null;

    /**
     * Status of the last successful details load. It stays 0 until one succeeds. Value 1 is the
     * only one that allows history paging; bindDetail gives labels to 1, 2 and 4.
     */
    private int status;

    /** 单次夺宝需要的钻石 */
    private int unit;

    /** 当前夺宝的gid */
    private int currentGid;

    private HistoryLoadTask historyTask;
    private GoodsDetailTask detailTask;
    private RivalLoadTask rivalTask;
    /**
     * Rebuilt by loadTrend from the "trend" JSON in reverse array order and handed to the header
     * together with pkSize.
     */
    List<Lottery> trendCache = new ArrayList<Lottery>();
    private PkView headerView;
    private List<RecordInfo> rivalList = new ArrayList<RecordInfo>();
    private LinearLayout rivalLayout;
    /**
     * Maps seat index 0, 1 and 2 to the uid parsed from the details "info" JSON. A missing seat
     * reads as 0. It is never cleared, so an empty "info" keeps the uids of the previous load.
     */
    private SparseArray<Integer> uidMap = new SparseArray<Integer>();
    private ExceptionView emptyView;
    private ImageView avatarView;
    private TextView nameView;
    private Button statusButton;
    /**
     * Set first in onDestroy so that a countdown ending after teardown does not start a new
     * details load.
     */
    private boolean destroyed;
    private int gid;
    /**
     * Number of seats in the round. It defaults to 2 until "size" is read from the details, and
     * rankIcon uses pkSize - 1 as the last seat.
     */
    private int pkSize = 2;
    private FrameLayout bottomFrame;
    /**
     * Passed through loadGoods into headerView.bindData. When the header countdown ends it reloads
     * the details with a null listener, so that reload does not hand this callback on again.
     */
    private ItemDetailView.CountdownListener refreshCallback = new ItemDetailView.CountdownListener() {
        @Override
        public void onCountdownEnd() {
            if (!destroyed) {
                loadGoods(null);
            }
        }};

    /** 当前页 */
    private int page = 1;

    /** 总数 */
    private int totalCount = 0;

    /**
     * Set as the listener of HistoryLoadTask. It stores the page and total reported by
     * fetchLotteries, which drive the next pull-up page and the footer check; a non-positive page
     * leaves both fields unchanged.
     */
    private ApiClient.PageListener rivalListener = new ApiClient.PageListener() {

        @Override
        public void onPageLoaded(int curr_page, int count, int total) {
            if (0 < curr_page) {
                page = curr_page;
                totalCount = total;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pk_goods_detail_activity_layout);
        readIntent(getIntent());
        initViews();
        loadGoods(refreshCallback);
    }

    /**
     * Rebuilds the rival rows under the header. A null or empty list gets a single grey "no rival"
     * text instead. Each record also places its avatar on a header ball through the uidMap match.
     */
    private void showRivals(List<RecordInfo> rivalList) {
        rivalLayout.removeAllViews();
        if (rivalList == null || rivalList.isEmpty()) {
            TextView emptyView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 50;
            emptyView.setLayoutParams(params);
            emptyView.setPadding(10, 10, 10, 10);
            emptyView.setText(R.string.happy_buy_pk_detail_no_rival);
            emptyView.setTextColor(getResources().getColor(com.easemob.easeui.R.color.gray_normal));
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            rivalLayout.addView(emptyView);
            return;
        }
        for (final RecordInfo record : rivalList) {
            View view = LayoutInflater.from(this).inflate(
                    R.layout.pk_detail_history_item, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            ImageView avatar = (ImageView) view.findViewById(R.id.icon);
            TextView ip = (TextView) view.findViewById(R.id.ip);
            TextView selected = (TextView) view.findViewById(R.id.selected);
            TextView tv_date = (TextView) view.findViewById(R.id.date);
            name.setText(record.nickName);
            ImageLoader.loadAvatar(this, avatar, record.avatar);
            String name_ip = getResources().getString(R.string.happy_buy_ip_label) + record.ip;
            if (record.addr != null) {
                name_ip = record.addr + name_ip;
            }
            ip.setText(String.format("(%s)", name_ip));
            tv_date.setText(record.time);
            selected.setCompoundDrawablesWithIntrinsicBounds(0, 0, rankIcon(record), 0);
            view.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PkGoodsDetailActivity.this,
                                UserCenterActivity.class);
                        intent.putExtra("UserCenterActivity.KEY_USER_NAME", record.nickName);
                        intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", record.avatar);
                        intent.putExtra("UserCenterActivity.KEY_USER_ID", record.uid);
                        PkGoodsDetailActivity.this.startActivity(intent);
                    }
                });
            rivalLayout.addView(view);
            String userId = record.uid;
            String avatorUrl = record.avatar;
            // Seats 0 and 1 default to 0 when absent. For example, uidMap {0:12, 1:34} sends uid
            // "34" to ball 1 and any other uid to ball 2; with an empty map, only uid "0" matches
            // a seat.
            int mTop = uidMap.get(0, 0);
            int mBottom = uidMap.get(1, 0);
            if (TextUtils.equals(userId, String.valueOf(mTop))) {
                headerView.showBallPhoto(0, avatorUrl);
            } else if (TextUtils.equals(userId, String.valueOf(mBottom))) {
                headerView.showBallPhoto(1, avatorUrl);
            } else {
                headerView.showBallPhoto(2, avatorUrl);
            }
        }
    }

    /**
     * Compares the rival's numeric uid with the first and last seats, so uid must be an integer
     * string or parseInt throws. With pkSize 3 and uidMap {0:5, 2:9}, uid 5 gets the small icon, 9
     * the large one and others the normal one. With pkSize 2, a third uid gets no icon (0).
     */
    private int rankIcon(RecordInfo record) {
        int id = Integer.parseInt(record.uid);
        if (id == uidMap.get(0, 0)) {
            return R.drawable.pk_small_icon;
        }
        if (id == uidMap.get(pkSize - 1, 0)) {
            return R.drawable.pk_large_icon;
        }
        return (pkSize == 2 ? 0 : R.drawable.pk_normal_icon);
    }

    /**
     * Does nothing when "trend" is absent or the array is empty, leaving the previous cache and
     * header as they were. If an element lacks size, term or lucky_number, the JSONException stops
     * the loop, leaving trendCache partly filled and the header not updated.
     */
    private void loadTrend(Bundle bundle) {
        String trend = bundle.getString("trend");
        if (trend == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(trend);
            if (array != null && array.length() > 0) {
                trendCache.clear();
                // Walks the array from the last element to the first, so trendCache holds the
                // items in reverse of the server order.
                for (int i = array.length() - 1; i >= 0; i--) {
                    Lottery item = new Lottery();
                    JSONObject object = array.getJSONObject(i);
                    int size = object.getInt("size");
                    int term = object.getInt("term");
                    String ball = object.getString("lucky_number");
                    item.index = size;
                    item.luckyNumber = ball;
                    item.term = term;
                    trendCache.add(item);
                }
                headerView.setTrendData(pkSize, trendCache);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the header and footer to the inner ListView before setAdapter, the order older Android
     * versions require for header and footer views. It also wires pull-down to a full details
     * reload and pull-up to the next history page.
     */
    private void initViews() {
        pullListView = (PullToRefreshListView)findViewById(R.id.list_view);

        //add header view
        headerView = new PkView(this);
        ((ListView)pullListView.getRefreshableView()).addHeaderView(headerView);

        //add footer view
        ListFootView footView = new ListFootView(this);
        ((ListView)pullListView.getRefreshableView()).addFooterView(footView);

        this.footView = footView;
        // The footer stays hidden until onHistoryLoaded finds every history record loaded.
        this.footView.hide();

        //add adapter
        historyAdapter = new HistoryAdapter();
        pullListView.setAdapter(historyAdapter);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadGoods(refreshCallback);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadHistory(page + 1);
            }
        });

        emptyView = (ExceptionView)findViewById(R.id.emptyView);
        // Starts visible so the loading state shown by GoodsDetailTask.onPreExecute is on screen
        // before any data arrives.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void onEmptyClick() {
                loadGoods(refreshCallback);
            }

            @Override
            public void onReloadClick() {
                loadGoods(refreshCallback);
            }

            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_goods_detail_empty);
                emptyView.setButtonText(R.string.happy_buy_reload_quickly);
                emptyView.setImageView(R.drawable.my_activitys_empty_icon);
            }
        });
        pullListView.setEmptyView(emptyView);
        // header
        avatarView = (ImageView) headerView.findViewById(R.id.pk_detail_avater);
        nameView = (TextView) headerView.findViewById(R.id.pk_detail_name);
        statusButton = (Button) headerView.findViewById(R.id.pk_detail_status);
        rivalLayout = (LinearLayout) headerView.findViewById(R.id.pk_detail_rival_list);
        // Hidden until a load reports a newer term than the one displayed.
        bottomFrame = (FrameLayout) findViewById(R.id.bottom_frame);
        bottomFrame.setVisibility(View.GONE);
    }

    /**
     * Only an ongoing round (status 1) has pageable history. Otherwise the call just ends the pull
     * animation so the spinner does not stay up.
     */
    private void loadHistory(int page) {
        if (1 != status) {
            if (pullListView != null) {
                pullListView.onRefreshComplete();
            }
            return;
        }

        // Cancels the previous history request so an older page cannot be appended after a newer
        // one.
        if (historyTask != null) {
            historyTask.cancel(true);
            historyTask = null;
        }
        historyTask = new HistoryLoadTask();
        historyTask.setListener(rivalListener);
        historyTask.setPage(page);
        historyTask.execute();
    }

    /**
     * Maps the numeric status to a label and button background: 1 gives "ongoing" with the ready
     * background, and 2 and 4 give their labels with the ongoing background. Any other value
     * leaves the label null, so String.format writes "null" before the name.
     */
    private void bindDetail(Bundle details) {
        ImageLoader.loadGoodsImage(this, avatarView, details.getString("cover"));
        String status = null;
        int islotto = details.getInt("status");
        String name = details.getString("name");
        Drawable bg = getResources().getDrawable(R.drawable.detail_btn_status_bg_ongoing);
        switch (islotto) {
            case 1:
                status = getResources().getString(R.string.happy_buy_status_ongoing);
                bg = getResources().getDrawable(R.drawable.detail_btn_status_bg_ready);
            break;
            case 2:
                status = getResources().getString(R.string.happy_buy_status_pre_finished);
                bg = getResources().getDrawable(R.drawable.detail_btn_status_bg_ongoing);
            break;
            case 4:
                status = getResources().getString(R.string.happy_buy_status_finished);
                bg = getResources().getDrawable(R.drawable.detail_btn_status_bg_ongoing);
            break;
        }
        nameView.setText(Html.fromHtml(String.format("<font color=#f8f8f8>%s</font>  " + "%s",
                status, name)));
        statusButton.setText(status);
        statusButton.setBackgroundDrawable(bg);
    }

    /**
     * Restarts the details load; the passed listener reaches headerView.bindData when the load
     * succeeds.
     */
    private void loadGoods(ItemDetailView.CountdownListener callback) {
        if (detailTask != null) {
            detailTask.cancel(true);
            detailTask = null;
        }
        detailTask = new GoodsDetailTask(callback);
        detailTask.execute();
    }

    private void loadRivals(String pkID) {
        if (rivalTask != null) {
            rivalTask.cancel(true);
            rivalTask = null;
        }
        rivalTask = new RivalLoadTask(pkID);
        rivalTask.execute();
    }

    /**
     * A reused instance receives new extras here, so the extras are read again and the round is
     * reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
        loadGoods(refreshCallback);
    }

    /**
     * A null intent keeps the old values. Otherwise both fields are overwritten: gid falls back to
     * 0, and goods becomes null when the extra is missing, which makes queryGoods use gid instead.
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            gid = intent.getIntExtra("key_gid", 0);
            goods = (LotteryItem) intent.getSerializableExtra("key_goods");
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Reloads the round after any returned activity, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadGoods(refreshCallback);
    }

    /**
     * cancel(true) interrupts running tasks, and AsyncTask skips onPostExecute for cancelled
     * tasks, so no callbacks reach the torn-down views.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        if (historyTask != null) {
            historyTask.cancel(true);
        }
        if (rivalTask != null) {
            rivalTask.cancel(true);
        }
        headerView.stopTimer();
        super.onDestroy();
    }

    /**
     * Loads one history page for currentGid. Its own page field, not the activity's, decides
     * whether the result replaces or extends historyList.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, List<Lottery>> {
        private int   page = 0;
        private ApiClient.PageListener listener;

        @Override
        protected void onPreExecute() {
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setListener(ApiClient.PageListener listener) {
            this.listener = listener;
        }

        protected List<Lottery> doInBackground(Void... params) {
            return queryHistory(params);
        }

        protected List<Lottery> queryHistory(Void... params) {
            Credentials credentials = UserManager.getSession(PkGoodsDetailActivity.this);
            ApiClient client = ApiClient.getInstance();
            List<Lottery> items = null;
            items = client.fetchLotteries(credentials, currentGid, page, listener);
            return items;
        }

        protected void onPostExecute(List<Lottery> items) {
            onHistoryLoaded(items);
        }

        /**
         * Page 1 or lower replaces historyList with the returned list object, and later pages
         * append to it. The footer shows once a non-zero total equals the loaded size: with a
         * total of 25 in pages of 10, it shows after page 3. Null or empty results keep the list
         * and footer but still rebind the adapter and end the refresh.
         */
        protected void onHistoryLoaded(List<Lottery> items) {
            if (items != null && !items.isEmpty()) {
                if (page <= 1) {
                    historyList = items;
                } else {
                    historyList.addAll(items);
                }
                if (0 != totalCount
                    && (totalCount == historyList.size())) {
                    footView.show();
                } else {
                    footView.hide();
                }
            }

            if (historyAdapter != null) {
                historyAdapter.setItems(historyList);
                historyAdapter.notifyDataSetChanged();
            }

            if (pullListView != null) {
                pullListView.onRefreshComplete();
            }

            // The network error is shown only when nothing came back, the device is offline and
            // the empty view is not already showing a message.
            if ((items == null || items.isEmpty())
                && !NetworkUtils.isNetworkConnected(PkGoodsDetailActivity.this)
                && emptyView.getVisibility() != View.VISIBLE) {
                NetworkUtils.showNetworkError(PkGoodsDetailActivity.this);
            }

        }

    }

    /**
     * Holds the caller's list itself, not a copy, so setItems followed by notifyDataSetChanged is
     * what refreshes the rows.
     */
    public class HistoryAdapter extends BaseAdapter {
        private List<Lottery> items;

        public void setItems(List<Lottery> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Lottery item = items.get(position);
            View view = null;
            // A null item, or one without a positive term such as the blank Lottery added in
            // onGoodsLoaded, renders as an EmptyView.
            if (item != null && item.term > 0) {
                if (convertView == null) {
                    view = new PKHistoryItem(PkGoodsDetailActivity.this);
                } else {
                    view = convertView;
                }
                ((PKHistoryItem)view).bind(item, 1, unit, pkSize);
            } else {
                view = new EmptyView(PkGoodsDetailActivity.this);
            }

            return view;
        }

    }

    /**
     * Shared by HistoryLoadTask and GoodsDetailTask. Both change it only in onPostExecute on the
     * main thread.
     */
    private List<Lottery> historyList = new ArrayList<Lottery>();

    /**
     * Loads the round details as a Bundle. On success it fills the shared fields and header and
     * then starts the rival and history loads.
     */
    private class GoodsDetailTask extends AsyncTask<Void, Void, Bundle> {
        private ItemDetailView.CountdownListener callback;

        public GoodsDetailTask(ItemDetailView.CountdownListener listener) {
            this.callback = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.showLoading();
        }

        protected Bundle doInBackground(Void... params) {
            return queryGoods(params);
        }

        /**
         * Empty user and token are sent when there is no session. A goods extra takes precedence:
         * it is fetched by id when its gid or term is 0, otherwise by gid and term. Without goods,
         * a non-zero gid is fetched. If neither applies the result is null.
         */
        protected Bundle queryGoods(Void... params) {
            String user = "";
            String token = "";
            Credentials credentials = UserManager.getSession(PkGoodsDetailActivity.this);
            if (credentials != null) {
                user = credentials.getUser();
                token = credentials.getToken();
            }
            ApiClient client = ApiClient.getInstance();
            Bundle items = null;

            if (null != goods) {
                if (goods.gid == 0 || goods.term == 0) {
                    //如果term或gid不存在, 使用Id替换
                    items = client.fetchBundleByPath(goods.id, user, token);
                } else {
                    items = client.fetchBundleByIdAndTerm(goods.gid, goods.term, user, token);
                }
            } else if (0 != gid) {
                items = client.fetchBundleById(gid, user, token);
            }

            return items;
        }

        protected void onPostExecute(Bundle result) {
            onGoodsLoaded(result);
        }

        /**
         * Fields and uidMap are filled before bindDetail, the header bind and loadRivals because
         * rankIcon and showRivals read them.
         */
        protected void onGoodsLoaded(Bundle details) {
            super.onPostExecute(details);
            if (details != null) {
                emptyView.setVisibility(View.GONE);
                status = details.getInt("status");
                unit = details.getInt("unit");
                currentGid = details.getInt("gid", 0);
                pkSize = details.getInt("size");
                String pkID = details.getString("id");
                //缓存PK Info
                long remain_ms = details.getLong("remain_ms");
                // The remaining time is cached under the round id; for status 2 with time left it
                // is extended by 2000 ms, so 5000 becomes 7000.
                if (2 == status && remain_ms > 0) {
                    remain_ms = remain_ms + 2000;
                }
                ExpiringCache cache = ExpiringCache.getInstance();
                if (cache != null) {
                    cache.put(pkID, remain_ms);
                }
                String string = null;
                // "info" is a JSON object keyed "0", "1" and "2" whose values carry a uid. A parse
                // error stops partway and leaves the remaining seats with their previous uids.
                try {
                    string = details.getString("info");
                    if (!TextUtils.isEmpty(string)) {
                        JSONObject json = new JSONObject(string);
                        JSONObject object = json.optJSONObject(String.valueOf(0));
                        uidMap.put(0, object == null ? 0 : object.optInt("uid", 0));
                        object = json.optJSONObject(String.valueOf(1));
                        uidMap.put(1, object == null ? 0 : object.optInt("uid", 0));
                        object = json.optJSONObject(String.valueOf(2));
                        uidMap.put(2, object == null ? 0 : object.optInt("uid", 0));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                bindDetail(details);
                loadTrend(details);
                headerView.bindData(details, uidMap, callback);
                int term = details.getInt("term");
                int latest_term = details.getInt("latest_term");
                String latest_id = details.getString("latest_id");
                bottomFrame.removeAllViews();
                // A newer term than the displayed one adds a button that opens that term's id.
                if (latest_term > term) {
                    bottomFrame.setVisibility(View.VISIBLE);
                    NextTermBtnView view = new NextTermBtnView(PkGoodsDetailActivity.this);
                    bottomFrame.addView(view);
                    view.bindPkData(latest_term, latest_id);
                } else {
                    bottomFrame.setVisibility(View.GONE);
                }
                //pk数据
                loadRivals(pkID);
            } else {
                bottomFrame.setVisibility(View.GONE);
                // Nothing has loaded yet (status 0): the empty view shows the failure and its
                // reload.
                if (0 == status) {
                    emptyView.showException();
                    pullListView.onRefreshComplete();
                    return;
                }
            }
            // After a failed reload, status keeps its previous non-zero value, so the list is
            // refreshed as for that last known state.
            if (1 == status) {//pk还未结束
                loadHistory(1);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
                if (historyList == null) {
                    historyList = new ArrayList<Lottery>();
                }
                // 为了显示listheader，这里历史记录数据源改为空，使得列表默认显示空视图
                historyList.clear();
                // One blank item keeps getCount at 1, so the list does not switch to its empty
                // view; the adapter draws this item as an EmptyView.
                Lottery item = new Lottery();
                historyList.add(item);
                if (historyAdapter != null) {
                    historyAdapter.setItems(historyList);
                    historyAdapter.notifyDataSetChanged();
                }
                if (pullListView != null) {
                    pullListView.onRefreshComplete();
                }
            }
        }

    }

    /**
     * Fetches the first page of rival records for the round id and rebuilds the rival rows with
     * it.
     */
    private class RivalLoadTask extends AsyncTask<Integer, Integer, List<RecordInfo>> {
        private String pkID;
        private ApiClient.PageListener listener;

        public RivalLoadTask(String pkID) {
            this.pkID = pkID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<RecordInfo> queryRivals(Integer... item) {
            Credentials credentials = UserManager.getSession(PkGoodsDetailActivity.this);
            ApiClient client = ApiClient.getInstance();
            List<RecordInfo> rivals = client.fetchRecordInfos(credentials, pkID, 1, listener);
            return rivals;
        }

        @Override
        protected List<RecordInfo> doInBackground(Integer... input) {
            return queryRivals(input);
        }

        @Override
        protected void onPostExecute(List<RecordInfo> result) {
            onRivalsLoaded(result);
        }

        /**
         * A null result is shown as the "no rival" placeholder by showRivals.
         */
        protected void onRivalsLoaded(List<RecordInfo> rivalList) {
            showRivals(rivalList);
            super.onPostExecute(rivalList);
        }

    }

}
