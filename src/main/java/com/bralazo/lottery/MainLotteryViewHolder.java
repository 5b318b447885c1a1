/*
 * Drives a timed six-way betting page. It inflates the layout and binds the views, asks StatsInit
 * for round info, the user's bets and past results, and paints whatever arrives through the
 * StatsInit.Callback methods. A one-second Handler loop started by onPageStart lowers
 * remainingSeconds, switches the bet buttons, countdown text and wheel between the open, spinning
 * and result states, and re-fetches data at set points. Shared state lives in lotteryInfo,
 * remainingSeconds, bettingOpen and resultIndex: the callbacks write it and the tick reads it.
 * Server bet types run opposite to the on-screen buttons, so betItem0 pairs with type 5 and
 * betItem5 with type 0 for bets, stakes and results. onCreate registers the page as an
 * UpdateObservable observer, and onDestroy removes it and cancels the loop.
 */
package com.bralazo.lottery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.UserManager;
import com.bralazo.Main.BaseFragment;
import com.bralazo.level.LevelIconUtils;
import com.bralazo.message.CommandUtil;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.UpdateObservable;
import com.bralazo.user.LoginActivity;
import com.bralazo.view.HorizontalScrollView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.DialogUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.Logger;
import com.bralazo.util.SpanHelper;
import com.bralazo.util.StatsTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements View.OnClickListener for the non-bet controls, StatsInit.Callback for fetched data
 * and Observer for UpdateObservable. The six bet buttons use the separate betClickListener
 * instead.
 */
public class MainLotteryViewHolder extends BaseFragment
        implements View.OnClickListener, StatsInit.Callback, Observer {
    private TitleBar titleBar;
    /**
     * Both charge views run command "41", the same command the low-balance path in
     * betClickListener runs.
     */
    private View chargeCoinView;
    private View chargeCreditView;
    private Button ruleButton;
    private Button amountButton;
    private CheckBox coinCheckBox;
    /**
     * Custom scroll view from com.bralazo.view holding the result history; the two arrow views
     * jump it to either end.
     */
    private HorizontalScrollView scrollView;
    private View scrollLeftArrow;
    private View scrollRightArrow;
    /**
     * Tapping this frame opens the list dialog built from the winners field.
     */
    private View lastWinnerFrame;
    private ImageView lastWinnerAvatar;
    private TextView lastWinnerName;
    private TextView lastWinnerAmount;
    /**
     * Filled by showPoolAmounts from lotteryInfo.credit; from 100000 upward it shows the text 10万+
     * instead of the number.
     */
    private TextView userCreditText;
    private TextView userCoinText;
    /**
     * Shows 00:SS while the countdown runs and is blanked once remainingSeconds reaches 0 or the
     * round is in status 4.
     */
    private TextView remainTimeText;
    private ImageView remainTimeIcon;
    /**
     * Spun without end by spinLotteryImage when time runs out, and set to a fixed angle per result
     * by rotateLotteryImage.
     */
    private ImageView lotteryImage;
    // 下注view
    private View betItem0;
    /**
     * Each bet item must contain bet_btn_bg, item_bet_unit_plus, item_bet_unit_amount,
     * bet_my_amount and bet_user_amount, because the helpers look these up and use them without
     * null checks.
     */
    private View betItem1;
    private View betItem2;
    private View betItem3;
    private View betItem4;
    private View betItem5;
    // reveal bar
    private ImageView reveal01;
    /**
     * reveal01 to reveal10 show the first ten history entries, one per list index; later entries
     * have no view.
     */
    private ImageView reveal02;
    private ImageView reveal03;
    private ImageView reveal04;
    private ImageView reveal05;
    private ImageView reveal06;
    private ImageView reveal07;
    private ImageView reveal08;
    private ImageView reveal09;
    private ImageView reveal10;
    // dialog
    List<WinnerInfo> winners;

    // result
    private int resultIndex;

    /**
     * Latest round info, null until the first non-null onLotteryInfoLoaded; most paint methods
     * return early while it is null. Status 1 drives the countdown branch and status 4 the result
     * branch.
     */
    private LotteryInfo lotteryInfo;
    /**
     * Seeded from lotteryInfo.remainSeconds on every load and lowered by one per tick. It goes
     * negative after the countdown ends, and at -6 the tick starts refetching everything.
     */
    private long remainingSeconds;
    /**
     * Gate for betClickListener: set true in the open state, and false once time runs out or the
     * round is in status 4.
     */
    private boolean bettingOpen;
    // 下注数字
    private int betAmount = 1000;
    /**
     * Passed to placeBet with every bet; the coin checkbox toggles it.
     */
    private boolean useCoin = true;
    /**
     * Scratch choice inside the unit dialog; it is copied into betAmount only when OK is pressed.
     */
    private int selectedUnit;

    /**
     * Maps term number text to award text for every win dialog already triggered, so each winning
     * term pops its dialog once. Entries are never removed.
     */
    private HashMap<String, String> shownRecords = new HashMap<>();

    /**
     * Counts ticks since the last tap, page start, show or hide; at 600 the loop stops itself.
     */
    private long idleTicks;

    public MainLotteryViewHolder(Activity context) {
        super(context);
    }

    /**
     * createView is called here directly, so rootView and every bound field exist before the
     * observer can trigger onPageStart.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.debug("MainLotteryViewHolder", "onCreate MainLotteryViewHolder......");
        super.onCreate(savedInstanceState);
        createView(getContext());
        ObservableRegistry.getInstance().get(UpdateObservable.class).addObserver(this);
    }

    /**
     * Inflates with no parent and stores the result in the inherited rootView. bindViews and every
     * bind helper read rootView, so it must be assigned before they run.
     */
    @Nullable
    @Override
    public View createView(Context context) {
        Logger.debug("MainLotteryViewHolder", "onCreateView MainLotteryViewHolder......");
        rootView = View.inflate(context, R.layout.main_lottery_view_holder_layout, null);
        bindViews(rootView);
        return rootView;
    }

    /**
     * The right action shows a toast and reruns onPageStart, which refetches all three data sets
     * and restarts the one-second loop. This is also how the loop resumes after the idle limit
     * stops it. The left action does nothing.
     */
    private void bindTitleBar() {
        titleBar = rootView.findViewById(R.id.titlebar);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }).setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "正在刷新数据", Toast.LENGTH_SHORT).show();
                onPageStart();
            }
        }).setRightVisible(View.VISIBLE)
                .setRightText(R.string.happy_buy_browser_right_text);
    }

    private void bindViews(View root) {
        bindTitleBar();
        chargeCoinView = rootView.findViewById(R.id.charge_coin_view);
        chargeCreditView = rootView.findViewById(R.id.charge_credit_view);
        chargeCreditView.setOnClickListener(this);
        chargeCoinView.setOnClickListener(this);

        userCreditText = rootView.findViewById(R.id.user_credit_text);
        userCoinText = rootView.findViewById(R.id.user_coin_text);

        ruleButton = rootView.findViewById(R.id.btn_rule);
        ruleButton.setOnClickListener(this);
        coinCheckBox = rootView.findViewById(R.id.user_coin_check);
        coinCheckBox.setOnClickListener(this);

        lotteryImage = rootView.findViewById(R.id.lottery_img);

        amountButton = rootView.findViewById(R.id.btn_amount_choose);
        amountButton.setOnClickListener(this);

        remainTimeIcon = rootView.findViewById(R.id.remain_time_title);
        remainTimeText = rootView.findViewById(R.id.remain_time_text);

        lastWinnerFrame = rootView.findViewById(R.id.last_winner_frame);
        lastWinnerFrame.setOnClickListener(this);
        lastWinnerAvatar = rootView.findViewById(R.id.last_winner_avatar);
        lastWinnerName = rootView.findViewById(R.id.last_winner_name);
        lastWinnerAmount = rootView.findViewById(R.id.last_winner_amount);

        scrollLeftArrow = rootView.findViewById(R.id.scroll_left_arrow);
        scrollRightArrow = rootView.findViewById(R.id.scroll_right_arrow);
        scrollLeftArrow.setOnClickListener(this);
        scrollRightArrow.setOnClickListener(this);

        scrollView = rootView.findViewById(R.id.lottery_history_reveal_scroll_view);

        bindBetItems();
        bindRevealViews();
        setupHistoryView();

        // Shows the default 1000 directly; setBetAmount(1000) would produce the same text.
        amountButton.setText(String.valueOf(betAmount));
    }

    /**
     * All six buttons share betClickListener, which tells them apart by view id.
     */
    private void bindBetItems() {
        betItem0 = rootView.findViewById(R.id.bet_item_0);
        betItem1 = rootView.findViewById(R.id.bet_item_1);
        betItem2 = rootView.findViewById(R.id.bet_item_2);
        betItem3 = rootView.findViewById(R.id.bet_item_3);
        betItem4 = rootView.findViewById(R.id.bet_item_4);
        betItem5 = rootView.findViewById(R.id.bet_item_5);
        betItem0.setOnClickListener(betClickListener);
        betItem1.setOnClickListener(betClickListener);
        betItem2.setOnClickListener(betClickListener);
        betItem3.setOnClickListener(betClickListener);
        betItem4.setOnClickListener(betClickListener);
        betItem5.setOnClickListener(betClickListener);
    }

    /**
     * Binds reveal_01 to reveal_10, which showRevealBalls addresses by list index 0 to 9.
     */
    private void bindRevealViews() {
        reveal01 = (ImageView) rootView.findViewById(R.id.reveal_01);
        reveal02 = (ImageView) rootView.findViewById(R.id.reveal_02);
        reveal03 = (ImageView) rootView.findViewById(R.id.reveal_03);
        reveal04 = (ImageView) rootView.findViewById(R.id.reveal_04);
        reveal05 = (ImageView) rootView.findViewById(R.id.reveal_05);
        reveal06 = (ImageView) rootView.findViewById(R.id.reveal_06);
        reveal07 = (ImageView) rootView.findViewById(R.id.reveal_07);
        reveal08 = (ImageView) rootView.findViewById(R.id.reveal_08);
        reveal09 = (ImageView) rootView.findViewById(R.id.reveal_09);
        reveal10 = (ImageView) rootView.findViewById(R.id.reveal_10);
    }

    private void setupHistoryView() {
    }

    /**
     * Any tap resets the idle counter, but it does not restart a loop that has already stopped.
     * When the user is logged out, every control sends them to login instead.
     */
    @Override
    public void onClick(View v) {
        idleTicks = 0L;
        if (!UserManager.isLoggedIn(getContext())) {
            goLogin();
            return;
        }
        int resId = v.getId();
        if (R.id.btn_rule == resId) {
            showRuleDialog(getContext());
        } else if (R.id.btn_amount_choose == resId) {
            showUnitChooseDialog(getContext());
        } else if (R.id.user_coin_check == resId) {
            // The box's own toggle is overridden by forcing it to match useCoin, so the flag and
            // the check mark stay in step.
            useCoin = !useCoin;
            coinCheckBox.setChecked(useCoin);
        } else if (R.id.charge_coin_view == resId || R.id.charge_credit_view == resId) {
            // Same recharge command as the low-balance path in betClickListener.
            CommandUtil.executeCommand(getContext(), "41");
        } else if (R.id.last_winner_frame == resId) {
            showWinnerListDialog(getContext());
        } else if (R.id.scroll_left_arrow == resId) {
            // The arrows jump the reveal strip to its start or to its full scroll width.
            scrollView.smoothScrollTo(0);
        } else if (R.id.scroll_right_arrow == resId) {
            scrollView.smoothScrollTo(scrollView.getScrollWidth());
        }
    }

    /**
     * Fires three fetches and schedules the tick without waiting for their replies.
     * scheduleRefresh cancels any pending tick first, so repeated calls from the title bar,
     * update() or login still give one tick per second.
     */
    @Override
    public void onPageStart() {
        idleTicks = 0L;
        if (!UserManager.isLoggedIn(getContext())) {
            goLogin();
            return;
        }
        StatsInit.getInstance().fetchInfo(getContext(), this);
        StatsInit.getInstance().fetchBets(getContext(), this);
        StatsInit.getInstance().fetchReveal(getContext(), this);

        Log.d("MainLotteryViewHolder", "refreshView");
        scheduleRefresh();
    }

    /**
     * Null info is ignored, which leaves the previous round state in place. Every load resets
     * remainingSeconds from the server, which is how the countdown resyncs after the refetches in
     * updateCountdown.
     */
    @Override
    public void onLotteryInfoLoaded(LotteryInfo info) {
        if (info == null) {
            return;
        }

        lotteryInfo = info;
        remainingSeconds = lotteryInfo.remainSeconds;
        showPoolAmounts();
        showBetItemAmounts();

        // Result state: the wheel is set to winIndex at once and betting closes. Example: winIndex
        // 2 turns the wheel to 300 degrees, and on the next tick highlightResult marks betItem3.
        if (4 == lotteryInfo.status) {
            resultIndex = lotteryInfo.winIndex;
            rotateLotteryImage();
            // 更新结果结束
            bettingOpen = false;

            // Pops the win dialog once per term. Term 57 with award 3000 stores "57" mapped to
            // "3000", so later loads of term 57 skip the dialog. The term is recorded here even
            // when showWinDialog returns early because isVisible() is true.
            if ((lotteryInfo.award > 0 && TextUtils.isEmpty(shownRecords.get(String.valueOf(lotteryInfo.termNumber))))) {
                shownRecords.put(String.valueOf(lotteryInfo.termNumber), String.valueOf(lotteryInfo.award));
                showWinDialog(getContext(), lotteryInfo.award);
            }
        } else if (1 == lotteryInfo.status) {
            // The countdown state opens betting. Any status other than 1 or 4 leaves bettingOpen
            // as it was.
            bettingOpen = true;
        }
    }

    /**
     * The array index is the server bet type; showUserBetAmounts reverses it onto the buttons.
     */
    @Override
    public void onUserBetsLoaded(long[] info) {
        showUserBetAmounts(info);
    }

    /**
     * A null or empty history changes nothing on screen.
     */
    @Override
    public void showHistory(final ResultHistory info) {
        if (info == null || info.numbers == null) {
            return;
        }
        if (info.numbers.isEmpty()) {
            return;
        }
        showRevealBalls(info.numbers);
        // During the countdown the wheel rests on the first history entry. For example, numbers
        // [3, 0, 5] set resultIndex to 3, which gives 120 degrees. In other states the wheel is
        // left to onLotteryInfoLoaded.
        if (lotteryInfo != null && lotteryInfo.status == 1) {
            // 显示结果
            resultIndex = info.numbers.get(0);
            rotateLotteryImage();
        }
    }

    @Override
    public void showLastWinner(WinnerInfo last, List<WinnerInfo> list) {
        if (last != null) {
            ImageLoader.loadAvatar(getContext(), lastWinnerAvatar, last.avatarId);
            lastWinnerName.setText(last.nickName);
            if (last.winAmount >= 10000) {
                float w = last.winAmount / 10000.0f;
                lastWinnerAmount.setText(String.format("%.2f万", w));
            } else {
                lastWinnerAmount.setText(String.format("%s", last.winAmount));
            }
        }
        // A null or empty list keeps the earlier winners, so the dialog keeps its rows after an
        // empty reply.
        if (list != null && !list.isEmpty()) {
            winners = list;
        }
    }

    /**
     * Refreshes only the round info; bets and history are not refetched here.
     */
    @Override
    public void onLoginStatusChanged(boolean login) {
        StatsInit.getInstance().fetchInfo(getContext(), this);
    }

    /**
     * Runs once per second from refreshHandler and reschedules itself at the end.
     */
    private void tickCountdown() {
        idleTicks += 1L;
        // After 600 ticks without a reset (about ten minutes at one tick per second), it shows the
        // toast and returns without scheduling. The loop then stays halted until onPageStart runs
        // again.
        if (idleTicks >= 600L) {// 玩家挂机触发 提示
            Toast.makeText(getContext(), "转转转数据异常，请切换界面重试", Toast.LENGTH_SHORT).show();
            return;
        }


        // The decrement happens before updateCountdown, so a load with remainSeconds 1 reaches 0
        // on the first tick and goes straight to the spinning branch.
        remainingSeconds -= 1L;
        // While the countdown is still running, the winner data is refetched on every tick.
        if (lotteryInfo != null && 1 == lotteryInfo.status && remainingSeconds > 0) {
            StatsInit.getInstance().fetchWinners(getContext(), this);
        }
        updateCountdown();
        scheduleRefresh();
    }

    /**
     * Paints the page for the current second from lotteryInfo.status and remainingSeconds. It is
     * the only place that enables or disables the bet buttons.
     */
    private void updateCountdown() {
        if (null == lotteryInfo) {
            return;
        }
        if (1 == lotteryInfo.status) { // 开奖中
            // The countdown is over but the server still reports status 1: betting closes, the
            // wheel spins and the time text is blanked.
            if (remainingSeconds <= 0) {
                bettingOpen = false;
                spinLotteryImage();
                remainTimeIcon.setBackgroundResource(R.drawable.lottery_time_status_cal);
                remainTimeText.setText("");
                // From six seconds past zero, each tick refetches info, bets, history and winners
                // until a load brings a new remainSeconds or status. Example: the wheel spins at 0
                // to -5 with no fetch, and fetching starts at -6.
                if (remainingSeconds <= -6) {
                    StatsInit.getInstance().fetchInfo(getContext(), this);
                    StatsInit.getInstance().fetchBets(getContext(), this);
                    StatsInit.getInstance().fetchReveal(getContext(), this);
                    StatsInit.getInstance().fetchWinners(getContext(), this);
                }
                disableBetItems();
            } else {
                // The open state repaints every button from the stored round stakes and resets the
                // wheel angle each second, which also cancels any spin.
                bettingOpen = true;
                enableBetItems();
                remainTimeIcon.setBackgroundResource(R.drawable.lottery_time_status_countdown);
                // Pads single digits: 7 shows 00:07 and 42 shows 00:42.
                if (remainingSeconds < 10) {
                    remainTimeText.setText(String.format("00:0%s", remainingSeconds));
                } else {
                    remainTimeText.setText(String.format("00:%s", remainingSeconds));
                }
                rotateLotteryImage();
            }
        } else if (4 == lotteryInfo.status) {
            // The result state disables all buttons first and then highlights the winner, so the
            // winning button ends in its selected look. Once remainingSeconds reaches 0, it polls
            // the round info every second until a load changes the status or the time.
            bettingOpen = false;
            remainTimeIcon.setBackgroundResource(R.drawable.lottery_time_status_cal);
            remainTimeText.setText("");
            disableBetItems();
            highlightResult();
            if (remainingSeconds <= 0) {
                StatsInit.getInstance().fetchInfo(getContext(), this);
            }
        }
    }

    /**
     * Maps the server type to its button in reverse: type 0 selects betItem5 and type 5 selects
     * betItem0. Values outside 0 to 5 highlight nothing.
     */
    private void highlightResult() {
        if (resultIndex == 0) {
            selectBetItem(betItem5, 0);
        } else if (1 == resultIndex) {
            selectBetItem(betItem4, 1);
        } else if (2 == resultIndex) {
            selectBetItem(betItem3, 2);
        } else if (3 == resultIndex) {
            selectBetItem(betItem2, 3);
        } else if (4 == resultIndex) {
            selectBetItem(betItem1, 4);
        } else if (5 == resultIndex) {
            selectBetItem(betItem0, 5);
        }
    }

    /**
     * Values of 100000 or more show as 10万+; smaller ones are printed as they are, for example
     * 99999.
     */
    private void showPoolAmounts() {
        if (lotteryInfo == null) {
            return;
        }
        if (lotteryInfo.credit >= 100000) {
            userCreditText.setText("10万+");
        } else {
            userCreditText.setText(String.format("%s", lotteryInfo.credit));
        }
        if (lotteryInfo.coin >= 100000) {
            userCoinText.setText("10万+");
        } else {
            userCoinText.setText(String.format("%s", lotteryInfo.coin));
        }
    }

    /**
     * The parts of "my" are keyed by server bet type, like the user bets, so part 5 belongs to
     * betItem0 and part 0 to betItem5.
     */
    private void showBetItemAmounts() {
        if (lotteryInfo == null) {
            return;
        }

        showMyBetAmount(betItem0, lotteryInfo.betPart5);
        showMyBetAmount(betItem1, lotteryInfo.betPart4);
        showMyBetAmount(betItem2, lotteryInfo.betPart3);
        showMyBetAmount(betItem3, lotteryInfo.betPart2);
        showMyBetAmount(betItem4, lotteryInfo.betPart1);
        showMyBetAmount(betItem5, lotteryInfo.betPart0);
    }

    /**
     * Only amounts strictly above 10000 switch to 万: 15000 shows 1.50万, while exactly 10000 shows
     * 10000. Zero or negative shows 未下注, and a null item is skipped.
     */
    private void showMyBetAmount(View item, long amount) {
        if (item == null) {
            return;
        }
        TextView myAmount = item.findViewById(R.id.bet_my_amount);
        if (amount > 10000) { // 超过1w 换成 1.0w
            myAmount.setText(String.format("%.2f万", (amount / 10000.0f)));
        } else if (amount > 0) { // 少于1w 正常显示
            myAmount.setText(String.valueOf(amount));
        } else { // 无投注
            myAmount.setText("未下注");
        }
    }

    /**
     * Expects at least six entries indexed by server bet type, and fills them in reverse so that
     * info[5] lands on betItem0.
     */
    private void showUserBetAmounts(long[] info) {
        showUserBetAmount(betItem0, info[5]);
        showUserBetAmount(betItem1, info[4]);
        showUserBetAmount(betItem2, info[3]);
        showUserBetAmount(betItem3, info[2]);
        showUserBetAmount(betItem4, info[1]);
        showUserBetAmount(betItem5, info[0]);
    }

    /**
     * Same 万 rule as showMyBetAmount, except that zero stays 0 rather than showing a no-bet label.
     */
    private void showUserBetAmount(View item, long amount) {
        if (item == null) {
            return;
        }
        TextView userAmount = item.findViewById(R.id.bet_user_amount);
        if (amount > 10000) { // 超过1w 换成 1.0w
            userAmount.setText(String.format("%.2f万", (amount / 10000.0f)));
        } else {
            userAmount.setText(String.valueOf(amount));
        }
    }

    /**
     * Needs a non-null lotteryInfo, which updateCountdown checks before calling. The second
     * argument is the screen position, not the server type, which is why betItem0 gets 0 but its
     * stake is betPart5.
     */
    private void enableBetItems() {
        updateBetItemState(betItem0, 0, lotteryInfo.betPart5);
        updateBetItemState(betItem1, 1, lotteryInfo.betPart4);
        updateBetItemState(betItem2, 2, lotteryInfo.betPart3);
        updateBetItemState(betItem3, 3, lotteryInfo.betPart2);
        updateBetItemState(betItem4, 4, lotteryInfo.betPart1);
        updateBetItemState(betItem5, 5, lotteryInfo.betPart0);
    }

    /**
     * Uses screen positions as well, so betItem0 gets the 100 drawable, as it does in
     * updateBetItemState.
     */
    private void disableBetItems() {
        disableBetItem(betItem0, 0);
        disableBetItem(betItem1, 1);
        disableBetItem(betItem2, 2);
        disableBetItem(betItem3, 3);
        disableBetItem(betItem4, 4);
        disableBetItem(betItem5, 5);
    }

    /**
     * Takes the server bet type, unlike updateBetItemState and disableBetItem, which take the
     * screen position. Both routes give betItem0 the 100 drawable: type 5 here, position 0 there.
     */
    private void selectBetItem(View itemView, int type) {
        View betBg = itemView.findViewById(R.id.bet_btn_bg);
        ImageView betUnit = itemView.findViewById(R.id.item_bet_unit_plus);
        ImageView betUnitAmount = itemView.findViewById(R.id.item_bet_unit_amount);

        betBg.setBackgroundResource(R.drawable.lottery_bet_select);
        betUnit.setBackgroundResource(R.drawable.lottery_bet_unit_select);
        if (5 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_100_preesed);
        } else if (4 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_10_preesed);
        } else if (3 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_6_preesed);
        } else if (2 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_5_preesed);
        } else if (1 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_4_preesed);
        } else if (0 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_3_preesed);
        }
    }

    /**
     * A button with any stake this round shows its selected look, and one with no stake returns to
     * normal. Position 0 pairs with the 100 drawable, down to position 5 with the 3 drawable.
     */
    private void updateBetItemState(View itemView, int type, long amount) {
        View betBg = itemView.findViewById(R.id.bet_btn_bg);
        ImageView betUnit = itemView.findViewById(R.id.item_bet_unit_plus);
        ImageView betUnitAmount = itemView.findViewById(R.id.item_bet_unit_amount);
        if (amount > 0) {
            betBg.setBackgroundResource(R.drawable.lottery_bet_select);
            betUnit.setBackgroundResource(R.drawable.lottery_bet_unit_select);
            if (0 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_100_preesed);
            } else if (1 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_10_preesed);
            } else if (2 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_6_preesed);
            } else if (3 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_5_preesed);
            } else if (4 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_4_preesed);
            } else if (5 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_3_preesed);
            }
        } else {
            betBg.setBackgroundResource(R.drawable.lottery_bet_normal);
            betUnit.setBackgroundResource(R.drawable.lottery_bet_unit_normal);
            if (0 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_100_normal);
            } else if (1 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_10_normal);
            } else if (2 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_6_normal);
            } else if (3 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_5_normal);
            } else if (4 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_4_normal);
            } else if (5 == type) {
                betUnitAmount.setBackgroundResource(R.drawable.lottery_3_normal);
            }
        }
    }

    /**
     * Gives the button its disabled look, with drawables chosen by screen position.
     */
    private void disableBetItem(View itemView, int type) {
        View betBg = itemView.findViewById(R.id.bet_btn_bg);
        ImageView betType = itemView.findViewById(R.id.item_bet_type_img);
        ImageView betUnit = itemView.findViewById(R.id.item_bet_unit_plus);
        ImageView betUnitAmount = itemView.findViewById(R.id.item_bet_unit_amount);

        betBg.setBackgroundResource(R.drawable.lottery_bet_disable);
        betUnit.setBackgroundResource(R.drawable.lottery_bet_unit_disable);
        if (0 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_100_disable);
        } else if (1 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_10_disable);
        } else if (2 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_6_disable);
        } else if (3 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_5_disable);
        } else if (4 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_4_disable);
        } else if (5 == type) {
            betUnitAmount.setBackgroundResource(R.drawable.lottery_3_disable);
        }
    }

    /**
     * Fills reveal01 to reveal10 by list index. Entries past the tenth are skipped, and a null
     * entry stops the loop, leaving the remaining views as they were.
     */
    private void showRevealBalls(List<Integer> results) {
        if (results == null || results.isEmpty()) {
            return;
        }
        int total = results.size();
        int resId;
        int index;
        for (index = 0; index < total; ++index) {
            Integer res = results.get(index);
            if (res == null) {
                return;
            } else {
                resId = getBetTypeResId(res);
                if (0 == index) {
                    reveal01.setBackgroundResource(resId);
                } else if (1 == index) {
                    reveal02.setBackgroundResource(resId);
                } else if (2 == index) {
                    reveal03.setBackgroundResource(resId);
                } else if (3 == index) {
                    reveal04.setBackgroundResource(resId);
                } else if (4 == index) {
                    reveal05.setBackgroundResource(resId);
                } else if (5 == index) {
                    reveal06.setBackgroundResource(resId);
                } else if (6 == index) {
                    reveal07.setBackgroundResource(resId);
                } else if (7 == index) {
                    reveal08.setBackgroundResource(resId);
                } else if (8 == index) {
                    reveal09.setBackgroundResource(resId);
                } else if (9 == index) {
                    reveal10.setBackgroundResource(resId);
                }
            }
        }
    }

    /**
     * Reverses the numbering like the buttons: type 0 gives bet_type_5 and type 4 gives
     * bet_type_1. Type 5 and any other value fall back to bet_type_0.
     */
    private int getBetTypeResId(int type) {
        int resId = R.drawable.bet_type_0;
        if (0 == type) {
            resId = R.drawable.bet_type_5;
        } else if (1 == type) {
            resId = R.drawable.bet_type_4;
        } else if (2 == type) {
            resId = R.drawable.bet_type_3;
        } else if (3 == type) {
            resId = R.drawable.bet_type_2;
        } else if (4 == type) {
            resId = R.drawable.bet_type_1;
        }
        return resId;
    }

    /**
     * Turns the image once every 200 ms around its centre, at constant speed and without end,
     * until rotateLotteryImage cancels it. updateCountdown starts a fresh animation on every tick
     * while time is up.
     */
    private void spinLotteryImage() {
        RotateAnimation cwAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        cwAnim.setDuration(200);
        cwAnim.setRepeatMode(Animation.RESTART);
        cwAnim.setRepeatCount(Animation.INFINITE);
        LinearInterpolator cwLin = new LinearInterpolator();
        cwAnim.setInterpolator(cwLin);
        lotteryImage.startAnimation(cwAnim);
    }

    /**
     * Stops the spinning wheel and turns it to the sector of the current result.
     */
    private void rotateLotteryImage() {
        if (null == lotteryInfo) {
            return;
        }
        // Angles by type: 0 gives 60, 3 gives 120, 1 gives 180, 4 gives 240 and 2 gives 300. Type
        // 5 or any other value stays at 0.
        int angle = 0;
        if (0 == resultIndex) {
            angle = 60;
        } else if (1 == resultIndex) {
            angle = 180;
        } else if (2 == resultIndex) {
            angle = 300;
        } else if (3 == resultIndex) {
            angle = 120;
        } else if (4 == resultIndex) {
            angle = 240;
        }

        // The running spin is cancelled first; otherwise the rotate animation would keep turning
        // the image on top of the fixed angle.
        if (null != lotteryImage) {
            Animation anim = lotteryImage.getAnimation();
            if (null != anim) {
                anim.cancel();
            }
            lotteryImage.setRotation(angle);
        }
    }

    /**
     * Builds a dialog 60 dp narrower than the screen, with at least 200 dp of content height. Back
     * closes it; taps outside do not.
     */
    public void showRuleDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.lottery_rule_dialog_layout, null);
        view.setMinimumHeight(DensityUtils.dpToPx(200));
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView ruleText = view.findViewById(R.id.rule_text);
        ruleText.setText(SpanHelper.highlightEach("基本规则:\n 1. 每轮有50秒开奖时间和10秒结算时间，玩家在开奖倒计时过程中可以进行押注 \n2. 玩家使用元宝进行下注，元宝可通过购买商品等途径获得，若元宝不足时，可至充值页面通过购买欢乐币兑换元宝 " +
                "\n3. 玩家输则输光投注金额，若玩家赢，则获得奖项上标注的倍数 X 下注量", new String[]{"基本规则", "50秒", "10秒"}, new int[]{0xFFF3E305, 0xFFF3E305, 0xFFF3E305}));

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissDialog(dialog);
            }
        });

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = m.widthPixels - DensityUtils.dpToPx(60);
        dialog.getWindow().setAttributes(p);
        // Exceptions from show() are caught and ignored, so a failed show leaves the page
        // unchanged.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Any value other than 100, 1000 or 10000 is labelled 10万, which covers the 100000 choice from
     * the unit dialog.
     */
    private void setBetAmount(int amount) {
        betAmount = amount;
        String amountTip = "10万";
        if (100 == betAmount) {
            amountTip = "100";
        } else if (1000 == betAmount) {
            amountTip = "1000";
        } else if (10000 == betAmount) {
            amountTip = "1万";
        }
        amountButton.setText(amountTip);
    }

    /**
     * Works on selectedUnit so that closing or cancelling leaves betAmount untouched; only OK
     * commits the choice through setBetAmount.
     */
    public void showUnitChooseDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.lottery_unit_choose_dialog_layout, null);
        view.setMinimumHeight(DensityUtils.dpToPx(200));
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        Button okButton = view.findViewById(R.id.ok_button);
        final Button amount1Button = view.findViewById(R.id.amount_1);
        final Button amount2Button = view.findViewById(R.id.amount_2);
        final Button amount3Button = view.findViewById(R.id.amount_3);
        final Button amount4Button = view.findViewById(R.id.amount_4);

        // Starts from the current stake and whitens its button. The other buttons keep the
        // layout's colour until a tap recolours all four.
        selectedUnit = betAmount;
        if (selectedUnit == 100) {
            amount1Button.setTextColor(0xFFFFFFFF);
        } else if (selectedUnit == 1000) {
            amount2Button.setTextColor(0xFFFFFFFF);
        } else if (selectedUnit == 10000) {
            amount3Button.setTextColor(0xFFFFFFFF);
        } else if (selectedUnit == 100000) {
            amount4Button.setTextColor(0xFFFFFFFF);
        }
        // Each choice whitens itself, sets the other three to 0xFFFFFB91 and records its unit.
        amount1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount1Button.setTextColor(0xFFFFFFFF);
                amount2Button.setTextColor(0xFFFFFB91);
                amount3Button.setTextColor(0xFFFFFB91);
                amount4Button.setTextColor(0xFFFFFB91);
                selectedUnit = 100;
            }
        });
        amount2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount1Button.setTextColor(0xFFFFFB91);
                amount2Button.setTextColor(0xFFFFFFFF);
                amount3Button.setTextColor(0xFFFFFB91);
                amount4Button.setTextColor(0xFFFFFB91);
                selectedUnit = 1000;
            }
        });
        amount3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount1Button.setTextColor(0xFFFFFB91);
                amount2Button.setTextColor(0xFFFFFB91);
                amount3Button.setTextColor(0xFFFFFFFF);
                amount4Button.setTextColor(0xFFFFFB91);
                selectedUnit = 10000;
            }
        });
        amount4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount1Button.setTextColor(0xFFFFFB91);
                amount2Button.setTextColor(0xFFFFFB91);
                amount3Button.setTextColor(0xFFFFFB91);
                amount4Button.setTextColor(0xFFFFFFFF);
                selectedUnit = 100000;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBetAmount(selectedUnit);
                dialog.dismiss();
            }
        });

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = m.widthPixels - DensityUtils.dpToPx(60);
        dialog.getWindow().setAttributes(p);
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Handles all six bet buttons, reading the stake, term and coin flag from the fields at tap
     * time.
     */
    private View.OnClickListener betClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            idleTicks = 0L;
            if (!UserManager.isLoggedIn(getContext())) {
                goLogin();
                return;
            }

            // Taps are ignored when there is no round info, when the term number is not positive,
            // or while betting is closed.
            if (lotteryInfo == null || lotteryInfo.termNumber <= 0 || !bettingOpen) {
                return;
            }
            // Counts each coin as 1000 and adds credit. Coin 2 and credit 500 give 2500, so a
            // 10000 stake is refused and the recharge command runs. This check does not look at
            // useCoin.
            if ((lotteryInfo.coin * 1000 + lotteryInfo.credit < betAmount)) {
                Toast.makeText(getContext(), "余额不足，请充值", Toast.LENGTH_LONG).show();
                CommandUtil.executeCommand(getContext(), "41");
                return;
            }

            // bet_item_0 to bet_item_4 map to types 5 down to 1, and any other id, here
            // bet_item_5, maps to 0.
            int betType = 1;
            int resId = v.getId();
            if (R.id.bet_item_0 == resId) {
                betType = 5;
            } else if (R.id.bet_item_1 == resId) {
                betType = 4;
            } else if (R.id.bet_item_2 == resId) {
                betType = 3;
            } else if (R.id.bet_item_3 == resId) {
                betType = 2;
            } else if (R.id.bet_item_4 == resId) {
                betType = 1;
            } else {
                betType = 0;
            }
            // The button is highlighted before the request is sent. The next open-state tick
            // repaints it from the stored lotteryInfo stakes, so the highlight lasts only until
            // then unless reloaded info shows a stake there.
            selectBetItem(v, betType);

            // 下注请求
            StatsInit.getInstance().placeBet(getContext(), lotteryInfo.termNumber, betType, betAmount, useCoin, MainLotteryViewHolder.this);
        }
    };



    /**
     * A null or empty list counts as zero rows, and getItem returns null for positions past the
     * end.
     */
    public class WinnerAdapter extends BaseAdapter {
        private List<WinnerInfo> winners;
        private Context context;

        public WinnerAdapter(Context context, List<WinnerInfo> winners) {
            this.winners = winners;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (winners == null || winners.isEmpty()) {
                return 0;
            } else {
                return winners.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (winners == null || winners.isEmpty()) {
                return null;
            }
            if (position < winners.size()) {
                return winners.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView. The position tag is set only when a row is first created, so a
         * recycled row keeps its original tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null){
                view = new WinnerItemView(context);
                view.setTag(position);
            }
            WinnerInfo winner = (WinnerInfo) getItem(position);
            if (view instanceof WinnerItemView) {
                ((WinnerItemView)view).bind(winner);
            }
            return view;
        }
    }

    /**
     * Inflates the row layout into itself, so this LinearLayout is the row root.
     */
    private class WinnerItemView extends LinearLayout {
        private TextView timeText;
        private ImageView avatarImage;
        private ImageView levelImage;
        private TextView nameText;
        private TextView amountText;

        public WinnerItemView(Context context) {
            super(context);
            init(context);
        }

        public void init(Context context) {
            inflate(context, R.layout.lottery_winner_list_item_view, this);

            this.timeText = findViewById(R.id.time);
            this.avatarImage = findViewById(R.id.avatar);
            this.levelImage = findViewById(R.id.level);
            this.nameText = findViewById(R.id.name);
            this.amountText = findViewById(R.id.amount);
        }

        /**
         * Uses the same 万 rule as showLastWinner: amounts from 10000 up are shown with two
         * decimals.
         */
        public void bind(WinnerInfo info) {
            ImageLoader.loadAvatar(getContext(), avatarImage, info.avatarId);
            // Loads levelIcon and passes the drawable that LevelIconUtils picks for info.level as
            // the resource argument.
            ImageLoader.loadImageWithRes(getContext(), levelImage, info.levelIcon, LevelIconUtils.getLevelIconRes(getContext(), info.level));

            timeText.setText(info.time);
            nameText.setText(info.nickName);
            if (info.winAmount >= 10000) {
                float w = info.winAmount / 10000.0f;
                amountText.setText(String.format("%.2f万", w));
            } else {
                amountText.setText(String.format("%s", info.winAmount));
            }
        }
    }

    /**
     * Lists the winners field as it is when the dialog opens. Before any non-empty winner reply it
     * is null, so the list shows no rows. A later reply replaces the field but not the list held
     * by an open dialog.
     */
    public void showWinnerListDialog(Context context) {
        View winnerView = LayoutInflater.from(context).inflate(R.layout.lottery_reveal_dialog_layout, null);
        winnerView.setMinimumHeight(DensityUtils.dpToPx(200));
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(winnerView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        View closeButton = winnerView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView winnerList = winnerView.findViewById(R.id.list_view);
        WinnerAdapter adapter = new WinnerAdapter(getContext(), winners);
        winnerList.setAdapter(adapter);

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = m.widthPixels - DensityUtils.dpToPx(60);
        dialog.getWindow().setAttributes(p);
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns at once when isVisible() is true, so the dialog appears only while that check is
     * false. It shows the amount with the 万 rule, for example 25000 becomes +2.50万, and closes
     * itself after 3 seconds.
     */
    private void showWinDialog(Context context, final long amount) {
        if (isVisible()) {
            return;
        }

        View winView = LayoutInflater.from(context).inflate(R.layout.lottery_my_win_dialog_layout, null);
        winView.setMinimumHeight(DensityUtils.dpToPx(200));
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(winView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView amountText = winView.findViewById(R.id.amount);
        if (amount >= 10000) {
            float w = amount / 10000.0f;
            amountText.setText(String.format("+%.2f万", w));
        } else {
            amountText.setText(String.format("+%s", amount));
        }

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = m.widthPixels - DensityUtils.dpToPx(60);
        dialog.getWindow().setAttributes(p);
        try {
            dialog.show();

            // new Handler() binds to the calling thread's looper and dismisses the dialog 3000 ms
            // after it is shown.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    DialogUtils.dismissDialog(dialog);
                }
            }, 3000);
        } catch (Exception e) {
        }
    }

    /**
     * Main-looper handler for the one-second tick; only message 0 is used. A tick runs only when
     * isVisible() returns false. When it returns true nothing is rescheduled, so the loop stops
     * until scheduleRefresh is called again.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (isVisible()) {
                    Log.d("MainLotteryViewHolder", "isHidden......true");
                } else {
                    tickCountdown();
                    Log.d("MainLotteryViewHolder", "isHidden......false");
                }
            }
        }
    };

    /**
     * Removing first keeps at most one tick pending. When the user is logged out nothing is
     * posted, which ends the loop.
     */
    private void scheduleRefresh() {
        cancelRefresh();
        if (UserManager.isLoggedIn(getContext())) {
            refreshHandler.sendEmptyMessageDelayed(0, 1000L);
        }
    }

    private void cancelRefresh() {
        refreshHandler.removeMessages(0);
    }

    /**
     * Showing resets the idle count but does not restart a stopped loop.
     */
    @Override
    public void onShow() {
        super.onShow();
        Log.d("MainLotteryViewHolder", "onShow......");
        idleTicks = 0L;
    }

    /**
     * Hiding also resets the idle count without touching the pending tick.
     */
    @Override
    public void onHide() {
        super.onHide();
        idleTicks = 0L;
        Log.d("MainLotteryViewHolder", "onHide......");
    }

    /**
     * The StatsTracker session starts here and ends in onPause.
     */
    @Override
    public void onResume() {
        StatsTracker.startSession(getContext());
        Log.d("MainLotteryViewHolder", "onResume MainLotteryViewHolder......");
        super.onResume();
    }

    @Override
    public void onPause() {
        StatsTracker.endSession(getContext());
        Log.d("MainLotteryViewHolder", "onPause MainLotteryViewHolder......");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("MainLotteryViewHolder", "onStop MainLotteryViewHolder......");
        super.onStop();
    }

    /**
     * Unregisters the observer and removes the pending tick, so no further tick or update reaches
     * a destroyed page.
     */
    @Override
    public void onDestroy() {
        Log.d("MainLotteryViewHolder", "onDestroy MainLotteryViewHolder......");
        ObservableRegistry.getInstance().get(UpdateObservable.class).deleteObserver(this);
        cancelRefresh();
        super.onDestroy();
    }

    /**
     * Reloads the page when the observed state changes and the user is logged in.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (UserManager.isLoggedIn(getContext())) {
            onPageStart();
        }
    }

    /**
     * Opens LoginActivity; every caller returns right after this, leaving the page as it was.
     */
    private void goLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        ActivityLauncher.launchIntent(getContext(), intent);
    }
}
