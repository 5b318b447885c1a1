/*
 * Shows the user's own bid prices for one term in a fixed grid of ten slots, two rows of five.
 * bindRecords empties every slot, then fills the slots in list order, drawing the price equal to
 * the user's lucky price as a themed win cell. It also toggles the empty text, the second row and
 * the check-all button. Tapping the records header sends a logged-out user to login; otherwise it
 * opens the full records screen for the term last bound, provided that term has at least one bid.
 */
package com.bralazo.Bidding.Detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.UserManager;
import com.bralazo.Bidding.Detail.Records.MyBiddingRecordsActivity;
import com.bralazo.Bidding.model.BiddingTermInfo;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.DensityUtils;
import com.millionaire.happybuy.R;

import java.util.List;

public class BiddingRecordsView extends LinearLayout {
    private View emptyView;

    private View recordsFrame;
    private TextView recordsTitleText;

    /**
     * Hidden with INVISIBLE rather than GONE, so it keeps its space in the header.
     */
    private View checkAllButton;

    private LinearLayout line1Layout;
    private LinearLayout line2Layout;
    /**
     * Slot containers named by row and column; bindRecords maps list index 0 to item11 through
     * index 9 to item25.
     */
    private LinearLayout item11Layout;
    private LinearLayout item12Layout;
    private LinearLayout item13Layout;
    private LinearLayout item14Layout;
    private LinearLayout item15Layout;
    private LinearLayout item21Layout;
    private LinearLayout item22Layout;
    private LinearLayout item23Layout;
    private LinearLayout item24Layout;
    private LinearLayout item25Layout;

    /**
     * Term from the last bindRecords call; openRecords reads it when the header is tapped.
     */
    private BiddingTermInfo bidding;

    public BiddingRecordsView(Context context) {
        super(context);
        initViews(context);
    }

    private void openLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        ActivityLauncher.launchIntent(getContext(), intent);
    }

    /**
     * A logged-out user gets the login screen whatever the term. A logged-in user needs a bound
     * term with myNumCount above 0, otherwise the tap does nothing. The lucky price is passed as a
     * string, and the id and count as stored.
     */
    private void openRecords() {
        boolean isLoggedIn = UserManager.isLoggedIn(getContext());
        if (!isLoggedIn) {
            openLogin();
        } else {
            if (null != bidding && bidding.myNumCount > 0) {
                Intent intent = new Intent(getContext(), MyBiddingRecordsActivity.class);
                intent.putExtra("MyBiddingRecordsActivity_KEY_EXTRA_ID", bidding.id);
                intent.putExtra("MyBiddingRecordsActivity_KEY_EXTRA_NUM", String.valueOf(bidding.myLuckyPrice));
                intent.putExtra("MyBiddingRecordsActivity_KEY_EXTRA_COUNT", bidding.myNumCount);
                ActivityLauncher.launchIntent(getContext(), intent);
            }
        }
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.bidding_records_view_layout, this);

        // The whole header row is the tap target, not only the check-all button.
        findViewById(R.id.my_bidding_records_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecords();
            }
        });

        recordsTitleText = (TextView) findViewById(R.id.my_bidding_records_text);

        checkAllButton = findViewById(R.id.btn_check_all_records);

        emptyView = findViewById(R.id.empty_text_view);
        recordsFrame = findViewById(R.id.records_frame);

        // Rows are looked up within recordsFrame, while the slots are looked up from the whole
        // view.
        line1Layout = (LinearLayout) recordsFrame.findViewById(R.id.line_1);
        line2Layout = (LinearLayout) recordsFrame.findViewById(R.id.line_2);
        item11Layout = (LinearLayout) findViewById(R.id.item_1_1);
        item12Layout = (LinearLayout) findViewById(R.id.item_1_2);
        item13Layout = (LinearLayout) findViewById(R.id.item_1_3);
        item14Layout = (LinearLayout) findViewById(R.id.item_1_4);
        item15Layout = (LinearLayout) findViewById(R.id.item_1_5);
        item21Layout = (LinearLayout) findViewById(R.id.item_2_1);
        item22Layout = (LinearLayout) findViewById(R.id.item_2_2);
        item23Layout = (LinearLayout) findViewById(R.id.item_2_3);
        item24Layout = (LinearLayout) findViewById(R.id.item_2_4);
        item25Layout = (LinearLayout) findViewById(R.id.item_2_5);
    }

    /**
     * Every slot is cleared first on each call, so rebinding with fewer prices leaves no stale
     * cells behind.
     */
    public void bindRecords(BiddingTermInfo bidding) {
        item11Layout.removeAllViews();
        item12Layout.removeAllViews();
        item13Layout.removeAllViews();
        item14Layout.removeAllViews();
        item15Layout.removeAllViews();
        item21Layout.removeAllViews();
        item22Layout.removeAllViews();
        item23Layout.removeAllViews();
        item24Layout.removeAllViews();
        item25Layout.removeAllViews();

        // A null argument clears the stored term, so the records click does nothing.
        if (null == bidding) {
            this.bidding = null;
            checkAllButton.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(VISIBLE);
            recordsFrame.setVisibility(GONE);
        } else {
            this.bidding = bidding;
            // The button follows myNumCount, not the list, so a term with a count but an empty
            // list shows both the button and the empty text.
            if (bidding.myNumCount > 0) {
                checkAllButton.setVisibility(View.VISIBLE);
            } else {
                checkAllButton.setVisibility(View.INVISIBLE);
            }

            List<String> records = bidding.myNumbers;
            int luckyNumber = bidding.myLuckyPrice;

            if (null == records || records.isEmpty()) {
                emptyView.setVisibility(VISIBLE);
                recordsFrame.setVisibility(GONE);
            } else {
                emptyView.setVisibility(GONE);
                recordsFrame.setVisibility(VISIBLE);

                // Six or more prices need the second row; e.g. 7 prices fill item11 to item15 plus
                // item21 and item22, leaving item23 to item25 empty.
                if (records.size() <= 5) {
                    line2Layout.setVisibility(GONE);
                } else {
                    line2Layout.setVisibility(VISIBLE);
                }

                // The title shows myNumCount, which can differ from the number of cells drawn.
                recordsTitleText.setText(String.format("我的喊价记录 (%s个)", bidding.myNumCount));

                for (int i = 0; i < records.size(); i++) {
                    String record = records.get(i);
                    // A plain cell is built for every price and replaced on a match. Matching is
                    // exact string equality with String.valueOf of the int lucky price, so lucky
                    // price 12 matches "12" but not "12.00".
                    LinearLayout itemView = new RecordItemView(getContext(), record);

                    // 中奖
                    if (TextUtils.equals(record, String.valueOf(luckyNumber))) {
                        itemView = new WinRecordItemView(getContext(), record);
                    }

                    // Indices 10 and above have no case and are dropped, so at most ten prices are
                    // drawn.
                    switch (i) {
                        case 0:
                            item11Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 1:
                            item12Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 2:
                            item13Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 3:
                            item14Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 4:
                            item15Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 5:
                            item21Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 6:
                            item22Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 7:
                            item23Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 8:
                            item24Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                        case 9:
                            item25Layout.addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            break;
                    }
                }
            }
        }
    }

    public class RecordItemView extends LinearLayout {
        public RecordItemView(Context context, String record) {
            super(context);
            initItemView(context);

            setNumber(record);

        }

        private void initItemView(Context context) {
            View.inflate(context, R.layout.bidding_records_view_item_layout, this);

        }

        /**
         * Empty input and the literal text "null" (what String.valueOf gives for a null object)
         * both clear the cell; anything else gets a ￥ prefix, e.g. "35" shows as "￥35".
         */
        public void setNumber(String number) {
            TextView numText = (TextView) findViewById(R.id.num);
            if (TextUtils.isEmpty(number) || TextUtils.equals("null", number)) {
                numText.setText(null);
            } else {
                numText.setText(String.format("￥%s", number));
            }
        }
    }

    /**
     * Formats the number the same way as RecordItemView, but is inflated from the win layout and
     * restyled; setNumber and applyWinStyle must run after inflation because they look up children
     * of that layout.
     */
    public class WinRecordItemView extends LinearLayout {
        public WinRecordItemView(Context context, String record) {
            super(context);
            initWinView(context);
            setNumber(record);
            applyWinStyle();
        }

        private void initWinView(Context context) {
            View.inflate(context, R.layout.bidding_records_win_view_item_layout, this);
        }

        /**
         * Requires the win_frame background to be a GradientDrawable, or the cast throws
         * ClassCastException. Both the stroke (1dp, converted by DensityUtils) and the fill take
         * the current theme color.
         */
        public void applyWinStyle() {
            View winView = findViewById(R.id.win_frame);

            ((GradientDrawable) winView.getBackground()).setStroke(DensityUtils.dpToPx(1), ThemeManager.getInstance().getTheme().getThemeColor());
            ((GradientDrawable) winView.getBackground()).setColor(ThemeManager.getInstance().getTheme().getThemeColor());
        }

        public void setNumber(String number) {
            TextView numText = (TextView) findViewById(R.id.num);
            if (TextUtils.isEmpty(number) || TextUtils.equals("null", number)) {
                numText.setText(null);
            } else {
                numText.setText(String.format("￥%s", number));
            }
        }
    }
}
