/*
 * Shows the result of a cart checkout. It reads the bought items, buy amount and award credit from
 * the launching Intent and sums the item counts into a credit total. It then shows the items in a
 * pull-to-refresh list with a result header on top. onCreate runs its steps in a fixed order, then
 * notifies the shared ReloadObservable. The header's three actions open MainActivity on a chosen
 * tab or open the purchase history. onResume logs stats events with the buy amount and total and
 * refreshes cart data, and onPause closes the stats page and session.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.api.model.ItemDetail;
import com.bralazo.MainActivity;
import com.bralazo.cart.CartDataManager;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.ReloadObservable;
import com.bralazo.user.UserBuyHistoryActivity;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.PayResultHeaderView;
import com.bralazo.view.TitleBar;
import com.bralazo.view.adapter.CartPayRecordAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartPayResultActivity extends Activity {
    private static final String TAG = CartPayResultActivity.class.getSimpleName();
    private PullToRefreshListView listView;
    private CartPayRecordAdapter adapter;
    /**
     * Read from the Intent with a default of 0, then passed to the header and sent in the
     * "BuyResult_Whish_Count" event.
     */
    private int buyAmount;
    /**
     * Starts as an empty list, so it stays non-null if the Intent is missing and readIntentExtras
     * returns early.
     */
    private List<ItemDetail> payRecords = new ArrayList<ItemDetail>();
    /**
     * Derived by summing the item counts, not read from an extra; it drives the header title and
     * the "BuyResult_Result_Count" event.
     */
    private int totalCredit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_number_list_activity);
        // Extras must be read first, because setupListView hands payRecords to the adapter and
        // addResultHeader uses buyAmount and totalCredit.
        readIntentExtras();
        setupTitleBar();
        setupListView();
        // Must follow setupListView, since the header is attached to the list view that call looks
        // up.
        addResultHeader();
        // Looks up the app-wide ReloadObservable and fires it, so its registered listeners reload
        // after a purchase.
        ReloadObservable reloadObservable = ObservableRegistry.getInstance().get(ReloadObservable.class);
        reloadObservable.notifyChanged();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // A missing "list" extra yields null, which is replaced by an empty list so later size()
        // and iteration don't fail.
        payRecords = (List<ItemDetail>) intent.getSerializableExtra("list");
        if (payRecords == null) {
            payRecords = new ArrayList<ItemDetail>();
        }
        buyAmount = getIntent().getIntExtra("CartPayResultActivity.KEY_BUY_AMOUNT", 0);
        // Computed only after payRecords is final, so the sum matches the list the adapter shows.
        totalCredit = calculateTotalCredit();
        int awardCredit = getIntent().getIntExtra("KEY_AWARD_CREDIT", 0);
        // The toast appears only for a nonzero award; an award of 5 is formatted into the success
        // string as 5.
        if(awardCredit != 0){
            Toast.makeText(this,
                           String.format(getString(R.string.happy_buy_buy_successfully_toast), awardCredit),
                           Toast.LENGTH_SHORT)
                 .show();
        }

    }

    /**
     * Adds up each record's count field; records with counts 2 and 3 give 5, and an empty list
     * gives 0.
     */
    private int calculateTotalCredit() {
        int credit = 0;
        if (payRecords != null) {
            for (ItemDetail itemDetail : payRecords) {
                credit += itemDetail.count;
            }
        }
        return credit;
    }

    private void addResultHeader() {
        PayResultHeaderView headerView = new PayResultHeaderView(this, new PayResultHeaderView.OnResultAction() {
            @Override
            public void goMainView() {
                Intent intent = new Intent(CartPayResultActivity.this, MainActivity.class);
                intent.putExtra("extra_index", BottomBarView.getMainIndex(CartPayResultActivity.this));
                startActivity(intent);
            }

            @Override
            public void goBuyHistoryView() {
                Intent intent = new Intent(CartPayResultActivity.this, UserBuyHistoryActivity.class);
                intent.putExtra("UserBuyHistoryActivity.key_token", "UserBuyHistoryActivity.token_success");
                startActivity(intent);
            }

            @Override
            public void goUserBalanceView() {
                Intent intent = new Intent(CartPayResultActivity.this, MainActivity.class);
                intent.putExtra("extra_index", BottomBarView.getMineIndex(CartPayResultActivity.this));
                startActivity(intent);
            }
        });
        headerView.showSuccessfullyBuy(buyAmount, totalCredit);
        // With records of counts 3 and 4, the title reads 2 items and 7 coins, with both numbers
        // in orange font tags; a zero total clears the title instead.
        if(totalCredit > 0){
            headerView.updateBuyTitle(Html.fromHtml(String.format("你成功参与了<font color=\"#fb951f\">%s</font>件商品," +
                            "共<font color=\"#fb951f\">%s</font>欢乐币，信息如下", payRecords.size(), totalCredit)));
        }else{
            headerView.updateBuyTitle(null);
        }
        ((ListView) listView.getRefreshableView()).addHeaderView(headerView);
    }

    private void setupTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.happy_buy_pay_result_title);

    }

    private void setupListView() {
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        adapter = new CartPayRecordAdapter(this);
        // The adapter is given the payRecords list read from the Intent.
        adapter.setData(payRecords,"",0);
        listView.setAdapter(adapter);

        listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> arg0, PullToRefreshBase.State state,
                                                 PullToRefreshBase.Mode direction) {
                // Pull events are only logged; no reload is started from them.
                Logger.debug("CartPayResultActivity", "state: " + state + " direction: " + direction);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
        // Runs on every resume, so returning to this screen logs these events again.
        StatsTracker.logEvent(this, "BuyResult_Open");
        HashMap<String, String> eventParams = new HashMap<String, String>();
        // The "__ct__" entry carries the count value for each event; a fresh map is built for the
        // second event so the values don't mix.
        eventParams.put("__ct__",String.valueOf(buyAmount));
        StatsTracker.logEventWithParams(this,"BuyResult_Whish_Count",eventParams);
        eventParams = new HashMap<String, String>();
        eventParams.put("__ct__",String.valueOf(totalCredit));
        StatsTracker.logEventWithParams(this,"BuyResult_Result_Count",eventParams);
        // Refreshes cart data each time the screen resumes, after the purchase has emptied or
        // changed the cart.
        CartDataManager.getInstance().refresh(this, 0L, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the page and session opened in onResume, keeping start and end calls paired.
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
