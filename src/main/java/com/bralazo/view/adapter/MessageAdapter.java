/*
 * Shows messages in rows inflated from message_list_item, each with a title and a creation time.
 * No holder is cached, so both views are looked up on every getView call. The read and unread
 * colour lists are loaded once in the constructor and reused for every row; getGrayColor exposes
 * the grey one. setData swaps the list reference without notifying the list.
 */
package com.bralazo.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.api.model.Message;
import com.millionaire.happybuy.R;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context mContext;
    private List<Message> mList;
    private ColorStateList mGrayColor;
    private ColorStateList mBlackColor;

    public MessageAdapter(Context context, List<Message> list) {
        mContext = context;
        mList = list;
        // The colour lookups run once here rather than once per row.
        Resources res = mContext.getResources();
        mGrayColor = res.getColorStateList(R.color.text_gray_color);
        mBlackColor = res.getColorStateList(R.color.text_black_color);
    }

    public void setData(List<Message> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.message_list_item,
                    parent, false);
        }

        TextView title = (TextView)convertView.findViewById(R.id.message_title);
        TextView time = (TextView)convertView.findViewById(R.id.create_time);

        Message item = (Message)getItem(position);

        // A null title hides the title view; otherwise the title is shown and coloured by
        // readFlag, where only the value 1 counts as read.
        if (item.title != null) {
            title.setText(item.title);
            title.setVisibility(View.VISIBLE);
            // 已读消息显示为灰色
            if (item.readFlag == 1) {
                // Both branches set a colour because a recycled row still carries the previous
                // message's colour.
                title.setTextColor(mGrayColor);
            } else {
                title.setTextColor(mBlackColor);
            }
        } else {
            title.setVisibility(View.GONE);
        }

        // Whether the time shows depends on content, not on createdAt: the time is shown when
        // content is non-null and hidden otherwise.
        if (item.content != null) {
            time.setText(item.createdAt);
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }

        return convertView;
    }

    public ColorStateList getGrayColor() {
        return mGrayColor;
    }
}
