/*
 * Shows one withdrawal record, read from the static withDrawInfo, which the launching code sets
 * before starting the activity. The record's type code picks the type text, the account label and
 * the field that fills the account row. Only type 11 also shows the address row and its divider.
 * The id, name and phone are filled in for every type.
 */
package com.bralazo.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.api.model.WithdrawRecord;
import com.millionaire.happybuy.R;

public class WithDrawHistoryDetailActivity extends Activity {

	/**
	 * Static, so the record outlives this activity, and nothing here clears it.
	 */
	public static WithdrawRecord withDrawInfo = null;
	
	private TextView accountLabel, addressLabel, withDrawIdView, typeView, accountView, addressView, nameView, phoneView;
	private View addressLayout, addressDivider;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (withDrawInfo == null) {
			finish();
		}
		setContentView(R.layout.activity_withdraw_history_detail);
		bindViews();
		fillDetails();
	}

	private void bindViews() {
		accountLabel = (TextView) findViewById(R.id.info1_label);
		addressLabel = (TextView) findViewById(R.id.info2_label);
		withDrawIdView = (TextView) findViewById(R.id.with_draw_id);
		typeView = (TextView) findViewById(R.id.type_view);
		accountView = (TextView) findViewById(R.id.info1_view);
		addressView = (TextView) findViewById(R.id.info2_view);
		nameView = (TextView) findViewById(R.id.name_view);
		phoneView = (TextView) findViewById(R.id.phone_view);
		addressLayout = findViewById(R.id.info2_layout);
		addressDivider = findViewById(R.id.info2_divider);
		// The address row and divider start out hidden. fillDetails hides them again and shows
		// them only for type 11.
		addressLayout.setVisibility(View.GONE);
		addressDivider.setVisibility(View.GONE);
	}

	private void fillDetails() {
		if (withDrawInfo != null) {
			addressLayout.setVisibility(View.GONE);
			addressDivider.setVisibility(View.GONE);
			// Each known code takes the account value from its own field of the record: alipayNum,
			// bankNo, qqNo or wechatNo.
			switch (withDrawInfo.type) {
			case 10:
				typeView.setText("支付宝");
				accountLabel.setText("支付宝账号");
				accountView.setText(withDrawInfo.alipayNum);
				break;
			case 11:
				typeView.setText("银行卡");
				accountLabel.setText("银行卡账号");
				accountView.setText(withDrawInfo.bankNo);
				addressLabel.setText("银行地址");
				addressView.setText(withDrawInfo.bankAddr);
				addressLayout.setVisibility(View.VISIBLE);
				addressDivider.setVisibility(View.VISIBLE);
				break;
			case 12:
				typeView.setText("QQ钱包");
				accountLabel.setText("QQ号码");
				accountView.setText(withDrawInfo.qqNo);
				break;
			case 13:
				typeView.setText("微信钱包");
				accountLabel.setText("微信账号");
				accountView.setText(withDrawInfo.wechatNo);
				break;
			// An unknown code sets only the type text, so the account label and value keep what
			// the layout defines.
			default:
				typeView.setText("其他");
				break;
			}
			withDrawIdView.setText(withDrawInfo.id);
			nameView.setText(withDrawInfo.name);
			phoneView.setText(withDrawInfo.phone);
		}
	}

	
}
