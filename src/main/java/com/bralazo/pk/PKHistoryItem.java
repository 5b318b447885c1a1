/*
 * Shows one past PK round as a list row: the term and reveal time, the winner's name, location, id
 * and lucky number, and an icon placing that number as small, normal or large. The constructors
 * inflate the layout and attach the click handlers once. bind fills the views and stores the
 * Lottery that both handlers read later, so a bind with a non-null Lottery must come before any
 * click. Tapping the row opens the round's detail screen, and tapping the nickname opens the
 * winner's user page.
 */
package com.bralazo.pk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.UserInfo;
import com.api.model.LotteryItem;
import com.api.model.Lottery;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.bralazo.level.LevelIconUtils;
import com.bralazo.user.UserCenterActivity;
import com.millionaire.happybuy.R;

public class PKHistoryItem extends LinearLayout {
    private TextView announcedTitle;
    private TextView goodsName;
    private TextView nickname;
    private ImageView avatar;
    private TextView userId;
    private TextView leftText;
    private View dividerView;
    private Lottery lottery;


    public PKHistoryItem(Context context) {
        this(context, null);
    }

    public PKHistoryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PKHistoryItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.pk_history_item, this);
        announcedTitle = (TextView) findViewById(R.id.announced_title);
        goodsName = (TextView) findViewById(R.id.goods_name);
        nickname = (TextView) findViewById(R.id.nickname);
        avatar = (ImageView) findViewById(R.id.avatar);
        userId = (TextView) findViewById(R.id.user_id);
        leftText = (TextView) findViewById(R.id.left);
        dividerView = findViewById(R.id.divider_view);
        // Builds a LotteryItem carrying only the round's activityId and passes it as "key_goods"
        // to the detail screen.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LotteryItem item = new LotteryItem();
                item.id = lottery.activityId;
                Context context = getContext();
                Intent intent = new Intent(context, PkGoodsDetailActivity.class);
                intent.putExtra("key_goods", item);
                context.startActivity(intent);
            }
        });

        // The nickname has its own listener, so taps on it open the winner's page and do not reach
        // the row's listener.
        nickname.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String uid = lottery.winner.uid;
                String userNick = lottery.winner.nickName;
                String stringUserAvatar = lottery.winner.avatar;

                Intent intent = new Intent(getContext(), UserCenterActivity.class);
                intent.putExtra("UserCenterActivity.KEY_USER_NAME", userNick);
                intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", stringUserAvatar);
                intent.putExtra("UserCenterActivity.KEY_USER_ID", uid);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * A null lottery leaves the row showing whatever it showed before. position affects only the
     * goods name; rule and mode are used only to pick the icon.
     */
    public void bind(Lottery lottery, int position, int rule, int mode) {
        if (lottery != null) {
            this.lottery = lottery;
            Resources resources = getResources();
            String announced = resources.getString(R.string.happy_buy_format_announced_time);
            // The arguments are term, then revealTime; the appended " %s" lets the reveal time
            // follow the text of the resource pattern.
            announced = String.format(announced + " %s", lottery.term, lottery.revealTime);
            announcedTitle.setText(announced);

            if (position == 0 && !TextUtils.isEmpty(this.lottery.name)) {
                goodsName.setText(this.lottery.name);
                goodsName.setVisibility(VISIBLE);
            } else {
                goodsName.setVisibility(GONE);
            }
            String name = lottery.winner.nickName;
            UserInfo winner = lottery.winner;
            String namePart = resources.getString(R.string.happy_buy_format_winner_name);
            // The name is HTML-escaped because the whole string is later parsed by Html.fromHtml.
            namePart = String.format(namePart, name == null ? null : TextUtils.htmlEncode(name));
            // The address is appended only when it is non-empty and is not the literal text
            // "null"; an empty ip shows the unknown-ip string instead.
            if (!TextUtils.isEmpty(winner.address)
                    && !TextUtils.equals("null", winner.address)) {
                String pkIPString = TextUtils.isEmpty(winner.ip) ? getResources()
                        .getString(R.string.happy_buy_pk_ip_unknown) : winner.ip;
                namePart += String.format(resources
                        .getString(R.string.happy_buy_pk_format_city), TextUtils.htmlEncode(winner.address), pkIPString);
            }
            nickname.setText(Html.fromHtml(namePart));

            String id = lottery.winner.uid;
            String idPart = resources.getString(R.string.happy_buy_format_winner_id);
            int highlightColor = resources.getColor(R.color.text_gray_color);
            String idTag = String.format("(%s)", resources.getString(R.string.happy_buy_id_tag));
            // The uid fills the id pattern and the bracketed tag is appended, so
            // SpanHelper.highlight can find that tag and color it gray.
            String finalIdString = String.format(idPart, id) + idTag;
            CharSequence spannableStringBuilder = SpanHelper.highlight(finalIdString,
                    idTag, highlightColor);
            userId.setText(spannableStringBuilder);

            String number = lottery.luckyNumber;
            String numberPart = resources.getString(R.string.happy_buy_format_winner_number);
            int color = resources.getColor(R.color.text_red_color);
            String finalNumberString = String.format(numberPart, number);
            spannableStringBuilder = SpanHelper
                    .highlight(finalNumberString, number, color);
            leftText.setText(spannableStringBuilder);

            // luckyNumber must be decimal digits that fit in a long, or parseLong throws
            // NumberFormatException.
            long num = Long.parseLong(number);
            int iconId;
            // The offset num - 10000000 is compared with rule. With rule 10, 10000007 gives 7 ≤
            // 10, so the small icon; 10000015 gives 15, normal unless mode is 2; 10000025 gives 25
            // > 20, so large. When mode is 2, every offset above rule is large.
            if (num - 10000000 <= rule) {
                iconId = R.drawable.pk_small_icon;
            } else if (mode == 2) {
                iconId = R.drawable.pk_large_icon;
            } else if (num - 10000000 > rule * 2) {
                iconId = R.drawable.pk_large_icon;
            } else {
                iconId = R.drawable.pk_normal_icon;
            }

            leftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
            leftText.setCompoundDrawablePadding(5);

            // The avatar loads through ImageLoader, and the level icon view is looked up again on
            // each bind rather than cached.
            ImageLoader.loadAvatar(getContext(), avatar, winner.avatar);

            ((ImageView) findViewById(R.id.level_icon)).setImageDrawable(LevelIconUtils.getLevelDrawable(getContext(), winner.level));
        }
    }

    /**
     * Takes a View visibility constant and applies it to the divider alone.
     */
    public void setDividerVisibility(int visibility) {
        dividerView.setVisibility(visibility);
    }
}
