package com.bralazo.detail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.bralazo.Host;
import com.bralazo.Main.MainTabs;
import com.bralazo.activity.DialogActivity;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshListView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The item detail as the user reaches it, and what a screen shows (test helper). */
public final class Detail {
    private Detail() {
    }

    /** Opens the home tab and taps the row of the goods with this short title; returns its detail screen. */
    public static LuckyItemDetailActivity fromHome(String title) throws Exception {
        Activity home = MainTabs.open("main");
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.list_view)).getRefreshableView();
        View[] item = new View[1];
        assertTrue("no " + title + " on the home tab", Host.waitUntil(() -> (item[0] = homeRow(list, title)) != null));
        started(home);
        item[0].performClick();
        Intent detail = started(home);
        assertNotNull(title + " opened nothing", detail);
        return open(detail);
    }

    /** The clickable half of the home list row that shows the title, or null. */
    private static View homeRow(ListView list, String title) {
        ListAdapter rows = list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.title1)).getText().toString())) {
                return row.findViewById(R.id.item_layout1);
            } else if (title.equals(((TextView) row.findViewById(R.id.title2)).getText().toString())) {
                return row.findViewById(R.id.item_layout2);
            }
        }
        return null;
    }

    /** The detail of one term, as a row that knows the term's id (a past draw, a cart item) opens it. */
    public static LuckyItemDetailActivity ofTerm(String id) throws Exception {
        LotteryItem item = new LotteryItem();
        item.id = id;
        Intent intent = new Intent().putExtra("LuckyItemDetailActivity.KEY_DATA", item);
        return open(intent);
    }

    /** Starts the detail screen with the intent and waits for its data. */
    public static LuckyItemDetailActivity open(Intent intent) throws Exception {
        intent.setClassName("com.millionaire.happybuy", LuckyItemDetailActivity.class.getName());
        LuckyItemDetailActivity detail = Robolectric.buildActivity(LuckyItemDetailActivity.class, intent).setup().get();
        // loaded: the detail shows, or the error view does
        assertTrue(Host.waitUntil(() -> detail.findViewById(R.id.goods_detail_layout).getVisibility() == View.VISIBLE
                || detail.findViewById(R.id.my_exception_layout).isShown()));
        Host.idle(1500);
        return detail;
    }

    /**
     * The last screen started (those before it are dropped); null if none. The home screen's own
     * popups (DialogActivity), which it may open meanwhile, are left out.
     */
    public static Intent started(Activity activity) {
        Intent last = null;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            last = i.getComponent() != null && i.getComponent().getClassName().equals(DialogActivity.class.getName()) ? last : i;
        }
        return last;
    }

    /** Builds and starts the screen that the intent names. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertNotNull("nothing was started", intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the activity's visible text views, top to bottom. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        for (TextView t : visible(root, TextView.class, new ArrayList<TextView>())) {
            if (t.getText().length() > 0) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** The first visible view under root whose text is this. */
    public static View withText(View root, String text) {
        for (TextView t : visible(root, TextView.class, new ArrayList<TextView>())) {
            if (text.contentEquals(t.getText())) {
                return t;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + texts(root));
    }

    /** The views of a type under root that are visible, as are all their parents up to root, in layout order. */
    public static <T extends View> List<T> visible(View root, Class<T> type, List<T> out) {
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) {
                out.add(type.cast(root));
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                visible(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** The rows a list shows (its header and footer left out). */
    public static List<View> rows(ListView list) {
        List<View> out = new ArrayList<View>();
        ListAdapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            row.layout(0, 0, 720, row.getMeasuredHeight());
            out.add(row);
        }
        return out;
    }
}
