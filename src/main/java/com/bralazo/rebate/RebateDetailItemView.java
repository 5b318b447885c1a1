/*
 * Renders one reward record as a row: the reformatted reward time, the partner id, the amount and
 * a colored tag for the relation level. The layout is inflated into this vertical LinearLayout
 * once at construction. After that, bind can be called repeatedly as the list recycles the row.
 */
package com.bralazo.rebate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.RewardInfo;
import com.millionaire.happybuy.R;
import com.bralazo.util.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RebateDetailItemView extends LinearLayout {

    private TextView leftText;
    private TextView middleIdText;
    private TextView middleTagText;
    private TextView rightText;

    public RebateDetailItemView(Context context) {
        this(context, null);
    }

    public RebateDetailItemView(Context context, AttributeSet attrs) {
        // Both shorter constructors funnel into the three-argument one, so setup happens on every
        // creation path.
        this(context, attrs, 0);
    }

    public RebateDetailItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(VERTICAL);

        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.rebate_detail_view, this);

        leftText = (TextView)findViewById(R.id.left_text);
        middleIdText = (TextView)findViewById(R.id.middle_id_text);
        middleTagText = (TextView)findViewById(R.id.middle_tag_text);
        rightText = (TextView)findViewById(R.id.right_text);
    }

    public void bind(RewardInfo rewardInfo) {
        leftText.setText(formatTime(rewardInfo.rewardTime));
        middleIdText.setText(String.valueOf(rewardInfo.partnerId));
        rightText.setText(String.valueOf(rewardInfo.amount));
        // Levels 1 to 3 each pick their own background and label. Any other level clears both,
        // which matters because a recycled row would otherwise keep the previous record's tag.
        if(rewardInfo.relationLevel == 1){
            UiUtils.setBackgroundCompat(middleTagText,
                    getResources().getDrawable(R.drawable.level_1_bg));
            middleTagText.setText(getResources().getString(R.string.happy_buy_rebate_level_1));
        }else if(rewardInfo.relationLevel == 2){
            UiUtils.setBackgroundCompat(middleTagText,
                    getResources().getDrawable(R.drawable.level_2_bg));
            middleTagText.setText(getResources().getString(R.string.happy_buy_rebate_level_2));
        }else if(rewardInfo.relationLevel == 3){
            UiUtils.setBackgroundCompat(middleTagText,
                    getResources().getDrawable(R.drawable.level_3_bg));
            middleTagText.setText(getResources().getString(R.string.happy_buy_rebate_level_3));
        }else{
            UiUtils.setBackgroundCompat(middleTagText, null);
            middleTagText.setText("");
        }
    }

    private String formatTime(String timeStr) {
        // Formats are built on each call; Locale.US keeps parsing and output independent of the
        // device locale.
        SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        SimpleDateFormat toDateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
        String timeString = timeStr;
        try {
            // Converts a full timestamp to month/day and hours:minutes, dropping the year and
            // seconds. If parsing fails, the input string is returned unchanged.
            timeString = toDateFormat.format(fromDateFormat.parse(timeStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeString;
    }
}
