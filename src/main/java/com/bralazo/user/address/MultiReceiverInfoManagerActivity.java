/*
 * Manages receiver entries of three shipping types (0, 1 and 2), each held in its own tab with its
 * own list, all loaded through AddressManager when the intent arrives. Each load callback refills
 * that tab's list and pushes it to the shared adapter only if that tab is showing. It also hides
 * the tab strip while every list is empty. Row events arrive through EditListener and go to the
 * edit screens, the default toggle or a delete confirmation; their result callbacks reload the
 * affected tab. Returning editors report back through onActivityResult, which can set this
 * activity's result id and reloads and selects the tab of the returned type.
 */
package com.bralazo.user.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.net.ApiService.ApiResult;
import com.bralazo.BaseActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.address.AddressManager.ListCallback;
import com.bralazo.user.address.AddressManager.ResultCallback;
import com.bralazo.user.address.ReceiverInfoItemView.EditListener;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ExceptionView.ViewInitialize;
import com.bralazo.view.TabSelectView;
import com.bralazo.view.TabSelectView.OnItemSelectListener;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for three sources: bottom button clicks, row edit/default/delete events
 * from the item views, and tab selection from the tab strip.
 */
public class MultiReceiverInfoManagerActivity extends BaseActivity implements OnClickListener, EditListener, OnItemSelectListener {

    private TextView bottomButton;
    private ExceptionView emptyView;
    private ListView addressList;
    private ReceiverInfoAdapter adapter;
    private TabSelectView tabView;
    /**
     * Created lazily on first use in showCreateDialog and then reused for every later call.
     */
    private CreateSelectDialog createDialog;

    /**
     * Per-type state. The receivers list is cleared and refilled on each load rather than
     * replaced, so the same list object stays attached to this tab for its lifetime.
     */
    private class ShippingTab {
        int type;
        List<ReceiverInfo> receivers = new ArrayList<>();

        /**
         * Id to restore as default if a default change fails. It holds the previous default's id,
         * or -1 when there was none, after a check, and the entry's own id after an uncheck.
         */
        long selectedId;
        /**
         * Success discards the optimistic local flags by reloading this tab's list from the
         * server.
         */
        ResultCallback defaultCallback = new ResultCallback() {
            @Override
            public void onSuccess() {
                loadReceivers(indexOfType(type));
            }

            @Override
            public void onFailure() {
                Toast.makeText(MultiReceiverInfoManagerActivity.this, R.string.happy_buy_set_default_address_fail, Toast.LENGTH_SHORT).show();
                // Example: entries 5 (default) and 8, user checks 8; locally 8=1 and 5=0 with
                // selectedId=5; on failure this restores 5=1 and 8=0. With selectedId -1, every
                // entry whose id is not -1 gets flag 0.
                setTabDefault(ShippingTab.this, selectedId, true);
                adapter.notifyDataSetChanged();
            }
        };
        /**
         * Deletion is never applied locally, so failure only needs a toast; the list keeps showing
         * the entry until a successful reload.
         */
        ResultCallback deleteCallback = new ResultCallback() {
            @Override
            public void onSuccess() {
                loadReceivers(indexOfType(type));
            }

            @Override
            public void onFailure() {
                Toast.makeText(MultiReceiverInfoManagerActivity.this, R.string.happy_buy_delete_address_fail, Toast.LENGTH_SHORT).show();
            }
        };

        ShippingTab(int type) {
            this.type = type;
        }
    }

    /**
     * Here index i holds type i, but lookups by type go through indexOfType rather than indexing
     * the array directly.
     */
    private ShippingTab[] tabs = {
            new ShippingTab(0),
            new ShippingTab(1),
            new ShippingTab(2)
    };

    @Override
    protected void setupContent() {
        attachView(View.inflate(this, R.layout.address_multi_manage_activity_layout, null));
        bottomButton = (TextView) findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(this);
        bottomButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
        bottomButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        addressList = (ListView) findViewById(R.id.address_list);
        addressList.setSelector(getResources().getDrawable(R.color.translucent_color));
        addressList.setDividerHeight(0);
        // Passes this activity as the EditListener, so row edit, default and delete events reach
        // onEdit, onDefaultChange and onDelete.
        adapter = new ReceiverInfoAdapter(this, 1, this);
        addressList.setAdapter(adapter);

        emptyView = (ExceptionView) findViewById(R.id.empty_view);
        emptyView.setViewInitialize(new ViewInitialize() {
            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_address_empty_message);
                emptyView.setButtonText(R.string.happy_buy_add_new_address);
                emptyView.setImageView(com.mtdl.dlpaysdk.R.drawable.ic_action_search);
            }

            @Override
            public void onReloadClick() {
                // Retries only the tab currently showing; other tabs keep whatever they last
                // loaded.
                int index = tabView.getCurrentSelectIndex();
                loadReceivers(index);
            }

            @Override
            public void onEmptyClick() {
                // A hidden tab strip means all three lists are empty, so the user first picks a
                // type in the dialog. Otherwise the editor opens directly for the visible tab's
                // type.
                if (tabView.getVisibility() != View.VISIBLE) {
                    showCreateDialog();
                } else {
                    ShippingTab tab = tabs[currentTabIndex()];
                    AddressManager.getInstance().openEditor(MultiReceiverInfoManagerActivity.this, tab.type);
                }
            }
        });
        emptyView.showException(false);
        // The ListView shows emptyView whenever the adapter has no items, so an empty tab swaps to
        // the empty view automatically.
        addressList.setEmptyView(emptyView);

        tabView = (TabSelectView) findViewById(R.id.tab);
        tabView.initItemWithThemeColor(new int[]{R.string.happy_buy_address_tab_real, R.string.happy_buy_address_tab_phone, R.string.happy_buy_address_tab_qq});
        tabView.setOnItemSelectListener(this);
        tabView.select(0);

        setTitleText(getString(R.string.happy_buy_address_manage));
    }

    /**
     * Asynchronous load for the tab at this array index; results are written to that ShippingTab
     * even if the user has switched tabs meanwhile.
     */
    private void loadReceivers(int index) {
        final ShippingTab tab = tabs[index];
        AddressManager.getInstance().loadList(this, tab.type, new ListCallback() {

            @Override
            public void onStart() {
                emptyView.showLoading();
            }

            @Override
            public void onResult(ApiResult result) {
                // Skips touching the list and the adapter once the activity is finishing, since
                // the callback may arrive after the user has left.
                if (!isFinishing()) {
                    if (result != null && result.isSuccess()) {
                        tab.receivers.clear();
                        // Unchecked cast: a successful result is expected to carry a List of
                        // ReceiverInfo in data.
                        tab.receivers.addAll((List<ReceiverInfo>) result.data);
                        // Tabs not on screen only store their list; onSelect hands it to the
                        // adapter when the user switches to them.
                        if (index == currentTabIndex()) {
                            adapter.setItems(tab.receivers);
                        }
                    }
                    // Reached after success or failure alike, letting the empty view leave its
                    // loading state.
                    emptyView.showException();
                }

                // hide the tabs when every tab is empty
                boolean same = true;
                // This runs outside the isFinishing guard. A failed load leaves that tab's
                // previous list in place, so it counts here with its old contents.
                for (ShippingTab t : tabs) {
                    if (!t.receivers.isEmpty()) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    tabView.setVisibility(View.GONE);
                } else {
                    tabView.setVisibility(View.VISIBLE);
                }
                updateView();
            }
        });
    }

    @Override
    protected void handleIntent(Intent intent) {
        // finish() does not return early, so the update and the three loads below still run for a
        // null intent.
        if (intent == null) {
            finish();
        }
        updateView();
        // The three loads run independently. Each callback recomputes the tab strip visibility, so
        // the final state is set by whichever finishes last, by which point every list is known.
        loadReceivers(0);
        loadReceivers(1);
        loadReceivers(2);
    }

    /**
     * Wraps the selected index into the array range, e.g. -1 becomes (-1+3)%3 = 2 and 4 becomes
     * (4+3)%3 = 1. Indexes below -3 would still come out negative.
     */
    private int currentTabIndex() {
        int index = tabView.getCurrentSelectIndex();
        index = (index + tabs.length) % tabs.length;
        return index;
    }

    /**
     * Sets the bottom button and empty-view texts for the current tab's type. The bottom button is
     * hidden while the tab is empty, because the empty view's own button offers the add action
     * then.
     */
    private void updateView() {
        ShippingTab tab = tabs[currentTabIndex()];
        if (tab.type == 1) {
            bottomButton.setText(getString(R.string.happy_buy_add_new_phone));
            emptyView.setMessage(R.string.happy_buy_address_phone_empty_message);
            emptyView.setButtonText(R.string.happy_buy_add_new_phone);
        } else if (tab.type == 2) {
            bottomButton.setText(getString(R.string.happy_buy_add_new_qq));
            emptyView.setMessage(R.string.happy_buy_address_qq_empty_message);
            emptyView.setButtonText(R.string.happy_buy_add_new_qq);
        } else {
            bottomButton.setText(getString(R.string.happy_buy_add_new_address));
            emptyView.setMessage(R.string.happy_buy_address_empty_message);
            emptyView.setButtonText(R.string.happy_buy_add_new_address);
        }
        if (tab.receivers.isEmpty()) {
            bottomButton.setVisibility(View.GONE);
        } else {
            bottomButton.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == bottomButton) {
            ShippingTab tab = tabs[currentTabIndex()];
            AddressManager.getInstance().openEditor(this, tab.type);
        }
    }

    /**
     * Only records the result; the activity stays open until the user leaves it.
     */
    private void returnSelected(long selectedId) {
        Intent intent = new Intent();
        intent.putExtra("receiver_info_id", selectedId);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Handles every request code the same way. With RESULT_OK, data is read without a null check.
     * The tab to reload comes from the "shipping_id" extra, defaulting to the current tab.
     * Example: an editor returning shipping_id 2 reloads index 2 and switches the strip to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int type = tabs[currentTabIndex()].type;
        if (resultCode == RESULT_OK) {
            long id = data.getLongExtra("receiver_info_id", -1);
            type = data.getIntExtra("shipping_id", type);
            if (id != -1) {
                returnSelected(id);
            }
        }
        int index = indexOfType(type);
        loadReceivers(index);
        tabView.select(index);
    }

    /**
     * Linear lookup of the tab holding a type; any type not found falls back to index 0.
     */
    private int indexOfType(int type) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].type == type) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onDefaultChange(ReceiverInfo info, final boolean checked) {
        applyDefault(info, checked);
    }

    @Override
    public void onDelete(ReceiverInfo info) {
        deleteReceiver(info);
    }

    @Override
    public void onEdit(ReceiverInfo info) {
        // Types 1 and 2 go to VirtualAddressEditActivity along with their type; every other type
        // uses ReceiverInfoEidtActivity. Both receive the entry serialized with toString under
        // request code 1002, and their results come back through onActivityResult.
        if (info.shippingType == 2 || info.shippingType == 1) {
            Intent intent = new Intent(MultiReceiverInfoManagerActivity.this, VirtualAddressEditActivity.class);
            intent.putExtra("extra_shipping_type", info.shippingType);
            intent.putExtra("receipt_info", info.toString());
            startActivityForResult(intent, 1002);
        } else {
            Intent intent = new Intent(MultiReceiverInfoManagerActivity.this, ReceiverInfoEidtActivity.class);
            intent.putExtra("receipt_info", info.toString());
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * Updates flags locally and redraws before the server call, so the row changes at once;
     * defaultCallback later reloads or reverts. Checking an entry that is already the default
     * sends nothing. Unchecking clears only that entry's flag.
     */
    private void applyDefault(ReceiverInfo info, final boolean checked) {
        int index = indexOfType(info.shippingType);
        ShippingTab tab = tabs[index];
        if (checked) {
            AddressManager.getInstance().cancelDelete(this, info);
            ReceiverInfo zeroInfo = findDefaultInfo(tab);
            tab.selectedId = zeroInfo != null ? zeroInfo.id : -1;
            if (tab.selectedId != info.id) {
                setTabDefault(tab, info.id, true);
                info.defaultFlag = 1;
                adapter.notifyDataSetChanged();
                AddressManager.getInstance().setDefault(this, info, tab.defaultCallback);
            }
        } else {
            tab.selectedId = info.id;
            setTabDefault(tab, info.id, false);
            info.defaultFlag = 0;
            adapter.notifyDataSetChanged();
            AddressManager.getInstance().setDefault(this, info, tab.defaultCallback);
        }
    }

    /**
     * Deletion always goes through a confirmation dialog first.
     */
    private void deleteReceiver(final ReceiverInfo info) {
        int index = indexOfType(info.shippingType);
        ShippingTab tab = tabs[index];
        showDeleteDialog(tab, info);
    }

    /**
     * The message depends on the entry's type. Cancel only dismisses the dialog; OK dismisses it
     * and sends the delete with the owning tab's callback.
     */
    private void showDeleteDialog(final ShippingTab tab, final ReceiverInfo info) {
        final CustomDialog dialog = new CustomDialog(this);
        if (info.shippingType == 1) {
            dialog.setMessage(R.string.happy_buy_delete_phone_message);
        } else if (info.shippingType == 2) {
            dialog.setMessage(R.string.happy_buy_delete_qq_message);
        } else {
            dialog.setMessage(R.string.happy_buy_address_delete_message);
        }
        dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
        dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
        dialog.setLeftListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AddressManager.getInstance().deleteAddress(MultiReceiverInfoManagerActivity.this, info, tab.deleteCallback);
            }
        });
        dialog.show();
    }

    /**
     * Returns the first entry reporting isDefault, or null when the tab has none.
     */
    private ReceiverInfo findDefaultInfo(ShippingTab tab) {
        for (ReceiverInfo info : tab.receivers) {
            if (info.isDefault()) {
                return info;
            }
        }
        return null;
    }

    /**
     * With checked, the matching id becomes the only default and every other entry is cleared, so
     * an id that matches nothing leaves no default. With unchecked, only the first matching entry
     * is cleared and the rest are untouched.
     */
    private void setTabDefault(ShippingTab tab, long id, boolean checked) {
        if (checked) {
            for (ReceiverInfo r : tab.receivers) {
                if (r.id == id) {
                    r.defaultFlag = 1;
                } else {
                    r.defaultFlag = 0;
                }
            }
        } else {
            for (ReceiverInfo r : tab.receivers) {
                if (r.id == id) {
                    r.defaultFlag = 0;
                    break;
                }
            }
        }
    }

    /**
     * Switching tabs shows the list already loaded for that tab without reloading it.
     */
    @Override
    public void onSelect(int position) {
        ShippingTab tab = tabs[position];
        adapter.setItems(tab.receivers);
        updateView();
    }

    @Override
    public void onClick(int position) {
    }

    /**
     * The isShowing check keeps repeated empty-view clicks from showing the same dialog twice.
     */
    private void showCreateDialog() {
        if (createDialog == null) {
            createDialog = new CreateSelectDialog(this);
        }
        if (!createDialog.isShowing()) {
            createDialog.show();
        }
    }

    /**
     * Each of the three buttons maps to type 0, 1 or 2. A click on any other view passes type -1
     * to openEditor. Every click dismisses the dialog.
     */
    private class CreateSelectDialog extends Dialog implements OnClickListener {
        public CreateSelectDialog(Context context) {
            super(context, R.style.DialogTheme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView, which is why this call
            // comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_address_create_select);
            // Applied after the content is set, widening the dialog to the full screen width with
            // height fitting its content.
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            setCanceledOnTouchOutside(true);
            bindButtons();
        }

        private void bindButtons() {
            findViewById(R.id.real).setOnClickListener(this);
            findViewById(R.id.phone).setOnClickListener(this);
            findViewById(R.id.qq).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int type = -1;
            if (v.getId() == R.id.real) {
                type = 0;
            } else if (v.getId() == R.id.phone) {
                type = 1;
            } else if (v.getId() == R.id.qq) {
                type = 2;
            }
            AddressManager.getInstance().openEditor(MultiReceiverInfoManagerActivity.this, type);
            dismiss();
        }
    }
}
