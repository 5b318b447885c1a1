/*
 * Bottom bar for a detail screen that offers a jump to a newer term of the same goods. bindData
 * shows the button only when a newer term exists; otherwise it explains that none is available,
 * with a separate message for free goods. bindPkData always shows the button. The button opens the
 * matching detail screen with a LotteryItem holding only the id, then finishes the current screen.
 */
package com.bralazo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.pk.PkGoodsDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

public class NextTermBtnView extends LinearLayout {

    public NextTermBtnView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {

        inflate(context, R.layout.detail_next_term_btn_view, this);
    }

    public void bindData(int term, int newTerm, final String itemId, int price) {

        TextView des = (TextView) findViewById(R.id.des);
        Button btn = (Button) findViewById(R.id.btn);
        btn.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
        btn.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());

        // A term number newer than the one on display reveals the button; otherwise the price
        // chooses between the paid and free messages, and a price of 0 or less counts as free.
        if (newTerm > term) {

            des.setText(getResources().getString(
                    R.string.happy_buy_detail_bottom_frame_new_term_text_prefx, newTerm));

            btn.setVisibility(VISIBLE);
        } else {

            if (price > 0) {
                des.setText(getResources().getString(
                        R.string.happy_buy_detail_bottom_frame_no_term_text));
            } else {
                des.setText(getResources().getString(
                        R.string.happy_buy_detail_bottom_frame_no_term_text_for_free));
            }
            btn.setVisibility(GONE);
        }

        // The listener is attached even when the button is hidden, but a GONE button cannot be
        // clicked.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LotteryItem item = new LotteryItem();
                item.id = itemId;
                // start goods detail activity.
                Context context = getContext();
                Intent intent = new Intent(context, LuckyItemDetailActivity.class);
                intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
                // The context is cast to Activity and finished after the new screen starts, so
                // this view must be created with an Activity context.
                context.startActivity(intent);

                ((Activity) context).finish();
            }
        });
    }
    
    /**
     * Unlike bindData, this method makes no term comparison and applies no theme colors; the
     * button is always shown.
     */
    public void bindPkData(int newTerm, final String itemId) {

        TextView des = (TextView) findViewById(R.id.des);
        Button btn = (Button) findViewById(R.id.btn);
        
            des.setText(getResources().getString(
                    R.string.happy_buy_detail_bottom_frame_new_term_text_prefx, newTerm));

            btn.setVisibility(VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LotteryItem item = new LotteryItem();
                item.id = itemId;
                // start pk detail activity.
                Context context = getContext();
                Intent intent = new Intent(context, PkGoodsDetailActivity.class);
                intent.putExtra("key_goods", item);
                context.startActivity(intent);

                ((Activity)context).finish();
            }
        });
    }
}
