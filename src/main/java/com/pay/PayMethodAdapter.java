package com.pay;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bralazo.util.DensityUtils;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

import java.util.List;

/**
 * Pay channel rows: icon, name and a radio mark that shows the channel's selected flag. The
 * callers keep the flags and call notifyDataSetChanged after changing them.
 */
public class PayMethodAdapter extends BaseAdapter {

    private Context context;
    private List<PayChannel> channels;

    public PayMethodAdapter(Context context, List<PayChannel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new ChannelRow(context);
        }
        ((ChannelRow) convertView).bind(channels.get(position));
        return convertView;
    }

    private static class ChannelRow extends LinearLayout {
        private ImageView icon;
        private TextView name;
        private RadioButton radio;

        ChannelRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int padding = DensityUtils.dpToPx(10);
            setPadding(padding, padding, padding, padding);
            icon = new ImageView(context);
            int iconSize = DensityUtils.dpToPx(30);
            addView(icon, new LayoutParams(iconSize, iconSize));
            name = new TextView(context);
            name.setTextColor(getResources().getColor(R.color.text_black_color));
            name.setPadding(padding, 0, padding, 0);
            addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            radio = new RadioButton(context);
            // The row takes the click; the radio only shows the state.
            radio.setClickable(false);
            radio.setFocusable(false);
            addView(radio);
        }

        void bind(PayChannel channel) {
            // Picasso refuses an empty path, so a channel without an icon keeps the row's blank one.
            if (!TextUtils.isEmpty(channel.icon)) {
                ImageLoader.loadImage(getContext(), icon, channel.icon);
            } else {
                icon.setImageDrawable(null);
            }
            name.setText(channel.name);
            radio.setChecked(channel.isSelected());
        }
    }
}
