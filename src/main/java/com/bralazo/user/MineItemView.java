/*
 * Renders one row of the user page menu from a MenuItem and routes taps on it. bind fills the
 * title, icon and group divider, and gives one of four tip views a tips key derived from the
 * item's command string. For command "23#" it then overrides the badge from a stored withdraw
 * flag. The bound item is kept in a field so onClick can read its command later, so bind runs
 * before the row is useful to tap. onClick lets "1#" through without a session, requires a session
 * for every other command, and hands the command to CommandUtil.
 */
package com.bralazo.user;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.MenuItem;
import com.api.model.UserManager;
import com.api.net.NotificationApi;
import com.bralazo.cart.TipsManager;
import com.bralazo.cart.TipsView;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class MineItemView extends RelativeLayout implements View.OnClickListener {

    /**
     * In bind, at most one of these four tip views is given a key, chosen by the item's dot and
     * type fields.
     */
    private TipsView leftTextTips;
    private TipsView rightTextTips;
    private TipsView rightBadgeTips;
    private TipsView redDotTips;

    private TextView titleText;
    private ImageView icon;
    private ImageView tagIcon;

    private View boldLine;

    /**
     * Set by bind and read by onClick to decide what a tap runs.
     */
    private MenuItem item;

    /**
     * Every constructor funnels into the three-argument one, so initView runs once whichever
     * constructor the inflater or code calls.
     */
    public MineItemView(Context context) {
        this(context, null);
    }

    public MineItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MineItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.mine_item, this);

        icon = (ImageView) findViewById(R.id.mine_item_icon);
        titleText = (TextView) findViewById(R.id.title);
        tagIcon = (ImageView) findViewById(R.id.tag);

        leftTextTips = (TipsView) findViewById(R.id.left_text_tips);
        leftTextTips.setTipsType(TipsView.TipsType.TEXT);
        leftTextTips.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

        rightTextTips = (TipsView) findViewById(R.id.right_text_tips);
        rightTextTips.setTipsType(TipsView.TipsType.TEXT);
        rightTextTips.setTipsTextSize(0, getResources().getDimensionPixelSize(R.dimen.user_page_right_tips_text_size));

        redDotTips = (TipsView) findViewById(R.id.reddot_tips);
        redDotTips.setTipsType(TipsView.TipsType.RED_DOT);

        // The badge's background must be a GradientDrawable in the layout, because its fill is
        // recolored to the theme color through this cast.
        rightBadgeTips = (TipsView) findViewById(R.id.right_text_badge_tips);
        ((GradientDrawable)rightBadgeTips.getBackground()).setColor(ThemeManager.getInstance().getTheme().getThemeColor());

        boldLine = findViewById(R.id.bold_line);

        // The whole row is the click target; the child views get no listeners of their own here.
        setOnClickListener(this);
    }

    public void bind(final MenuItem item) {
        this.item = item;

        titleText.setText(item.title);

        String tipsKey = toTipsKey(item.cmd);
        // dot == 1 wins over any type; types 2, 3 and 4 route the key to the left text, right text
        // and right badge tips, and any other type keys no tip view. For example a "24#" item of
        // type 3 with dot 0 gives rightTextTips the key "packets".
        if (item.dot == 1) {
            redDotTips.setTipsKey(tipsKey);
        } else if (item.type == 2) {
            leftTextTips.setTipsKey(tipsKey);
        } else if (item.type == 3) {
            rightTextTips.setTipsKey(tipsKey);
        } else if (item.type == 4) {
            rightBadgeTips.setTipsKey(tipsKey);
        }

        ImageLoader.loadImageWithRes(getContext(), icon, item.icon, R.drawable.ic_avatar_default);

        // Only the last row of a group shows the thick divider.
        if (item.lastInGroup) {
            boldLine.setVisibility(VISIBLE);
        } else {
            boldLine.setVisibility(GONE);
        }

        // This runs after the routing above, so for "23#" it replaces whatever key the badge had
        // with a fixed key, switches it to text mode, and shows or hides it from the stored
        // withdraw flag.
        if (item.cmd != null && item.cmd.equals("23#")) {
            Boolean withdrawable = Boolean.valueOf(AppPreferences.getWithdrawStatus(getContext()));
            if (withdrawable) {
                rightBadgeTips.setTipsKey("元宝提现");
                rightBadgeTips.setTipsType(TipsView.TipsType.TEXT);
                rightBadgeTips.setTipsValue("可提现");
                rightBadgeTips.setVisibility(View.VISIBLE);
            } else {
                rightBadgeTips.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Maps the five known commands to tips keys; an empty, null or unknown command yields null,
     * which bind passes to setTipsKey as is.
     */
    private String toTipsKey(String command) {
        String tipsKey = null;
        if (!TextUtils.isEmpty(command)) {
            switch (command) {
                case "23#":
                    tipsKey = "integration";
                    break;
                case "24#":
                    tipsKey = "packets";
                    break;
                case "1#":
                    tipsKey = "my_message";
                    break;
                case "307#":
                    tipsKey = "win";
                    break;
                case "315#":
                    tipsKey = "show";
                    break;
            }
        }
        return tipsKey;
    }


    @Override
    public void onClick(View v) {
        // An empty or null command makes the tap do nothing.
        if (!TextUtils.isEmpty(item.cmd)) {
            Credentials credentials = UserManager.getSession(getContext());
            // Without a session, any command but "1#" opens the login screen instead of running.
            if (item.cmd.equals("1#") || credentials != null) {
                if (item.cmd.equals("1#")) {
                    // Opening messages resets the notification badge flag to 0 and refreshes the
                    // "my_message" tips, the same key toTipsKey gives "1#", before the command
                    // runs.
                    NotificationApi.getInstance().setBadgeFlag(getContext(), 0);
                    TipsManager.getInstance().refreshTips("my_message");
                } else if (item.cmd.equals("315#")) {
                    // Clears the stored show-badge flag before the "315#" command runs.
                    AppPreferences.setShowBadge(getContext(), false);
                }

                CommandUtil.executeCommand(getContext(), item.cmd);
            } else {
                ActivityLauncher.launch(getContext(), LoginActivity.class);
            }
        }
    }

}
