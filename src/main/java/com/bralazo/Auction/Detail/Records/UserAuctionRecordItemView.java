/*
 * Renders one bidder's record as a list row: avatar, nickname, IP, price, a leading-or-out status
 * and the bid time. The adapter supplies the leading price, and the row marks itself leading only
 * when its record's price equals that value exactly.
 */
package com.bralazo.Auction.Detail.Records;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.Auction.model.AuctionBidRecord;
import com.millionaire.happybuy.R;
import com.bralazo.util.ImageLoader;

public class UserAuctionRecordItemView extends LinearLayout {

    private ImageView avatarView;
    private TextView nameView;
    private TextView ipView;
    private TextView timeView;
    private TextView priceView;
    private TextView statusView;

    public UserAuctionRecordItemView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Views are looked up after inflating into this layout, so each id must exist in that layout.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.auction_user_records_item_view_layout, this);

        avatarView = (ImageView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        ipView = (TextView) findViewById(R.id.ip);
        priceView = (TextView) findViewById(R.id.text_price);
        statusView = (TextView) findViewById(R.id.text_status);
        timeView = (TextView) findViewById(R.id.text_time);
    }

    public void bind(AuctionBidRecord record, double leadingPrice) {

        // Avatar loading is delegated to ImageLoader using the record's avatar id.
        ImageLoader.loadAvatar(getContext(), avatarView, record.avatarId);
        nameView.setText(record.nickName);

        String addr = record.addr;
        if (!TextUtils.isEmpty(addr) && TextUtils.equals("null", addr)) {
        }

        // The IP is inserted with %s, so a null ip shows as "IP:null".
        String ipText = String.format("IP:%s", record.ip);
        ipView.setText(ipText);
        priceView.setText(String.format("￥%.2f", record.price));

        // This is exact double equality. A record at 25.0 against a leading price of 25.0 gets 领先
        // in red, and a record at 24.0 gets 出局 in gray.
        if (leadingPrice == record.price) {
            // bind leading
            statusView.setText("领先");
            statusView.setTextColor(getResources().getColor(R.color.global_title_red_color));
        } else {
            statusView.setText("出局");
            statusView.setTextColor(getResources().getColor(R.color.global_line_gray_text_color));
        }

        timeView.setText(record.time);
    }
}
