/*
 * Full-screen dialog that offers up to four payment options in the fixed rows item_1 to item_4 of
 * its layout. onCreate inflates the layout, finds the four rows and attaches whatever click
 * listener was set before it ran. showOrders and highlightSelected use those row views, so they
 * need the dialog to have been created first. showOrders caps the list at four, hides the unused
 * rows and the last visible divider, and fills each row from its option's type. It then calls
 * highlightSelected, which shows the arrow on the row whose type matches, or on the first row.
 */
package com.bralazo.payment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralazo.Order.OrderOption;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentChooseDialog extends Dialog {

    private View firstItem;
    private View secondItem;
    private View thirdItem;
    private View fourthItem;
    /**
     * Empty until showOrders replaces it with the caller's list; highlightSelected searches
     * whichever list is stored here.
     */
    private List<OrderOption> orders = new ArrayList<OrderOption>();

    View.OnClickListener itemClickListener;

    public PaymentChooseDialog(Context context) {
        super(context, R.style.dialog_style);
        Window window = getWindow();
        View v = window.getDecorView();
        // Zero decor padding together with MATCH_PARENT width and height lets the dialog content
        // reach the window edges.
        v.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycle_choose_dialog);

        firstItem = findViewById(R.id.item_1);
        secondItem = findViewById(R.id.item_2);
        thirdItem = findViewById(R.id.item_3);
        fourthItem = findViewById(R.id.item_4);

        // Rows are wired only here, so a listener set after onCreate is never attached.
        if (null != itemClickListener) {
            firstItem.setOnClickListener(itemClickListener);
            secondItem.setOnClickListener(itemClickListener);
            thirdItem.setOnClickListener(itemClickListener);
            fourthItem.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Takes effect only if called before the dialog is created. The one listener serves all four
     * rows, so it has to tell them apart by the clicked view.
     */
    public void setOnItemClickListener(View.OnClickListener l) {
        itemClickListener = l;
    }

    public void showOrders(List<OrderOption> orders, int defaultOption) {
        this.orders = orders;
        int orderSize = this.orders.size();
        // Only four rows exist; for example, six options show the first four and ignore the rest.
        if (orderSize > 4) {
            orderSize = 4;
        }

        // The last visible row loses its divider. All rows are made visible first, then the
        // unused ones are hidden. An empty list still leaves the first row visible.
        firstItem.setVisibility(View.VISIBLE);
        secondItem.setVisibility(View.VISIBLE);
        thirdItem.setVisibility(View.VISIBLE);
        fourthItem.setVisibility(View.VISIBLE);
        if (orderSize <= 1) {
            hideDivider(firstItem);
            secondItem.setVisibility(View.GONE);
            thirdItem.setVisibility(View.GONE);
            fourthItem.setVisibility(View.GONE);
        } else if (orderSize <= 2) {
            hideDivider(secondItem);
            thirdItem.setVisibility(View.GONE);
            fourthItem.setVisibility(View.GONE);
        } else if (orderSize <= 3) {
            hideDivider(thirdItem);
            fourthItem.setVisibility(View.GONE);
        } else {
            hideDivider(fourthItem);
        }

        // Binds rows by position; three options fill rows one to three while row four stays gone.
        for (int i = 0; i < orderSize; i++) {
            OrderOption order = this.orders.get(i);
            if (0 == i) {
                bindItem(firstItem, order);
            } else if (1 == i) {
                bindItem(secondItem, order);
            } else if (2 == i) {
                bindItem(thirdItem, order);
            } else if (3 == i) {
                bindItem(fourthItem, order);
            }
        }

        this.highlightSelected(defaultOption);
    }

    private void bindItem(View item, OrderOption order) {
        int icon = R.drawable.pay_other_icon;
        ImageView iconView = (ImageView) item.findViewById(R.id.type_icon);
        TextView textView = (TextView) item.findViewById(R.id.type_title);
        String text = "";

        // Types 10 to 13 each get their own label, and all but 11 also get their own icon. Any
        // other type keeps the generic icon and an empty label.
        if (10 == order.type) {
            icon = R.drawable.pay_ali_icon;
            text = "支付宝转账";
        } else if (11 == order.type) {
            text = "银行卡转账";
        } else if (12 == order.type) {
            icon = R.drawable.sns_icon_24;
            text = "QQ钱包转账";
        } else if (13 == order.type) {
            icon = R.drawable.pay_wechat_icon;
            text = "微信转账";
        }

        iconView.setImageResource(icon);
        textView.setText(text);
    }

    /**
     * Clears all four arrows first so that at most one row shows an arrow.
     */
    public void highlightSelected(int type) {
        hideArrow(firstItem);
        hideArrow(secondItem);
        hideArrow(thirdItem);
        hideArrow(fourthItem);

        int i = 0;
        // i ends at the index of the first option with this type, or at orders.size() if none
        // matches.
        for (OrderOption order : orders) {
            if (order.type == type) {
                break;
            }
            i++;
        }

        // fall back to the first item when the type is not in the list
        if (i >= orders.size()) {
            i = 0;
        }
        if (0 == i) {
            showArrow(firstItem);
        } else if (1 == i) {
            showArrow(secondItem);
        } else if (2 == i) {
            showArrow(thirdItem);
        } else if (3 == i) {
            showArrow(fourthItem);
        }
    }

    private void hideDivider(View item) {
        View divider = item.findViewById(R.id.line);
        // INVISIBLE rather than GONE keeps the row height unchanged.
        divider.setVisibility(View.INVISIBLE);
    }

    private void showArrow(View item) {
        ImageView arrow = (ImageView) item.findViewById(R.id.type_arrow);
        arrow.setVisibility(View.VISIBLE);
    }

    private void hideArrow(View item) {
        ImageView arrow = (ImageView) item.findViewById(R.id.type_arrow);
        // INVISIBLE keeps the arrow's space, so row text does not shift when the selection moves.
        arrow.setVisibility(View.INVISIBLE);
    }
}
