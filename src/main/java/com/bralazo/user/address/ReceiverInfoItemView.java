/*
 * A list row for one receiver entry: types 1 and 2 show a single number, other types show name,
 * phone and region-plus-address. bind picks between a selection layout, with the select checkbox
 * visible and edit controls hidden, and an edit layout showing edit, delete and the default
 * toggle. In the selection layout the default entry's text is rendered through a themed HTML
 * format string. Clicks on edit, delete and the default checkbox are forwarded to the EditListener
 * with the entry from the last bind.
 */
package com.bralazo.user.address;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

public class ReceiverInfoItemView extends LinearLayout implements OnClickListener {

    private EditListener listener;
    private ReceiverInfo receiverInfo;

    private View topSpace;
    private View editContainer;
    private View editButton;
    private TextView nameView;
    private TextView phoneView;
    private TextView numberView;
    private View deleteButton;
    private TextView addressView;
    private CheckBox selectCheckBox;
    private CheckBox defaultCheckBox;
    private View addressContainer;

    public ReceiverInfoItemView(Context context) {
        this(context, null);
    }

    public ReceiverInfoItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReceiverInfoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.receiver_info_item_view, this);
        nameView = (TextView) findViewById(R.id.name);
        phoneView = (TextView) findViewById(R.id.phone);
        editButton = findViewById(R.id.edit_button);
        editButton.setOnClickListener(this);
        addressView = (TextView) findViewById(R.id.address);
        selectCheckBox = (CheckBox) findViewById(R.id.checkbox);
        defaultCheckBox = (CheckBox) findViewById(R.id.default_checkbox);
        final ThemeConfig theme = ThemeManager.getInstance().getTheme();
        theme.loadStateImage(defaultCheckBox, theme.getCheckBoxUncheckIcon(), theme.getCheckBoxCheckIcon(), getResources().getDrawable(R.drawable.icon_checkbox));
        defaultCheckBox.setOnClickListener(this);
        editContainer = findViewById(R.id.edit_container);
        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        addressContainer = findViewById(R.id.address_content_container);
        numberView = (TextView) findViewById(R.id.number);
        topSpace = findViewById(R.id.top_space);
    }

    /**
     * showDefault selects the selection layout and also enables the themed default highlight.
     * isDefault drives the checkbox state and label, and selected checks the select box only in
     * the selection layout.
     */
    public void bind(ReceiverInfo info, boolean isDefault, boolean showDefault, boolean selected) {
        if (info.shippingType == 1 || info.shippingType == 2) {
            numberView.setVisibility(View.VISIBLE);
            addressContainer.setVisibility(View.GONE);
            if (isDefault && showDefault) {
                String s = getResources().getString(R.string.happy_buy_default_address_format);
                // The format string receives the theme color hex and the number, and Html.fromHtml
                // renders the result. This path is taken only when the entry is the default and
                // showDefault is set.
                s = String.format(s, ThemeManager.getInstance().getTheme().getThemeColorHex(), info.number);
                numberView.setText(Html.fromHtml(s));
            } else {
                numberView.setText(info.number);
            }
        } else {
            numberView.setVisibility(View.GONE);
            addressContainer.setVisibility(View.VISIBLE);
            nameView.setText(info.name);
            phoneView.setText(info.phone);
            // Region names are joined directly to the street address with no separator added here.
            String address = info.getRegionNames() + info.address;
            if (isDefault && showDefault) {
                String s = getResources().getString(R.string.happy_buy_default_address_format);
                s = String.format(s, ThemeManager.getInstance().getTheme().getThemeColorHex(), address);
                addressView.setText(Html.fromHtml(s));
            } else {
                addressView.setText(address);
            }
        }

        // A default entry gets the theme color and a type-specific label. A non-default entry
        // reads as a "set default" action in black.
        defaultCheckBox.setChecked(isDefault);
        if (isDefault) {
            defaultCheckBox.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
            if (info.shippingType == 2) {
                defaultCheckBox.setText(getResources().getString(R.string.happy_buy_default_qq));
            } else if (info.shippingType == 1) {
                defaultCheckBox.setText(getResources().getString(R.string.happy_buy_default_phone));
            } else {
                defaultCheckBox.setText(getResources().getString(R.string.happy_buy_default_address));
            }
        } else {
            defaultCheckBox.setText(getResources().getString(R.string.happy_buy_set_default));
            defaultCheckBox.setTextColor(getResources().getColor(R.color.text_black_color));
        }

        if (showDefault) {
            selectCheckBox.setVisibility(View.VISIBLE);
            selectCheckBox.setChecked(selected);
            editContainer.setVisibility(View.GONE);
            topSpace.setVisibility(View.GONE);
        } else {
            selectCheckBox.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);
            topSpace.setVisibility(View.VISIBLE);
        }

        // Stored for the click handlers; clicks arriving before the first bind would pass null to
        // the listener.
        receiverInfo = info;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, every click on the row's controls is ignored.
        if (listener == null) {
            return;
        }

        if (v == editButton) {
            listener.onEdit(receiverInfo);
        } else if (v == defaultCheckBox) {
            // report the checkbox state after a 10 ms delay
            UiUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both receiverInfo and the checked state are read when the runnable runs, not
                    // at click time, so a rebind inside the delay would report the newly bound
                    // entry.
                    listener.onDefaultChange(receiverInfo, defaultCheckBox.isChecked());
                }
            }, 10);
        } else if (v == deleteButton) {
            listener.onDelete(receiverInfo);
        }
    }

    public void setEditListener(EditListener listener) {
        this.listener = listener;
    }

    /**
     * Row actions a host must handle; onDefaultChange carries the checkbox state as read after the
     * delay.
     */
    public interface EditListener {
        void onDelete(ReceiverInfo info);

        void onDefaultChange(ReceiverInfo info, boolean checked);

        void onEdit(ReceiverInfo info);
    }
}
