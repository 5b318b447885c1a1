/*
 * Shows a discovery list below a title bar: one fixed header entry, then notices fetched from the
 * server, separated by blank spacer rows. refreshData starts a LoadItemsTask. The task requests
 * notices with the stored session or anonymously, groups them through arrangeItems and copies them
 * into the shared items list that DiscoverAdapter reads. Row taps are dispatched by the row view's
 * tag. Header types open screens, while notices run their command, get reported and start an
 * ItemClickTask whose successful tracking call reloads the list. Both pull directions, page start
 * and the initial list setup all go through refreshData.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.Notice;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.bralazo.activity.ShowActivity;
import com.bralazo.cart.TipsManager;
import com.bralazo.message.CommandUtil;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.user.MyShowTipsActivity;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.NetworkUtils;
import com.bralazo.util.WebUrls;
import com.bralazo.view.DiscoverItemView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Only the header types listed here are shown, and the adapter derives every row position from
     * this array's length, currently 1.
     */
    private static final HeaderType[] headerEntries = {HeaderType.SHOW_SHARE};
    private TitleBar titleBar;
    private PullToRefreshListView listView;
    private DiscoverAdapter adapter;
    /**
     * Changed only in LoadItemsTask.showItems on the main thread and read by DiscoverAdapter, so
     * each change must be followed by notifyDataSetChanged.
     */
    private List<Notice> items = new ArrayList<>();
    /**
     * Holds the latest load so that a new refresh can cancel it.
     */
    private LoadItemsTask loadTask;

    public DiscoverFragment(Activity activity) {
        super(activity);
    }

    @Override
    @Nullable
    public View createView(Context inflater) {
        listView = new PullToRefreshListView(getContext());
        listView.setBackgroundColor(getResources().getColor(R.color.list_background_color));
        // Needs listView assigned first, because setupListView configures it and triggers the
        // first load.
        setupListView();

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        titleBar = new TitleBar(getContext());
        titleBar.setTitle(R.string.happy_buy_discover).setLeftVisible(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.top_bar_height));
        layout.addView(titleBar, params);


        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(listView, listParams);

        return layout;
    }

    private void setupListView() {
        adapter = new DiscoverAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.getRefreshableView().setSelector(getResources().getDrawable(R.color.translucent_color));
        listView.setDividerDrawable(null);
        listView.getRefreshableView().setDividerHeight(0);
        listView.getRefreshableView().setVerticalScrollBarEnabled(false);
        // Pulling down and pulling up both reload the whole list; there is no paging.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshData();
            }
        });
        // Starts loading as soon as the list exists; a later refresh from onPageStart cancels this
        // task and starts another.
        refreshData();
    }

    private void refreshData() {
        // When this check fails nothing is loaded, and a pull gesture in progress is only ended so
        // its spinner stops.
        if (QuickEntryStore.isPassAppStore(getContext())) {
            if (loadTask != null) {
                // A cancelled AsyncTask skips onPostExecute, so an older, slower response cannot
                // overwrite items after a newer request has started.
                loadTask.cancel(true);
            }
            loadTask = new LoadItemsTask();
            loadTask.execute();
        } else if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are identified by the view's tag rather than by position, which avoids undoing the
        // spacer offsets; spacer rows carry no tag and match neither branch.
        Object item = view.getTag();
        if (item instanceof HeaderType) {
            if (item == HeaderType.SHOW_SHARE) {
                startActivity(new Intent(getContext(), ShowActivity.class));
            } else if (item == HeaderType.SHOP_GUID) {
                WebUrls.openUrl(getContext(), WebUrls.guideUrl);
            } else if (item == HeaderType.SHOW_GUID) {
                startActivity(new Intent(getContext(), MyShowTipsActivity.class));
            }
        } else if (item instanceof Notice) {
            Notice notice = (Notice) item;
            CommandUtil.executeCommand(getContext(), notice.cmd, notice.title);
            EventReporter.reportDiscoverItemClickWithTitle(getContext(), notice.title, notice.cmd);
            // The notice's command string is sent as the tracked id.
            new ItemClickTask(notice.cmd).execute();
        }
        // Reported for any DiscoverItemView row, header or notice, together with whether a session
        // exists; spacer rows are plain Views and are skipped.
        if (getContext() != null && view instanceof DiscoverItemView) {
            Credentials session = UserManager.getSession(getContext());
            boolean isLogin = session != null;
            EventReporter.reportDiscoverItemClick(getContext(), String.valueOf(((DiscoverItemView) view).getTitle()), isLogin);
        }
    }

    @Override
    public void onResume() {
        // Refreshes tips for the "discover" key before the base class resumes.
        TipsManager.getInstance().refreshTips("discover");
        super.onResume();
    }

    @Override
    public void onPageStart() {
        refreshData();
    }

    private class LoadItemsTask extends AsyncTask<Void, Void, ApiResult> {
        @Override
        protected ApiResult doInBackground(Void... params) {
            return requestItems(params);
        }

        protected ApiResult requestItems(Void... params) {
            Credentials session = UserManager.getSession(getContext());
            // A missing session still loads the list, with a null user and token passed to
            // getDiscovery.
            if (session != null) {
                return ApiService.getDiscovery(session.getUser(), session.getToken());
            } else {
                return ApiService.getDiscovery(null, null);
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            showItems(result);
        }

        protected void showItems(ApiResult result) {
            // Called first so the pull-to-refresh spinner stops on success and failure alike.
            listView.onRefreshComplete();
            if (result != null && result.isSuccess()) {
                items.clear();
                // The cast assumes the response data is a list of notices; the whole list is
                // replaced, not merged.
                items.addAll(arrangeItems((List<Notice>) result.data));
                adapter.notifyDataSetChanged();
            } else if (isVisible() && !NetworkUtils.isNetworkConnected(getContext())) {
                NetworkUtils.showNetworkError(getContext());
            }
            if (getContext() != null) {
                // Runs after every completed load, successful or not.
                TipsManager.getInstance().initWith(getContext());
            }
        }
    }

    // Orders the items by group and marks the last item of every group
    private List<Notice> arrangeItems(List<Notice> discoveries) {
        // A new local list that shadows the items field; the field is replaced only when showItems
        // copies this result.
        List<Notice> items = new ArrayList<>();
        if (discoveries.size() > 0) {
            // The last notice's group is taken as the highest group, so notices in higher groups
            // that appear earlier, or in group 0 or below, are dropped. If the last group is 0 or
            // less, the result is empty. Example: groups [2, 1, 2] yield the second notice, then
            // the first and third, with the first and third output entries marked expanded.
            Notice value = discoveries.get(discoveries.size() - 1);
            if (value.group > 0) {
                // Groups from 1 up to the highest that contain no notice are skipped, because
                // each group's last entry is looked up by index.
                for (int group = 1; group <= value.group; group++) {
                    List<Notice> arrays = new ArrayList<>();
                    for (Notice data : discoveries) {
                        if (data.group == group) {
                            arrays.add(data);
                        }
                    }
                    if (arrays.isEmpty()) {
                        continue;
                    }
                    // expanded marks the group's last notice, and getView draws a 12-unit divider
                    // under it as the gap between groups.
                    arrays.get(arrays.size() - 1).expanded = true;
                    items.addAll(arrays);
                }
            }
        }
        return items;
    }

    private enum HeaderType {
        SHOW_SHARE,
        SHOP_GUID,
        SHOW_GUID,
    }

    private class DiscoverAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With one header, count is 1 + items.size(). With no items only spacer 0 and the
            // header at 1 are shown, 2 rows; otherwise spacers sit at 0 and 2. Example: 3 notices
            // give count 4 and 6 rows: spacer, header, spacer, then notices at 3 to 5.
            int count = headerEntries.length + items.size();
            if (count <= 1) {
                return count + 1;
            } else {
                return count + 2;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; rows are identified through view tags instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions 0 and 2 are empty spacer rows
            if (position == 0 || position == 2) {
                // A recycled DiscoverItemView cannot serve as a spacer, so a fresh 20 dp View is
                // made; an existing plain spacer view is reused.
                if (convertView == null || convertView instanceof DiscoverItemView) {
                    convertView = new View(getContext());
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(20)));
                }
                return convertView;
            }

            DiscoverItemView itemView;
            // Only one view type is declared, so convertView may be a spacer View here, in which
            // case a new item view is built.
            if (convertView != null && convertView instanceof DiscoverItemView) {
                itemView = (DiscoverItemView) convertView;
            } else {
                itemView = new DiscoverItemView(getContext());
            }
            // Maps a list position to a header or notice index by removing the spacers before it:
            // position 1 becomes 0, position 3 becomes 1 and position 5 becomes 3.
            if (position < 2) {
                position = position - 1;
            } else if (position > 2) {
                position = position - 2;
            }
            if (position < headerEntries.length) {
                bindEntry(itemView, headerEntries[position]);
                // Overrides the VISIBLE divider set in bindEntry, so the header row never shows
                // its divider.
                itemView.setDividerVisibility(View.INVISIBLE);
            } else {
                Notice item = items.get(position - headerEntries.length);

                itemView.bindView(item);
                // The last notice hides its divider; the others use 12 when ending a group and 0.5
                // otherwise.
                if (position - headerEntries.length != items.size() - 1) {
                    itemView.setDividerVisibility(View.VISIBLE);
                    if (item.expanded) {
                        itemView.setDividerHeight(12.0);
                    } else {
                        itemView.setDividerHeight(0.5);
                    }
                } else {
                    itemView.setDividerVisibility(View.INVISIBLE);
                }
            }

            return itemView;
        }

        /**
         * Fills a header row from fixed resources and tags it with its type so onItemClick can
         * tell which header was tapped; tags, tips and divider are set on every bind because the
         * view may have been recycled from a notice row.
         */
        private void bindEntry(DiscoverItemView itemView, HeaderType type) {
            switch (type) {
                case SHOW_SHARE:
                    itemView.setTitle(R.string.happy_buy_title_show_main_title);
                    itemView.setSubTitle(R.string.happy_buy_show_subtitle);
                    itemView.setPicture(R.drawable.show_share);
                    itemView.setDividerHeight(0.5);
                    itemView.updateTags(null);
                    break;
                case SHOP_GUID:
                    itemView.setTitle(R.string.happy_buy_shop_guid_title);
                    itemView.setSubTitle(R.string.happy_buy_shop_guid_subtitle);
                    itemView.setPicture(R.drawable.shop_guid);
                    itemView.setDividerHeight(0.5);
                    itemView.updateTags(null);
                    break;
                case SHOW_GUID:
                    itemView.setTitle(R.string.happy_buy_show_guid_title);
                    itemView.setSubTitle(R.string.happy_buy_show_guid_subtitle);
                    itemView.setPicture(R.drawable.show_guid);
                    itemView.setDividerHeight(12.0);
                    itemView.updateTags(null);
                    break;
            }
            itemView.setDividerVisibility(View.VISIBLE);
            itemView.hidTips();
            itemView.setTag(type);
        }
    }

    private class ItemClickTask extends AsyncTask<Void, Void, ApiResult> {
        /**
         * Command string of the tapped notice, passed to trackTip.
         */
        private String itemId;

        public ItemClickTask(String itemId) {
            this.itemId = itemId;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return requestItem(params);
        }

        protected ApiResult requestItem(Void... params) {
            // Without a context or a session nothing is sent and null is returned, so handleResult
            // does nothing.
            if (getContext() != null) {
                Credentials session = UserManager.getSession(getContext());
                if (session != null) {
                    return ApiService.trackTip(session.getUser(), session.getToken(), itemId);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        protected void handleResult(ApiResult result) {
            if (result != null && result.isSuccess()) {
                // A successful tracking call reloads the list, going through the same store check
                // and cancellation as a manual refresh.
                refreshData();
            }
        }
    }
}
