/*
 * Shows one PK round as a card whose content depends on the status in a Bundle: status 1 inflates
 * a ball picker with a join button, 2 a countdown, and 4 the published lucky number with the
 * winner's avatar. bindData is the entry point; it stores the Bundle fields and choices and then
 * builds the matching content, so the show methods and the click handlers all read that shared
 * state. Picking a ball records its index in selectedBall, and the join button hands that index to
 * BuyActivity through joinGame. The countdown is driven by timerHandler, which polls ExpiringCache
 * every 20 ms until the round's time runs out and then calls the listener once.
 */
package com.bralazo.pk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.api.cache.ExpiringCache;
import com.api.intent.BuyData;
import com.api.model.Credentials;
import com.api.model.Lottery;
import com.api.model.UserManager;
import com.bralazo.activity.BuyActivity;
import com.bralazo.detail.ItemDetailView;
import com.bralazo.user.LoginActivity;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.WebUrls;
import com.millionaire.happybuy.R;

import java.util.List;

public class PkView extends LinearLayout implements View.OnClickListener {

	private ImageView titleImage;
	private LinearLayout contentLayout;
	private Button joinButton;

	/**
	 * The Bundle passed to bindData; showPublished and joinGame read more keys from it later, so
	 * bindData must run first.
	 */
	private Bundle data;
	private String id;
	private int unit;
	private int status;
	private int size;
	private int targetAmount;
	/**
	 * Maps a ball index to a value that is compared with the session user string; 0, the default
	 * read everywhere, means the slot is empty. The large ball uses index size - 1, so it is 1
	 * with two balls and 2 with three.
	 */
	private SparseArray<Integer> choices;
	//保存的是用户选择球的index
	private int selectedBall = -1;
	
	/**
	 * Set only by showOngoing or showSoon, so these stay null until one of them runs;
	 * showBallPhoto checks for that.
	 */
	private ImageView smallBall;
	private ImageView normalBall;
	private ImageView largeBall;
	
	private TextView tipView;

	private TextView timerView;
	/**
	 * Cleared after it fires, so the countdown end is reported at most once per bind.
	 */
	private ItemDetailView.CountdownListener callback = null;

	private LinearLayout revealFrame;
	private PKTrendView trendView;

	public PkView(Context context) {
		super(context);
		initViews();
	}

	private void initViews()
	{
		inflate(getContext(), R.layout.pk_view, this);
		titleImage = (ImageView) findViewById(R.id.pk_view_title);
		contentLayout = (LinearLayout) findViewById(R.id.pk_view_content);
		joinButton = (Button)findViewById(R.id.pk_view_btn);
		joinButton.setOnClickListener(this);
		
		trendView = (PKTrendView)findViewById(R.id.pk_tend_view);
		revealFrame = (LinearLayout)findViewById(R.id.revel_frame);
	}
	
	public void setTrendData(int targetAmount, List<Lottery> lotterys){
		trendView.updateTable(targetAmount, lotterys);
	}

	/**
	 * Stops any running countdown first, so ticks from an earlier round cannot keep updating the
	 * text or end against the new id. Statuses other than 1, 2 and 4 clear the content but leave
	 * the background and button as they were.
	 */
	public void bindData(Bundle data, SparseArray<Integer> choices, ItemDetailView.CountdownListener listener) {
		stopTimer();
		selectedBall = -1;
		joinButton.setEnabled(true);
		this.callback = listener;
		this.data = data;
		this.id = data.getString("id");
		this.unit = data.getInt("unit");
		status = data.getInt("status");
		
		//PK一开始，提前显示
		if(1 == status){
			trendView.setVisibility(View.VISIBLE);
			revealFrame.setVisibility(View.GONE);
		}else{
			trendView.setVisibility(View.GONE);
			revealFrame.setVisibility(View.VISIBLE);
		}
		
		size = data.getInt("size");
		targetAmount = data.getInt("target_amount");
		this.choices = choices;

		if (size == 2) {
			titleImage.setImageResource(R.drawable.pk_view_2_title);
		} else if (size == 3) {
			titleImage.setImageResource(R.drawable.pk_view_3_title);
		}
		// Removes the previous status's views so that inflating below never stacks two layouts.
		contentLayout.removeAllViews();
		switch (status) {

		case 1:
			setBackgroundColor(0xff345fad);
			joinButton.setBackgroundResource(R.drawable.selector_btn_pk_join);
			showOngoing(size);
			break;
		case 2:
			setBackgroundColor(0xff345fad);
			joinButton.setBackgroundResource(R.drawable.pk_view_btn_calc);
			showSoon(size);
			break;
		case 4:
			setBackgroundResource(R.color.pk_view_bg_red);
			joinButton.setBackgroundResource(R.drawable.pk_view_btn_calc);
			showPublished();
			break;
		}
	}

	private void showOngoing(int size) {
		inflate(getContext(), R.layout.pk_view_ongoing, contentLayout);
		TextView titleText = (TextView)findViewById(R.id.pk_view_ongoing_title);
		tipView = (TextView)findViewById(R.id.pk_view_ongoing_tip);
						
		smallBall = (ImageView)findViewById(R.id.pk_view_ongoing_small_ball);
		normalBall = (ImageView)findViewById(R.id.pk_view_ongoing_normal_ball);
		largeBall = (ImageView)findViewById(R.id.pk_view_ongoing_large_ball);
		
		ImageView smallBallBadge = (ImageView)findViewById(R.id.pk_view_ongoing_small_ball_badge);
		ImageView normalBallBadge = (ImageView)findViewById(R.id.pk_view_ongoing_normal_ball_badge);
		ImageView largeBallBadge = (ImageView)findViewById(R.id.pk_view_ongoing_large_ball_badge);
		
		smallBall.setOnClickListener(this);
		normalBall.setOnClickListener(this);
		largeBall.setOnClickListener(this);
		
		titleText.setText(Html.fromHtml(String.format(getResources().getString(R.string.happy_buy_pk_view_ongoing_title), targetAmount)));

		// With two balls the middle slot shows a VS image instead of a ball, so it is made
		// unclickable and sized to an 80 dp square, for example 240 px at density 3.
		int normalBallResId = size == 2 ? R.drawable.pk_vs : R.drawable.pk_selector_normal_ball;
		if(normalBallResId != R.drawable.pk_selector_normal_ball){
			normalBall.setClickable(false);
			float scale = getResources().getDisplayMetrics().density;
			int radius = (int)(80 * scale);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(radius, radius);
			lp.gravity = Gravity.CENTER_VERTICAL;
			normalBall.setLayoutParams(lp);

		}
		normalBall.setImageResource(normalBallResId);
		
		// A logged-in user whose id already sits in any of the three choice slots cannot join
		// again, so the button is disabled.
		Credentials session = UserManager.getSession(getContext());
		if(session != null){
			String user = session.getUser();
			if(user.equals(String.valueOf(choices.get(0, 0))) || 
					user.equals(String.valueOf(choices.get(1, 0)))||
					user.equals(String.valueOf(choices.get(2, 0)))){
				joinButton.setEnabled(false);
			}
		}

		// Badges mark balls that are taken; with two balls the large badge reads index 1, and the
		// middle badge is only considered with three.
		if(0 != choices.get(0, 0)){
			smallBallBadge.setVisibility(View.VISIBLE);
		}
		if(0 != choices.get(size - 1, 0)){
			largeBallBadge.setVisibility(View.VISIBLE);
		}
		if(3 == size && 0 != choices.get(1, 0)){
			normalBallBadge.setVisibility(View.VISIBLE);
		}
		
	}

	private void showSoon(int size) {
		inflate(getContext(), R.layout.pk_view_soon, contentLayout);
		smallBall = (ImageView)findViewById(R.id.pk_small_soon);
		normalBall = (ImageView)findViewById(R.id.pk_normal_soon);
		largeBall = (ImageView)findViewById(R.id.pk_large_soon);
		ImageView ballSwitch = (ImageView)findViewById(R.id.pk_small_soon_badge);
		ImageView middleBallSwitch = (ImageView)findViewById(R.id.pk_normal_soon_badge);
		ImageView largeBallSwitch = (ImageView)findViewById(R.id.pk_large_soon_badge);
		timerView = (TextView)findViewById(R.id.pk_view_soon_timer);
		
		// The middle ball row is hidden for two-ball rounds.
		View lineBall = findViewById(R.id.pk_soon_middle_ball);
		boolean visable3Ball = true;
		if(size == 2){
			visable3Ball = false;
		}
		lineBall.setVisibility(visable3Ball ? View.VISIBLE : View.GONE);
		
		scheduleTimer(status);
	}
	
	/**
	 * Requires lucky_number in the Bundle to be a decimal string, because parseLong throws on
	 * anything else, including null.
	 */
	private void showPublished() {
		inflate(getContext(), R.layout.pk_view_publish, contentLayout);
		ImageView winBall = (ImageView)findViewById(R.id.pk_view_publish_winball);
		ImageView winBallBadge = (ImageView)findViewById(R.id.pk_view_public_win_badge);
		TextView ballNum = (TextView)findViewById(R.id.pk_view_publish_luckynum);
		String luckyNum = data.getString("lucky_number");
		String winnerAvatar = data.getString("avatar");
		ballNum.setText(luckyNum);
		// Example with unit 100: 10000090 is 90 over the base, not above one unit, so it gets the
		// small badge; 10000150 is 150 over, so with three balls it gets the medium badge since
		// 150 <= 200, and with two balls it gets the large one.
		long luckyNumValue = Long.parseLong(luckyNum);
		// the lucky number minus its base decides which ball won
		winBallBadge.setImageResource((luckyNumValue - 10000000L <= unit) ? R.drawable.pk_ball_s_time :
			(size == 2) ? R.drawable.pk_ball_l_time :
			(luckyNumValue - 10000000L > 2 * unit) ? R.drawable.pk_ball_l_time : R.drawable.pk_ball_m_time);

        ImageLoader.loadCircleAvatar(getContext(), winBall, winnerAvatar);
	}
	
	/**
	 * Puts a participant's avatar on the ball at index and disables that ball so it cannot be
	 * picked. Index 0 is skipped while choices has no value there; with two balls every other
	 * index goes to the large ball, and with three index 1 goes to the middle one and anything
	 * else to the large one.
	 */
	public void showBallPhoto(int index, String photoLocation){
		if(index == 0){
			if(choices.get(0, 0) != 0 && smallBall != null){
				smallBall.setEnabled(false);
				ImageLoader.loadCircleAvatar(getContext(), smallBall, photoLocation);
			}
		}else if(3 == size){
			if(1 == index){
				if(normalBall != null){
					normalBall.setEnabled(false);
					ImageLoader.loadCircleAvatar(getContext(), normalBall, photoLocation);
				}
			}else{
				if(largeBall != null){
					largeBall.setEnabled(false);
					ImageLoader.loadCircleAvatar(getContext(), largeBall, photoLocation);
				}
			}
		}else{
			if(largeBall != null){
				largeBall.setEnabled(false);
				ImageLoader.loadCircleAvatar(getContext(), largeBall, photoLocation);
			}
		}
	}
	
	/**
	 * Only status 2 starts ticking; the first message arrives after 20 ms and timerHandler
	 * reschedules itself from there.
	 */
	private void scheduleTimer(int status)
	{
		if (status == 2)
			timerHandler.sendEmptyMessageDelayed(255, 20);
	}

	/**
	 * The join button joins only while status is 1; in every other status it opens the calculation
	 * page for this round's id.
	 */
	public void onClick(View v) {
		String content;
		switch (v.getId()) {
		case R.id.pk_view_btn:
			if (status == 1)
				joinGame();
			else {
				content = String.format(WebUrls.calculateUrl, data.get("id"));
				WebUrls.openUrl(getContext(), content);
			}
			break;
			
		case R.id.pk_view_ongoing_small_ball:
			selectedBall = 0;
			selectBall(v);
			tipView.setText(String.format(getResources().getString(R.string.happy_buy_pk_view_pk_tip_small), unit));
			break;
			
		case R.id.pk_view_ongoing_large_ball:
			// The large ball's index is size - 1, the same slot used in choices and showBallPhoto.
			selectedBall = (size == 2) ? 1 : 2;
			selectBall(v);
			tipView.setText(String.format(getResources().getString(R.string.happy_buy_pk_view_pk_tip_large), unit));
			break;
		case R.id.pk_view_ongoing_normal_ball:
			selectedBall = 1;
			selectBall(v);
			tipView.setText(String.format(getResources().getString(R.string.happy_buy_pk_view_pk_tip_normal), unit));
			break;
			
		}

	}
	
	/**
	 * Requires the view's context to be an Activity, since it is cast directly. Without a session
	 * it opens login for a result with request code 0 and stops; without a picked ball it shows a
	 * toast and stops.
	 */
	private void joinGame(){
		Activity activity = (Activity)getContext();
		Credentials session = UserManager.getSession(getContext());
		if(session == null){
			Intent loginIntent = new Intent(activity, LoginActivity.class);
			activity.startActivityForResult(loginIntent, 0);
			return;
		}
		
		if(selectedBall == -1){
			String toastWant = getResources().getString(R.string.happy_buy_pk_detail_submit_empty);
			Toast.makeText(getContext().getApplicationContext(), toastWant, Toast.LENGTH_SHORT).show(); 
			return;
		}
		
		int price = data.getInt("price");
		int unit = data.getInt("unit");
		Intent buyIntent = new Intent(activity, BuyActivity.class);
		BuyData buyData = new BuyData();
		buyData.amount = unit;
		buyData.price = price;
		buyData.title = data.getString("id");
		buyData.desc = data.getString("name");
		buyData.type = data.getInt("term");
		// The chosen ball index travels to BuyActivity as result, and amount is one unit, read
		// again from the Bundle.
		buyData.result = selectedBall;

		buyIntent.putExtra("KEY_BUY_DATA", buyData);
		activity.startActivity(buyIntent);
		// The current screen is finished once the purchase screen has been started.
		activity.finish();
	}
	
	/**
	 * Clears all three balls before marking the tapped one, so exactly one appears selected; all
	 * three fields must be set, which showOngoing does before any ball can be tapped.
	 */
	private void selectBall(View ball){
		smallBall.setSelected(false);
		normalBall.setSelected(false);
		largeBall.setSelected(false);
		ball.setSelected(true);
	}
	
	// ticks every 20 ms and shows the remaining time as mm:ss:cc
	private final Handler timerHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 255:
				long remaining = 0;
				ExpiringCache cache = ExpiringCache.getInstance();
				// Without a cache instance remaining stays 0, so the countdown ends on the first
				// tick.
				if (null != cache)
					remaining = cache.remainingTime(id);

				// Splits the remaining milliseconds into minutes, seconds and hundredths, each
				// padded to two digits: 125430 ms gives 2 min with 5430 ms left, then 5 s and 43,
				// shown as 02:05:43.
				int remainingMin = (int)(remaining / 60000);
				remaining %= 60000;
				int remainingSec = (int)(remaining / 1000);
				int remainingMiniSec = (int) (remaining % 1000) / 10;

				String text = String.format("%s:%s:%s",
						(remainingMin < 10) ? String.format("0%s", remainingMin) : String.format("%s", remainingMin), 
						(remainingSec < 10) ? String.format("0%s", remainingSec) : String.format("%s", remainingSec), 
						(remainingMiniSec < 10) ? String.format("0%s", remainingMiniSec) : String.format("%s", remainingMiniSec));

				// A zero or negative remaining time ends the countdown; for example -500 ms gives
				// 0, 0 and -50. The end text replaces the digits, pending ticks are dropped and
				// the listener is called once.
				if (remainingMin <= 0 && remainingSec <= 0 && remainingMiniSec <= 0) {
					timerView.setText(getResources().getString(R.string.happy_buy_main_item_progress_end_text));
					timerHandler.removeMessages(255);
					if (null != callback){
						callback.onCountdownEnd();
						callback = null;
					}
					
					break;
				}

				// Schedules the next tick before showing this one; stopTimer removes it.
				timerHandler.sendEmptyMessageDelayed(255, 20);
				timerView.setText(text);
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Drops every pending tick and any other message queued on timerHandler.
	 */
	public void stopTimer() {
		timerHandler.removeCallbacksAndMessages(null);
	}

	private long lastTick = 0;
}
