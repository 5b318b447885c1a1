/*
 * Shows one purchase-history row for a lottery item: cover, title, progress toward the target
 * amount, the viewer's count and, once announced, the winner. bindData stores the LotteryResult
 * and uid, relabels the buttons when the row belongs to another user, and calls updateStatus to
 * choose which parts are visible. It then fills the texts, most of them HTML strings with the
 * theme colour inserted. onClick reads the stored result to open the item detail, the number list
 * or the winner's profile, so bindData must run with non-null data before any button is tapped.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.LotteryResult;
import com.api.model.UserManager;
import com.bralazo.activity.UserNumberListActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.UserCenterActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class BuyHistoryItemView extends LinearLayout implements View.OnClickListener {

    /**
     * Cached children of the inflated layout, looked up once in setupView and reused by every
     * bindData call.
     */
    private ImageView mGoodsPictureView;

    private TextView mTitleView;

    private ProgressBar mProgressBar;
    
    private TextView mRemainderView;

    private TextView mBuyMoreButton;

    private TextView mBuyCountView;

    private TextView mCheckNumberButton;

    private TextView mStatusView;

    private View mWinnerView;

    private TextView mWinnerNickname;
    
    private TextView mWinnerLuckyNumber;
    
    private TextView mWinnerBuyCount;
    
    private TextView mAnnouncedTime;

    /**
     * Last result passed to bindData. onClick and the number list read it, and the number-list tap
     * writes the uid into it.
     */
    private LotteryResult mBundle;
    
    /**
     * Wraps a value in a font tag of the given colour for Html.fromHtml. The highlight format
     * below has the same shape.
     */
    private static final String RED_COLOR_FRMAT = "<font color=\"%s\">%s</font>";

    private static final String HIGHLIGHT_COLOR_FRMAT = "<font color=\"%s\">%s</font>";

    /**
     * Uid passed to bindData. When it is non-null, updateStatus keeps the buy-more button visible
     * for status 1, and the number-list tap copies it into the result's note.
     */
    private String mUid;
    
    private static final String BRACKETS_FRMAT = "(%s)";
    
    private TextView mExpireView;
    
    public BuyHistoryItemView(Context context) {
        this(context, null);
    }

    public BuyHistoryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each constructor ends here, so setupView inflates the layout exactly once per instance.
     */
    public BuyHistoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }
    
    /**
     * Inflates buy_history_item into this view and caches its children. The theme is read here
     * without a null check, so ThemeManager must hold one when the view is constructed.
     */
    private void setupView(Context context) {
        inflate(context, R.layout.buy_history_item, this);
        mGoodsPictureView = (ImageView) findViewById(R.id.goods_picture);
        mTitleView = (TextView) findViewById(R.id.title);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setProgressDrawable(ThemeManager.getInstance().getTheme().createProgressDrawable());
        mRemainderView = (TextView) findViewById(R.id.remainder_title);
        mBuyMoreButton = (TextView) findViewById(R.id.buy_more);
        mBuyMoreButton.setOnClickListener(this);
        mBuyMoreButton.setText(getResources().getString(R.string.happy_buy_buy_more));
        mBuyMoreButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        mBuyCountView = (TextView) findViewById(R.id.buy_count);
        mCheckNumberButton = (TextView) findViewById(R.id.my_number);
        mCheckNumberButton.setOnClickListener(this);
        mCheckNumberButton.setText(getResources().getString(R.string.happy_buy_check_my_number));
        mStatusView = (TextView) findViewById(R.id.status);
        mWinnerView = findViewById(R.id.winner);
        mWinnerNickname = (TextView) findViewById(R.id.winner_nickname);
        mWinnerLuckyNumber = (TextView) findViewById(R.id.winner_lucky_number);
        mWinnerBuyCount = (TextView) findViewById(R.id.winner_buy_count);
        mAnnouncedTime = (TextView) findViewById(R.id.announced_time);
        mExpireView = (TextView) findViewById(R.id.expire);
    }
    
    /**
     * Sets visibility by status. 1 shows progress and possibly buy-more; 2 adds the waiting text;
     * 4 shows only the winner block; 8 shows progress with the expired message. Any other value
     * leaves visibility as it was.
     */
    public void updateStatus(int status, int myCount) {
    	 if (status == 1) {
             mStatusView.setVisibility(View.GONE);
             mWinnerView.setVisibility(View.GONE);
             // mUid is read here, which is why bindData assigns it before calling this. A row for
             // another user keeps buy-more visible even when myCount is 0.
             if (myCount > 0 || mUid != null) {
                 mBuyMoreButton.setVisibility(View.VISIBLE);
             } else {
                 mBuyMoreButton.setVisibility(View.GONE);
             }
             mProgressBar.setVisibility(View.VISIBLE);
             mExpireView.setVisibility(View.GONE);
         } else if (status == 2) { // show waiting
             mStatusView.setVisibility(View.VISIBLE);
             mWinnerView.setVisibility(View.GONE);
             mBuyMoreButton.setVisibility(View.GONE);
             mProgressBar.setVisibility(View.VISIBLE);
             mExpireView.setVisibility(View.GONE);
         } else if (status == 4) { // show winner
             mStatusView.setVisibility(View.GONE);
             mWinnerView.setVisibility(View.VISIBLE);
             mBuyMoreButton.setVisibility(View.GONE);
             mProgressBar.setVisibility(View.GONE);
             mExpireView.setVisibility(View.GONE);
         } else if (status == 8) { // show expired message
        	 mStatusView.setVisibility(View.GONE);
             mWinnerView.setVisibility(View.GONE);
             mBuyMoreButton.setVisibility(View.GONE);
             mProgressBar.setVisibility(View.VISIBLE);
             mExpireView.setVisibility(View.VISIBLE);
         }
    }
    
    public void bindData(LotteryResult data, String uid) {
        if (data == null) {
            return;
        }

        mBundle = data;

        mUid = uid;
        // The follow-buy and check-user-number labels are used when uid differs from the signed-in
        // user or nobody is signed in. Otherwise the labels set in setupView stay.
        if (uid != null) {
        	String text = getResources().getString(R.string.happy_buy_follow_buy);
            Credentials session = UserManager.getSession(getContext());
            if (session != null) {
                if (!TextUtils.equals(uid, session.getUser())) {
                    mBuyMoreButton.setText(text);
                    setCheckText(getResources().getString(R.string.happy_buy_check_user_number));
                }
            } else {
                mBuyMoreButton.setText(text);
                setCheckText(getResources().getString(R.string.happy_buy_check_user_number));
            }
        }

        int status = data.refer.status;
        // Visibility is set before the amount check below, which can still hide buy-more
        // afterwards.
        updateStatus(status, data.mine.numCount);
        
        String imageUrl = data.refer.goods.cover;
        String title = data.refer.goods.name;
        ImageLoader.loadGoodsImage(getContext(), mGoodsPictureView, imageUrl);
        mTitleView.setText(title);

        Resources resources = getResources();

        int buyCount = data.refer.currentAmount;
        int totalCount = data.refer.targetAmount;
        // Example: 30 bought of a 100 target gives remain 70, highlighted in the theme colour
        // inside the count format. Once the target is reached, only the total is shown and
        // buy-more is hidden whatever the status.
        if (buyCount < totalCount) {
            int remain = totalCount - buyCount;

            String remainderText = resources.getString(R.string.happy_buy_goods_count_format);
            String count = String.format(HIGHLIGHT_COLOR_FRMAT, 
                    ThemeManager.getInstance().getTheme().getThemeColorHex(), remain);
            String text = String.format(remainderText, totalCount, count);

            mRemainderView.setText(Html.fromHtml(text));
        } else {
            String remainderText = resources.getString(R.string.happy_buy_total_count_needed);
            String formatted = String.format(remainderText, totalCount);

            mRemainderView.setText(Html.fromHtml(formatted));

            mBuyMoreButton.setVisibility(View.GONE);
        }

        int mine = data.mine.numCount;

        String buyCountTextFormat = resources.getString(R.string.happy_buy_format_buy_count);
        String hightlightBuyCount = String.format(HIGHLIGHT_COLOR_FRMAT,
                ThemeManager.getInstance().getTheme().getThemeColorHex(), mine);
        // The format takes the highlighted count plus the theme colour as a second argument.
        String text = String.format(buyCountTextFormat, 
                hightlightBuyCount,
                ThemeManager.getInstance().getTheme().getThemeColorHex());
        mBuyCountView.setText(Html.fromHtml(text));

        // Integer arithmetic rounds down: 30 of 100 gives 30, and 2 of 3 gives 66.
        int progress = (int) (buyCount * 100 / totalCount);
        mProgressBar.setProgress(progress);

        // The waiting text is filled for every status, but updateStatus shows it only for status
        // 2.
        String statusFormatText = resources.getString(R.string.happy_buy_buy_status_format);
        String status2 = resources.getString(R.string.happy_buy_buy_status_waiting);

        String color = ThemeManager.getInstance().getTheme().getThemeColorHex();
        String formated = String.format(statusFormatText, 
                String.format(RED_COLOR_FRMAT, color, status2));

        mStatusView.setText(Html.fromHtml(formated));
        
        // The expired message is built from the viewer's own count and is shown only for status 8.
        String expiredText = String.format(resources.getString(R.string.happy_buy_expired_message), mine);
        mExpireView.setText(expiredText);
        
        // The winner block is filled only for status 4, the one status in which updateStatus shows
        // it.
        if (status == 4) {
            String winner = data.winner.nickName;

            // The nickname and city are HTML-escaped before going into the HTML, so markup
            // characters in them are displayed as text.
            String s1 = String.format(resources.getString(R.string.happy_buy_format_winner_name),
                    winner == null ? null : TextUtils.htmlEncode(winner));
            String city = data.winner.address;
            if (!TextUtils.isEmpty(city) && !TextUtils.equals("null", city)) { // also skip the literal "null" string
                String s2 = String.format(resources.getString(R.string.happy_buy_format_city), TextUtils.htmlEncode(city));

                s1 += s2;
                mWinnerNickname.setText(Html.fromHtml(s1));
            } else {
                mWinnerNickname.setText(Html.fromHtml(s1));
            }

            // Tapping the name opens the winner's profile in onClick.
            mWinnerNickname.setOnClickListener(this);

            String luckyNumer = data.refer.luckyNumber;
            String lucky = String.format(HIGHLIGHT_COLOR_FRMAT,
                    ThemeManager.getInstance().getTheme().getThemeColorHex(), luckyNumer);
            // The format takes the highlighted lucky number and the theme colour again as a second
            // argument.
            String s2 = String.format(resources.getString(R.string.happy_buy_format_winner_number),
                    lucky, ThemeManager.getInstance().getTheme().getThemeColorHex());

            mWinnerLuckyNumber.setText(Html.fromHtml(s2));

            int salesCount = data.winner.numCount;
            String format = resources.getString(R.string.happy_buy_format_buy_count);
            String countFormat = String.format(HIGHLIGHT_COLOR_FRMAT, 
                    ThemeManager.getInstance().getTheme().getThemeColorHex(), salesCount);
            String s3 = String.format(format, countFormat, 
                    ThemeManager.getInstance().getTheme().getThemeColorHex());

            mWinnerBuyCount.setText(Html.fromHtml(s3));

            // The close time string is shown exactly as received in the winner data.
            String closeTime = data.winner.time;
            mAnnouncedTime.setText(getContext().getString(R.string.happy_buy_format_close_time, 
                    closeTime));
        }
    }

    /**
     * Dispatches on which cached child was tapped. Each branch reads the result stored by
     * bindData.
     */
    @Override
    public void onClick(View v) {
        if (v == mBuyMoreButton) {
            // Whatever the viewer's count, the item detail opens with only the id copied into a
            // new LotteryItem and is asked to show its buy dialog.
            if (mBundle.mine.numCount > 0) {
                Intent intent = new Intent(getContext(), LuckyItemDetailActivity.class);
                LotteryItem item = new LotteryItem();
                item.id = mBundle.refer.id;
                intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
                intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", true);
                getContext().startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), LuckyItemDetailActivity.class);
                LotteryItem item = new LotteryItem();
                item.id = mBundle.refer.id;
                intent.putExtra("LuckyItemDetailActivity.KEY_DATA", item);
                intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_BUY_DLG", true);
                getContext().startActivity(intent);
            }
        } else if (v == mCheckNumberButton) {
            // The uid is written into the bound result's note, which changes mBundle itself,
            // before the whole result is passed as the extra.
            if (mUid != null) {
                mBundle.note = mUid;
            }
            ActivityLauncher.launchWithExtra(getContext(), 
                    UserNumberListActivity.class, mBundle);
        } else if (v == mWinnerNickname) {
            // Passes the winner's nickname, avatar and uid as separate extras.
            Intent intent = new Intent(getContext(), UserCenterActivity.class);
            intent.putExtra("UserCenterActivity.KEY_USER_NAME", mBundle.winner.nickName);
            intent.putExtra("UserCenterActivity.KEY_USER_AVATAR", mBundle.winner.avatar);
            intent.putExtra("UserCenterActivity.KEY_USER_ID", mBundle.winner.uid);
            getContext().startActivity(intent);
        }
    }

    public void setCheckText(String text) {
        // The null check covers a layout without the my_number id, for which findViewById returns
        // null.
        if (mCheckNumberButton != null) {
            mCheckNumberButton.setText(text);
        }
    }
    
}
