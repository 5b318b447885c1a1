/*
 * Shows one points or balance record as a row of title, time and signed amount; the constructor
 * inflates the row and looks up its three text views, and bindData fills them from a
 * BalanceRecord.
 */
package com.bralazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.BalanceRecord;
import com.millionaire.happybuy.R;

/**
 * 我的积分和余额明细的ItemView
 * @see com.api.model.BalanceRecord
 */
public class UserIntegrationItemView extends LinearLayout {
    private TextView mTitleView; // 标题
    private TextView mCreatedAtView; // 日期
    private TextView mPointsDesView; // 增加/减少 的余额/积分

    public UserIntegrationItemView(Context context) {
        this(context, null);
    }

    public UserIntegrationItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserIntegrationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupView(context);
    }

    private void setupView(Context context) {
        inflate(context, R.layout.user_points_item_view, this);
        mTitleView = (TextView) findViewById(R.id.title_text);
        mCreatedAtView = (TextView) findViewById(R.id.created_at);
        mPointsDesView = (TextView) findViewById(R.id.points_detail);
    }

    /**
     * Expects a non-null record, since its fields are read directly.
     */
    public void bindData(BalanceRecord record) {
        mTitleView.setText(record.title);
        mCreatedAtView.setText(record.time);
        // Positive amounts get a leading plus, e.g. 30 becomes "+30"; negatives keep their own
        // minus, e.g. "-30", and zero shows as "0".
        String pointsStr = String.valueOf(record.amount);
        pointsStr = record.amount > 0 ? "+" + pointsStr : pointsStr;
        mPointsDesView.setText(pointsStr);
    }
}
