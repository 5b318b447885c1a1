package com.bralazo.view.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.GroupItem;
import com.bralazo.util.DensityUtils;
import com.millionaire.happybuy.R;

import java.util.List;

/**
 * Rows of message groups: icon, group name with the newest message's title under it, its time, and
 * a red badge with the unread count. An empty count or "0" hides the badge.
 */
public class MessageGroupAdapter extends BaseAdapter {

    private Context mContext;
    private List<GroupItem> mList;

    public MessageGroupAdapter(Context context, List<GroupItem> list) {
        mContext = context;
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
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder();
            convertView = holder.create(mContext);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        GroupItem item = (GroupItem) getItem(position);
        holder.icon.setImageResource(item.iconRes);
        holder.name.setText(item.name);
        holder.title.setText(item.title);
        holder.time.setText(item.time);
        if (TextUtils.isEmpty(item.count) || "0".equals(item.count)) {
            holder.count.setVisibility(View.GONE);
        } else {
            holder.count.setText(item.count);
            holder.count.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private static class RowHolder {
        ImageView icon;
        TextView name;
        TextView title;
        TextView time;
        TextView count;

        View create(Context context) {
            int padding = DensityUtils.dpToPx(10);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            icon = new ImageView(context);
            int iconSize = DensityUtils.dpToPx(40);
            row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, padding, 0);
            name = new TextView(context);
            name.setTextColor(context.getResources().getColor(R.color.text_black_color));
            texts.addView(name);
            title = new TextView(context);
            title.setTextColor(context.getResources().getColor(R.color.text_gray_color));
            title.setSingleLine(true);
            texts.addView(title);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout side = new LinearLayout(context);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setGravity(Gravity.RIGHT);
            time = new TextView(context);
            time.setTextColor(context.getResources().getColor(R.color.text_gray_color));
            side.addView(time);
            count = new TextView(context);
            count.setTextColor(context.getResources().getColor(R.color.text_white_color));
            count.setGravity(Gravity.CENTER);
            count.setMinWidth(context.getResources().getDimensionPixelSize(R.dimen.dot_tips_size));
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(context.getResources().getColor(R.color.text_red_color));
            badge.setCornerRadius(DensityUtils.dpToPx(8));
            count.setBackgroundDrawable(badge);
            side.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(side);
            row.setTag(this);
            return row;
        }
    }
}
