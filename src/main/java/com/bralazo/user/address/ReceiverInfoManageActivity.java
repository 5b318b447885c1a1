/*
 * Shows the saved receiver entries of one shipping type, fetched through AddressManager, and lets
 * the user add, edit, delete or choose the default entry. onCreate builds the views, then
 * handleIntent reads the shipping type, sets the texts and starts the load, whose result refills
 * the list the adapter shows. Row events arrive through the EditListener methods. A default change
 * is applied to the local list first and only then sent, and selectedId keeps the earlier state so
 * a failed request can restore it. An editor result that carries an id is passed on to this
 * activity's caller, and any other result reloads the list.
 */
package com.bralazo.user.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.net.ApiService;
import com.bralazo.util.Logger;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class ReceiverInfoManageActivity extends Activity implements View.OnClickListener,
        ReceiverInfoItemView.EditListener {
    private ListView listView;
    private ReceiverInfoAdapter adapter;
    private TextView titleView;
    private TextView bottomButton;
    private ImageView shareImage;
    private ExceptionView emptyView;
    /**
     * Read from the "extra_shipping_type" extra with 0 as the default. A value of 2 selects the QQ
     * texts, 1 the phone texts, and anything else the address texts. The same value goes to
     * loadList and openEditor.
     */
    private int shippingType;

    /**
     * The adapter is given this same list, which is refilled in place and has its flags changed by
     * markSelected, so notifyDataSetChanged is enough to show each change.
     */
    private List<ReceiverInfo> receiverInfos = new ArrayList<ReceiverInfo>();

    /**
     * On success the list is reloaded from the server. On failure the local flags, already changed
     * by applyDefault, are put back using selectedId.
     */
    private AddressManager.ResultCallback setDefaultCallback = new AddressManager.ResultCallback() {
        @Override
        public void onSuccess() {
            loadReceiverInfos();
        }

        @Override
        public void onFailure() {
            Toast.makeText(ReceiverInfoManageActivity.this, R.string.happy_buy_set_default_address_fail, Toast.LENGTH_SHORT).show();
            // Example: entry 5 is the default and the user checks entry 7, so selectedId is 5. If
            // the request fails, 5 gets flag 1 again and 7 gets 0. If selectedId is -1, no id
            // matches and every flag becomes 0. After an uncheck, selectedId is the unchecked
            // entry, so it is re-marked as the default.
            markSelected(selectedId, true);
            adapter.notifyDataSetChanged();
        }
    };

    private AddressManager.ResultCallback deleteCallback = new AddressManager.ResultCallback() {
        @Override
        public void onSuccess() {
            loadReceiverInfos();
        }

        @Override
        public void onFailure() {
            Toast.makeText(ReceiverInfoManageActivity.this, R.string.happy_buy_delete_address_fail, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Set by applyDefault before each request. It holds the previous default's id (-1 if there was
     * none) when an entry is checked, or the entry's own id when it is unchecked.
     */
    private long selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_manage_activity_layout);
        initViews();
        // Runs after initViews because refreshTexts writes to titleView, bottomButton and adapter.
        handleIntent(getIntent());
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bottomButton = (TextView) findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(this);

        findViewById(R.id.share).setVisibility(View.VISIBLE);
        shareImage = (ImageView) findViewById(R.id.share_image);
        shareImage.setVisibility(View.VISIBLE);
        shareImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_add));
        shareImage.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.address_list);
        listView.setSelector(getResources().getDrawable(R.color.translucent_color));
        listView.setDividerHeight(0);

        adapter = new ReceiverInfoAdapter(this, 1, this);
        listView.setAdapter(adapter);

        emptyView = (ExceptionView) findViewById(R.id.empty_view);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_address_empty_message);
                emptyView.setButtonText(R.string.happy_buy_add_new_address);
                emptyView.setImageView(com.mtdl.dlpaysdk.R.drawable.ic_action_search);
            }

            @Override
            public void onReloadClick() {
                loadReceiverInfos();
            }

            @Override
            public void onEmptyClick() {
                openAddPage();
            }
        });
        // The view starts in its non-error state. Once it is registered as the list's empty view,
        // ListView shows it whenever the adapter has no rows.
        emptyView.showException(false);
        listView.setEmptyView(emptyView);
    }

    private void loadReceiverInfos() {
        // onStart shows the loading state. onResult does nothing once the activity is finishing.
        // On success it replaces the list contents, and it calls showException whether or not the
        // load worked.
        AddressManager.getInstance().loadList(this, shippingType, new AddressManager.ListCallback() {
            @Override
            public void onStart() {
                emptyView.showLoading();
            }

            @Override
            public void onResult(ApiService.ApiResult apiResult) {
                if (!isFinishing()) {
                    if (apiResult != null && apiResult.isSuccess()) {
                        receiverInfos.clear();
                        // apiResult.data is cast raw to a List and its elements are used as
                        // ReceiverInfo rows.
                        receiverInfos.addAll((List) apiResult.data);
                        adapter.setItems(receiverInfos);
                    }
                    emptyView.showException();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent arriving at the running instance re-reads the shipping type, refreshes the
        // texts and reloads the list.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (null == intent) {
            finish();
        }
        shippingType = intent.getIntExtra("extra_shipping_type", 0);
        refreshTexts();
        loadReceiverInfos();
    }

    private void refreshTexts() {
        if (shippingType == 2) {
            titleView.setText(getString(R.string.happy_buy_qq_manage));
            bottomButton.setText(getString(R.string.happy_buy_add_new_qq));
        } else if (shippingType == 1) {
            titleView.setText(getString(R.string.happy_buy_phone_manage));
            bottomButton.setText(getString(R.string.happy_buy_add_new_phone));
        } else {
            titleView.setText(getString(R.string.happy_buy_address_manage));
            bottomButton.setText(getString(R.string.happy_buy_add_new_address));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == shareImage || v == bottomButton) {
            openAddPage();
        }
    }

    /**
     * Reached from the add icon, the bottom button and the empty view's button.
     */
    private void openAddPage() {
        AddressManager.getInstance().openEditor(this, shippingType);
    }

    /**
     * Hands the chosen id to the calling activity under "receiver_info_id" with RESULT_OK, then
     * closes this screen.
     */
    private void returnResult(long receiveInfoId) {
        Intent intent = new Intent();
        intent.putExtra("receiver_info_id", receiveInfoId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with an id other than -1 is passed on. The return skips the reload
        // because the activity is finishing. Cancelled results, and OK results without an id, fall
        // through and reload the list.
        if (resultCode == Activity.RESULT_OK) {
            long receiverInfoId = data.getLongExtra("receiver_info_id", -1);
            Logger.debugFormat("ReceiverInfoManageActivity", "onActivityResult %s", receiverInfoId);
            if (receiverInfoId != -1) {
                returnResult(receiverInfoId);
                Logger.debug("ReceiverInfoManageActivity", "finish......");
                return;
            }
        }
        loadReceiverInfos();
    }

    @Override
    public void onDefaultChange(ReceiverInfo info, boolean isChecked) {
        applyDefault(info, isChecked);
    }

    @Override
    public void onDelete(ReceiverInfo info) {
        delete(info);
    }

    @Override
    public void onEdit(ReceiverInfo info) {
        // Types 1 and 2 open VirtualAddressEditActivity with the type as an extra, and any other
        // type opens ReceiverInfoEidtActivity. Both receive the entry's toString() under
        // "receipt_info" and use request code 1002, whose result is handled in onActivityResult.
        if (info.shippingType == 2 || info.shippingType == 1) {
            Intent intent = new Intent(this, VirtualAddressEditActivity.class);
            intent.putExtra("extra_shipping_type", info.shippingType);
            intent.putExtra("receipt_info", info.toString());
            startActivityForResult(intent, 1002);
        } else {
            Intent intent = new Intent(this, ReceiverInfoEidtActivity.class);
            intent.putExtra("receipt_info", info.toString());
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * When an entry is checked, the current default is recorded first and nothing is sent if the
     * checked entry is already the default. Otherwise the local flags are switched and redrawn
     * before setDefault runs. When an entry is unchecked, its own id is recorded, so a failure
     * restores it as the default, and the entry is sent with defaultFlag 0.
     */
    private void applyDefault(final ReceiverInfo info, boolean checked) {
        if (checked) {
            AddressManager.getInstance().cancelDelete(this, info);
            final ReceiverInfo defaultInfo = findDefaultInfo();
            selectedId = defaultInfo != null ? defaultInfo.id : -1;

            if (selectedId != info.id) {
                markSelected(info.id, checked);
                // The flag is also set on the passed object itself, so the entry given to
                // setDefault carries the new value.
                info.defaultFlag = 1;
                adapter.notifyDataSetChanged();
                AddressManager.getInstance().setDefault(this, info, setDefaultCallback);
            }
        } else {
            selectedId = info.id;
            markSelected(info.id, checked);
            info.defaultFlag = 0;
            adapter.notifyDataSetChanged();
            AddressManager.getInstance().setDefault(this, info, setDefaultCallback);
        }
    }

    private void delete(final ReceiverInfo info) {
        showDeleteDialog(info);
    }

    /**
     * The message depends on the type: 1 for phone, 2 for QQ, anything else for address. The right
     * button closes the dialog and requests the delete, after which deleteCallback either reloads
     * the list or shows a toast. The left button only closes the dialog.
     */
    private void showDeleteDialog(final ReceiverInfo info) {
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
        dialog.setLeftListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setRightListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AddressManager.getInstance().deleteAddress(ReceiverInfoManageActivity.this, info, deleteCallback);
            }
        });
        dialog.show();
    }

    /**
     * Returns the first entry whose isDefault() is true, or null if the list is empty or has no
     * default.
     */
    private ReceiverInfo findDefaultInfo() {
        for (ReceiverInfo info : receiverInfos) {
            if (info.isDefault()) {
                return info;
            }
        }

        return null;
    }

    /**
     * Clearing resets the flag only on the first entry with the given id. Selecting sets flag 1 on
     * every entry with that id and 0 on all the others. For example, ids [3, 5, 7] selected with 5
     * give flags [0, 1, 0].
     */
    private void markSelected(long infoId, boolean selected) {
        if (!selected) {
            for (ReceiverInfo info : receiverInfos) {
                if (info.id == infoId) {
                    info.defaultFlag = 0;
                    break;
                }
            }
        } else {
            for (ReceiverInfo info : receiverInfos) {
                if (info.id == infoId) {
                    info.defaultFlag = 1;
                } else {
                    info.defaultFlag = 0;
                }
            }
        }
    }
}
