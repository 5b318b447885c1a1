/*
 * Shows a fixed purchase-result confirmation screen whose three buttons close it, open the user's
 * payment history, or contact support through SupportUtils.contactSupportQq. It reads no intent
 * data and keeps no state.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bralazo.user.UserPayHistoryActivity;
import com.bralazo.util.SupportUtils;
import com.millionaire.happybuy.R;

public class BuyResultConfirmActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result_confirm_activity_layout);
		initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.title)).setText(R.string.happy_buy_pay_result_title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.detail_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the history keeps this screen on the back stack, unlike the back button,
				// which finishes it.
				Intent it = new Intent(BuyResultConfirmActivity.this, UserPayHistoryActivity.class);
				startActivity(it);
			}
		});
		findViewById(R.id.question_tips).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupportUtils.contactSupportQq(BuyResultConfirmActivity.this);
			}
		});
	}
	

}
