/*
 * Builds a settings screen from a list of row descriptors that is filled once and then turned into
 * views inside a vertical layout. Each row view takes its type constant as its id, so one click
 * handler can pick the action by id. After the action, the handler reports the click using the
 * descriptor stored as the view's tag. A separate logout button is re-synced with the session on
 * every resume. Logging out goes through a confirmation dialog and, on success, opens login and
 * closes this screen.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.update.UpdateService;
import com.bralazo.view.CustomDialog;
import com.millionaire.happybuy.R;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ShareHelper;
import com.bralazo.util.StatsTracker;
import com.bralazo.util.WebUrls;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Used as the page name for the start and end tracking calls in onResume and onPause.
	 */
	private static final String logTag = SettingActivity.class.getSimpleName();

	private LinearLayout contentLayout;
	private Button logoutButton;
	
	/**
	 * Set only by updateLogoutButton from the current session; the button's click handler shows
	 * the logout dialog only while this is false.
	 */
	private boolean loggedOut = false;


	/**
	 * Filled only while empty, so running setupContent again does not duplicate rows. Content rows
	 * are separated by thin dividers, with none before the first row or after the last.
	 */
	final List<SettingItem> items = new ArrayList<SettingItem>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		

		setupContent();
		initLogoutButton();

	}

	/**
	 * Uses two SettingItem forms: the int form resolves resource ids, with zero meaning absent,
	 * and the object form takes text that is built here. In the version row, getVersionText can
	 * return null, and then that row shows no subtitle.
	 */
	private void initItems() {

		AppPreferences.isLuckyNotifyEnabled(this);
		// One drawable instance is shared by the four rows built with the object constructor.
		Drawable arrow = getResources().getDrawable(R.drawable.icon_arrow_right_default);

		// The argument order is type, icon, title, subtitle, arrow. The zeros leave the icon and
		// subtitle null, so addItemView hides those views for this row.
		items.add(new SettingItem(TYPE_ABOUT_US, 0, R.string.happy_buy_about_us_subtitle, 0, R.drawable.icon_arrow_right_default));

		items.add(new SettingItem(TYPE_DIVIDER_THIN));
		items.add(new SettingItem(TYPE_NEW_GUIDE, 0, R.string.happy_buy_new_user_guide, 0, R.drawable.icon_arrow_right_default));
		
		items.add(new SettingItem(TYPE_DIVIDER_THIN));

		items.add(new SettingItem(TYPE_QUESTIONS, null, getResources().getString(R.string.happy_buy_questions), null, arrow));

		items.add(new SettingItem(TYPE_DIVIDER_THIN));
		items.add(new SettingItem(TYPE_FEED_BACK, null, getResources()
				.getString(R.string.happy_buy_email_adress_title), null, arrow));

		items.add(new SettingItem(TYPE_DIVIDER_THIN));
		items.add(new SettingItem(TYPE_SHARE_APP, 0, R.string.happy_buy_share_app, 0, R.drawable.icon_arrow_right_default));

		items.add(new SettingItem(TYPE_DIVIDER_THIN));
		items.add(new SettingItem(TYPE_VERSION_LOG, null, getResources()
				.getString(R.string.happy_buy_check_update), getVersionText(), arrow));

		items.add(new SettingItem(TYPE_DIVIDER_THIN));
		items.add(new SettingItem(TYPE_USER_PROTOCOL, 0, R.string.happy_buy_user_protocol_title, 0, R.drawable.icon_arrow_right_default));

		items.add(new SettingItem(TYPE_DIVIDER_THIN));
		items.add(new SettingItem(TYPE_PRIVACY_PROTOCOL, 0, R.string.happy_buy_privacy_protocol, 0, R.drawable.icon_arrow_right_default));

		items.add(new SettingItem(TYPE_DIVIDER_THIN));
		items.add(new SettingItem(TYPE_CONSUMER_PROTECTION, 0, R.string.happy_buy_consumer_protection_description, 0, R.drawable.icon_arrow_right_default));
	}

	
	/**
	 * Sends divider entries to addDivider and every other entry to addItemView, adding views in
	 * list order.
	 */
	private void setupContent() {

		contentLayout = ((LinearLayout) findViewById(R.id.content_view_layout));

		if (items.size() == 0)
			initItems();

		for (SettingItem it : items) {
			if ((it.getType() == TYPE_DIVIDER_THICK) || (it.getType() == TYPE_DIVIDER_THIN))
				addDivider(it, contentLayout);
			else
				addItemView(it, contentLayout);
		}
	}

	/**
	 * Called from the version row click; the two extras are passed to UpdateService, which reads
	 * them.
	 */
	private void startUpdateService() {
		Intent service = new Intent(SettingActivity.this, UpdateService.class);
		service.putExtra("lastModify", false);
		service.putExtra("need_toast", true);
		startService(service);
	}

	/**
	 * Called from onResume and from the logout success callback. The null check covers any call
	 * made before initLogoutButton has found the button. With a session the button reads logout
	 * and is shown; without one it gets the login text and is made invisible.
	 */
	private void updateLogoutButton() {
		if (logoutButton == null) 
			return;
		
		if (UserManager.getSession(this) != null) {
			loggedOut = false;
			logoutButton.setText(R.string.happy_buy_logout);
			logoutButton.setVisibility(View.VISIBLE);
		} else {
			loggedOut = true;
			logoutButton.setText(R.string.happy_buy_login_or_register);
			logoutButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Runs in onCreate, before onResume first calls updateLogoutButton. Colors come from the
	 * current theme of the ThemeManager singleton.
	 */
	private void initLogoutButton() {
		logoutButton = (Button) findViewById(R.id.btn_logout);
		logoutButton.setBackgroundColor(ThemeManager.getInstance().getTheme().getThemeColor());
		logoutButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeTextColor());
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks do nothing while no session was found at the last refresh.
				if (!loggedOut)
					showLogoutDialog();
			}
		});
	}
	
	/**
	 * The left button confirms logout. The right button runs CommandUtil with the command string
	 * "0#", then closes both the dialog and this screen.
	 */
	private void showLogoutDialog() {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(R.string.happy_buy_user_loginout_tips);
		dialog.setLeftButtonText(R.string.happy_buy_user_loginout_tips_yes);
		dialog.setRightButtonText(R.string.happy_buy_user_loginout_tips_no);
		dialog.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// logout only starts the request here; the dialog is dismissed right away without
				// waiting for the result.
				logout();
				dialog.dismiss();
			}
		});
		dialog.setRightListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommandUtil.executeCommand(SettingActivity.this, "0#");
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * On success it records the logout, refreshes the button, opens the login screen and finishes
	 * this activity. On failure nothing happens, so the user stays here with the button unchanged.
	 */
	private void logout() {	
		UserManager.getInstance().logout(this, new com.api.model.UserManager.ResultCallback() {
			
			@Override
			public void onSuccess(ApiService.ApiResult result) {
				StatsTracker.trackLogout();
				updateLogoutButton();
				UserManager.openLoginActivity(SettingActivity.this);
				SettingActivity.this.finish();
			}
			
			@Override
			public void onFail(ApiService.ApiResult result) {
				
			}
		});	
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.trackPageStart(logTag);
		StatsTracker.startSession(this);
		// The session may have changed while this screen was in the background, so the button is
		// re-synced on every resume.
		updateLogoutButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsTracker.trackPageEnd(logTag);
		StatsTracker.endSession(this);
	}

	/**
	 * Joins the version-name prefix string with the package's versionName; for example, a prefix
	 * "v" and versionName "2.1" give "v2.1". Any exception returns null, and a null versionName
	 * gives the text "null" after the prefix.
	 */
	public String getVersionText() {
		String version = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = getString(R.string.happy_buy_version_name) + pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}


	/**
	 * A thin divider is a full-width 0.5 dp line in #e5e5e5, converted with the fractional
	 * dpToPxDouble. A thick divider is 14 dp high in #f8f8f8. Any other type adds nothing.
	 */
	public void addDivider(SettingItem item, LinearLayout layout) {
		View divider = new View(this);
		if (item.getType() == TYPE_DIVIDER_THIN) {
			divider.setBackgroundColor(Color.parseColor("#e5e5e5"));
			layout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtils.dpToPxDouble(0.5)));
		}
		else if (item.getType() == TYPE_DIVIDER_THICK){
			divider.setBackgroundColor(Color.parseColor("#f8f8f8"));
			layout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtils.dpToPx(14)));
		} 
	}
	
	
	/**
	 * Inflates one row, hides each optional part (icon, title, subtitle, arrow) whose value is
	 * null, and then adds the row to the layout. The row's id is its type, which onClick uses to
	 * choose the action, and its tag is the item, which onClick uses for reporting.
	 */
	public void addItemView(SettingItem item, LinearLayout layout) {
		int layoutId = R.layout.settings_list_item_view;
		LayoutInflater factory = LayoutInflater.from(this);
		// Passing false for attachToRoot returns the row itself, so the cast works and the row is
		// added only once, by the addView below.
		LinearLayout view = (LinearLayout) factory.inflate(layoutId, layout, false);
		view.setId(item.getType());

		ImageView icon = (ImageView) view.findViewById(R.id.item_image);
		TextView title = (TextView) view.findViewById(R.id.title_text);
		TextView subtitle = (TextView) view.findViewById(R.id.content_text);
		ImageView arrow = (ImageView) view.findViewById(R.id.function_image);

		if (item.getIcon() != null) {
			icon.setImageDrawable(item.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}

		if (item.getTitle() != null) {
			title.setText(item.getTitle());
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}

		if (item.getSubtitle() != null) {
			subtitle.setVisibility(View.VISIBLE);
			// items of type 7 show a subtitle the user can select and copy
			if (item.getType() == 7) {
				makeSelectable(subtitle);
				subtitle.setText(item.getSubtitle());
			} else {
				subtitle.setText(item.getSubtitle());
			}
		} else {
			subtitle.setVisibility(View.GONE);
		}

		if (item.getArrowIcon() != null) {
			arrow.setImageDrawable(item.getArrowIcon());
			arrow.setVisibility(View.VISIBLE);
		} else {
			arrow.setVisibility(View.GONE);
		}
		
		// For the notification row, the icon is replaced by the on or off switch image, based on
		// the stored flag.
		if(TYPE_PUSH_NOTIFICAION==item.getType()){
			boolean isUsePush =AppPreferences.isLuckyNotifyEnabled(this);
			if(isUsePush){
				icon.setImageDrawable(getResources().getDrawable(R.drawable.settings_switch_on));
			}else{
				icon.setImageDrawable(getResources().getDrawable(R.drawable.settings_switch_off));
			}
		}


		view.setOnClickListener(this);
		layout.addView(view);
		// Set after the row is added; onClick reads this tag only when a click happens, so the
		// order does not matter for clicks.
		view.setTag(item);
	}

	/**
	 * Lets the user long-press the text to select and copy it.
	 */
	private void makeSelectable(final TextView textView) {
		textView.setLongClickable(true);
		textView.setTextIsSelectable(true);
		
	}

	/**
	 * These values are also used as view ids for the rows. Type 1 has a click handler, but
	 * initItems does not create a row for it.
	 */
	final static int TYPE_DIVIDER_THIN = 9;
	final static int TYPE_DIVIDER_THICK = 10;

	final static int TYPE_VERSION_LOG = 6;
	final static int TYPE_PUSH_NOTIFICAION = 1;
	private final static int TYPE_NEW_GUIDE = 3;
	private final static int TYPE_ABOUT_US = 2;
	private final static int TYPE_PRIVACY_PROTOCOL = 12;
	private final static int TYPE_CONSUMER_PROTECTION = 13;
	final static int TYPE_QUESTIONS = 5;
	final static int TYPE_FEED_BACK = 11;

	final static int TYPE_SHARE_APP = 8;

	final static int TYPE_USER_PROTOCOL = 4;

	/**
	 * Picks the action by comparing the view id with the type constants. Whatever branch runs,
	 * including none, any view tagged with a SettingItem is then reported with that item's title.
	 * The logout button has its own listener, so it never reaches this method.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == TYPE_QUESTIONS) {
			WebUrls.openUrl(this, WebUrls.serviceUrl);
		} 
		else if (v.getId() == TYPE_ABOUT_US){
			WebUrls.openUrl(this, WebUrls.aboutHlgUrl);
		}
		else if (v.getId() == TYPE_NEW_GUIDE){
			WebUrls.openUrl(this, WebUrls.guideUrl);
		}
		else if (v.getId() == TYPE_USER_PROTOCOL) {
			WebUrls.openUrl(this, WebUrls.protocolUrl);
		} 
		else if (v.getId() == TYPE_PRIVACY_PROTOCOL) {
			WebUrls.openUrl(this, WebUrls.privacyPolicyUrl);
		} 
		else if (v.getId() == TYPE_CONSUMER_PROTECTION) {
			WebUrls.openUrl(this, WebUrls.consumerProtectionUrl);
		} 
		else if (v.getId() == TYPE_SHARE_APP) {
			ShareHelper.shareText(this, "SettingActivity");
			EventReporter.reportShareClick(this, "SettingActivity");
		} else if (v.getId() == TYPE_VERSION_LOG) {
			startUpdateService();

		} 
		else if (v.getId() == TYPE_PUSH_NOTIFICAION){
			// Stores the opposite of the old flag. The image follows the new value: when b was
			// true, the row now shows the off image.
			boolean b =AppPreferences.isLuckyNotifyEnabled(this);
			AppPreferences.setLuckyNotifyEnabled(this, !b);
			ImageView ivSwitch=(ImageView) v.findViewById(R.id.function_image);
			if(b){
				ivSwitch.setImageDrawable(getResources().getDrawable(R.drawable.settings_switch_off));
			}else{
				ivSwitch.setImageDrawable(getResources().getDrawable(R.drawable.settings_switch_on));
			}
		}else if (v.getId() == TYPE_FEED_BACK) {
			startActivity(new Intent(SettingActivity.this, ContactUsActivity.class));
		} 
		
		Object tag = v.getTag();
		if (tag instanceof SettingItem)
			EventReporter.reportSettingItemClick(this, ((SettingItem) tag).title);
	}
	
	

	/**
	 * Not static, so the int constructor can call the enclosing activity's getResources. Rows
	 * leave icon, title, subtitle or arrow null when absent.
	 */
	public class SettingItem {
		int type;
		Drawable icon;
		String title;
		String subtitle;
		Drawable arrowIcon;

		SettingItem(int type, Drawable icon, String title, String subtitle, Drawable arrowIcon) {
			this.type = type;
			this.icon = icon;
			this.title = title;
			this.subtitle = subtitle;
			this.arrowIcon = arrowIcon;
		}

		/**
		 * A zero id leaves the matching field null instead of looking up a resource.
		 */
		SettingItem(int type, int iconId, int title, int subtitle, int arrowId) {
			this.type = type;
			if (iconId != 0)
				this.icon = getResources().getDrawable(iconId);
			if (title != 0)
				this.title = getResources().getString(title);
			if (subtitle != 0)
				this.subtitle = getResources().getString(subtitle);
			if (arrowId != 0)
				this.arrowIcon = getResources().getDrawable(arrowId);
		}

		/**
		 * Used for divider entries, which carry only a type.
		 */
		SettingItem(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public Drawable getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public Drawable getArrowIcon() {
			return arrowIcon;
		}
	}

}
