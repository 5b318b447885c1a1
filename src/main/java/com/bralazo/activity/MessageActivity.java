/*
 * Shows one category of messages passed in as a parcelable list, with a list mode and a detail
 * mode in the same layout, switched by detailShown. Tapping a message opens its detail and marks
 * it read, both in memory and through MessageDao. A long press deletes one message. The title
 * bar's right action clears every message of the Intent's type. Each of these sets resultCode to
 * 65282, which is returned through setResult when the user leaves by the back key or the left
 * title button, so the caller can reload.
 */
package com.bralazo.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.api.message.MessageDao;
import com.api.model.Message;
import com.api.model.UserManager;
import com.api.net.NotificationApi;
import com.bralazo.util.EventReporter;
import com.bralazo.view.CustomDialog;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.TitleBar;
import com.bralazo.view.adapter.MessageAdapter;
import com.millionaire.happybuy.R;

import java.util.List;

public class MessageActivity extends FragmentActivity {

	private ListView listView;
	private MessageAdapter adapter;
	private List<Message> messages;
	private ExceptionView emptyView;
	private ScrollView detailLayout;
	private TextView detailTitle;
	private TextView detailTime;
	private TextView detailContent;
	private TitleBar titleBar;
	/**
	 * resultCode starts at 0 and becomes 65282 once anything is read or deleted. type selects the
	 * category that deleteByType clears.
	 */
	private int resultCode, type;
	private boolean detailShown = false;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity_layout);
		// Several callbacks below check messages for null because this extra may be absent.
		messages = getIntent().getParcelableArrayListExtra("messageList");
		type = getIntent().getIntExtra("type", 0);
		title = getIntent().getStringExtra("title");
		initTitleBar(title);
		initListView();
		emptyView.showException();
	}

	private void initTitleBar(String title) {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(title).setRightText(R.string.happy_buy_clear_my_message_clear_text).setRightVisible(View.VISIBLE).setOnLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In detail mode the left button returns to the list instead of leaving. The right
				// action comes back only if messages remain.
				if (detailShown) {
					detailLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					if (messages != null && !messages.isEmpty())
						titleBar.setRightVisible(View.VISIBLE);
					else
						titleBar.setRightVisible(View.GONE);
					// This branch runs only while detailShown is true, so the expression sets it
					// to false.
					detailShown = !detailShown ? true : false;
				} else {
					setResult(resultCode);
					finish();
				}
			}
		}).setOnRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showClearDialog();
			}

		});
		// The clear action starts hidden when there is nothing to clear.
		if (messages == null || messages.isEmpty())
			titleBar.setRightVisible(View.GONE);
	}

	private void showClearDialog() {
		final CustomDialog dialog = new CustomDialog(this);
		// The confirmation text is formatted with this category's title.
		dialog.setMessage(getString(R.string.happy_buy_clear_my_message_text, title));
		dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_ok);
		dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
		dialog.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// tells the group screen that the messages changed
				resultCode = 65282;
				// Every stored message of this category is removed first. Then the in-memory list
				// is emptied and the adapter is told to redraw.
				MessageDao.getInstance().deleteByType(MessageActivity.this, type);
				if (messages != null)
					messages.clear();
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				if (messages != null && !messages.isEmpty())
					titleBar.setRightVisible(View.VISIBLE);
				else
					titleBar.setRightVisible(View.GONE);
			}
		});
		dialog.setRightListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the screen even in detail mode, returning the same result code as the left
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(resultCode);
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	private void initListView() {
		// The empty view must be looked up before setEmptyView below uses it.
		initEmptyView();
		listView = (ListView) findViewById(R.id.list_view);
		adapter = new MessageAdapter(this, messages);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				resultCode = 65282;
				detailLayout.setVisibility(View.VISIBLE);
				// The clear action is hidden while a single message's detail is shown.
				titleBar.setRightVisible(View.GONE);
				Message msg = messages.get(position);
				// The flag is set in memory before notifyDataSetChanged, so the row redraws as
				// read. markAsRead then stores the change.
				msg.readFlag = 1;
				detailTitle.setText(msg.title);
				detailTitle.setGravity(Gravity.CENTER);
				detailTitle.setVisibility(View.VISIBLE);
				detailTime.setText(msg.createdAt);
				detailTime.setGravity(Gravity.CENTER);
				detailTime.setVisibility(View.VISIBLE);
				detailContent.setText(msg.content);
				detailContent.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				detailShown = true;
				adapter.notifyDataSetChanged();
				MessageDao.getInstance().markAsRead(MessageActivity.this, msg);
				EventReporter.reportBellMessageItemClick(MessageActivity.this, msg.title, msg.command);
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no tap is delivered for it.
				showDeleteDialog(position);
				return true;
			}
		});
		listView.setEmptyView(emptyView);

		detailLayout = (ScrollView) findViewById(R.id.detail_layout);
		// Detail mode starts hidden; only a tap on a message shows it.
		detailLayout.setVisibility(View.GONE);
		detailTitle = (TextView) findViewById(R.id.detail_title);
		detailTime = (TextView) findViewById(R.id.detail_time);
		detailContent = (TextView) findViewById(R.id.detail_content);
	}

	private void initEmptyView() {
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {

			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_message_group_empty_title);
				emptyView.setButtonVisibility(View.GONE);
				emptyView.setImageView(R.drawable.empty_message);
			}

			@Override
			public void onReloadClick() {
			}

			@Override
			public void onEmptyClick() {
			}
		});
	}

	protected void showDeleteDialog(final int position) {
		// The message is captured now, so its id is still known after it is removed from the list.
		final Message msg = messages.get(position);
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setMessage(getString(R.string.happy_buy_delete_message_text));
		dialog.setLeftButtonText(com.easemob.easeui.R.string.happy_buy_ok);
		dialog.setRightButtonText(com.easemob.easeui.R.string.happy_buy_cancel);
		dialog.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resultCode = 65282;
				// The row at the position captured when the dialog opened is removed. It is then
				// deleted from MessageDao by id and removed through NotificationApi for the
				// current session.
				messages.remove(position);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				MessageDao.getInstance().deleteById(MessageActivity.this, msg.id);
				NotificationApi.getInstance()
						.removeNotification(MessageActivity.this, UserManager.getSession(MessageActivity.this), msg.id);
				dialog.dismiss();
				// The clear action stays visible only while messages remain.
				if (messages != null && !messages.isEmpty())
					titleBar.setRightVisible(View.VISIBLE);
				else
					titleBar.setRightVisible(View.GONE);
			}
		});
		dialog.setRightListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
