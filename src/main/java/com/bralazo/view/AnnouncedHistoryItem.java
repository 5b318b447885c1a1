/*
 * A list row that shows one announced lottery result and links to two other screens. The
 * constructors inflate the layout and attach two click listeners. bindView then fills the row from
 * a Lottery: term and reveal time, the goods name on the first row only, the winner's nickname and
 * city as HTML, the winner id with a gray tag, the lucky number and buy count in the theme color,
 * and the avatar and level icon. Tapping the row opens the item detail screen. Tapping the
 * nickname opens the winner's user center. Both listeners read the lottery saved by the last
 * bindView call.
 */
package com.bralazo.view;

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

import com.api.model.Lottery;
import com.api.model.LotteryItem;
import com.api.model.UserInfo;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.level.LevelIconUtils;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.millionaire.happybuy.R;

public class AnnouncedHistoryItem extends LinearLayout {

    /**
     * Wraps the localized id tag in parentheses before it is appended to the winner id, so a tag
     * "ID" becomes "(ID)".
     */
    private static final String BRACKETS_FRMAT = "(%s)";

    private TextView mAnnouncedTimeView;

    private TextView mGoodsName;

    private TextView mNickNameView;

    private ImageView mAvatarView;

    private TextView mUserIdView;

    private TextView mLeftView;

    private TextView mRightView;

    private View mDividerView;

    /**
     * Holds the lottery from the last bindView call with a non-null argument; the click listeners
     * read it, so they depend on bindView having run first.
     */
    private Lottery mRevealed;

    public AnnouncedHistoryItem(Context context) {
        this(context, null);
    }

    public AnnouncedHistoryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnnouncedHistoryItem(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setupView(context);
    }

    private void setupView(Context context) {
        // Inflating with this view as the root adds the layout's children directly to this
        // LinearLayout, which is why the lookups below find them.
        inflate(context, R.layout.announced_history_item, this);
        mAnnouncedTimeView = (TextView) findViewById(R.id.announced_title);
        mGoodsName = (TextView) findViewById(R.id.goods_name);
        mNickNameView = (TextView) findViewById(R.id.nickname);
        mAvatarView = (ImageView) findViewById(R.id.avatar);
        mUserIdView = (TextView) findViewById(R.id.user_id);
        mLeftView = (TextView) findViewById(R.id.left);
        mRightView = (TextView) findViewById(R.id.right);
        mDividerView = findViewById(R.id.divider_view);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the activity id is copied into the LotteryItem; the detail screen gets it
                // under a plain string key, which that screen must read back with the same key.
                LotteryItem lotteryItem = new LotteryItem();
                lotteryItem.id = mRevealed.activityId;
                Context context = getContext();
                Intent intent = new Intent(context, LuckyItemDetailActivity.class);
                intent.putExtra("LuckyItemDetailActivity.KEY_DATA", lotteryItem);
                context.startActivity(intent);
            }
        });

        // This separate listener on the nickname takes the tap, so it opens the winner's user
        // center with uid, name and avatar instead of the detail screen.
        mNickNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = mRevealed.winner.uid;
                String nickname = mRevealed.winner.nickName;
                String avatar = mRevealed.winner.avatar;
                Intent intent = new Intent(getContext(), UserCenterActivity.class);
                intent.putExtra("UserCenterActivity.KEY_USER_NAME", nickname);
                intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", avatar);
                intent.putExtra("UserCenterActivity.KEY_USER_ID", uid);
                getContext().startActivity(intent);
            }
        });
    }

    public void bindView(Lottery lottery, int position) {
        // A null lottery leaves every view and mRevealed as they were.
        if (lottery != null) {
            mRevealed = lottery;
            Resources resources = getResources();
            // Announced time
            String announcedTime = String.format(resources.getString(R.string.happy_buy_format_announced_time) + " %s",
                    lottery.term, lottery.revealTime);
            mAnnouncedTimeView.setText(announcedTime);
            // Goods name
            if (position == 0 && !TextUtils.isEmpty(mRevealed.name)) {
                mGoodsName.setText(mRevealed.name);
                mGoodsName.setVisibility(View.VISIBLE);
            } else {
                mGoodsName.setVisibility(View.GONE);
            }
            // Nick name && City
            UserInfo user = lottery.winner;
            String nickNameFormat = resources.getString(R.string.happy_buy_format_winner_name);
            // Nickname and address are HTML-escaped before insertion because the whole string is
            // parsed by Html.fromHtml; a name such as "<b>x" is shown as typed rather than turned
            // into markup.
            String nickName = String.format(nickNameFormat, user.nickName == null ? null : TextUtils.htmlEncode(user.nickName));
            // city
            if (!TextUtils.isEmpty(user.address)
                    && !TextUtils.equals("null", user.address)) {
                String cityFormat = resources.getString(R.string.happy_buy_format_city);
                String cityName = String.format(cityFormat, TextUtils.htmlEncode(user.address));
                nickName += cityName;
                mNickNameView.setText(Html.fromHtml(nickName));
            } else {
                mNickNameView.setText(Html.fromHtml(nickName));
            }

            // Uid
            String winnerIdFormat = resources.getString(R.string.happy_buy_format_winner_id);
            String id = resources.getString(R.string.happy_buy_id_tag);
            id = String.format(BRACKETS_FRMAT, id);
            // The bracketed tag goes after the formatted id, and the same string is passed to
            // SpanHelper.highlight so that only this part is colored gray.
            String wid = String.format(winnerIdFormat, user.uid) + id;
            mUserIdView.setText(SpanHelper.highlight(wid, id, resources.getColor(R.color.text_gray_color)));
            // Lucky number
            String buyingRecordFormat = resources.getString(R.string.happy_buy_format_winner_number);
            // The theme color hex is passed as a format argument so the resource's HTML colors the
            // lucky number; the theme is read at bind time, so a theme change shows on the next
            // bind.
            String winNumberStr = String.format(buyingRecordFormat, lottery.luckyNumber, ThemeManager.getInstance().getTheme().getThemeColorHex());
            mLeftView.setText(Html.fromHtml(winNumberStr));
            // Winner's buy count
            String winnerCountFormat = resources.getString(R.string.happy_buy_format_buy_count);
            String winnerCountStr = String.format(winnerCountFormat, String.valueOf(user.numCount), ThemeManager.getInstance().getTheme().getThemeColorHex());
            mRightView.setText(Html.fromHtml(winnerCountStr));
            // Avatar and level icon
            ImageLoader.loadAvatar(getContext(), mAvatarView, user.avatar);
            // The level icon view is looked up on every bind and not kept in a field.
            ImageView levelIcon = (ImageView) findViewById(R.id.level_icon);
            levelIcon.setImageDrawable(LevelIconUtils.getLevelDrawable(getContext(), user.level));
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setDividerVisibility(int visible) {
        mDividerView.setVisibility(visible);
    }
}
