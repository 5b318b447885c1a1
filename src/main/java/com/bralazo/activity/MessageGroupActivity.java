/*
 * Shows three fixed message groups (win, activity and system), each with an unread badge, its
 * first message's title and that message's time. MessageLoadTask loads messages through
 * NotificationApi.loadMessages off the main thread and drops duplicates. classifyMessages then
 * sorts them, splits them into three lists and rewrites the matching GroupItem that the adapter
 * displays. Pull-down fetches remote notifications, processes them and starts another
 * MessageLoadTask. Tapping a group opens MessageActivity with that group's list and reloads when
 * the result 65282 comes back. Click positions 1 to 3 map to group indices 0 to 2, so initGroups,
 * the click mapping and classifyMessages must stay in the same order.
 */
package com.bralazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.api.message.MessageIdComparator;
import com.api.model.GroupItem;
import com.api.model.Message;
import com.api.net.NotificationApi;
import com.crash.report.ErrorReporter;
import com.bralazo.util.Logger;
import com.bralazo.view.adapter.MessageGroupAdapter;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MessageGroupActivity extends Activity {

	private PullToRefreshListView listView;
	private MessageGroupAdapter adapter;
	private ArrayList<GroupItem> groups;
	private List<Message> allMessages;
	/**
	 * These three lists are rebuilt on every load and stay null until the first load finishes. A
	 * tap before then passes no list to MessageActivity.
	 */
	private ArrayList<Message> winMessages;
	private ArrayList<Message> activityMessages;
	private ArrayList<Message> systemMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_group_activity_layout);
		initGroups();
		initListView();
		loadMessages();
	}

	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		adapter = new MessageGroupAdapter(this, groups);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				fetchRemoteMessages();
				// The spinner stops right after the fetch starts, not when its callback arrives.
				listView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up has nothing to load and only ends the gesture.
				listView.onRefreshComplete();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MessageGroupActivity.this, MessageActivity.class);
				// positions start at 1 because of the pull-to-refresh header
				if (position == 1) {
					intent.putParcelableArrayListExtra("messageList", winMessages);
					intent.putExtra("type", 2);
					intent.putExtra("title", getString(R.string.happy_buy_notification_win_text));
					// The badge is blanked before opening. The next classifyMessages writes a
					// number again only if the group has messages.
					groups.get(0).count = "";
				} else if (position == 2) {
					intent.putParcelableArrayListExtra("messageList", activityMessages);
					intent.putExtra("type", 1);
					intent.putExtra("title", getString(R.string.happy_buy_notification_activity_text));
					groups.get(1).count = "";
				} else if (position == 3) {
					intent.putParcelableArrayListExtra("messageList", systemMessages);
					intent.putExtra("type", 0);
					intent.putExtra("title", getString(R.string.happy_buy_notification_system_text));
					groups.get(2).count = "";
				}
				adapter.notifyDataSetChanged();
				// The request code 65281 is matched in onActivityResult.
				startActivityForResult(intent, 65281);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// reload when the message screen reports a change
		if (requestCode == 65281 && resultCode == 65282) {
			loadMessages();
		}
		Logger.debugFormat("MessageGroupActivity", "REQUEST CODE: %s, result code: %s", requestCode, resultCode);
	}

	private void initGroups() {
		groups = new ArrayList<GroupItem>();
		// Insertion order fixes the indices: 0 win, 1 activity, 2 system. classifyMessages writes
		// the same placeholder text to a group's title when that group is empty.
		groups.add(new GroupItem(getString(R.string.happy_buy_notification_win_text), R.drawable.ic_winning, "0", "", "\u6682\u65e0\u6d88\u606f"));
		groups.add(new GroupItem(getString(R.string.happy_buy_notification_activity_text), R.drawable.ic_activity, "0", "", "\u6682\u65e0\u6d88\u606f"));
		groups.add(new GroupItem(getString(R.string.happy_buy_notification_system_text), R.drawable.ic_announcement, "0", "", "\u6682\u65e0\u6d88\u606f"));
	}

	private void loadMessages() {
		// A new task starts without cancelling earlier ones. Each task rewrites groups, so the
		// last one to finish decides what is shown.
		new MessageLoadTask().execute();
	}

	private class MessageLoadTask extends AsyncTask<Void, Void, List<Message>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<Message> doInBackground(Void... params) {
			return fetchMessages(params);
		}

		@Override
		protected void onPostExecute(List<Message> result) {
			showMessages(result);
		}

		protected List<Message> fetchMessages(Void... params) {
			return NotificationApi.getInstance().loadMessages(MessageGroupActivity.this);
		}

		protected void showMessages(List<Message> result) {
			if (result != null) {
				if (allMessages == null)
					allMessages = new ArrayList<Message>();
				allMessages = result;
				// Duplicates are dropped before classifying, so they are not counted twice in the
				// unread badges.
				allMessages = removeDuplicates(allMessages);
				if (adapter != null) {
					// Groups are classified only once the adapter exists, because that adapter
					// displays the groups list being rewritten.
					classifyMessages(allMessages);
					adapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
		}
	}

	private void fetchRemoteMessages() {
		NotificationApi.NotificationCallback callback = new NotificationApi.NotificationCallback() {

			@Override
			public void onSuccess(JSONObject json) {
				// The raw reply is sent to ErrorReporter before it is parsed.
				ErrorReporter.report(json.toString());
				List<Message> list = Message.parseList(MessageGroupActivity.this, json);
				Message.processList(MessageGroupActivity.this, list);
				// The screen refreshes by reloading through loadMessages rather than from the
				// parsed list directly.
				new MessageLoadTask().execute();
			}

			@Override
			public void onFailure(Exception e) {
			}
		};
		NotificationApi.getInstance().fetchNotifications(this, callback);
	}

	private void classifyMessages(List<Message> messages) {
		winMessages = new ArrayList<Message>();
		activityMessages = new ArrayList<Message>();
		systemMessages = new ArrayList<Message>();
		// Sorting happens before the split, so element 0 of each group list is whichever message
		// MessageIdComparator puts first. That message supplies the group's title and time.
		Collections.sort(messages, new MessageIdComparator());
		int systemUnreadCount = 0;
		int activityUnreadCount = 0;
		int winUnreadCount = 0;
		// notify type 2: win, 1: activity, 0: system
		for (Message msg : messages) {
			// Messages whose notifyType is not 0, 1 or 2 go into no group and are not counted.
			if (msg.notifyType == 2) {
				winMessages.add(msg);
				if (msg.readFlag == 0)
					winUnreadCount++;
			} else if (msg.notifyType == 1) {
				activityMessages.add(msg);
				if (msg.readFlag == 0)
					activityUnreadCount++;
			} else if (msg.notifyType == 0) {
				systemMessages.add(msg);
				if (msg.readFlag == 0)
					systemUnreadCount++;
			}
		}
		if (winMessages.size() > 0) {
			// For example, 12 unread messages show "9+", 3 show "3", and a group whose messages
			// are all read shows "0". An empty group keeps its old count; only its title and time
			// are reset.
			if (winUnreadCount > 9)
				groups.get(0).count = "9+";
			else
				groups.get(0).count = String.valueOf(winUnreadCount);
			groups.get(0).title = winMessages.get(0).title;
			groups.get(0).time = winMessages.get(0).createdAt;
		} else {
			groups.get(0).title = "\u6682\u65e0\u6d88\u606f";
			groups.get(0).time = "";
		}
		if (activityMessages.size() > 0) {
			if (activityUnreadCount > 9)
				groups.get(1).count = "9+";
			else
				groups.get(1).count = String.valueOf(activityUnreadCount);
			groups.get(1).title = activityMessages.get(0).title;
			groups.get(1).time = activityMessages.get(0).createdAt;
		} else {
			groups.get(1).title = "\u6682\u65e0\u6d88\u606f";
			groups.get(1).time = "";
		}
		if (systemMessages.size() > 0) {
			if (systemUnreadCount > 9)
				groups.get(2).count = "9+";
			else
				groups.get(2).count = String.valueOf(systemUnreadCount);
			groups.get(2).title = systemMessages.get(0).title;
			groups.get(2).time = systemMessages.get(0).createdAt;
		} else {
			groups.get(2).title = "\u6682\u65e0\u6d88\u606f";
			groups.get(2).time = "";
		}

	}

	private List<Message> removeDuplicates(List<Message> messages) {
		// The first occurrence of each id and notifyType pair is kept, in the original order. For
		// example, [id 5 type 2, id 5 type 2, id 5 type 1] yields two messages. Lists with zero or
		// one item come back as the same object.
		if (messages != null && messages.size() > 1) {
			List<Message> result = new ArrayList<Message>();
			for (Message msg : messages) {
				boolean newer = true;
				for (Message dup : result) {
					if (msg.id == dup.id && msg.notifyType == dup.notifyType) {
						newer = false;
						break;
					}
				}
				if (newer)
					result.add(msg);
			}
			return result;
		} else
			return messages;
	}

}
