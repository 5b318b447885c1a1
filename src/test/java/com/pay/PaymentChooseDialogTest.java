package com.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bralazo.Host;
import com.bralazo.Order.OrderOption;
import com.bralazo.Order.Recycle.RecyclePaymentActivity;
import com.bralazo.payment.PaymentChooseDialog;
import com.millionaire.happybuy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The payout type picker of the recycle payment form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentChooseDialogTest {

    private static OrderOption option(int type) {
        OrderOption o = new OrderOption();
        o.type = type;
        return o;
    }

    private static String title(Dialog dialog, int row) {
        View item = dialog.findViewById(row);
        return item.isShown() ? ((TextView) item.findViewById(R.id.type_title)).getText().toString() : "-";
    }

    @Test
    public void choosingATypeSwitchesTheForm() throws Exception {
        // as RecycleActivity opens the form: the offered types and the chosen one
        ArrayList<OrderOption> types = new ArrayList<OrderOption>();
        types.add(option(10));
        types.add(option(11));
        types.add(option(13));
        Intent intent = new Intent().putExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST", types).putExtra("select_type", 13);
        Activity form = Robolectric.buildActivity(RecyclePaymentActivity.class, intent).setup().get();
        assertEquals("微信转账", ((TextView) form.findViewById(R.id.type_title)).getText().toString());

        form.findViewById(R.id.choose_item_view).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof PaymentChooseDialog && picker.isShowing());
        Host.idle(100);
        assertEquals("支付宝转账 银行卡转账 微信转账 -", title(picker, R.id.item_1) + " " + title(picker, R.id.item_2) + " "
                + title(picker, R.id.item_3) + " " + title(picker, R.id.item_4));
        assertTrue(picker.findViewById(R.id.item_3).findViewById(R.id.type_arrow).isShown());
        assertFalse(picker.findViewById(R.id.item_1).findViewById(R.id.type_arrow).isShown());

        picker.findViewById(R.id.item_2).performClick();
        assertFalse(picker.isShowing());
        assertEquals("银行卡转账", ((TextView) form.findViewById(R.id.type_title)).getText().toString());
        assertTrue(form.findViewById(R.id.item_bank_addr).isShown());
    }
}
