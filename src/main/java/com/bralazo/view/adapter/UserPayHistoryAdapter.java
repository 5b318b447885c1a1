/*
 * Lists account records in rows from my_pay_history_list_item, each showing a title, a time, a
 * signed amount and a status note. getView caches a holder in each new row's tag and rebinds it
 * for every position. The amount's theme colour is set once when the holder is built, so a row
 * keeps the theme colour that was current when it was inflated.
 */
package com.bralazo.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.api.model.AccountRecord;
import com.bralazo.theme.ThemeManager;
import com.millionaire.happybuy.R;

import java.util.List;

public class UserPayHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private List<AccountRecord> mDataList;
    private LayoutInflater mInflater;

    public UserPayHistoryAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Kept by reference; the caller notifies the list after setting it.
     */
    public void setDataList(List<AccountRecord> dataList) {
        mDataList = dataList;
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.my_pay_history_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        AccountRecord record = (AccountRecord)getItem(position);

        ViewHolder vh = (ViewHolder)convertView.getTag();
        vh.bindData(record);

        return convertView;
    }

    class ViewHolder {
        private TextView desView;
        private TextView des2View;
        private TextView dateView;
        private TextView priceView;

        public ViewHolder(View view) {
            desView = (TextView)view.findViewById(R.id.des);
            des2View = (TextView)view.findViewById(R.id.des2);
            dateView = (TextView)view.findViewById(R.id.date);

            priceView = (TextView)view.findViewById(R.id.count1);
            priceView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        }

        public void bindData(AccountRecord record) {
            desView.setText(record.title);
            dateView.setText(record.time);

            double price = record.price;
            // Positive amounts get a leading plus. Zero and negative amounts go through
            // String.valueOf, so negatives keep their own minus. Example: 5.0 gives "+5.0", -3.5
            // gives "-3.5" and 0.0 gives "0.0".
            if (price > 0) {
                priceView.setText(String.format("+%s", price));
            } else {
                priceView.setText(String.valueOf(record.price));
            }


            String statusDesc = null;
            int statusValue = record.status;

            // Status 0 maps to a pending-confirmation label, 1 to a success label and 2 to a
            // failure label, each in parentheses. Any other value leaves statusDesc null.
            switch (statusValue) {
                case 0:
                    statusDesc = "(交易确认中)";
                    break;
                case 1:
                    statusDesc = "(交易成功)";
                    break;
                case 2:
                    statusDesc = "(交易失败)";
                    break;
                default:
                    break;
            }

            // Setting null clears the text, so a recycled row with an unknown status does not keep
            // the previous row's label.
            des2View.setText(statusDesc);
        }
    }
}
