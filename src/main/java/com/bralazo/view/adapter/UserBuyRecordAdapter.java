/*
 * Lists one user's purchase records (UserInfo) for a single activity in rows inflated from
 * user_buy_record_list_item. Each row shows a time title, up to three numbers and a count. setData
 * supplies the list together with a title, term and activity id shared by all rows. getView writes
 * the activity id into each record's remark before binding. The row listener, attached once per
 * holder, opens CheckNumberActivity with the currently bound record plus the shared title and
 * term.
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

import com.api.model.UserInfo;
import com.bralazo.user.CheckNumberActivity;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class UserBuyRecordAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    private List<UserInfo> mDataList;
    private String mTitle;
    private int mTerm;
    private String mActivityId;

    public UserBuyRecordAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * All four values are kept by reference; the title, term and activity id reach rows bound or
     * clicked after this call.
     */
    public void setData(List<UserInfo> dataList, String title, int term, String activityId) {
        mDataList = dataList;
        mTitle = title;
        mTerm = term;
        mActivityId = activityId;
    }


    @Override
    public int getCount() {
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_buy_record_list_item, viewGroup, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder vh = (ViewHolder)convertView.getTag();
        final UserInfo record = (UserInfo)getItem(i);
        // This writes into the record object itself, so the caller's UserInfo items are changed.
        // The click listener later sends remark as the activity id.
        record.remark = mActivityId;
        vh.bindData(record);

        return convertView;
    }

    class ViewHolder {
        public TextView titleView;
        public TextView numberView;
        public TextView countView;
        public TextView moreView;
        public UserInfo record;

        public ArrayList<String> numberList;


        /**
         * Views are looked up once per inflated row, and the listener reads the record field at
         * click time, so a recycled row opens the item it now shows.
         */
        public ViewHolder(View convertView) {
            titleView = (TextView)convertView.findViewById(R.id.title);
            numberView = (TextView)convertView.findViewById(R.id.number);
            countView = (TextView)convertView.findViewById(R.id.count);
            moreView = (TextView)convertView.findViewById(R.id.more);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, CheckNumberActivity.class);
                    intent.putExtra("KEY_TITLE", mTitle);
                    // numbers must be an ArrayList at runtime for this cast to succeed.
                    intent.putStringArrayListExtra("KEY_LIST", (ArrayList<String>)record.numbers);
                    intent.putExtra("KEY_ORDER_NUMBER_COUNT", record.numCount);
                    intent.putExtra("KEY_ORDER_ID", record.orderId);
                    intent.putExtra("KEY_TERM", mTerm);
                    intent.putExtra("KEY_ACTIVITY_ID", record.remark);
                    mContext.startActivity(intent);
                }
            });
        }

        public void bindData(UserInfo record) {
            this.record = record;
            String time = record.time;
            numberList = (ArrayList<String>)record.numbers;

            int count = record.numCount;

            // The more marker shows when there are more than three numbers.
            if (count > 3) {
                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }

            // The loop is bounded by numCount, not by the list size, so numbers must hold at least
            // min(numCount, 3) entries. Example: numCount 5 shows indexes 0, 1 and 2 plus the
            // marker; numCount 2 shows indexes 0 and 1.
            int numberCount = Math.min(count, 3);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < numberCount; i++) {
                sb.append(numberList.get(i)).append("  ");
            }


            // The title is the string resource with the record's time filled into its placeholder.
            titleView.setText(mContext.getResources().getString(R.string.happy_buy_winner_view_user_time_prefx, time));
            numberView.setText(sb.toString());

            String countDes1 = mContext.getResources().getString(R.string.happy_buy_winner_view_user_cost_des_text2);
            // The count is shown in orange, followed by the resource suffix in grey.
            String html = String.format("<font color=\"#fb951f\">%s</font><font color=\"#999999\">%s</font>",
                    count, countDes1);


            countView.setText(Html.fromHtml(html));
        }

    }
}
