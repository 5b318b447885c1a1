/*
 * Shows one quick entry as an icon, a title and a red-dot tips badge keyed by the entry's command.
 * bind fills the view, and reset clears the badge key before QuickContainer pools it. A tap runs
 * the entry's command, reports two click events and starts ClickTrackTask, which sends the click
 * to the server for a logged-in user and, on success, refreshes the tips for the badge's key.
 */
package com.bralazo.quickentry;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.bralazo.cart.TipsManager;
import com.bralazo.cart.TipsView;
import com.bralazo.message.CommandUtil;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class QuickItemView extends FrameLayout implements View.OnClickListener {
	private QuickEntry entry;
	private TextView title;
	private ImageView icon;
	private TipsView tips;


	public QuickItemView(Context context) {
		this(context, null);
	}

	public QuickItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuickItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	private void setupView(Context context) {
		inflate(context, R.layout.quick_item_view, this);
		title = (TextView) findViewById(R.id.title);
		tips = (TipsView) findViewById(R.id.tips);
		icon = (ImageView) findViewById(R.id.image);
		tips.setTipsType(TipsView.TipsType.RED_DOT);
		setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Taps before the first bind do nothing.
		if (entry == null)
			return;

		CommandUtil.executeCommand(getContext(), entry.command, entry.title);
		// The first report records whether the red dot was showing at tap time; the second records
		// whether a user session exists.
		EventReporter.reportQuickEntryClickReddoc(getContext(), entry.title, entry.command, tips.getVisibility() == VISIBLE);
		Credentials session = UserManager.getSession(getContext());
		EventReporter.reportQuickEntryClickLogin(getContext(), entry.title, session != null);

		new ClickTrackTask(getContext(), entry.command).execute();
	}

	public void bind(QuickEntry entry) {
		this.entry = entry;
		ImageLoader.loadHolderAvatar(getContext(), icon, entry.icon);
		title.setText(entry.title);
		tips.setTipsKey(entry.command);
	}

	public void reset() {
		tips.setTipsKey(null);
	}


	/**
	 * request runs on a background thread and onResult back on the UI thread, as AsyncTask
	 * arranges.
	 */
	private class ClickTrackTask extends AsyncTask<Void, Void, ApiService.ApiResult> {
		private Context context;
		private String command;

		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			return request(params);
		}

		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			onResult(result);
		}

		public ClickTrackTask(Context context, String command) {
			this.context = context;
			this.command = command;
		}

		/**
		 * Returns null when there is no context or no session, so nothing is sent for a logged-out
		 * user.
		 */
		protected ApiService.ApiResult request(Void... params) {
			ApiService.ApiResult apiResult = null;
			if (context != null) {
				Credentials session = UserManager.getSession(context);
				if (session != null) {
					apiResult = ApiService.trackTip(session.getUser(), session.getToken(), command);
				}
			}
			return apiResult;
		}

		/**
		 * Refreshes the tips only when a result came back and reports success; the key is read
		 * from the badge at the time the result arrives.
		 */
		protected void onResult(ApiService.ApiResult result) {
			if (result != null && result.isSuccess() && tips != null) {
				TipsManager.getInstance().refreshTips(tips.getTipsKey());
			}
		}
	}
}
