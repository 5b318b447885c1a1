/*
 * Lets the user pick one receiver entry of a single shipping type, taken from the intent extras.
 * The list is loaded through AddressManager, the passed id is preselected, and leaving through the
 * bottom button or back returns the selected entry's toString under "receiver_info". The title
 * bar's right action opens ReceiverInfoManageActivity. When that screen returns an id, it is
 * stored in the selectedId field, and the next load then selects it and finishes automatically
 * with that entry as the result.
 */
package com.bralazo.user.address;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.api.net.ApiService.ApiResult;
import com.bralazo.BaseActivity;
import com.bralazo.user.address.AddressManager.ListCallback;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ExceptionView.ViewInitialize;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class ReceiptInfoSelectActivity extends BaseActivity implements OnClickListener {

    private ExceptionView emptyView;
    private ListView listView;
    private TextView bottomButton;
    private ReceiverInfoAdapter adapter;

    private List<ReceiverInfo> receipts = new ArrayList<>();
    private int shippingType;
    /**
     * Only onActivityResult sets this field. While it is not -1, a successful load ends the
     * activity with the selected entry, so the first load from handleIntent, which sees -1, never
     * auto-returns.
     */
    private long selectedId = -1;

    @Override
    protected void setupContent() {
        View view = View.inflate(this, R.layout.receipt_list_activity_layout, null);
        bottomButton = (TextView) view.findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.address_list);
        listView.setSelector(getResources().getDrawable(R.color.translucent_color));
        listView.setDividerHeight(0);
        adapter = new ReceiverInfoAdapter(this, 2, null);
        listView.setAdapter(adapter);

        emptyView = (ExceptionView) view.findViewById(R.id.empty_view);
        emptyView.setViewInitialize(new ViewInitialize() {
            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_address_empty_message);
                emptyView.setButtonText(R.string.happy_buy_add_new_address);
                emptyView.setImageView(com.mtdl.dlpaysdk.R.drawable.ic_action_search);
            }

            @Override
            public void onReloadClick() {
                // Keeps the current selection across a retry; this local shadows the field, so a
                // retry never triggers the auto-return.
                ReceiverInfo info = adapter.getSelected();
                long selectedId = info == null ? -1 : info.id;
                loadReceipts(shippingType, selectedId);
            }

            @Override
            public void onEmptyClick() {
                // Request code 1001 is not matched in onActivityResult, so its result only resets
                // selectedId to -1 and reloads.
                Intent intent = new Intent(ReceiptInfoSelectActivity.this, ReceiverInfoEidtActivity.class);
                startActivityForResult(intent, 1001);
            }
        });
        emptyView.showException(false);
        listView.setEmptyView(emptyView);

        attachView(view);
        setTitleText(getString(R.string.happy_buy_address_select));
        setRightText(getString(R.string.happy_buy_address_manage_title));
        titleBar.getRightContainer().setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Local id used only for preselection. The field stays -1, so opening the screen with a
        // preselected id does not return immediately.
        long selectedId = -1;
        if (intent != null) {
            shippingType = intent.getIntExtra("extra_shipping_type", 0);
            selectedId = intent.getLongExtra("extra_selected_id", -1);
        }

        initViews();
        loadReceipts(shippingType, selectedId);
    }

    private void initViews() {
        // Title chosen by type: 2 and 1 have their own titles, and anything else uses the address
        // title.
        if (shippingType == 2) {
            setTitleText(getString(R.string.happy_buy_qq_select));
        } else if (shippingType == 1) {
            setTitleText(getString(R.string.happy_buy_phone_select));
        } else {
            setTitleText(getString(R.string.happy_buy_address_select));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == bottomButton) {
            returnResult(adapter.getSelected());
        } else if (v == titleBar.getRightContainer()) {
            Intent intent = new Intent(this, ReceiverInfoManageActivity.class);
            intent.putExtra("extra_shipping_type", shippingType);
            // Request code 1003 is the only one whose returned id is read back in
            // onActivityResult.
            startActivityForResult(intent, 1003);
        }
    }

    private void loadReceipts(int shippingType, final long selectedId) {
        AddressManager.getInstance().loadList(this, shippingType, new ListCallback() {

            @Override
            public void onStart() {
                emptyView.showLoading();
            }

            @Override
            public void onResult(ApiResult result) {
                // A failed or null result keeps the previous list on screen; the empty view is
                // still updated below.
                if (result != null && result.isSuccess()) {
                    receipts.clear();
                    receipts.addAll((List<ReceiverInfo>) result.data);
                    adapter.setItems(receipts);
                    adapter.selectById(selectedId);
                    // Reads the field, not the selectedId parameter: an id returned from the
                    // manage screen ends this screen once the fresh list has selected it.
                    if (ReceiptInfoSelectActivity.this.selectedId != -1) {
                        returnResult(adapter.getSelected());
                    }
                }
                emptyView.showException();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset on every result so that only a 1003 success with an id causes the auto-return
        // after the reload.
        selectedId = -1;
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            if (data != null) {
                selectedId = data.getLongExtra("receiver_info_id", -1);
                // Selects against the old list right away. The reload passes the same id, so the
                // selection is applied again to the fresh list.
                adapter.selectById(selectedId);
            }
        }
        loadReceipts(shippingType, selectedId);
    }

    private void returnResult(ReceiverInfo info) {
        // With nothing selected no result is set, so the caller sees the default cancelled result.
        if (info != null) {
            Intent intent = new Intent();
            intent.putExtra("receiver_info", info.toString());
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The selection is returned even when leaving with back, so backing out still reports the
        // highlighted entry.
        ReceiverInfo info = adapter.getSelected();
        returnResult(info);
        super.onBackPressed();
    }
}
