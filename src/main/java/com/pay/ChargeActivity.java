/*
 * A top-up screen where the user picks a preset amount (20, 50, 100, 200 or 500) or types a custom
 * one, chooses a payment channel, and starts a payment. The base activity supplies the channel
 * list through onChannelsLoaded and runs the payment itself through startPayment. The selected
 * amount and channel are kept in selectedAmount and selectedChannel, which the amount buttons, the
 * channel list and the charge button all read and write. When a channel carries a URL, that URL is
 * opened in a browser screen and no payment is started here. On resume, if the base reports pay
 * state 2, ConfirmPayTask queries the order and then closes the screen or leaves it open depending
 * on the returned status.
 */
package com.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.OrderDetail;
import com.api.model.AccountInfo;
import com.api.model.UserManager;
import com.api.net.PayHelper;
import com.bralazo.activity.BuyResultConfirmActivity;
import com.bralazo.browser.BrowserActivity;
import com.bralazo.event.UserInfoRefreshEvent;
import com.bralazo.theme.ThemeManager;
import com.bralazo.user.LoginActivity;
import com.bralazo.util.Logger;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends PaymentBaseActivity, which provides selectedChannel, orderId, getPayState, loadChannels
 * and startPayment. It is also the click listener for the five preset buttons and the amount
 * field.
 */
public class ChargeActivity extends PaymentBaseActivity implements View.OnClickListener {

	EditText amountEditText;
	Button amount1Button, amount2Button, amount3Button, amount4Button, amount5Button;
	FrameLayout payMethodContainer;
	ListView payMethodListView;

	Button chargeButton;

	private PayMethodAdapter payMethodAdapter;

	private TextView topBalanceText;
	private TextView amount1TipText;
	private TextView amount2TipText;
	private TextView amount3TipText;
	private TextView amount4TipText;
	private TipsLoadTask tipsTask;
	/**
	 * Starts empty and is replaced by the list handed to onChannelsLoaded. While it stays empty,
	 * every activity result triggers another channel load.
	 */
	private ArrayList<PayChannel> payMethods = new ArrayList();
	/**
	 * A value of -1 means the custom field is active and its text has not been read yet. The
	 * preset methods set 20 to 500, and startCharge may raise the value to the channel minimum.
	 */
	private int selectedAmount = -1;
	private final String tag = ChargeActivity.class.getSimpleName();
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 241 with result 255 closes this screen.
		if(241 == requestCode && resultCode == 255){
			finish();
		}
		// 65281 is the request code that requireLogin uses, so returning from login with any
		// result other than 4081 also closes this screen.
		if(65281 == requestCode && resultCode != 4081){
			finish();
		}
		if(payMethods.isEmpty()){
			loadChannels();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only requests the channels; the list is filled later, in onChannelsLoaded.
		loadChannels();

		setContentView(R.layout.pay_activity_charge);
		Window window = getWindow();
		// Together with clearFocus below, this keeps the custom field inactive and the keyboard
		// down until the user taps the field.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initViews();

		this.amountEditText.clearFocus();

		int amount = 0;
		Intent intent = getIntent();
		if (intent != null)
			amount = intent.getIntExtra("KEY_CHARGE_AMOUNT", 0);

		// Example: an extra of 50 selects the second button. An extra of 30 puts "30" into the
		// field and leaves selectedAmount at -1 until charge time. A missing or zero extra falls
		// back to 20.
		if (amount > 0)
			switch (amount) {
			case 20: 
				selectAmount20();
				break;
			case 50: 
				selectAmount50();
				break;
			case 100: 
				selectAmount100();
				break;
			case 200: 
				selectAmount200();
				break;
			case 500: 
				selectAmount500();
				break;
			default:
				this.amountEditText.setText(String.valueOf(amount));
				selectCustomAmount();
				break;
			}
		else
			selectAmount20();


		// Runs after the amount is set up, so a login screen opened here returns through
		// onActivityResult with the selection already in place.
		requireLogin();

		TextView balanceText = (TextView) findViewById(R.id.charge_balance);
		AccountInfo userInfo = UserManager.getUserInfo(this);
		
		balanceText.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());

		if (userInfo != null) {
			// Pattern "0" prints the balance with no fractional part.
			DecimalFormat df = new DecimalFormat("0");
			balanceText.setText(df.format(userInfo.balance));
		}

		loadTips();
	}

	/**
	 * Opens login only when no session exists. The result is handled in onActivityResult under
	 * code 65281.
	 */
	private void requireLogin() {
		if (UserManager.getSession(this) == null)
			startActivityForResult(new Intent(this, LoginActivity.class), 65281);
	}

	@Override
	protected void onChannelsLoaded(ArrayList<PayChannel> channels) {
	
		super.onChannelsLoaded(channels);

		// A null or empty list leaves the previous channels, selection and adapter untouched.
		if (channels == null || channels.isEmpty())
			return;

		this.payMethods = channels;

		// The first channel is selected by default, so selectedChannel is non-null after any
		// non-empty load.
		this.payMethods.get(0).setSelected(true);
		this.selectedChannel = this.payMethods.get(0);
		this.payMethodAdapter = new PayMethodAdapter(this, this.payMethods);
		this.payMethodListView.setAdapter(this.payMethodAdapter);
		this.payMethodListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Clears every flag first, so exactly one channel is marked selected after a tap.
				Iterator iterator = ChargeActivity.this.payMethods.iterator();
				while (iterator.hasNext()) {
					PayChannel pm = (PayChannel)iterator.next();
					pm.setSelected(false);
				}

			    PayChannel channel = (PayChannel)ChargeActivity.this.payMethods.get(position);
				channel.setSelected(true);
				ChargeActivity.this.payMethodAdapter.notifyDataSetChanged();

				ChargeActivity.this.selectedChannel = channel;

				// Re-applies the per-channel amount rule each time the selection changes.
				ChargeActivity.this.refreshAmountInput();
				ChargeActivity.this.hideKeyboard();
			}
		});

		refreshAmountInput();
	}

	/**
	 * Does nothing while no channel is selected. Otherwise it enables the field for every channel
	 * type except 9.
	 */
	private void refreshAmountInput() {
		if (selectedChannel != null) {
			// Channel 9 does not allow a custom amount
			if (9 == selectedChannel.getType()) {
				this.amountEditText.clearFocus();
				this.amountEditText.setEnabled(false);
			
				// Replaces any custom amount with the 20 preset, because the field cannot be used
				// for this channel.
				selectAmount20();
			} else {
				this.amountEditText.setEnabled(true);
			}
		}
	}

	@Override
	protected void onPaySuccess(String orderId) {
		
		super.onPaySuccess(orderId);
		finishWithSuccess();

	}

	@Override
	protected void onPayCancel(String orderId) {
		super.onPayCancel(orderId);
	}

	@Override
	protected void onPayFail(String orderId) {
		super.onPayFail(orderId);
		
		// The base handles the failure first; this screen stays open so the user can try again.
		Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Logs a success event, then logs the amount under key "__ct__". It then calls logout, shows a
	 * toast, sets result 61681 and closes the screen.
	 */
	private void finishWithSuccess() {
		StatsTracker.logEvent(this, "ChargeActivity_Pay_Ali_Success");
		Map map = new HashMap();
		map.put("__ct__", String.valueOf(selectedAmount));
		StatsTracker.logEventWithParams(this, "ChargeActivity_Pay_Ali_Price", map);
		
		UserManager.getInstance().logout(this, null);

		Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show();
		setResult(61681);
		finish();
	}

	/**
	 * Uses the focused view's window token to dismiss the keyboard.
	 */
	void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			// Nothing happens when no view has focus.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Needs a focused view, which is why selectCustomAmount requests focus before calling this.
	 */
	void showKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, 0);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.trackPageStart(this.tag);
		StatsTracker.startSession(this);
		StatsTracker.logEvent(this, "ChargeActivity_Open");

		// Pay state 2 starts a server check of orderId, the order id held by the base. Without a
		// session, no check runs.
		int state = getPayState();
		if (2 == state) {
			Logger.debug("", "" + this.orderId);
			Credentials session = UserManager.getSession(this);
			if (session != null) {
				new ConfirmPayTask(session, this.orderId).execute(new Void[0]);
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.trackPageEnd(this.tag);
		StatsTracker.endSession(this);
	
	}

	private void initViews() {
		this.amount1Button = ((Button)findViewById(R.id.amount1Button));
		this.amount2Button = ((Button)findViewById(R.id.amount2Button));
		this.amount3Button = ((Button)findViewById(R.id.amount3Button));
		this.amount4Button = ((Button)findViewById(R.id.amount4Button));
		this.amount5Button = ((Button)findViewById(R.id.amount5Button));
		this.amountEditText = ((EditText)findViewById(R.id.amountEditText));
	
		this.amount1Button.setBackground(ThemeManager.getInstance().getTheme().createPressedStateDrawable());
		this.amount2Button.setBackground(ThemeManager.getInstance().getTheme().createPressedStateDrawable());
		this.amount3Button.setBackground(ThemeManager.getInstance().getTheme().createPressedStateDrawable());
		this.amount4Button.setBackground(ThemeManager.getInstance().getTheme().createPressedStateDrawable());
		this.amount5Button.setBackground(ThemeManager.getInstance().getTheme().createPressedStateDrawable());

		this.amountEditText.setBackground(ThemeManager.getInstance().getTheme().createPressedStateDrawable());

		// Neither sign nor decimal point is allowed, so the field only ever holds digits.
		DigitsKeyListener listener = new DigitsKeyListener(false, false);
	
		this.amountEditText.setKeyListener(listener);

		this.amount1Button.setOnClickListener(this);
		this.amount2Button.setOnClickListener(this);
		this.amount3Button.setOnClickListener(this);
		this.amount4Button.setOnClickListener(this);
		this.amount5Button.setOnClickListener(this);
		this.amountEditText.setOnClickListener(this);

		this.topBalanceText = ((TextView)findViewById(R.id.charge_top_balance));

		this.amount1TipText = ((TextView)findViewById(R.id.amount1tip));
		this.amount2TipText = ((TextView)findViewById(R.id.amount2tip));
		this.amount3TipText = ((TextView)findViewById(R.id.amount3tip));
		this.amount4TipText = ((TextView)findViewById(R.id.amount4tip));

		this.payMethodContainer = ((FrameLayout)findViewById(R.id.payMethodListView));
		// The custom list view is added in code to the frame so it can use its own measuring.
		this.payMethodListView = new PayMethodListView(this);
		this.payMethodContainer.addView(this.payMethodListView);

		this.chargeButton = ((Button)findViewById(R.id.chargeButton));
		UiUtils.setBackgroundCompat(chargeButton, ThemeManager.getInstance().getTheme().createButtonStateDrawable());
		this.chargeButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
		this.chargeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Credentials session = UserManager.getSession(ChargeActivity.this);
				if (session == null) {
					return;
				}

				// A channel with a URL skips the amount and the minimum check; the page opens with
				// an empty title.
				if ((ChargeActivity.this.selectedChannel != null) && (!TextUtils.isEmpty(ChargeActivity.this.selectedChannel.url))) {
					Intent intent = new Intent(ChargeActivity.this, BrowserActivity.class);
					intent.putExtra("BrowserActivity.KEY_URL", ChargeActivity.this.selectedChannel.url);
					intent.putExtra("BrowserActivity.KEY_TITLE", "");
					ChargeActivity.this.startActivity(intent);

				}
				else
				{
					// The typed amount is read only while the field still has focus and no preset
					// is active. Example: typing "75" gives 75. If the field is empty or has lost
					// focus, the value stays -1 and startCharge raises it to the channel minimum.
					if ((ChargeActivity.this.selectedAmount <= 0) && (ChargeActivity.this.amountEditText != null) && (ChargeActivity.this.amountEditText.hasFocus())) {
						Editable amountEditText = ChargeActivity.this.amountEditText.getText();
						if (!TextUtils.isEmpty(amountEditText)) {
							ChargeActivity.this.selectedAmount = Integer.valueOf(amountEditText.toString()).intValue();
						}

					}

					// Disables the button for 5000 ms, so repeated taps cannot start several
					// payments at once.
					v.setEnabled(false);
					ChargeActivity.this.startCharge(session);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						public void run() {
							v.setEnabled(true);
						}
					}, 5000L);
				}
			}
		});
	}
	/**
	 * Logs the amount before any adjustment. Example: with a minimum of 10 and an amount of -1,
	 * the payment goes out for 10 and a toast names the minimum. Apart from the amount, the
	 * channel type and the session, every argument to startPayment is null or zero.
	 */
	void startCharge(final Credentials session) {
		if (this.selectedChannel == null) {
			Toast.makeText(this, "好像没有选择支付方式哦", Toast.LENGTH_LONG).show();
			return;
		}
		Map map = new HashMap();
		map.put("__ct__", String.valueOf(selectedAmount));
		StatsTracker.logEventWithParams(this, "ChargeActivity_Amount", map);
		if (this.selectedAmount < this.selectedChannel.minAmount) {
			this.selectedAmount = this.selectedChannel.minAmount;
			Toast.makeText(this, String.format("单次充值最少%s元,已自动为您修改", new Object[] { Integer.valueOf(this.selectedChannel.minAmount) }), Toast.LENGTH_LONG).show();
		}
		startPayment(null, this.selectedAmount, 0L, null, this.selectedChannel.getType(), session, 0);
	}

	/**
	 * Maps each preset button to its amount; a tap on the field switches to custom entry.
	 */
	public void onClick(View v) {
		if (v == this.amount1Button)
			selectAmount20();
		else if (v == this.amount2Button)
			selectAmount50();
		else if (v == this.amount3Button)
			selectAmount100();
		else if (v == this.amount4Button)
			selectAmount200();
		else if (v == this.amount5Button)
			selectAmount500();
		else if (v == this.amountEditText)
			selectCustomAmount();
	}

	/**
	 * Every select method calls this first, so at most one control is highlighted and the field
	 * loses its cursor, focus and keyboard.
	 */
	void resetAmountSelection()
	{
	
		this.amount1Button.setSelected(false);
		this.amount2Button.setSelected(false);
		this.amount3Button.setSelected(false);
		this.amount4Button.setSelected(false);
		this.amount5Button.setSelected(false);
		this.amountEditText.setSelected(false);

		this.amountEditText.setSelected(false);
		this.amountEditText.setCursorVisible(false);
		this.amountEditText.clearFocus();
		hideKeyboard();
	}

	void selectAmount20() {
		resetAmountSelection();
		this.amount1Button.setSelected(true);
		this.selectedAmount = 20;
	}

	void selectAmount50() {
		resetAmountSelection();
		this.amount2Button.setSelected(true);
		this.selectedAmount = 50;
	}

	void selectAmount100() {
		resetAmountSelection();
		this.amount3Button.setSelected(true);
		this.selectedAmount = 100;
	}

	void selectAmount200() {
		resetAmountSelection();
		this.amount4Button.setSelected(true);
		this.selectedAmount = 200;
	}

	void selectAmount500() {
		resetAmountSelection();
		this.amount5Button.setSelected(true);
		this.selectedAmount = 500;
	}

	/**
	 * Sets the value to -1 so the charge button reads the typed text instead.
	 */
	void selectCustomAmount() {
		resetAmountSelection();
		this.amountEditText.setSelected(true);
		this.amountEditText.setCursorVisible(true);
		this.selectedAmount = -1;
		this.amountEditText.requestFocus();
		showKeyboard();
	}

	private void loadTips() {
		// Cancels any earlier request so that only the latest one updates the tip labels.
		if (this.tipsTask != null) {
			this.tipsTask.cancel(true);
		}
		this.tipsTask = new TipsLoadTask();
		this.tipsTask.execute(new Void[0]);
	}
	/**
	 * Raw AsyncTask: doInBackground hands off to fetchTips on a worker thread, and onPostExecute
	 * hands off to showTips on the UI thread.
	 */
	@SuppressWarnings("rawtypes")
	private class TipsLoadTask extends AsyncTask
	{
		private TipsLoadTask()
		{
		}

		protected Map<String, String> fetchTips(Void[] params)
		{
			Credentials session = UserManager.getSession(ChargeActivity.this);

			if (session != null) {
				// The result is keyed by amount strings; only "20", "50", "100" and "200" are
				// read, so the 500 button never gets a tip.
				return PayHelper.getInstance().fetchPriceTags(session);
			}
			// With no session, showTips receives null and leaves both tip rows as the layout set
			// them.
			return null;
		}

		protected void showTips(Map<String, String> result)
		{
			super.onPostExecute(result);
			if ((result == null) || (result.isEmpty())) return;

			// Both rows are shown first and then hidden again, label by label, depending on which
			// tips are empty.
			ChargeActivity.this.findViewById(R.id.tips_container_bottom).setVisibility(View.VISIBLE);
			ChargeActivity.this.findViewById(R.id.tips_container_top).setVisibility(View.VISIBLE);

			String text1 = (String)result.get("20");
			String text2 = (String)result.get("50");
			String text3 = (String)result.get("100");
			String text4 = (String)result.get("200");

			if (TextUtils.isEmpty(text1))
				ChargeActivity.this.amount1TipText.setVisibility(View.INVISIBLE);
			else {
				ChargeActivity.this.amount1TipText.setVisibility(View.VISIBLE);
				ChargeActivity.this.amount1TipText.setText(text1);
			}

			if (TextUtils.isEmpty(text2))
				ChargeActivity.this.amount2TipText.setVisibility(View.INVISIBLE);
			else {
				ChargeActivity.this.amount2TipText.setVisibility(View.VISIBLE);
				ChargeActivity.this.amount2TipText.setText(text2);
			}

			if (TextUtils.isEmpty(text3))
				ChargeActivity.this.amount3TipText.setVisibility(View.INVISIBLE);
			else {
				ChargeActivity.this.amount3TipText.setVisibility(View.VISIBLE);
				ChargeActivity.this.amount3TipText.setText(text3);
			}

			if (TextUtils.isEmpty(text4))
			{
				ChargeActivity.this.amount4TipText.setVisibility(View.INVISIBLE);

				// A missing 200 tip hides the whole bottom row.
				ChargeActivity.this.findViewById(R.id.tips_container_bottom).setVisibility(View.GONE);
			} else {
				ChargeActivity.this.amount4TipText.setVisibility(View.VISIBLE);
				ChargeActivity.this.amount4TipText.setText(text4);
			}

			// The top row is hidden only when all three of its tips are empty.
			if ((ChargeActivity.this.amount1TipText.getVisibility() == View.INVISIBLE) && (ChargeActivity.this.amount2TipText.getVisibility() == View.INVISIBLE) && (ChargeActivity.this.amount3TipText.getVisibility() == View.INVISIBLE))
			{
				ChargeActivity.this.findViewById(R.id.tips_container_top).setVisibility(View.GONE);
			}
		}

		protected Object doInBackground(Object[] params)
		{
			return fetchTips((Void[])params);
		}

		protected void onPostExecute(Object result)
		{
			showTips((Map)result);
		}

	}

	/**
	 * Shows a progress dialog in onPreExecute, fetches the order detail on a worker thread, then
	 * acts on its status on the UI thread.
	 */
	private class ConfirmPayTask extends AsyncTask
	{
		private Credentials credentials;
		private String payId;
		private ProgressDialog progressDialog = null;

		public ConfirmPayTask(Credentials credentials, String payId) {
			this.credentials = credentials;
			this.payId = payId;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			this.progressDialog = new ProgressDialog(ChargeActivity.this);
			this.progressDialog.setMessage(ChargeActivity.this.getText(R.string.happy_buy_pay_result_confirming));
		
			this.progressDialog.show();
		}

		protected OrderDetail queryPayResult(Void[] params)
		{
			OrderDetail orderDetail=    PayHelper.getInstance().fetchExtendInfo(this.credentials, this.payId, null);
			String model=android.os.Build.MODEL;
			// Extra delay on "m3 note" devices
			if(!TextUtils.isEmpty(model)&&model.toLowerCase().contains("m3 note")){
				try {
					// The pause comes after the fetch, so it only delays delivery of the result;
					// an interrupted sleep is ignored.
					Thread.sleep(1000);
				} catch (Exception e) {
					
				}
				
			}
			
			return orderDetail;
			
		}

		protected void showPayResult(OrderDetail result)
		{
		
			Intent intent=null;
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			// A null result only dismisses the dialog; the screen stays open and no status is
			// acted on.
			if(result==null){
				super.onPostExecute(result);
				return;
			}
			// Stops here once the screen is closing, so no toast or new screen follows.
			if(isFinishing()){
				return;
			}
			// Status 0 opens the confirm screen and posts a refresh event, while 1 opens it
			// without the event. Status 2 closes this screen and posts the event. Any other value
			// shows a toast and keeps the screen open.
			int Status=result.status;
			if (0 == Status) {
				Toast.makeText(ChargeActivity.this, "支付确认中", Toast.LENGTH_LONG).show();
		        intent=new Intent(ChargeActivity.this,BuyResultConfirmActivity.class);
		        startActivity(intent);
		        ChargeActivity.this.finish();
		        EventBus.getDefault().post(new UserInfoRefreshEvent()); 
			}else if (1 == Status) {
				Toast.makeText(ChargeActivity.this, "支付失败，支付结果确认中", Toast.LENGTH_LONG).show();
				 intent=new Intent(ChargeActivity.this,BuyResultConfirmActivity.class);
		         startActivity(intent);
		         ChargeActivity.this.finish();
			}else if (2 == Status) {
				Toast.makeText(ChargeActivity.this, "支付成功", Toast.LENGTH_LONG).show();
				ChargeActivity.this.finish();
				EventBus.getDefault().post(new UserInfoRefreshEvent()); 
			}else if (4 == Status) {
				Toast.makeText(ChargeActivity.this, "支付失败", Toast.LENGTH_LONG).show();
				
			}else {
				Toast.makeText(ChargeActivity.this, "支付失败", Toast.LENGTH_LONG).show();
			}
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			super.onPostExecute(result);
		
		}

		protected Object doInBackground(Object[] params)
		{
			return queryPayResult((Void[])params);
		}

		protected void onPostExecute(Object result)
		{
			showPayResult((OrderDetail)result);
		}

	}

	/**
	 * Used for the channel list in place of a plain ListView, for the measuring below.
	 */
	public class PayMethodListView extends ListView
	{
		public PayMethodListView(Context context)
		{
			super(context);
		}

		// Measures with a very large height bound so that every item is shown
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int baseHeight = View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, baseHeight);
		}
	}

}
