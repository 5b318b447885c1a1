/*
 * Lets the user add, edit or delete a receiver address, or change the address attached to an
 * order, and returns the outcome to the calling screen. Intent extras fill the form and a list of
 * already chosen regions. Tapping the address field opens a bottom dialog where regions are picked
 * level by level, and each level's children are fetched in the background by AreaLoadTask. While
 * the dialog is open the picks live in selectedPath; they are copied to selectedAddresses only
 * when a path completes, so a cancel or a failed fetch rolls back to the last committed choice. On
 * submit the form is validated, written into the ReceiverInfo and sent through UserManager by one
 * of three calls, chosen by whether an order id was passed and whether the receiver is new.
 */
package com.bralazo.user.address;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class ReceiverInfoEidtActivity extends Activity {

    private TitleBar titleBar;
    private TextView receiverInfoTips;

    private TextView nameTips;
    private EditText nameEdit;
    private TextView phoneTip;
    private EditText phoneEdit;
    private TextView addressTips;
    private TextView addressEdit;
    private EditText addressDetailEdit;
    private TextView submitButton;
    private TextView deleteButton;

    private CheckBox checkBox;

    /**
     * Receiver being edited; null until the intent supplies one or validateAndSave creates one for
     * a new entry.
     */
    private ReceiverInfo receiverInfo;
    /**
     * Set once when the intent is read: true when no receiver came in, so a receiver that
     * validateAndSave creates later still takes the add path rather than the modify path.
     */
    private boolean isNewReceiver;

    /**
     * When non-empty, the screen edits an order's address: submit asks for confirmation first, and
     * success opens ReceiverInfoShowActivity instead of returning a result.
     */
    private String orderId;
    private String activityId;

    private static final String TAG = ReceiverInfoEidtActivity.class.getSimpleName();

    // Placeholder entry offered at the last level when the exact area is not known
    private Region unknownAddress;

    /**
     * Top-level regions, set by the first successful load whose parent is null; while it stays
     * null, showAreaPicker requests it again.
     */
    private List<Region> provinceList;
    /**
     * Committed region path behind the address field text; filled from the intent and afterwards
     * replaced only by updateAddressText.
     */
    private List<Region> selectedAddresses = new ArrayList<Region>();
    /**
     * Working path inside the picker, one Region per level; reset from selectedAddresses when the
     * picker opens, when it is cancelled and when a load fails.
     */
    private List<Region> selectedPath = new ArrayList<Region>();
    private AreaSelectDialog areaSelectDialog;
    /**
     * Regions listed on the tab now shown; the item click handler indexes into this list, so it
     * has to be the list the adapter is showing.
     */
    private List<Region> currentAreas = new ArrayList<Region>();
    private AreaAdapter areaAdapter;
    /**
     * Most recent load; starting a new one cancels it, so only the latest request is expected to
     * update the dialog.
     */
    private AreaLoadTask areaLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receiver_info_edit_activity_layout);

        // Views must exist before loadIntentData, because it ends in refreshViews, which writes
        // into them.
        initViews();
        loadIntentData(getIntent());
        // The placeholder must exist before any load finishes, since onPostExecute may append it
        // to a child list.
        initUnknownAddress();
        // Provinces are requested as soon as the screen opens, so the list is usually ready by the
        // first tap on the address field.
        loadChildAreas((Region) null);
    }

    private void initUnknownAddress() {
        unknownAddress = new Region();
        unknownAddress.name = getString(R.string.happy_buy_address_unknown);
    }

    /**
     * Reads the receiver JSON and the order extras, then rebuilds selectedAddresses from the
     * receiver's region codes. A code with id 0 clears the whole list and stops the loop, so a
     * path with any unidentified level is dropped entirely; for example ids 11, 1101, 0 leave the
     * list empty. With a null intent nothing is read, but the views are still refreshed.
     */
    private void loadIntentData(Intent intent) {
        if (intent != null) {
            receiverInfo = ReceiverInfo.fromJsonString(intent.getStringExtra("receipt_info"));
            isNewReceiver = (receiverInfo == null);

            orderId = intent.getStringExtra("order_id");
            activityId = intent.getStringExtra("activity_id");

            if (receiverInfo != null) {
                for (ReceiverInfo.RegionCode regionCode : receiverInfo.regions) {
                    Region address = new Region();
                    if (regionCode.id != 0) {
                        address.name = regionCode.name;
                        address.id = regionCode.id;
                        selectedAddresses.add(address);
                    } else {
                        selectedAddresses.clear();
                        break;
                    }
                }
            }
        }

        refreshViews();
    }

    /**
     * Looks up the form views and wires their clicks; the title bar's left button and
     * onBackPressed share the same unsaved-changes check.
     */
    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasChanges()) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        });

        receiverInfoTips = (TextView) findViewById(R.id.receiver_info_tips);
        // The tip string is a format with one slot, filled with the theme color as hex and then
        // rendered as HTML.
        receiverInfoTips.setText(Html.fromHtml(String.format(getString(R.string.happy_buy_receiver_info_tips),
                ThemeManager.getInstance().getTheme().getThemeColorHex())));

        nameTips = (TextView) findViewById(R.id.name_tips);
        nameTips.setText(getString(R.string.happy_buy_receiver_name));

        nameEdit = (EditText) findViewById(R.id.name_edit);

        phoneTip = (TextView) findViewById(R.id.phone_tip);
        phoneTip.setText(getString(R.string.happy_buy_receiver_phone));

        phoneEdit = (EditText) findViewById(R.id.phone_edit);

        addressTips = (TextView) findViewById(R.id.address_tips);
        addressTips.setText(getString(R.string.happy_buy_receiver_address));

        addressEdit = (TextView) findViewById(R.id.address_edit);
        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreaPicker();
            }
        });

        addressDetailEdit = (EditText) findViewById(R.id.address_detail_edit);

        submitButton = (TextView) findViewById(R.id.submit_button);
        // Submit button background and text color come from the current theme rather than from the
        // layout.
        submitButton.setBackground(ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        submitButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order edits go through a confirmation dialog first; plain address edits validate
                // and save at once.
                if (!TextUtils.isEmpty(orderId)) {
                    showConfirmSaveDialog();
                } else {
                    validateAndSave();
                }
            }
        });

        deleteButton = (TextView) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a receiver that was never loaded or created, which has nothing on
                // the server to delete.
                if (receiverInfo != null) {
                    showDeleteDialog();
                }
            }
        });

        checkBox = (CheckBox) findViewById(R.id.checkbox);
        ThemeConfig theme = ThemeManager.getInstance().getTheme();
        // The last argument is the fallback drawable used by the theme helper for the checkbox
        // states.
        theme.loadStateImage(checkBox, theme.getCheckBoxUncheckIcon(), theme.getCheckBoxCheckIcon(), getResources().getDrawable(R.drawable.icon_checkbox));
        // The whole row toggles the box, not only the box itself.
        findViewById(R.id.check_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    /**
     * Used only when an order id is set. OK runs validation and save, which may still stop at a
     * toast, and closes the dialog in both cases.
     */
    private void showConfirmSaveDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(R.string.happy_buy_confirm_receiver_message);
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
                validateAndSave();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirms and deletes the current receiver. On success the caller gets RESULT_OK with only
     * the deleted id and no receiver_info extra, which sets it apart from a save result; on
     * failure the screen stays open with a toast.
     */
    private void showDeleteDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(R.string.happy_buy_address_delete_message);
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
                UserManager.getInstance().deleteAddress(ReceiverInfoEidtActivity.this, receiverInfo, new UserManager.ResultCallback() {
                            @Override
                            public void onSuccess(ApiService.ApiResult result) {
                                Intent data = new Intent();
                                data.putExtra("receiver_info_id", receiverInfo.id);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }

                            @Override
                            public void onFail(ApiService.ApiResult result) {
                                Toast.makeText(ReceiverInfoEidtActivity.this, R.string.happy_buy_address_delete_fail, Toast.LENGTH_SHORT).show();
                            }
                        }

                );
            }
        });
        dialog.show();
    }

    /**
     * Asks whether to save unsaved changes when leaving. The left button discards and finishes;
     * the right one runs validateAndSave, which leaves the screen only if every check passes and
     * the server call succeeds, so a bad field keeps the user on the form.
     */
    private void showExitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(receiverInfo == null ? R.string.happy_buy_address_save_message
                : R.string.happy_buy_address_edit_save_message);
        dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
        dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_ok);
        dialog.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                validateAndSave();
            }
        });
        dialog.show();
    }

    /**
     * Copies the receiver into the form, then sets the delete button and the title. The title
     * looks at the order id first and only then at whether a receiver exists; the checkbox falls
     * back to unchecked when there is no receiver.
     */
    private void refreshViews() {
        if (receiverInfo != null) {
            phoneEdit.setText(receiverInfo.phone);
            addressEdit.setText(receiverInfo.getRegionNames());
            addressDetailEdit.setText(receiverInfo.address);
            nameEdit.setText(receiverInfo.name);
        }

        if (isNewReceiver) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(orderId)) {
            titleBar.setTitle(getString(R.string.happy_buy_my_address));
        } else {
            if (receiverInfo != null) {
                titleBar.setTitle(getString(R.string.happy_buy_edit_address));
            } else {
                titleBar.setTitle(getString(R.string.happy_buy_add_address));
            }
        }

        checkBox.setChecked(receiverInfo != null ? receiverInfo.isDefault() : false);
    }

    /**
     * Checks name, phone, phone format and detail address in that order, stopping at the first
     * failure with a toast; the region field is not among these checks. Nothing is written into
     * receiverInfo until every check passes, so a failed check leaves the existing object as it
     * was.
     */
    private void validateAndSave() {
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.happy_buy_receiver_name_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.happy_buy_receiver_phone_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        // Mobile numbers: 11 digits starting with 1
        if (!phone.startsWith("1") || phone.length() != 11) {
            Toast.makeText(this, R.string.happy_buy_receiver_phone_hint_regx, Toast.LENGTH_SHORT).show();
            return;
        }

        String addressDetail = addressDetailEdit.getText().toString();
        if (TextUtils.isEmpty(addressDetail)) {
            Toast.makeText(this, R.string.happy_buy_receiver_address_detail_request, Toast.LENGTH_SHORT).show();
            return;
        }

        if(receiverInfo == null){
            receiverInfo = new ReceiverInfo();
        }
        receiverInfo.name = name;
        receiverInfo.phone = phone;
        String newAddress = addressEdit.getText().toString();
        // Regions are rebuilt only when the shown text differs from the receiver's own region
        // names, so an untouched field keeps the stored region ids.
        if(!TextUtils.equals(newAddress, receiverInfo.getRegionNames())){
            receiverInfo.regions = parseReceiptAddress(newAddress);
        }
        receiverInfo.address = addressDetailEdit.getText().toString();
        // Stored as a flag: 1 when the box is checked, 0 otherwise.
        receiverInfo.defaultFlag = checkBox.isChecked() ? 1 : 0;

        // An order id takes precedence over the new/existing choice, so an order edit never adds
        // or modifies a saved address directly.
        if (!TextUtils.isEmpty(orderId)) {
            modifyOrderReceiver();
        } else if (isNewReceiver) {
            addReceiver();
        } else {
            modifyReceiver();
        }
    }

    /**
     * Returns the saved receiver to the caller as its id plus its toString form, with shipping_id
     * 0; for an order edit it also adds info_status 3 and the order and activity ids.
     */
    private void finishWithResult(){
        Intent data = new Intent();
        data.putExtra("receiver_info_id", receiverInfo.id);
        data.putExtra("receiver_info", receiverInfo.toString());
        data.putExtra("shipping_id", 0);
        if(!TextUtils.isEmpty(orderId)){
            data.putExtra("info_status", 3);
            data.putExtra("order_id", orderId);
            data.putExtra("activity_id", activityId);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * On failure a null result is reported to showNetworkError as status 1, with the modify-failed
     * message as the fallback text.
     */
    private void modifyReceiver(){
        UserManager.getInstance().modifyAddress(this, receiverInfo, new UserManager.ResultCallback() {
            @Override
            public void onSuccess(ApiService.ApiResult result) {
                finishWithResult();
            }

            @Override
            public void onFail(ApiService.ApiResult result) {
                int status = (result != null ? result.status : 1);
                UserManager.showNetworkError(ReceiverInfoEidtActivity.this, status, R.string.happy_buy_address_modify_fail);
            }
        });
    }

    private void addReceiver(){
        UserManager.getInstance().addAddress(this, receiverInfo, new UserManager.ResultCallback() {
            @Override
            public void onSuccess(ApiService.ApiResult result) {
                // The add call returns the new receiver's id in result.data, which must be set
                // before finishWithResult sends it back.
                receiverInfo.id = (Long)result.data;
                finishWithResult();
            }

            @Override
            public void onFail(ApiService.ApiResult result) {
                // Same failure handling as modifyReceiver, with the add-failed message.
                int status = (result != null ? result.status : 1);
                UserManager.showNetworkError(ReceiverInfoEidtActivity.this, status, R.string.happy_buy_address_add_fail);
            }
        });
    }

    /**
     * Sends the receiver for the order with a 0 argument; on success this screen is replaced by
     * the show screen rather than returning a result.
     */
    private void modifyOrderReceiver(){
        if(receiverInfo != null) {
            UserManager.getInstance().editAddress(this, orderId, 0, receiverInfo, new UserManager.ResultCallback() {
                @Override
                public void onSuccess(ApiService.ApiResult result) {
                    openInfoShowActivity();
                }

                @Override
                public void onFail(ApiService.ApiResult result) {
                    int status = (result != null ? result.status : 1);
                    UserManager.showNetworkError(ReceiverInfoEidtActivity.this, status, R.string.happy_buy_modify_fail);
                }
            });
        }
    }

    /**
     * Passes the receiver as JSON under receipt_info, the same key this screen reads, plus
     * info_status 3, then finishes so back does not return to the form.
     */
    private void openInfoShowActivity(){
        Intent goTo = new Intent(this, ReceiverInfoShowActivity.class);
        goTo.putExtra("order_id", orderId);
        goTo.putExtra("activity_id", activityId);
        if(receiverInfo != null){
            goTo.putExtra("receipt_info", receiverInfo.toJson().toString());
        }
        goTo.putExtra("info_status", 3);
        startActivity(goTo);
        finish();
    }

    /**
     * For a new receiver any non-empty field counts as a change and the checkbox is ignored; for
     * an existing one each field, the region text and the default flag are compared with the
     * stored values. For example, editing an existing phone and typing the old number back reports
     * no change.
     */
    private boolean hasChanges(){
        String name = nameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String region = addressEdit.getText().toString();
        String address = addressDetailEdit.getText().toString();

        boolean isDefault = checkBox.isChecked();

        if(receiverInfo == null){

            return !TextUtils.isEmpty(name)
                    || !TextUtils.isEmpty(phone)
                    || !TextUtils.isEmpty(region)
                    || !TextUtils.isEmpty(address);
        }else {
            return !TextUtils.equals(receiverInfo.name, name)
                    || !TextUtils.equals(receiverInfo.phone, phone)
                    || !TextUtils.equals(receiverInfo.address, address)
                    || !TextUtils.equals(receiverInfo.getRegionNames(), region)
                    || (receiverInfo.isDefault() != isDefault);
        }
    }

    /**
     * Back goes through the same unsaved-changes check as the title bar's left button.
     */
    @Override
    public void onBackPressed(){
        if (hasChanges()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.trackPageStart(TAG);
        StatsTracker.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.trackPageEnd(TAG);
        StatsTracker.endSession(this);
    }

    /**
     * Turns the address text into region codes. With no committed picker path, the text is split
     * on single spaces and each part becomes a code with only its name set, e.g. "A B C " gives
     * three codes since split drops trailing empty parts. Otherwise each committed Region gives a
     * code with its name and id and the text is not used. Empty text with no path, or a null
     * currentAreas, gives an empty list.
     */
    private List<ReceiverInfo.RegionCode> parseReceiptAddress(String receiptAddress) {
        List<ReceiverInfo.RegionCode> list = new ArrayList<ReceiverInfo.RegionCode>();

        if (currentAreas != null) {
            if (selectedAddresses.isEmpty() && !TextUtils.isEmpty(receiptAddress)) {
                String[] tokens = receiptAddress.split(" ");
                for (String name : tokens) {
                    ReceiverInfo.RegionCode code = new ReceiverInfo.RegionCode();
                    code.name = name;

                    list.add(code);
                }
            } else {
                for (Region address : selectedAddresses) {
                    ReceiverInfo.RegionCode code = new ReceiverInfo.RegionCode();
                    code.name = address.name;
                    code.id = address.id;

                    list.add(code);
                }
            }
        }

        return list;
    }

    /**
     * Opens the picker at the last committed level. The province list is reused once loaded and
     * requested again otherwise; the working path is reset from the committed one on each open, so
     * picks from an earlier dismissed session do not carry over. With three committed regions the
     * dialog shows tab index 2.
     */
    private void showAreaPicker() {
        if (!isFinishing()) {
            if (provinceList == null) {
                loadChildAreas((Region) null);
            } else {
                currentAreas = provinceList;
            }

            if (areaSelectDialog == null) {
                createAreaDialog();
            } else {
                // Only for a dialog that already exists; a new one builds its adapter over
                // currentAreas the first time it is shown.
                areaAdapter.areas = currentAreas;
                areaAdapter.notifyDataSetChanged();
            }
            selectedPath.clear();
            selectedPath.addAll(selectedAddresses);
            // Show must come before selectTab: the first show runs the dialog's onCreate, which
            // builds the tab views and the adapter that selectTab uses.
            areaSelectDialog.show();
            areaSelectDialog.selectTab(selectedPath.size() - 1);
            areaSelectDialog.refreshTabs();
        }
    }

    /**
     * Cancelling, by back or a tap outside, drops the working path back to the committed one. The
     * close button calls dismiss, which does not fire a cancel listener.
     */
    private void createAreaDialog() {
        areaSelectDialog = new AreaSelectDialog(this);
        areaSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                selectedPath.clear();
                selectedPath.addAll(selectedAddresses);
            }
        });
    }

    /**
     * Level 0 lists the provinces, which are null before they load; level n lists the children of
     * the nth picked region, null until loaded. Past the picked path an empty list is returned.
     * For example with two picked regions, level 2 gives the second region's children and level 3
     * an empty list.
     */
    private List<Region> getAreasForLevel(int level) {
        if (level == 0) {
            return provinceList;
        } else if (level <= selectedPath.size()) {
            return selectedPath.get(level - 1).children;
        }
        return new ArrayList<Region>(0);
    }

    /**
     * Commits the working path and writes the names separated by spaces, with a trailing space,
     * skipping the unknown placeholder. The picker's result reaches selectedAddresses only here.
     */
    private void updateAddressText() {
        selectedAddresses.clear();
        selectedAddresses.addAll(selectedPath);
        StringBuilder text = new StringBuilder();
        for (Region areaInfo : selectedAddresses) {
            if (areaInfo == unknownAddress) {
                continue;
            }
            text.append(areaInfo.name).append(" ");
        }

        addressEdit.setText(text.toString());
    }

    /**
     * Cancels any running load first, then fetches the children of the given region, or the
     * provinces for null. The placeholder has no children, so it starts nothing, though the
     * earlier load is still cancelled.
     */
    private void loadChildAreas(Region area) {
        cancelAreaLoad();

        if (area == unknownAddress) {
            return;
        }
        areaLoadTask = new AreaLoadTask(area);
        areaLoadTask.execute();
    }

    private void cancelAreaLoad() {
        if (areaLoadTask != null) {
            areaLoadTask.cancel(true);
        }
    }

    /**
     * Fetches one level of regions off the main thread and, back on it, caches them on the parent
     * region and brings the open dialog up to date.
     */
    private class AreaLoadTask extends AsyncTask<Void, Void, ApiService.ApiResult> {

        private Region address;
        /**
         * False until onPostExecute runs, so isLoadingFor stops matching once the result has
         * arrived.
         */
        private boolean loaded;

        public AreaLoadTask(Region address) {
            this.address = address;
        }

        @Override
        protected void onPreExecute() {
            loaded = false;
            // If the dialog is already open, lets it show the spinner for this load.
            if (areaSelectDialog != null && areaSelectDialog.isShowing()) {
                areaSelectDialog.updateProgress();
            }
        }

        @Override
        protected ApiService.ApiResult doInBackground(Void... voids) {
            ApiService.ApiResult result = null;
            // Without a session no request is made, and the null result takes the failure path in
            // onPostExecute.
            Credentials credentials = UserManager.getSession(ReceiverInfoEidtActivity.this);
            if (credentials != null) {
                // Parent id 0 asks for the top level.
                long parentId = (address != null ? address.id : 0);
                result = ApiService.getRegions(credentials.getUser(), credentials.getToken(), parentId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiService.ApiResult result) {
            loaded = true;
            if (result != null && result.isSuccess()) {
                List<Region> areaList = (List<Region>) result.data;
                if (areaList != null && !areaList.isEmpty()) {
                    // Results are cached on the parent, so going back to a tab or reopening the
                    // picker reuses them without another request.
                    if (address == null) {
                        provinceList = areaList;
                    } else {
                        address.children = areaList;
                    }

                    // When the path already holds three regions, the fourth-level list gets the
                    // placeholder so the pick can end without an exact area; since the list is
                    // cached, the placeholder stays in it.
                    if (address != null && selectedPath.size() >= 3) {
                        areaList.add(unknownAddress);
                    }
                } else {
                    // No deeper level: the chosen path is complete
                    updateAddressText();
                    if (areaSelectDialog != null && areaSelectDialog.isShowing()) {
                        areaSelectDialog.dismiss();
                    }
                }
            } else {
                // A failed or skipped load rolls the working path back to the committed one; the
                // toast is shown only when the dialog was open.
                selectedPath.clear();
                selectedPath.addAll(selectedAddresses);
                if (areaSelectDialog != null && areaSelectDialog.isShowing()) {
                    areaSelectDialog.dismiss();
                    Toast.makeText(ReceiverInfoEidtActivity.this, R.string.happy_buy_get_address_failed, Toast.LENGTH_SHORT).show();
                }
            }

            // After any outcome, an open dialog moves to the tab after the last pick. Example:
            // with two picked and the second's children just loaded, tab 2 shows them. The adapter
            // list is swapped only when it differs, which avoids a needless redraw.
            if (areaSelectDialog != null && areaSelectDialog.isShowing()) {
                areaSelectDialog.selectTab(selectedPath.size());
                areaSelectDialog.refreshTabs();
                areaSelectDialog.updateProgress();

                currentAreas = getAreasForLevel(areaSelectDialog.selectedLevel);
                if (currentAreas != areaAdapter.areas) {
                    areaAdapter.areas = currentAreas;
                    areaAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Matches the same object or, when both are non-null, the same id, and only while the
         * result has not arrived; a null region matches only a task loading provinces.
         */
        boolean isLoadingFor(Region address) {
            return (this.address == address || (this.address != null && address != null && this.address.id == address.id)) && !loaded;
        }
    }

    /**
     * Bottom sheet with four tabs, one per region level, over a single list. selectedLevel is the
     * tab whose list is shown, and it can sit before the end of the working path when the user
     * goes back to change an earlier level.
     */
    private class AreaSelectDialog extends Dialog implements View.OnClickListener {

        List<View> tabContainers = new ArrayList<View>();
        List<TextView> tabTexts = new ArrayList<TextView>();
        List<View> bottomLines = new ArrayList<View>();
        View closeView;
        ListView listView;
        int selectedLevel;
        ProgressBar progressBar;

        public AreaSelectDialog(Context context) {
            super(context, R.style.DialogTheme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_address_select);
            // Full width at the bottom of the screen; a tap outside counts as a cancel, so the
            // cancel listener resets the working path.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.BOTTOM);
            setCanceledOnTouchOutside(true);
            initDialogViews();
        }

        /**
         * Tabs, labels and underlines are kept in three lists with matching indexes, so index i in
         * each belongs to level i.
         */
        private void initDialogViews() {
            View container;
            TextView tab;
            View line;
            container = findViewById(R.id.area_select_container_1);
            container.setOnClickListener(this);
            tabContainers.add(container);
            container = findViewById(R.id.area_select_container_2);
            container.setOnClickListener(this);
            tabContainers.add(container);
            container = findViewById(R.id.area_select_container_3);
            container.setOnClickListener(this);
            tabContainers.add(container);
            container = findViewById(R.id.area_select_container_4);
            container.setOnClickListener(this);
            tabContainers.add(container);

            tab = (TextView) findViewById(R.id.area_1);
            tabTexts.add(tab);
            tab = (TextView) findViewById(R.id.area_2);
            tabTexts.add(tab);
            tab = (TextView) findViewById(R.id.area_3);
            tabTexts.add(tab);
            tab = (TextView) findViewById(R.id.area_4);
            tabTexts.add(tab);

            line = findViewById(R.id.bottom_line_1);
            bottomLines.add(line);
            line = findViewById(R.id.bottom_line_2);
            bottomLines.add(line);
            line = findViewById(R.id.bottom_line_3);
            bottomLines.add(line);
            line = findViewById(R.id.bottom_line_4);
            bottomLines.add(line);

            closeView = findViewById(com.easemob.easeui.R.id.close);
            closeView.setOnClickListener(this);

            listView = (ListView) findViewById(R.id.list);
            progressBar = (ProgressBar) findViewById(R.id.progress);

            // The adapter is created on first show over whatever currentAreas holds then;
            // showAreaPicker and selectTab replace its list later.
            areaAdapter = new AreaAdapter(currentAreas);
            listView.setAdapter(areaAdapter);
            listView.setSelector(getResources().getDrawable(R.color.translucent_color));
            listView.setDivider(getResources().getDrawable(R.color.text_divider_color));
            listView.setVerticalScrollBarEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Picking at level n keeps the first n regions and appends the new one, so
                    // changing an earlier level drops every later pick; e.g. path A, B, C with X
                    // picked on tab 1 becomes A, X. The placeholder is never added to the path.
                    Region area = currentAreas.get(i);
                    if (area != unknownAddress) {
                        if (selectedLevel == 0) {
                            selectedPath.clear();
                        } else if (selectedLevel <= selectedPath.size()) {
                            selectedPath = selectedPath.subList(0, selectedLevel);
                        }
                        selectedPath.add(area);
                    }

                    // Below four regions a real pick loads its children; the fourth pick or the
                    // placeholder ends the path, commits it and closes the dialog.
                    if (selectedPath.size() < 4 && area != unknownAddress) {
                        loadChildAreas(area);
                    } else {
                        updateAddressText();
                        areaSelectDialog.dismiss();
                    }
                    // Highlights the tab of the region just picked until its children arrive;
                    // onPostExecute then moves on to the next tab.
                    areaSelectDialog.selectTab(selectedPath.size() - 1);
                    areaSelectDialog.refreshTabs();
                    areaAdapter.notifyDataSetChanged();
                }
            });
            // selectedLevel is still 0 here; with an empty path the index is -1, which selectTab
            // ignores.
            areaSelectDialog.selectTab(selectedPath.size() - 1);
            areaSelectDialog.refreshTabs();
        }

        /**
         * The close view dismisses without a cancel; a tab tap switches to that level, and tabs
         * beyond the path are hidden by refreshTabs so they cannot be tapped.
         */
        @Override
        public void onClick(View view) {
            if (view == closeView) {
                dismiss();
            } else {
                int index = tabContainers.indexOf(view);
                if (index != -1) {
                    selectTab(index);
                }
            }
        }

        /**
         * Highlights one tab and shows its list; when that list is empty for a level whose parent
         * is picked, it starts loading the parent's children unless that load is already running.
         * Levels outside 0 to 3, including -1, do nothing.
         */
        private void selectTab(int level) {
            if (level >= 0 && level < tabContainers.size()) {
                for (int i = 0; i < tabContainers.size(); i++) {
                    tabContainers.get(i).setSelected(i == level);
                    bottomLines.get(i).setVisibility(i == level ? View.VISIBLE : View.INVISIBLE);
                }

                currentAreas = getAreasForLevel(level);
                areaAdapter.areas = currentAreas;
                areaAdapter.notifyDataSetChanged();

                // Set before updateProgress, which reads it.
                selectedLevel = level;
                updateProgress();

                // Level 0 is left out because provinces are requested by onCreate and
                // showAreaPicker.
                if (currentAreas.isEmpty() && level > 0 && level <= selectedPath.size()) {
                    Region area = selectedPath.get(level - 1);

                    if (areaLoadTask == null || !areaLoadTask.isLoadingFor(area)) {
                        loadChildAreas(area);
                    }
                }
            }
        }

        /**
         * Labels one tab per picked region, then shows a prompt tab for the next level unless the
         * last picked region has no children loaded; all later tabs are hidden. The local count
         * here is the path length, not the dialog's selectedLevel field. With two picked and the
         * second's children loaded, tabs 0 and 1 show names, tab 2 the prompt and tab 3 is hidden.
         */
        public void refreshTabs() {
            int tabCount = tabTexts.size();
            int selectedLevel = selectedPath.size();
            for (int i = 0; i < tabCount; i++) {
                TextView tv = tabTexts.get(i);
                View container = tabContainers.get(i);
                if (i < selectedLevel) {
                    tv.setText(selectedPath.get(i).name);
                    container.setVisibility(View.VISIBLE);
                } else if (i == selectedLevel) {
                    Region areaInfo = null;
                    if (selectedLevel > 0) {
                        areaInfo = selectedPath.get(selectedLevel - 1);
                    }
                    if (areaInfo != null && (areaInfo.children == null || areaInfo.children.isEmpty())) {
                        container.setVisibility(View.GONE);
                    } else {
                        tv.setText(getString(R.string.happy_buy_please_select));
                        container.setVisibility(View.VISIBLE);
                    }
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows the spinner while nothing is picked and provinces have not loaded, or while the
         * region behind the current tab has no children yet and a load for it is running;
         * otherwise hides it. Regions are checked only when the tab lies within the picked path.
         */
        public void updateProgress() {
            if (selectedLevel == 0 && selectedPath.isEmpty() && (provinceList == null || provinceList.isEmpty())) {
                progressBar.setVisibility(View.VISIBLE);
                Logger.error("progressbar", "visible : " + System.currentTimeMillis());
            } else {
                if (selectedLevel < selectedPath.size()) {
                    Region area = selectedPath.get(selectedLevel);
                    // An empty list on a later tab means this tab waits for the children of the
                    // region picked on the tab before, so that region is the one checked.
                    if (currentAreas.isEmpty() && selectedLevel > 0) {
                        area = selectedPath.get(selectedLevel - 1);
                    }

                    List<Region> children = area.children;
                    if ((children == null || children.isEmpty()) && areaLoadTask != null && areaLoadTask.isLoadingFor(area)) {
                        progressBar.setVisibility(View.VISIBLE);
                        Logger.error("progressbar", "visible : " + System.currentTimeMillis());
                        return;
                    }
                }

                progressBar.setVisibility(View.GONE);
                Logger.error("progressbar", "gone : " + System.currentTimeMillis());
            }
        }
    }

    /**
     * Adapter over the region list of the current tab; the list is swapped by assigning areas and
     * calling notifyDataSetChanged.
     */
    private class AreaAdapter extends BaseAdapter {

        private List<Region> areas;

        public AreaAdapter(List<Region> areas) {
            this.areas = areas;
        }

        @Override
        public int getCount() {
            return areas.size();
        }

        @Override
        public Object getItem(int i) {
            return areas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        /**
         * Reuses rows made by createItemView and reads their text view as child 0. The region
         * picked on the current tab gets the check icon and red text; every other row is reset,
         * which a reused row that last showed the selected region needs.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewGroup container;
            if (view == null) {
                view = createItemView();
            }
            container = (ViewGroup) view;
            Region area = areas.get(i);
            TextView tv = (TextView) container.getChildAt(0);
            tv.setText(area.getName());
            if (isSelectedArea(area)) {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_selected), null);
                tv.setTextColor(getResources().getColor(R.color.text_red_color));
            } else {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                tv.setTextColor(getResources().getColor(R.color.text_black_color));
            }
            return view;
        }

        /**
         * Compares by id with the region picked at the dialog's current level; on a tab with no
         * pick yet, no row is marked.
         */
        private boolean isSelectedArea(Region area) {
            if (areaSelectDialog.selectedLevel < selectedPath.size()) {
                return selectedPath.get(areaSelectDialog.selectedLevel).id == area.id;
            }
            return false;
        }

        /**
         * Builds a fixed-height row from dimension resources: a single-line, left-aligned label
         * with start padding and a gap before the check icon, inside a RelativeLayout.
         */
        private ViewGroup createItemView() {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.address_height));
            ViewGroup container = new RelativeLayout(ReceiverInfoEidtActivity.this);
            container.setLayoutParams(params);
            TextView tv = new TextView(ReceiverInfoEidtActivity.this);
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setPadding(getResources().getDimensionPixelOffset(R.dimen.content_horizontal_margin), 0, 0, 0);
            tv.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.address_select_drawable_padding));
            tv.setSingleLine();
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_content_size_level_2));
            tv.setTextColor(getResources().getColor(R.color.text_black_color));
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            container.addView(tv, tvParams);
            return container;
        }
    }
}
