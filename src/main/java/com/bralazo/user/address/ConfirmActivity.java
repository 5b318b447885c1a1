/*
 * Lets a winner confirm where a won item is sent before the order's receiver is saved.
 * handleIntent reads the order from the intent, closes the screen when there is no positive order
 * id, otherwise draws the goods section and loads saved receivers asynchronously. When a receiver
 * arrives from that load or from an editor screen, refreshAddress redraws the receiver lines and
 * enables the confirm button. Confirming goes through a dialog to submitAddress, which sends the
 * receiver with a remark, closes on success and notifies RefreshObservable listeners. shippingType
 * decides throughout whether the receiver is a single number or a full postal address.
 */
package com.bralazo.user.address;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.BaseActivity;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.RefreshObservable;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.Logger;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.UiUtils;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.ExceptionView;
import com.millionaire.happybuy.R;

import java.util.List;

/**
 * 确认信息界面
 */
public class ConfirmActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView topTitleView;
    private TextView middleTitleView;
    private TextView bottomTitleView;
    private TextView goodsNameView;
    private TextView luckyNumberView;
    private ImageView goodsImageView;
    private ImageView moreView;
    private TextView confirmButton;
    private TextView confirmTipsView;
    private TextView emptyAddressTipsView;
    private EditText additionValueEdit;
    private View addressContainer;

    private ExceptionView emptyView;
    private View contentView;


    /**
     * Selects the price label in initViews (0 to 3) and is sent with editAddress; when the extra
     * is missing it is -1, which leaves the label unset.
     */
    private int playType;
    /**
     * Order whose receiver is confirmed; 0 or less, also the default when the extra is missing,
     * makes handleIntent finish the screen.
     */
    private long orderId;
    /**
     * 1 and 2 mean a single-number receiver, anything else a postal address; defaults to 0, the
     * postal path. It also picks the editor opened and the list loaded.
     */
    private int shippingType;
    private String goodsName;
    private String goodsCover;
    private String goodsId;
    private String winNumber;
    private int activeCode;

    /**
     * Receiver shown and submitted; null means none yet, which disables the confirm button and
     * shows the empty tips.
     */
    private ReceiverInfo receiverInfo;

    @Override
    protected void setupContent() {
        setTitleText(getString(R.string.happy_buy_confirm_info));

        View root = View.inflate(this, R.layout.address_confirm_activity_layout, null);
        titleView = (TextView) root.findViewById(R.id.title);
        topTitleView = (TextView) root.findViewById(R.id.top_title);
        middleTitleView = (TextView) root.findViewById(R.id.middle_title);
        bottomTitleView = (TextView) root.findViewById(R.id.bottom_title);
        goodsNameView = (TextView) root.findViewById(R.id.goods_name);
        luckyNumberView = (TextView) root.findViewById(R.id.lucky_number);
        goodsImageView = (ImageView) root.findViewById(R.id.goods_image);
        moreView = (ImageView) root.findViewById(R.id.more);
        confirmButton = (TextView) root.findViewById(R.id.confirm_button);
        confirmButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
        confirmTipsView = (TextView) root.findViewById(R.id.confirm_tips);
        emptyAddressTipsView = (TextView) root.findViewById(R.id.empty_address_tips);
        additionValueEdit = (EditText) root.findViewById(R.id.addition_value);
        addressContainer = root.findViewById(R.id.address_container);

        contentView = root;
        attachView(root);

        emptyView = new ExceptionView(this);
        emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

            @Override
            public void setEmptyView() {
                emptyView.setMessage(R.string.happy_buy_load_order_status_fail);
                emptyView.setButtonText(R.string.happy_buy_reload);
                emptyView.setImageView(R.drawable.goods_default_icon);
            }

            @Override
            public void onReloadClick() {

            }

            @Override
            public void onEmptyClick() {

            }
        });
        attachView(emptyView);

        confirmButton.setOnClickListener(this);
        addressContainer.setOnClickListener(this);

        Logger.debug("ConfirmActivity", "onCreate");
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            playType = intent.getIntExtra("ConfirmActivity_KEY_PLAY_TYPE", -1);
            orderId = intent.getLongExtra("ConfirmActivity_KEY_ORDER_ID", 0L);
            shippingType = intent.getIntExtra("ConfirmActivity_KEY_SHIPPING_TYPE", 0);
            goodsName = intent.getStringExtra("ConfirmActivity_KEY_GOODS_NAME");
            goodsCover = intent.getStringExtra("ConfirmActivity_KEY_GOODS_COVER");
            goodsId = intent.getStringExtra("ConfirmActivity_KEY_GOODS_ID");
            winNumber = intent.getStringExtra("ConfirmActivity_KEY_WIN_NUMBER");
            activeCode = intent.getIntExtra("ConfirmActivity_KEY_ACTIVE_CODE", 0);
        }

        if (orderId <= 0) {
            finish();
        } else {
            loadReceiver(shippingType);
            initViews();
        }
    }

    private void initViews() {
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        ImageLoader.loadGoodsImage(this, goodsImageView, goodsCover);
        goodsNameView.setText(goodsName);

        // The highlighted span is the value part: for playType 1 with winNumber "99" the text is
        // 获拍价格: ￥99 and "￥99" takes the global_title_red_color colour; playType 0 highlights only
        // the number, with no currency sign.
        if (playType == 0) {
            luckyNumberView.setText(SpanHelper.highlight(
                    String.format("幸运号码: %s", winNumber), winNumber, getResources().getColor(R.color.global_title_red_color)));
        } else if (1 == playType) {
            luckyNumberView.setText(SpanHelper.highlight(String.format("获拍价格: ￥%s", winNumber),
                    String.format("￥%s", winNumber), getResources().getColor(R.color.global_title_red_color)));
        } else if (2 == playType) {
            luckyNumberView.setText(SpanHelper.highlight(String.format("猜赢价格: ￥%s", winNumber),
                    String.format("￥%s", winNumber), getResources().getColor(R.color.global_title_red_color)));
        } else if (3 == playType) {
            luckyNumberView.setText(SpanHelper.highlight(String.format("购买价格: ￥%s", winNumber),
                    String.format("￥%s", winNumber), getResources().getColor(R.color.global_title_red_color)));
        }
    }

    /**
     * Each branch sets the visibility of all four lines (tips, top, middle, bottom), so a repeat
     * call after receiverInfo or shippingType changes leaves no stale line. Every shown line is
     * the same HTML format string filled with a label and a value.
     */
    private void refreshAddress() {

        String format = getString(R.string.happy_buy_address_format);

        // Types 2 and 1 differ only in label and tip strings; both show the receiver's number
        // field on the middle line and hide top and bottom.
        if (shippingType == 2) {
            titleView.setText(getString(R.string.happy_buy_address_title_virtual));

            if (receiverInfo == null) {
                emptyAddressTipsView.setText(getString(R.string.happy_buy_empty_qq_tips));
                emptyAddressTipsView.setVisibility(View.VISIBLE);
                middleTitleView.setVisibility(View.GONE);
            } else {
                emptyAddressTipsView.setVisibility(View.GONE);
                middleTitleView.setText(Html.fromHtml(String.format(format, getString(R.string.happy_buy_address_qq), receiverInfo.number)));
                middleTitleView.setVisibility(View.VISIBLE);
            }

            topTitleView.setVisibility(View.GONE);
            bottomTitleView.setVisibility(View.GONE);

            confirmTipsView.setText(getString(R.string.happy_buy_check_qq));
        } else if (shippingType == 1) {
            titleView.setText(getString(R.string.happy_buy_address_title_virtual));

            if (receiverInfo == null) {
                emptyAddressTipsView.setVisibility(View.VISIBLE);
                emptyAddressTipsView.setText(getString(R.string.happy_buy_empty_phone_tips));
                middleTitleView.setVisibility(View.GONE);
            } else {
                emptyAddressTipsView.setVisibility(View.GONE);
                middleTitleView.setText(Html.fromHtml(String.format(format, getString(R.string.happy_buy_address_phone), receiverInfo.number)));
                middleTitleView.setVisibility(View.VISIBLE);
            }

            topTitleView.setVisibility(View.GONE);
            bottomTitleView.setVisibility(View.GONE);

            confirmTipsView.setText(getString(R.string.happy_buy_check_phone));
        } else {
            // Postal address uses all three lines; region names are joined directly to the street
            // address, e.g. "AB" and "12 Road" give "AB12 Road".
            titleView.setText(getString(R.string.happy_buy_address_title_real));

            if (receiverInfo == null) {
                emptyAddressTipsView.setText(getString(R.string.happy_buy_empty_address_tips));
                emptyAddressTipsView.setVisibility(View.VISIBLE);
                topTitleView.setVisibility(View.GONE);
                middleTitleView.setVisibility(View.GONE);
                bottomTitleView.setVisibility(View.GONE);
            } else {
                emptyAddressTipsView.setVisibility(View.GONE);

                topTitleView.setText(Html.fromHtml(String.format(format,
                        getString(R.string.happy_buy_receiver_name), receiverInfo.name)));
                topTitleView.setVisibility(View.VISIBLE);

                middleTitleView.setText(Html.fromHtml(String.format(format,
                        getString(R.string.happy_buy_receiver_phone), receiverInfo.phone)));
                middleTitleView.setVisibility(View.VISIBLE);

                bottomTitleView.setText(Html.fromHtml(String.format(format,
                        getString(R.string.happy_buy_receiver_address),
                        receiverInfo.getRegionNames() + receiverInfo.address)));
                bottomTitleView.setVisibility(View.VISIBLE);
            }

            confirmTipsView.setText(getString(R.string.happy_buy_check_address));
        }

        // Enabled state and background always change together: themed state drawable with a
        // receiver, plain gray colour without one.
        confirmButton.setEnabled(receiverInfo != null);
        if (receiverInfo != null) {
            UiUtils.setBackgroundCompat(confirmButton, ThemeManager.getInstance().getTheme().createButtonStateDrawable());
        } else {
            UiUtils.setBackgroundCompat(confirmButton, getResources().getDrawable(R.color.text_gray_color));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            if (receiverInfo == null) {
                Toast.makeText(this, R.string.happy_buy_submit_address_empty, Toast.LENGTH_SHORT).show();
            } else {
                confirmReceiver();
            }
        } else if (view == addressContainer) {
            openAddressEditor();
        }
    }

    /**
     * Without a receiver, types 1 and 2 open VirtualAddressEditActivity with the type and other
     * types open ReceiverInfoEidtActivity; with one, the selection screen opens with the type and
     * the current id preselected. All use request code 100, which onActivityResult checks. A
     * negative shippingType opens nothing.
     */
    private void openAddressEditor() {
        Intent intent;

        if (shippingType >= 0) {
            if (receiverInfo == null) {
                if (shippingType == 1 || shippingType == 2) {
                    intent = new Intent(this, VirtualAddressEditActivity.class);
                    intent.putExtra("extra_shipping_type", shippingType);
                    startActivityForResult(intent, 100);
                } else {
                    intent = new Intent(this, ReceiverInfoEidtActivity.class);
                    startActivityForResult(intent, 100);
                }
            } else {
                intent = new Intent(this, ReceiptInfoSelectActivity.class);
                intent.putExtra("extra_shipping_type", shippingType);
                intent.putExtra("extra_selected_id", receiverInfo.id);
                startActivityForResult(intent, 100);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            String jsonString = data.getStringExtra("receiver_info");
            ReceiverInfo tmpReceiver = ReceiverInfo.fromJsonString(jsonString);

            if (tmpReceiver != null) {
                receiverInfo = tmpReceiver;
                refreshAddress();
            } else {
                loadReceiver(shippingType);
            }
        } else {
            loadReceiver(shippingType);
        }
    }

    /**
     * Only the right button submits; it starts the request and then dismisses, while the left
     * button only dismisses.
     */
    private void confirmReceiver() {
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
                submitAddress();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Overwrites the receiver's remark with the current text, then sends it with the order id as a
     * string and playType. Success finishes the screen and notifies RefreshObservable listeners;
     * failure shows an error for result.status, or 1 when no result came back, with a
     * modify-failed message.
     */
    private void submitAddress() {
        if (receiverInfo != null) {
            String additionValue = additionValueEdit.getText().toString();
            receiverInfo.remark = additionValue;

            UserManager.getInstance().editAddress(this, String.valueOf(orderId), playType, receiverInfo, new UserManager.ResultCallback() {
                @Override
                public void onSuccess(ApiService.ApiResult result) {
                    finish();

                    RefreshObservable observable = ObservableRegistry.getInstance().get(RefreshObservable.class);
                    observable.notifyChanged();
                }

                @Override
                public void onFail(ApiService.ApiResult result) {
                    int errorCode = result != null ? result.status : 1;
                    UserManager.showNetworkError(ConfirmActivity.this, errorCode, R.string.happy_buy_modify_fail);
                }
            });
        }
    }

    /**
     * Requests the saved receivers for the given type; the callback picks the receiver and
     * redraws.
     */
    private void loadReceiver(int shippingType) {
        AddressManager.getInstance().loadList(this, shippingType, new AddressManager.ListCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiService.ApiResult result) {
                // The first entry becomes the receiver; an empty list leaves none, and refreshAddress
                // then shows the add-one tips. A failed result keeps the current receiverInfo and
                // does not call refreshAddress, so the address area stays as it was.
                if (result != null && result.isSuccess()) {
                    List<ReceiverInfo> infoList = (List<ReceiverInfo>) result.data;
                    receiverInfo = infoList != null && !infoList.isEmpty() ? infoList.get(0) : null;
                    refreshAddress();
                }
            }
        });
    }
}
