/*
 * Screen for adding or editing a number-type receiver entry, phone for shipping type 1 and QQ for
 * type 2, opened by AddressManager.openEditor. handleIntent reads the type and an optional entry
 * as JSON, and initViews sets labels and switches the title between add and edit. Submit validates
 * the number, then SaveAddressTask adds or modifies the entry with the current session and returns
 * it in the result intent before finishing. Back with unsaved input asks whether to save first.
 */
package com.bralazo.user.address;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.BaseActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.view.CustomDialog;
import com.millionaire.happybuy.R;

/**
 * to edit phone or qq address
 */
public class VirtualAddressEditActivity extends BaseActivity implements View.OnClickListener {
    private TextView tipsView;
    private TextView numberKeyView;
    private EditText numberInput;
    private View submitButton;

    private int shippingType;
    private ReceiverInfo receiverInfo;

    /**
     * Only the newest save is kept; submit cancels any earlier one.
     */
    private SaveAddressTask saveTask;

    @Override
    protected void setupContent() {
        View layout = View.inflate(this, R.layout.activity_virtual_address_edit, null);

        tipsView = (TextView) layout.findViewById(R.id.tips);
        numberKeyView = (TextView) layout.findViewById(R.id.number_key);
        numberInput = (EditText) layout.findViewById(R.id.number_value);

        submitButton = layout.findViewById(R.id.submit_button);
        submitButton.setBackground(ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        ((TextView)submitButton).setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        submitButton.setOnClickListener(this);

        attachView(layout);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Without an intent there is nothing to edit, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }

        shippingType = intent.getIntExtra("extra_shipping_type", 0);
        // Without a receipt_info string, or with bad JSON, receiverInfo is null and the screen
        // works in add mode.
        receiverInfo = ReceiverInfo.fromJsonString(intent.getStringExtra("receipt_info"));
        // Type 0 closes the screen; a type other than 0, 1 or 2 stays open with the labels the
        // layout sets.
        if (shippingType == 0) { //none is not supported
            finish();
        } else {
            initViews();
        }
    }

    private void initViews() {
        if (shippingType == 1) {
            tipsView.setText(getString(R.string.happy_buy_add_phone_address_tips));
            numberKeyView.setText(getString(R.string.happy_buy_phone_number));
            numberInput.setHint(R.string.happy_buy_modify_phone_hint);

            // An entry with an empty number is treated like no entry: add title, empty field.
            if (receiverInfo == null || TextUtils.isEmpty(receiverInfo.number)) {
                setTitleText(getString(R.string.happy_buy_add_phone_address));
            } else {
                numberInput.setText(receiverInfo.number);
                setTitleText(getString(R.string.happy_buy_edit_phone));
            }
        } else if (shippingType == 2) {
            tipsView.setText(getString(R.string.happy_buy_add_qq_address_tips));
            numberKeyView.setText(getString(R.string.happy_buy_qq_number));
            numberInput.setHint(R.string.happy_buy_qq_number_hint);

            if (receiverInfo == null || TextUtils.isEmpty(receiverInfo.number)) {
                setTitleText(getString(R.string.happy_buy_add_qq_address));
            } else {
                numberInput.setText(receiverInfo.number);
                setTitleText(getString(R.string.happy_buy_edit_qq));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            submit();
        }
    }

    private void submit() {
        String number = numberInput.getText().toString();
        if (shippingType == 1) {
            // A false check stops the save; for types other than 1 and 2 no check runs.
            if (!UserManager.checkPhone(this, number)) {
                return;
            }
        } else if (shippingType == 2) {
            if (!UserManager.checkQq(this, number)) {
                return;
            }
        }

        // Cancelling first means a second tap while saving leaves only the newest task to report
        // and finish.
        cancelSave();
        // A new entry is sent with id 0 and not default; an existing one keeps its id and default
        // flag, so editing the number leaves which entry is default unchanged.
        saveTask = new SaveAddressTask(
                null==receiverInfo ? 0 : receiverInfo.id,
                shippingType,
                numberInput.getText().toString(),
                null == receiverInfo ? false : receiverInfo.isDefault());
        saveTask.execute();
    }

    private void cancelSave() {
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    private class SaveAddressTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private ReceiverInfo info;

        SaveAddressTask(long id,
                        int shippingType,
                        String number,
                        boolean defaultFlag) {
            info = new ReceiverInfo();
            info.id = id;
            info.shippingType = shippingType;
            info.number = number;
            info.defaultFlag = defaultFlag ? 1 : 0;
        }


        @Override
        protected ApiService.ApiResult doInBackground(Void... voids) {
            ApiService.ApiResult result = null;

            Credentials session = UserManager.getSession(VirtualAddressEditActivity.this);
            if (null != session) {
                // Id 0 means add, anything else modify; a missing session leaves result null,
                // which shows the failure toast.
                if (info.id == 0) {
                    result = ApiService.addReceipt(session.getUser(), session.getToken(), info);
                } else {
                    result = ApiService.modifyReceipt(session.getUser(), session.getToken(), info);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            if (result == null || !result.isSuccess()) {
                Toast.makeText(VirtualAddressEditActivity.this, R.string.happy_buy_save_failed, Toast.LENGTH_SHORT).show();
            } else {
                // When the API returns a Long, it becomes the entry's id, so a newly added entry
                // comes back with the returned id instead of 0.
                if (result.data instanceof Long)
                    info.id = (Long)result.data;
                returnResult();
            }
        }
        /**
         * Hands back the id, the entry as JSON via toString and the shipping type under fixed
         * extra keys, then closes the screen.
         */
        private void returnResult() {
            Intent data = new Intent();
            data.putExtra("receiver_info_id", info.id);
            data.putExtra("receiver_info", info.toString());
            data.putExtra("shipping_id", shippingType);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (hasChanges())
            showDiscardDialog();
        else
            super.onBackPressed();
    }

    private boolean hasChanges() {
        String number = numberInput.getText().toString();
        // Empty input never counts as a change; otherwise any number differing from the loaded one
        // does. Example: loaded 12345 and typed 12345 gives false, so back leaves at once.
        return !TextUtils.isEmpty(number) && (receiverInfo == null || !TextUtils.equals(receiverInfo.number, number));
    }

    private void showDiscardDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(R.string.happy_buy_virtual_address_save_message);
        dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
        dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
        // Left button leaves without saving.
        dialog.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        // Right button saves; if validation fails, the dialog is already gone and the screen stays
        // open.
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                submit();
            }
        });
        dialog.show();
    }
}
