/*
 * Lets the user pick a recycle payout method, enter the receiving account, name and phone, and
 * save them to preferences. onCreate binds the views, then reads the option list and the starting
 * type from the intent. showTypeView then uses one of four show*View methods to relabel the shared
 * form and refill it from that type's saved values. The picker's item listener changes selectType
 * and calls the same methods, so selectType alone decides the form layout and which keys
 * submitPaymentInfo writes. A successful save also stores the chosen type and finishes the
 * activity.
 */
package com.bralazo.Order.Recycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.model.UserManager;
import com.bralazo.Order.OrderOption;
import com.bralazo.payment.PaymentChooseDialog;
import com.bralazo.util.AppPreferences;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclePaymentActivity extends Activity {
	// 10: Alipay, 11: bank card, 12: QQ wallet, 13: WeChat
	protected int selectType;
	
	private ImageView typeIcon;
	private TextView typeTitle;
	
	private TextView accountTitle;
	private EditText accountInput;
	private EditText nameInput;
	private EditText phoneInput;
	private Button confirmButton;
	
	private View chooseItemView;
	private View bankAddrItem;
	private EditText bankAddrInput;
	private EditText bankSubAddrInput;
	private View tipsView;
	
	private PaymentChooseDialog typePicker;
	/**
	 * The picker rows map to the first four entries by index. onCreate replaces this empty list
	 * with the intent's list whenever an intent is present.
	 */
	protected List<OrderOption> recycleTypes = new ArrayList<OrderOption>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycle_payment_layout_activity_layout);
		initViews();
		Intent it = getIntent();
		if(it != null) {
			// The unchecked cast expects a serializable List of OrderOption under this key; if the
			// extra is absent, the field becomes null.
			recycleTypes = (List<OrderOption>) it.getSerializableExtra("ConfirmActivity_KEY_RECYCLE_TYPE_LIST");
			selectType = it.getIntExtra("select_type", 0);
		}
		// Must follow initViews, because every show*View method writes to the views bound there.
		showTypeView();
	}
	
	protected void initViews() {
		chooseItemView = findViewById(R.id.choose_item_view);
		chooseItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypePicker();
			}
		});
		typeIcon = (ImageView) findViewById(R.id.type_icon);
		typeTitle = (TextView) findViewById(R.id.type_title);
		accountTitle = (TextView) findViewById(R.id.text_account_title);
		accountInput = (EditText) findViewById(R.id.text_account);
		nameInput = (EditText) findViewById(R.id.text_name);
		phoneInput = (EditText) findViewById(R.id.text_phone);
		bankAddrItem = findViewById(R.id.item_bank_addr);
		bankAddrInput = (EditText) findViewById(R.id.text_bank_addr);
		bankSubAddrInput = (EditText) findViewById(R.id.text_bank_sub_addr);
		tipsView = findViewById(R.id.tips_des);
		confirmButton = (Button) findViewById(R.id.btn_ok);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPaymentInfo();
			}
		});
	}
	
	//点击保存按钮
	private void submitPaymentInfo() {
		// The three shared fields are read up front; the bank fields are read only in the type 11
		// branch, the one type that shows them.
		String account = accountInput.getText().toString();
		String name = nameInput.getText().toString();
		String phone = phoneInput.getText().toString();
		// A phone rejected by UserManager.checkPhone returns before any per-type check, so nothing
		// is saved and the screen stays open, whatever the type.
		if (!UserManager.checkPhone(this, phone)) {
			return;
		}
		// Each branch checks its fields in form order, toasts for the first empty one and returns.
		// Keys end in the type number, so an Alipay account saved under _account_10 is not
		// overwritten by a WeChat save under _account_13.
		if(selectType == 10) {
			if(TextUtils.isEmpty(account)) {
				Toast.makeText(this, "请输入收款支付宝帐号", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
				return;
			}
			AppPreferences.putString(this, "_recycle_payment_info_account_10", account);
			AppPreferences.putString(this, "_recycle_payment_info_name_10", name);
			AppPreferences.putString(this, "_recycle_payment_info_phone_10", phone);
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
		} else if(selectType == 11) {
			String bankAddr = bankAddrInput.getText().toString();
			String bankSubAddr = bankSubAddrInput.getText().toString();
			if(TextUtils.isEmpty(account)) {
				Toast.makeText(this, "请输入收款银行卡号", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(bankAddr)) {
				Toast.makeText(this, "请填写正确的开户银行", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(bankSubAddr)) {
				Toast.makeText(this, "请填写正确的开户行支行", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
				return;
			}
			AppPreferences.putString(this, "_recycle_payment_info_account_11", account);
			AppPreferences.putString(this, "_recycle_payment_info_bank_11", bankAddr);
			AppPreferences.putString(this, "_recycle_payment_info_bank_sub_11", bankSubAddr);
			AppPreferences.putString(this, "_recycle_payment_info_name_11", name);
			AppPreferences.putString(this, "_recycle_payment_info_phone_11", phone);
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
		} else if(selectType == 12) {
			if(TextUtils.isEmpty(account)) {
				Toast.makeText(this, "请输入收款QQ号码", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
				return;
			}
			AppPreferences.putString(this, "_recycle_payment_info_account_12", account);
			AppPreferences.putString(this, "_recycle_payment_info_name_12", name);
			AppPreferences.putString(this, "_recycle_payment_info_phone_12", phone);
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
		}  else if(selectType == 13) {
			if(TextUtils.isEmpty(account)) {
				Toast.makeText(this, "请输入收款微信账号", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请输入收款人姓名", Toast.LENGTH_LONG).show();
				return;
			}
			if(TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_LONG).show();
				return;
			}
			AppPreferences.putString(this, "_recycle_payment_info_account_13", account);
			AppPreferences.putString(this, "_recycle_payment_info_name_13", name);
			AppPreferences.putString(this, "_recycle_payment_info_phone_13", phone);
			Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
		}
		// Also reached when selectType is outside 10–13; then only the type is stored before the
		// screen closes.
		AppPreferences.putInt(this, "_recycle_payment_info_select_type_01", selectType);
		finish();
	}
	
	/**
	 * The dialog is created once and reused. showOrders runs after show on every open, so the
	 * dialog lists the current recycleTypes with selectType marked.
	 */
	private void showTypePicker() {
		if(typePicker == null) {
			typePicker = new PaymentChooseDialog(this);
			typePicker.setOnItemClickListener(itemClickListener);
		}
		typePicker.show();
		typePicker.showOrders(recycleTypes, selectType);
	}
	
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Defaults to the first option, so an unknown row id acts like item_1. item_1 to
			// item_4 map to indices 0 to 3; tapping item_3 reads index 2, so at least three
			// options must be present.
			OrderOption selected = recycleTypes.get(0);
			if(id == R.id.item_1) {
				selected = recycleTypes.get(0);
			} else if(id == R.id.item_2) {
				selected = recycleTypes.get(1);
			} else if(id == R.id.item_3) {
				selected = recycleTypes.get(2);
			} else if(id == R.id.item_4) {
				selected = recycleTypes.get(3);
			}
			selectType = selected.type;
			typePicker.highlightSelected(selectType);
			typePicker.dismiss();
			// Switching type reloads the form from that type's saved values, replacing anything
			// typed but not saved.
			if(selected.type == 10) {
				showAlipayView();
			} else if(selected.type == 11) {
				showBankView();
			} else if(selected.type == 12) {
				showQqView();
			} else if(selected.type == 13) {
				showWechatView();
			}
		}
	};
	
	protected void showTypeView() {
		if(selectType == 10) {
			showAlipayView();
		} else if(selectType == 11) {
			showBankView();
		} else if(selectType == 12) {
			showQqView();
		} else if(selectType == 13) {
			showWechatView();
		}
	}
	
	/**
	 * Each show*View method sets the header, label, hint and keyboard, then fills the shared
	 * inputs from that type's keys. Alipay and WeChat get a text keyboard; bank and QQ get a
	 * number keyboard.
	 */
	private void showAlipayView() {
		bankAddrItem.setVisibility(View.GONE);
		tipsView.setVisibility(View.GONE);
		typeIcon.setImageResource(R.drawable.pay_ali_icon);
		typeTitle.setText("支付宝转账");
		accountTitle.setText("支付宝账号");
		accountInput.setHint("请填写支付宝账号");
		accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
		
		String name = AppPreferences.getString(this, "_recycle_payment_info_name_10");
		String account = AppPreferences.getString(this, "_recycle_payment_info_account_10");
		String phone = AppPreferences.getString(this, "_recycle_payment_info_phone_10");
		accountInput.setText(account);
		nameInput.setText(name);
		phoneInput.setText(phone);
	}
	
	private void showBankView() {
		// Only the bank type shows the bank address row and the tips view; the other three hide
		// them again but keep their text.
		bankAddrItem.setVisibility(View.VISIBLE);
		tipsView.setVisibility(View.VISIBLE);
		typeIcon.setImageResource(R.drawable.pay_other_icon);
		typeTitle.setText("银行卡转账");
		accountTitle.setText("银行卡号");
		accountInput.setHint("请填写收款银行卡号");
		accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		String name = AppPreferences.getString(this, "_recycle_payment_info_name_11");
		String account = AppPreferences.getString(this, "_recycle_payment_info_account_11");
		String phone = AppPreferences.getString(this, "_recycle_payment_info_phone_11");
		String bankAddr = AppPreferences.getString(this, "_recycle_payment_info_bank_11");
		String bankSubAddr = AppPreferences.getString(this, "_recycle_payment_info_bank_sub_11");
		accountInput.setText(account);
		bankAddrInput.setText(bankAddr);
		bankSubAddrInput.setText(bankSubAddr);
		nameInput.setText(name);
		phoneInput.setText(phone);
	}
	
	private void showQqView() {
		bankAddrItem.setVisibility(View.GONE);
		tipsView.setVisibility(View.GONE);
		typeIcon.setImageResource(R.drawable.sns_icon_24);
		typeTitle.setText("QQ钱包转账");
		accountTitle.setText("QQ号");
		accountInput.setHint("请填写收款QQ号");
		accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		String name = AppPreferences.getString(this, "_recycle_payment_info_name_12");
		String account = AppPreferences.getString(this, "_recycle_payment_info_account_12");
		String phone = AppPreferences.getString(this, "_recycle_payment_info_phone_12");
		accountInput.setText(account);
		nameInput.setText(name);
		phoneInput.setText(phone);
	}
	
	private void showWechatView() {
		bankAddrItem.setVisibility(View.GONE);
		tipsView.setVisibility(View.GONE);
		typeIcon.setImageResource(R.drawable.pay_wechat_icon);
		typeTitle.setText("微信转账");
		accountTitle.setText("微信号");
		accountInput.setHint("请填写微信号");
		accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
		
		String name = AppPreferences.getString(this, "_recycle_payment_info_name_13");
		String account = AppPreferences.getString(this, "_recycle_payment_info_account_13");
		String phone = AppPreferences.getString(this, "_recycle_payment_info_phone_13");
		accountInput.setText(account);
		nameInput.setText(name);
		phoneInput.setText(phone);
	}
	
}
