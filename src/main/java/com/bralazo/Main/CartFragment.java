/*
 * Shows the shopping cart as a pull-to-refresh list fed by CartDataManager, which it observes:
 * update() replaces the items list, and refreshAll() then syncs the empty view, the adapter, the
 * bottom price bar and the bottom edit bar. The title bar's right button toggles edit mode through
 * setEditing, swapping the price bar for an edit bar with select-all and delete. selectedIds,
 * keyed by each record's lite.id, is shared by the row checkboxes, select-all and delete. Quantity
 * edits come back through onCountChanged, are clamped to the purchase cap and reported to
 * CartDataManager.
 */
package com.bralazo.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.PurchaseRecord;
import com.api.model.UserManager;
import com.bralazo.MainActivity;
import com.bralazo.activity.CartPayActivity;
import com.bralazo.cart.CartDataManager;
import com.bralazo.cart.CartItemView;
import com.bralazo.cart.CountControlView;
import com.bralazo.quickentry.QuickEntryStore;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.view.BottomBarView;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.SuggestListView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class CartFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CartItemView.ItemFocusListener, CountControlView.CountChangeListener, Observer {

    private static final String LOG_TAG = "Cart fragment";

    private PullToRefreshListView listView;
    private ExceptionView exceptionView;
    private View    barContainer;
    private TitleBar titleBar;
    private CartItemAdapter adapter;
    /**
     * Decides which bottom bar is shown and whether rows are editable; setEditing keeps it equal
     * to rightEditing.
     */
    private boolean editMode;

    private View    statusBar;           // 底部的价格条
    private TextView statusView;
    private TextView payTips;
    private Button  payButton;

    private View    editBar;             // 底部的编辑条
    private CheckBox selectAllBox;
    private Button  deleteButton;

    /**
     * Ids of rows checked in edit mode; cleared when edit mode ends, after a delete, or when
     * select-all is unchecked.
     */
    private Set<String>  selectedIds   = new HashSet<String>();
    private List<PurchaseRecord>     items         = new ArrayList<PurchaseRecord>();
    /**
     * Last focused row with its position and offset, stored by onItemFocused so getView can put
     * the cursor back after the list rebinds.
     */
    private PurchaseRecord          focusedItem;
    private int                       focusPosition;
    private int                       focusOffset;
    /**
     * True after onRestart and false after onStart, the calls CartActivity makes when its keyboard
     * check changes.
     */
    private boolean                   keyboardShown;
    private boolean rightEditing;

    public CartFragment(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View createView(Context context) {
        View view = View.inflate(context, R.layout.fragement_cart, null);
        setupViews(view);
        // Registering before onResume means any update published during that call already reaches
        // update().
        CartDataManager.getInstance().addObserver(this);
        CartDataManager.getInstance().onResume(getContext());
        return view;
    }

    @Override
    public void onDestroy() {
        // Mirrors createView, so the singleton manager stops notifying this fragment once it is
        // destroyed.
        CartDataManager.getInstance().onPause();
        CartDataManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    private void setupViews(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        barContainer = view.findViewById(R.id.bar_container);
        titleBar = (TitleBar) view.findViewById(R.id.titlebar);
        // The right slot shows text only; setEditing switches that text between edit and done.
        titleBar.setRightVisible(View.VISIBLE);
        titleBar.setRightImageVisible(View.GONE);
        titleBar.setRightTextVisible(View.VISIBLE);
        titleBar.setOnRightClickListener(this);

        exceptionView = (ExceptionView) view.findViewById(R.id.emptyView);
        exceptionView.addSuggestView(SuggestListView.SuggestType.FOR_CART);
        exceptionView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {
                exceptionView.setMessage(R.string.happy_buy_cart_empty_message);
                exceptionView.setButtonText(R.string.happy_buy_buy_quickly);
                exceptionView.setImageView(R.drawable.empty_cart);
            }

            @Override
            public void onReloadClick() {
                CartDataManager.getInstance().refresh(getContext(), 0, true);
            }

            @Override
            public void onEmptyClick() {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("extra_index", BottomBarView.getMainIndex(getContext()));
                startActivity(intent);
            }
        });

        statusBar = view.findViewById(R.id.status_bar);
        statusView = (TextView) view.findViewById(R.id.status_view);
        payTips = (TextView) view.findViewById(R.id.pay_tips);
        payButton = (Button) view.findViewById(R.id.pay_button);
        payButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
        payButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        payButton.setOnClickListener(this);

        editBar = view.findViewById(R.id.edit_bar);
        selectAllBox = (CheckBox) view.findViewById(R.id.select_all);
        selectAllBox.setOnClickListener(this);
        deleteButton = (Button) view.findViewById(R.id.del_button);
        deleteButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
        deleteButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        deleteButton.setOnClickListener(this);

        // Both pull directions reload the whole cart from offset 0; this list has no paging.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                CartDataManager.getInstance().refresh(getContext(), 0, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                CartDataManager.getInstance().refresh(getContext(), 0, true);
            }
        });
        listView.setEmptyView(exceptionView);

        TextView headView = new TextView(getContext());
        headView.setText(R.string.happy_buy_cart_head_tips);
        headView.setGravity(Gravity.CENTER);
        headView.setTextColor(getResources().getColor(R.color.text_gray_color));
        int padding = getResources().getDimensionPixelOffset(R.dimen.cart_head_vertial_padding);
        headView.setHeight(DensityUtils.dpToPx(30));
        headView.setBackgroundResource(R.color.global_gray_color);
        ((ListView) listView.getRefreshableView()).addHeaderView(headView);
        ((ListView) listView.getRefreshableView()).setHeaderDividersEnabled(false);

        // The adapter is attached only after the header view is added, which ListView requires on
        // releases before API 19.
        adapter = new CartItemAdapter();
        listView.setAdapter(adapter);
        // items is still empty here, so this hides both bottom bars and the title button until the
        // first update arrives.
        refreshAll();
    }

    /**
     * Dispatches by view identity; the title bar click is recognised by comparing with its right
     * container.
     */
    @Override
    public void onClick(View view) {
        if (view == deleteButton) {
            confirmDelete();
        } else if (view == payButton) {

            Context context = getContext();

            if (context != null) {
                // No session sends the user to login instead of payment; with no context nothing
                // happens.
                Credentials session = UserManager.getSession(context);

                if (session == null) {
                    goToLogin();
                } else {
                    goToPay();
                }

            }
        } else if (view == selectAllBox) {
            toggleSelectAll();
        } else if (view == titleBar.getRightContainer()) {
            setEditing(!rightEditing);
        }

    }

    private void goToLogin() {
        Context context = getContext();

        if (context != null) {
            startActivityForResult(new Intent(context, LoginActivity.class), 3842);
        }
    }

    private void goToPay() {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, CartPayActivity.class);
            // The whole items list is sent, not only checked rows; the cast holds because items is
            // always an ArrayList, and each PurchaseRecord must itself be serializable for the
            // extra to be written.
            intent.putExtra("list", (Serializable) items);
            startActivity(intent);
            EventReporter.reportCartPayClick(context);
        }
    }

    private void toggleSelectAll() {
        // Checked adds every row id, unchecked clears them all; refreshAll then rebinds rows so
        // their checkboxes match.
        if (selectAllBox.isChecked()) {
            for (PurchaseRecord record : items) {
                selectedIds.add(record.lite.id);
            }
        } else {
            selectedIds.clear();
        }

        refreshAll();
    }

    private void confirmDelete() {
        final CustomDialog dialog = new CustomDialog(getContext());
        dialog.setMessage(R.string.happy_buy_cart_delete_message);
        dialog.setRightButtonText(R.string.happy_buy_cart_keep);
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setLeftButtonText(R.string.happy_buy_cart_delete);
        dialog.setLeftButtonBackground(R.drawable.solid_gray_button);
        // Only the left button deletes, and it does so before closing the dialog; the right one
        // just closes it.
        dialog.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteSelected() {
        List<PurchaseRecord> toDelete = new ArrayList<PurchaseRecord>();

        // Matches are collected first and removed afterwards, since removing from items inside
        // this for-each would throw ConcurrentModificationException.
        for (PurchaseRecord record : items) {
            String id = record.lite.id;

            if (selectedIds.contains(id)) {
                toDelete.add(record);
            }
        }


        items.removeAll(toDelete);
        // The local list is already trimmed, so the screen changes at once while CartDataManager
        // is told which records went.
        CartDataManager.getInstance().clearSelection(getContext(), toDelete);
        selectedIds.clear();
        refreshAll();
    }

    private void refreshAll() {
        updateEmptyState();
        adapter.notifyDataSetChanged();
        updatePriceBar();
        updateEditBar();
    }

    private void updateEmptyState() {

        if (items.size() > 0) {
            titleBar.setRightVisible(View.VISIBLE);
            barContainer.setVisibility(View.VISIBLE);
            return;
        }

        // INVISIBLE keeps the title button's layout space, while the bars are removed with GONE.
        titleBar.setRightVisible(View.INVISIBLE);
        barContainer.setVisibility(View.GONE);

        // Only when isVisible() returns false does this choose between the error view, once the
        // manager reports loaded, and the loading view.
        if (!isVisible()) {
            if (CartDataManager.getInstance().isLoaded()) {
                exceptionView.showException();
            } else {
                exceptionView.showLoading();
            }
        }
    }

    private void updateEditBar() {
        if (editMode) {
            editBar.setVisibility(View.VISIBLE);
            String selectStatus = String.format(getResources().getString(R.string.happy_buy_select_status), selectedIds.size());
            selectAllBox.setText(Html.fromHtml(selectStatus));

            // Select-all is unchecked whenever a row is left out, e.g. 2 of 3 selected; nothing
            // here checks it when every row is picked.
            if (selectedIds.size() < items.size()) {
                selectAllBox.setChecked(false);
            }
        } else {
            editBar.setVisibility(View.GONE);
        }
    }

    private void updatePriceBar() {
        if (!editMode) {
            statusBar.setVisibility(View.VISIBLE);
            String status = getResources().getString(R.string.happy_buy_cart_status_format);
            // The total is the summed quantity of all rows, not a price, e.g. quantities 5 and 10
            // give 15, shown in the theme color.
            int total = computeTotal();
            status = String.format(status, ThemeManager.getInstance().getTheme().getThemeColorHex(), total);
            statusView.setText(Html.fromHtml(status));
            String clearingFormat = getResources().getString(R.string.happy_buy_buy_clearing_format);
            // The pay button counts rows instead, so those two rows show 2.
            payButton.setText(String.format(clearingFormat, items.size()));

            // Tips appear only when the total exceeds the QuickEntryStore limit; a total equal to
            // it hides them.
            if (total > QuickEntryStore.getCartTipsLimit(getContext())) {
                payTips.setVisibility(View.VISIBLE);
            } else {
                payTips.setVisibility(View.GONE);
            }
        } else {
            statusBar.setVisibility(View.GONE);
        }

    }

    private int computeTotal() {
        int total = 0;

        for (PurchaseRecord record : items) {
            // Each addition runs in long and is cast back, so a sum past Integer.MAX_VALUE wraps
            // to a negative int.
            total = (int) ((long) total + record.quantity);
        }

        return total;
    }

    public void enterEditMode() {
        editMode = true;
        refreshAll();
    }

    public void exitEditMode() {
        editMode = false;
        selectedIds.clear();
        refreshAll();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Relies on the button's tag being the row's PurchaseRecord; only the edit bar is
        // refreshed, not the list.
        String id = ((PurchaseRecord) buttonView.getTag()).lite.id;

        if (isChecked) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }

        updateEditBar();
    }

    @Override
    public void onCountChanged(String id, long value) {
        // clampCount reads each matching record's own quantity rather than value.
        clampCount(id, value);
        // 当 EditText 获取焦点时不 refresh，否则会导致输入框失去焦点
        if (!CountControlView.isEditTextFocused()) {
            adapter.notifyDataSetChanged();
        }

        // Bars are updated even when the list refresh is skipped, so totals stay current while the
        // user types.
        updatePriceBar();
        updateEditBar();
        updateEmptyState();
        CartDataManager.getInstance().selectItem(getContext(), id);
    }

    private void clampCount(String id, long value) {
        // An empty id changes nothing; every record with a matching id is clamped, duplicates
        // included.
        if (!TextUtils.isEmpty(id)) {
            for (PurchaseRecord record : items) {
                if (id.equals(record.lite.id)) {
                    long limit;
                    // A buyLimit of 0 caps at remaining stock, targetAmount - currentAmount;
                    // otherwise the cap is buyLimit - myCount. E.g. target 100, current 90 gives
                    // 10, so quantity 12 becomes 10.
                    if (record.lite.buyLimit == 0) {
                        limit = record.lite.targetAmount - record.lite.currentAmount;
                    } else {
                        limit = record.lite.buyLimit - record.lite.myCount;
                    }

                    // settled turns true only when clamping happens and false below the cap; a
                    // quantity equal to the cap keeps its previous settled value.
                    if (record.quantity > limit) {
                        record.quantity = limit;
                        record.settled = true;
                    } else if (record.quantity < limit) {
                        record.settled = false;
                    }
                }
            }
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Cleared first, so null data leaves the cart empty while the error view shows.
        items.clear();

        if (data == null) {
            exceptionView.showException();
        } else {
            // The raw cast is unchecked; data must be a List of PurchaseRecord.
            items.addAll((List) data);
        }

        // An emptied cart leaves edit mode, which also drops the selection.
        if (items.isEmpty()) {
            setEditing(false);
        }

        refreshAll();

        if (listView != null) {
            listView.onRefreshComplete();
        }

        Logger.debugFormat(LOG_TAG, "update %s", data);
    }

    @Override
    public void onPageStart() {
        refreshAll();
    }

    @Override
    public void onStart() {
        Logger.debug("", "onKeyboardHide");
        super.onStart();
        keyboardShown = false;
    }

    @Override
    public void onRestart() {
        Logger.debug("", "onKeyboardShow");
        super.onRestart();
        keyboardShown = true;
    }

    @Override
    public void onItemFocused(PurchaseRecord data, int position, int offset) {
        // Kept so getView can refocus the same row and cursor after notifyDataSetChanged rebinds
        // views.
        focusedItem = data;
        focusPosition = position;
        focusOffset = offset;
    }

    private class CartItemAdapter extends BaseAdapter {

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
            // Ids are list positions, so they shift when rows are deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (convertView == null) {
                // Recycled rows may carry another record's state, so binding, checkbox, edit flag
                // and listeners are all reset below.
                itemView = new CartItemView(getContext());
            }

            if (itemView instanceof CartItemView) {
                CartItemView cartItemView = (CartItemView) itemView;
                PurchaseRecord record = (PurchaseRecord) items.get(position);
                long oldQuantity = record.quantity;
                cartItemView.bind(record);
                cartItemView.setChecked(selectedIds.contains(record.lite.id));
                cartItemView.setEdit(editMode);
                cartItemView.setOnCheckedChangeListener(CartFragment.this);
                cartItemView.setOnCountChangeListener(CartFragment.this);
                cartItemView.setItemFocusChangeListener(CartFragment.this);

                // If binding changed the record's quantity, the price bar is recomputed to match
                // what the row shows.
                if (oldQuantity != record.quantity) {
                    updatePriceBar();
                }

                // Compared by reference, so once an update replaces the records the old focus
                // target no longer matches.
                if (record == focusedItem && keyboardShown) {
                    cartItemView.focusText(focusPosition, focusOffset);
                }
            }

            return itemView;
        }
    }

    public void setEditing(boolean edit) {
        rightEditing = edit;

        if (rightEditing) {
            titleBar.setRightText(R.string.happy_buy_shop_card_done);
            enterEditMode();
        } else {
            titleBar.setRightText(R.string.happy_buy_shop_card_edit);
            exitEditMode();
        }
    }

}
