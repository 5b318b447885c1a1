/*
 * Keeps badge ("tips") views in sync with counts from several sources, each identified by a string
 * key. Views register under a key. Refresh requests, new count JSON and new alias JSON are queued
 * as messages to one background HandlerThread, where values are fetched or parsed, and showTips
 * then posts the view updates through UiUtils.post. Eight keys have their own refresh method,
 * which reads preferences, user info or the network. Any other key is looked up in a count map,
 * either directly or through an alias map that points it at another key's count. The single
 * instance also observes UserManager and refreshes the "cart" key on every notification.
 */
package com.bralazo.cart;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.api.model.Credentials;
import com.api.model.CreditGroup;
import com.api.model.CreditItem;
import com.api.model.CategoryPage;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.api.net.ApiService;
import com.api.net.NotificationApi;
import com.api.net.UserInfoManager;
import com.bralazo.message.CommandUtil;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class TipsManager implements TipsView.OnSelectListener,Observer{
	
	/**
	 * The one instance is built when the class loads, so the worker thread starts and the
	 * UserManager observer is added at that moment.
	 */
	private static final TipsManager instance = new TipsManager();
	
	/**
	 * Set once the persisted count and alias JSON have been loaded; the first refresh of a key
	 * without its own refresh method does that load.
	 */
	private boolean initialized;
	
	public static interface TipsTextSource {
		public String getText();
	}
	
	// what: 1 = refresh one key, 2 = new counts json, 3 = new aliases json
	private class TipsHandler extends Handler{
		
		public TipsHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Runs on the worker thread, so blocking work such as the coupon request in refreshPackets
		 * stays here. A TipsTextSource registered for the key takes precedence over the key's
		 * refresh method. New counts repaint both counted and aliased keys, while new aliases
		 * repaint only aliased keys.
		 */
		@Override
		public void handleMessage(Message msg) {
			Object data = msg.obj;
			if(msg.what == 1){
				if(data instanceof String){
					String key = (String)data;
					TipsTextSource source = textSources.get(key);
					if(source != null){
						String text = source.getText();
						showTips(key, text);
					}else{
						refreshKey(key);
					}
				}
			}else if(msg.what == 2){
				if(data instanceof String){
					String text = (String)data;
					parseCounts(text);
					refreshAll();
				}
			}else if(msg.what == 3){
				if(data instanceof String){
					String text = (String)data;
					parseAliases(text);
					refreshAliases();
				}
			}
		}
	}
	
	/**
	 * Application context from the last registered view or from initWith; every refresh method
	 * does nothing while it is null.
	 */
	private Context context;
	private TipsHandler handler;
	/**
	 * Views per tips key, indexed by hashCode so unregister finds the same slot; weak references
	 * let a view be collected without unregister, and showTips prunes the cleared ones.
	 */
	private Map<String,SparseArray<WeakReference<TipsView>>> viewsByKey = new HashMap<String,SparseArray<WeakReference<TipsView>>>();
	private Map<String, TipsTextSource> textSources = new HashMap<String, TipsManager.TipsTextSource>();
	/**
	 * Counts by key, from updateCounts JSON or the persisted value; a key shows its number only
	 * when it is above zero.
	 */
	private Map<String,Integer> counts = new HashMap<String, Integer>();
	/**
	 * Maps a key to another key in counts whose number it shows, used for keys that have no count
	 * of their own.
	 */
	private Map<String,String> aliases = new HashMap<String, String>();
	
	public static TipsManager getInstance(){
		return instance;
	}
	
	/**
	 * The thread is started before its Looper is taken, because getLooper returns null for a
	 * thread that has not been started.
	 */
	private TipsManager(){
		HandlerThread thread = new HandlerThread("tips work thread");
		thread.start();
		
		handler = new TipsHandler(thread.getLooper());
		UserManager.getInstance().addObserver(this);
	}
	
	/**
	 * Attaches the view under its tips key and queues a refresh, so a new view gets its badge
	 * without waiting for the next update; a view with an empty key only gets the listener and the
	 * context.
	 */
	public void register(TipsView view){
		if(view != null){
			view.setOnSelectListener(this);
			context = view.getContext().getApplicationContext();
			
			String key = view.getTipsKey();
			if(!TextUtils.isEmpty(key)){
				SparseArray<WeakReference<TipsView>> views = viewsByKey.get(key);
				if(views == null){
					views = new SparseArray<WeakReference<TipsView>>();
					viewsByKey.put(key, views);
				}
				views.put(view.hashCode(), new WeakReference<TipsView>(view));
				refreshTips(key);
			}
		}
	}

	public void unregister(TipsView view){
		if(view != null){
			view.setOnSelectListener(null);
			String key = view.getTipsKey();
			if(!TextUtils.isEmpty(key)){
				SparseArray<WeakReference<TipsView>> views = viewsByKey.get(key);
				if(views != null){
					views.remove(view.hashCode());
				}
			}
		}
	}
	
	/**
	 * The refresh is queued rather than run here, so it runs in order with count and alias updates
	 * on the worker thread and the caller returns at once.
	 */
	public void refreshTips(String key){
		Message message = handler.obtainMessage();
		message.obj = key;
		message.what = 1;
		handler.sendMessage(message);
	}
	
	/**
	 * Null or empty text hides every view for the key and any other text shows it; the "win" key
	 * always shows a fixed label instead of the given text.
	 */
	public void showTips(final String key,final String text){
		UiUtils.post(new Runnable() {
			
			@Override
			public void run() {
				SparseArray<WeakReference<TipsView>> views = viewsByKey.get(key);
				if(views != null){
					// Keys of cleared references are collected and removed after the loop, because
					// removing inside it would shift the indices that valueAt walks.
					List<Integer> drops = new ArrayList<Integer>();
					for(int idx = 0;idx < views.size();idx++){
						WeakReference<TipsView> ref = views.valueAt(idx);
						TipsView v = ref.get();
						if(v != null){
							if(TextUtils.isEmpty(text)){
								v.setVisibility(View.GONE);
							}else{
								v.setVisibility(View.VISIBLE);
								if(TextUtils.equals("win", key)){
									v.setTipsValue("中奖啦");
								}else if(TextUtils.equals("sign_share", key)){
									v.setTipsValue(text);
									
								}else{
									v.setTipsValue(text);
								}
							}
						}else
							drops.add(Integer.valueOf(views.keyAt(idx)));
					}
					// forget views that have been garbage collected
					for(Integer id : drops)
						views.remove(id);
				}
			}
		});
	}

	
	/**
	 * Named keys go to their own refresh method. For any other key, the first call loads the
	 * persisted JSON and repaints everything, including this key. Later calls use the key's count,
	 * or else its alias target's count. Example: aliases {"order":"paid"} and counts {"paid":3}
	 * make "order" show "3"; a count of 0 hides it; a key with neither leaves its views untouched.
	 */
	private void refreshKey(String key) {
		
		if("cart".equals(key))
			refreshCart();
		else if("packets".equals(key))
			refreshPackets();
		else if("discover".equals(key))
			refreshDiscover();
		else if("rebate_notice".equals(key))
			refreshRebateNotice();
		else if("remote_tips".equals(key))
			refreshRemoteTips();
		else if("integration".equals(key))
			refreshIntegration();
		else if("sign_share".equals(key))
			refreshSignShare();
		else if("my_message".equals(key))
			refreshMyMessage();
		else if(context != null){
			if(!initialized){
				parseCounts(AppPreferences.getTipsValue(context));
				parseAliases(AppPreferences.getTipsKey(context));
				initialized = true;
				refreshAll();
			}else{
				Integer count = counts.get(key);
				if(count == null){
					String alias = aliases.get(key);
					if(alias != null)
						count = counts.get(alias);
				}
				if(count != null){
					if(count.intValue() > 0){
						showTips(key,String.valueOf(count));
					}else
						showTips(key,null);
				}
			}
		}
	}

	/**
	 * Formats the unread badge count with the theme colour as hex; a count of zero or less hides
	 * the view.
	 */
	private void refreshMyMessage() {
		if(context != null){
			NotificationApi manager = NotificationApi.getInstance();
			int count = manager.getBadgeFlag(context);
			String text = null;
			if(count > 0)
				text = String.format(context.getResources().getString(R.string.happy_buy_my_unread_message_text), 
						count,ThemeManager.getInstance().getTheme().getThemeColorHex());
			showTips("my_message", text);
		}
	}

	private void refreshAll() {
		refreshCounts();
		refreshAliases();
	}

	/**
	 * Shows a fixed label while user info holds an enabled unsigned-day item, and hides it
	 * otherwise; with no user info loaded, the views are left as they are.
	 */
	private void refreshSignShare() {
		if(context != null){
			UserInfoManager info = UserInfoManager.getInstance();
			CategoryPage pager = info.getUserInfo();
			if(pager != null){
				CreditItem item = findUnsignedDay(pager);
				if(item != null && item.enabled )
					showTips("sign_share", "未签到");
				else
					showTips("sign_share", null);
			}
		}
	}
	
	
	/**
	 * Returns the first item, in group then item order, that isUnsignedDay accepts, or null;
	 * groups with null items are skipped.
	 */
	public CreditItem findUnsignedDay(CategoryPage pager) {
		CreditItem result = null;
		
		if(pager != null && pager.categories != null){
			for(CreditGroup group : pager.categories){
				if(group.items != null){
					for(CreditItem item : group.items){
						if(isUnsignedDay(item)){
							result = item;
							break;
						}
					}
				}
				// The inner break only leaves the item loop, so this check also stops the group
				// loop.
				if(result != null)
					break;
			}
		}
		return result;
	}

	/**
	 * True only when the command splits into at least two parts, the first "11" and the second
	 * equal to CommandUtil.dailyAttendanceUrl; a null item or a shorter split gives false.
	 */
	public boolean isUnsignedDay(CreditItem item) {
		boolean result = false;
		if(item != null){
			String body = item.command;
			String[] parts = CommandUtil.splitCommand(body);
			if(parts != null && parts.length >= 2){
				if("11".equals(parts[0])){
					if(CommandUtil.dailyAttendanceUrl.equals(parts[1])){
						result = true;
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * Unlike sign_share, missing user info hides the view here; otherwise pager.total is formatted
	 * with the theme colour hex.
	 */
	private void refreshIntegration() {
		if(context != null){
			UserInfoManager infos = UserInfoManager.getInstance();
			CategoryPage pager = infos.getUserInfo();
			if(pager != null){
				String text = String.format(context.getResources().getString(R.string.happy_buy_my_integration_format), pager.total,ThemeManager.getInstance().getTheme().getThemeColorHex());
				showTips("integration", text);
			}else
				showTips("integration", null);
		}
	}

	/**
	 * Only asks ApiClient to refresh; no view is updated here.
	 */
	private void refreshRemoteTips() {
		if(context != null){
			ApiClient client = ApiClient.getInstance();
			client.refreshTips(context);
		}
	}

	/**
	 * Reads the count from AppPreferences; above zero it is shown, otherwise the view is hidden.
	 */
	private void refreshRebateNotice() {
		if(context != null){
			int count = AppPreferences.getRebateNotice(context);
			if(count > 0){
				showTips("rebate_notice", String.valueOf(count));
			}else
				showTips("rebate_notice", null);
		}
	}

	private void refreshDiscover() {
		if(context != null){
			int discover = AppPreferences.getDiscoveryTips(context);
			if(discover > 0){
				showTips("discover", String.valueOf(discover));
			}else
				showTips("discover", null);
		}
	}

	/**
	 * Only asks CartDataManager to refresh; no view is updated here.
	 */
	private void refreshCart() {
		if(context != null){
			CartDataManager manager = CartDataManager.getInstance();
			manager.refresh(context, 0L, false);
		}
	}

	/**
	 * With no session, or an empty user or token, the view is hidden. Otherwise getMyCoupons fills
	 * pager (status set to FLAG_1 first) before totalCount is read, and a total above zero is
	 * formatted with the theme colour hex.
	 */
	private void refreshPackets() {
		if(context != null){
			Credentials credentials = UserManager.getSession(context);
			String text = null;
			if(credentials == null){
				showTips("packets", text);
				return;
			}
			String user = credentials.getUser();
			String token = credentials.getToken();
			
			if(TextUtils.isEmpty(user) || TextUtils.isEmpty(token)){
				showTips("packets", text);
				return;
			}
			
			ApiService.PagedResult pager = new ApiService.PagedResult();
			pager.status = ApiService.FLAG_1;
			
			ApiService.getMyCoupons(user, token, pager);
			if(pager.totalCount > 0){
				text = String.format(context.getResources().getString(R.string.happy_buy_packets_tips_format), pager.totalCount,ThemeManager.getInstance().getTheme().getThemeColorHex());
			}
			showTips("packets", text);
		}
	}
	

	
	@Override
	public void onSelect(TipsView tipsView, boolean selected) {
		
	}
	
	/**
	 * Needs a non-null context; stores its application context and queues the remote_tips refresh.
	 */
	public void initWith(Context context){
		this.context = context.getApplicationContext();
		refreshTips("remote_tips");
	}

	/**
	 * Hands the JSON to the worker thread, where it is merged into counts and every counted and
	 * aliased key is repainted.
	 */
	public void updateCounts(String json){
		Message message = handler.obtainMessage();
		message.what = 2;
		message.obj = json;
		handler.sendMessage(message);
	}
	
	public void updateAliases(String json) {
		Message message = handler.obtainMessage();
		message.what = 3;
		message.obj = json;
		handler.sendMessage(message);
	}

	/**
	 * An empty string hides every aliased key and clears the map. Otherwise entries are merged,
	 * overwriting equal keys and keeping keys absent from the JSON. Malformed JSON throws in the
	 * JSONObject constructor before any entry changes, and is only printed.
	 */
	private void parseAliases(String json){
		try{
			if(TextUtils.isEmpty(json)){
				for(String key : aliases.keySet())
					showTips(key,null);
				aliases.clear();
			}else{
				JSONObject object = new JSONObject(json);
				Iterator<String> keys = object.keys();
				while(keys.hasNext()){
					String key = keys.next();
					String value = object.optString(key);
					aliases.put(key, value);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the same merge rules as parseAliases, but optInt stores 0 for a non-numeric value,
	 * which hides that key. The empty case also hides aliases whose target has a count, so it must
	 * check containsKey before counts.clear().
	 */
	private void parseCounts(String json){
		try{
			if(TextUtils.isEmpty(json)){
				for(String key : counts.keySet()){
					showTips(key,null);
				}
				for(Map.Entry<String,String> entry : aliases.entrySet()){
					if(counts.containsKey(entry.getValue()))
						showTips(entry.getKey(),null);
				}
				counts.clear();
			}else{
				JSONObject object = new JSONObject(json);
				Iterator<String> keys = object.keys();
				while(keys.hasNext()){
					String key = keys.next();
					int count = object.optInt(key);
					counts.put(key, Integer.valueOf(count));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void refreshCounts(){
		for(Map.Entry<String,Integer> entry : this.counts.entrySet()){
			String key = entry.getKey();
			Integer value = entry.getValue();
			
			if(value.intValue() > 0){
				showTips(key,String.valueOf(value));
			}else
				showTips(key, null);
		}
	}
	
	/**
	 * Aliases whose target has no count are skipped, so their views keep what they show.
	 */
	public void refreshAliases(){
		for(Map.Entry<String,String> entry : this.aliases.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			
			Integer count = this.counts.get(value);
			if(count != null){
				if(count.intValue() > 0){
					showTips(key,String.valueOf(count));
				}else
					showTips(key, null);
			}
		}
	}

	/**
	 * Called for every UserManager notification, whatever the data, and only queues a cart
	 * refresh.
	 */
	@Override
	public void update(Observable observable, Object data) {
		refreshTips("cart");
	}

}
