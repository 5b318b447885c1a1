/*
 * Feeds a list of purchase records (ItemDetail) into rows inflated from cart_pay_record_list_item.
 * Each row shows a title, up to two lines of numbers, a count and a time. getView inflates a row
 * once, stores a ViewHolder in its tag, and calls bindData for every position, so recycled rows
 * are rebound rather than rebuilt. The holder keeps the bound record in a field that its two click
 * listeners read when tapped, so a reused row opens the screen for the item it currently shows.
 * setData only swaps references, so the caller must call notifyDataSetChanged for the list to
 * redraw.
 */
package com.bralazo.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.api.model.ItemDetail;
import com.api.model.LotteryItem;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.CheckNumberActivity;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class CartPayRecordAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    private List<ItemDetail> mDataList;
    private String mTitle;
    private int mTerm;

    public CartPayRecordAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Keeps the list by reference without copying; getCount and getItem read it live on every
     * redraw.
     */
    public void setData(List<ItemDetail> dataList, String title, int term) {
        mDataList = dataList;
        mTitle = title;
        mTerm = term;
    }


    @Override
    public int getCount() {
        // Before setData the list is null, so the view shows zero rows instead of failing.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Inflation and the findViewById lookups happen only for new rows; a recycled row keeps
        // its holder in the tag and is only rebound.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cart_pay_record_list_item, viewGroup, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder vh = (ViewHolder)convertView.getTag();
        final ItemDetail record = (ItemDetail)getItem(i);

        vh.bindData(record);

        return convertView;
    }

    /**
     * Holds one row's views plus the record last bound to it; the listeners are attached once here
     * and read record at click time rather than capturing it.
     */
    class ViewHolder {
        public TextView titleView;
        public TextView number1View;
        public TextView number2View;
        public TextView timeView;
        public TextView countView;
        public TextView moreView;
        public ItemDetail record;

        public View mNumberContainer;

        public ArrayList<String> numberList;


        public ViewHolder(View convertView) {
            titleView = (TextView)convertView.findViewById(R.id.title);

            number1View = (TextView)convertView.findViewById(R.id.number1);

            number2View = (TextView)convertView.findViewById(R.id.number2);

            timeView = (TextView)convertView.findViewById(R.id.time);

            countView = (TextView)convertView.findViewById(R.id.count);
            moreView = (TextView)convertView.findViewById(R.id.more);
            mNumberContainer = convertView.findViewById(R.id.number_container);

            // A tap on the number block opens CheckNumberActivity, and the tap goes to this
            // listener, not the row listener below. Extras come from the record's fields as named:
            // images as the list, desc as title, timestamp as term, price as order id, count as
            // number count and name as activity id.
            mNumberContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 用户购物记录数字查看
                    Intent intent = new Intent(mContext, CheckNumberActivity.class);
                    intent.putStringArrayListExtra("KEY_LIST", (ArrayList<String>)record.images);
                    intent.putExtra("KEY_TITLE",  record.desc);
                    intent.putExtra("KEY_TERM", record.timestamp);
                    intent.putExtra("KEY_ORDER_ID", record.price);
                    intent.putExtra("KEY_ORDER_NUMBER_COUNT", record.count);
                    intent.putExtra("KEY_ACTIVITY_ID", record.name);
                    mContext.startActivity(intent);
                }
            });

            // A tap anywhere else on the row opens LuckyItemDetailActivity with a fresh
            // LotteryItem whose only field set is id, taken from record.name.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 购物车订单详情
                    Intent intent = new Intent(mContext, LuckyItemDetailActivity.class);
                    LotteryItem item = new LotteryItem();
                    item.id = record.name;
                    intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
                    mContext.startActivity(intent);
                }
            });

        }

        public void bindData(ItemDetail record) {
            this.record = record;
            // The images list is used as the record's numbers; it is cast to ArrayList and must be
            // non-null here.
            numberList = (ArrayList<String>)record.images;

            int count = record.count;

            // The more marker appears only above six numbers; when shown, it also shortens the
            // second line by one entry.
            if (count > 6) {
                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }

            // Above three numbers, with more than three in the list, line one shows indexes 0 to 2
            // and line two starts at index 3. Example: count 10 with ten numbers shows indexes 3
            // and 4 plus the marker. Count 6 with six numbers shows indexes 3, 4 and 5 with no
            // marker.
            if (count > 3) {
                if (numberList.size() > 3) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 3; i++) {
                        sb.append(numberList.get(i)).append("  ");
                    }
                    number1View.setText(sb.toString());
                    number1View.setVisibility(View.VISIBLE);

                    sb = new StringBuilder();
                    int length = Math.min(numberList.size(), 5);
                    if (moreView.getVisibility() == View.GONE) {
                        length = Math.min(numberList.size(), 6);
                    }

                    for (int i = 3; i < length; i++) {
                        sb.append(numberList.get(i)).append("  ");
                    }
                    number2View.setText(sb.toString());
                    number2View.setVisibility(View.VISIBLE);
                } else {
                    number1View.setVisibility(View.GONE);
                    StringBuilder sb = new StringBuilder();
                    int showNum = Math.min(numberList.size(), 2);
                    for (int i = 0; i < showNum; i++) {
                        sb.append(numberList.get(i)).append("  ");
                    }
                    number2View.setText(sb.toString());
                    number2View.setVisibility(View.VISIBLE);
                }
            } else {
                // With three numbers or fewer, up to three go on line one and line two is hidden;
                // each number is followed by two spaces.
                StringBuilder sb = new StringBuilder();
                int showNum = Math.min(numberList.size(), 3);
                for (int i = 0; i < showNum; i++) {
                    sb.append(numberList.get(i)).append("  ");
                }
                number1View.setText(sb.toString());
                number1View.setVisibility(View.VISIBLE);
                number2View.setVisibility(View.GONE);
            }

            // The period label built from record.timestamp is coloured with the current theme's
            // hex colour, followed by desc in the default colour, and rendered by Html.fromHtml.
            String html = String.format("<font color=\"%s\">第%s期  </font>%s",
                    ThemeManager.getInstance().getTheme().getThemeColorHex(), record.timestamp, record.desc);
            titleView.setText(Html.fromHtml(html));

            String countDes1 = mContext.getResources().getString(R.string.happy_buy_winner_view_user_cost_des_text2);
            // The count is shown in orange, followed by the resource suffix in grey.
            html = String.format("<font color=\"#fb951f\">%s</font><font color=\"#999999\">%s</font>",
                    count, countDes1);

            countView.setText(Html.fromHtml(html));

            // The time line is the resource prefix concatenated with record.cover.
            timeView.setText(mContext.getString(R.string.happy_buy_goods_buy_time) + record.cover);
        }

    }
}
