/*
 * Keeps the shopping cart as one shared Observable, merging local quantity edits with the server's
 * copy and pushing each merged list to observers and to the "cart" tip count. Public calls queue
 * messages on a private worker thread. RefreshHandler then hops to the UI thread to rebuild the
 * list with RefreshRunnable. That run schedules a FetchTask on the worker thread, which sends the
 * whole cart through editCart and feeds the reply back through handleResult into another
 * RefreshRunnable on the UI thread. The loop repeats while local edits stay unconfirmed, otherwise
 * it settles into a 90-second poll while resumed, and the resetting flag keeps queued work from
 * acting during clearAndRefresh.
 */
package com.bralazo.cart;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.api.model.Credentials;
import com.api.model.PurchaseRecord;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.api.net.ApiService.OrderItem;
import com.bralazo.util.Logger;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class CartDataManager extends Observable {

	private static CartDataManager instance = new CartDataManager();

	/**
	 * Cart entries keyed by activity id (record.lite.id), including entries whose quantity is 0
	 * until the next merge drops them.
	 */
	private Map<String, PurchaseRecord> items = new HashMap<String, PurchaseRecord>();

	/**
	 * Quantity deltas for ids that have no usable entry in items yet; collectChangedIds folds them
	 * into matching entries and scheduleRequest sends the rest as new order lines.
	 */
	private Map<String, Long> pendingQuantities = new HashMap<String, Long>();

	/**
	 * Ids whose local quantity has not yet been confirmed by a server reply; merging keeps the
	 * local quantity for these instead of the server's.
	 */
	private Set<String> changedIds = new HashSet<String>();

	/**
	 * Ids sent in the last request, so a changed id missing from the next reply can be treated as
	 * refused and dropped.
	 */
	private Set<String> requestedIds = new HashSet<String>();

	/**
	 * The sorted, non-zero list last given to observers.
	 */
	private List<PurchaseRecord> cartItems = new ArrayList<PurchaseRecord>();

	private RefreshHandler handler;

	private HandlerThread workerThread = new HandlerThread("Cart worker thread");

	/**
	 * The last FetchTask posted, kept so a newer schedule or a reset can remove it before it runs.
	 */
	private FetchTask refreshTask;

	private boolean loaded, resumed;

	private boolean firstRefresh = true;

	/**
	 * Volatile because it is written by callers and the UI thread but read by the worker thread in
	 * handleMessage and FetchTask.
	 */
	private volatile boolean resetting;

	public static CartDataManager getInstance() {
		return instance;
	}

	private CartDataManager() {
		workerThread.start();
		handler = new RefreshHandler(workerThread.getLooper());
	}

	/**
	 * Removes every queued fetch and refresh, empties all local state and then, in order, clears
	 * the saved local cart on the worker thread and on the UI thread clears the flag, notifies
	 * observers with no list and starts an immediate refresh.
	 */
	public void clearAndRefresh(final Context context) {
		resetting = true;
		if (refreshTask != null) {
			handler.removeCallbacks(refreshTask);
		}
		handler.removeMessages(RefreshHandler.MSG_PERFORM_REFRESH);
		handler.removeMessages(RefreshHandler.MSG_FORCE_REFRESH);
		pendingQuantities.clear();
		changedIds.clear();
		requestedIds.clear();
		cartItems.clear();
		items.clear();
		handler.post(new Runnable() {
			@Override
			public void run() {
				UserManager.saveLocalCart(context, null);
				UiUtils.post(new Runnable() {
					@Override
					public void run() {
						resetting = false;
						setChanged();
						notifyObservers();
						refresh(context, 0, false);
					}
				});
			}
		});
	}

	/**
	 * A new observer gets the current list at once, so it need not wait for the next refresh.
	 */
	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
		observer.update(this, cartItems);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public List<PurchaseRecord> getCartItems() {
		return cartItems;
	}

	/**
	 * For an entry already at 0 the quantity becomes delta itself, and for a changed entry delta
	 * is added. Otherwise the delta joins any pending one, so a pending 2 followed by delta 1
	 * stores 3. In the first two branches the removed pending value is not put back.
	 */
	public void changeQuantity(Context context, String activityId, long delta, CartCallback callback) {
		Long pending = pendingQuantities.remove(activityId);
		long sumDelta;
		if (pending != null) {
			sumDelta = pending + delta;
		} else {
			sumDelta = delta;
		}
		PurchaseRecord item = items.get(activityId);
		if (item != null && item.quantity == 0) {
			item.quantity = delta;
			changedIds.add(activityId);
		} else if (item != null && changedIds.contains(activityId)) {
			item.quantity += delta;
		} else {
			pendingQuantities.put(activityId, sumDelta);
		}
		// A forced refresh is queued with no delay, so the edit reaches the server on the next
		// merge.
		refreshWithCallback(context, 0, true, callback);
	}

	/**
	 * Zeroing the quantity makes the next merge drop the entry from the server copy and mark the
	 * data changed, and scheduleRequest leaves zero quantities out of the order.
	 */
	public void clearSelection(final Context context, List<PurchaseRecord> list) {
		for (PurchaseRecord record : list) {
			String activityId = record.lite.id;
			record.quantity = 0;
			pendingQuantities.remove(activityId);
			changedIds.remove(activityId);
		}
		refresh(context, 0, true);
	}

	/**
	 * Marks the id as locally changed and waits 10 seconds, so later calls within that time
	 * replace this queued refresh.
	 */
	public void selectItem(Context context, String activityId) {
		changedIds.add(activityId);
		pendingQuantities.remove(activityId);
		refresh(context, 10000, false);
	}

	/**
	 * The first resume refreshes at once and later ones after 10 seconds.
	 */
	public void onResume(Context context) {
		resumed = true;
		long delay;
		if (firstRefresh) {
			delay = 0;
		} else {
			delay = 10000;
		}
		firstRefresh = false;
		refresh(context, delay, false);
	}

	/**
	 * Only periodic refreshes are dropped, and forced ones still run while paused.
	 */
	public void onPause() {
		resumed = false;
		handler.removeMessages(RefreshHandler.MSG_PERFORM_REFRESH);
	}

	public void refresh(Context context, long delay, boolean refreshNow) {
		refreshWithCallback(context, delay, refreshNow, null);
	}

	/**
	 * A null context queues nothing. Each call cancels queued periodic refreshes but never forced
	 * ones, so every forced edit is still processed. The two message kinds are handled the same
	 * way, so the kind only decides what later calls may cancel.
	 */
	public void refreshWithCallback(Context context, long delay, boolean refreshNow, CartCallback callback) {
		if (context != null) {
			handler.removeMessages(RefreshHandler.MSG_PERFORM_REFRESH);
			int what;
			if (refreshNow) {
				what = RefreshHandler.MSG_FORCE_REFRESH;
			} else {
				what = RefreshHandler.MSG_PERFORM_REFRESH;
			}
			Message msg = handler.obtainMessage(what);
			RefreshArgs args = new RefreshArgs();
			args.callback = callback;
			// The message holds the application context, not the caller's, since it may wait up to
			// 90 seconds.
			args.context = context.getApplicationContext();
			msg.obj = args;
			handler.sendMessageDelayed(msg, delay);
			Logger.debugFormat("CartDataManager", "refresh: delay %s, force %s", delay, refreshNow);
		}
	}

	/**
	 * Runs on the worker thread after editCart. A success posts a merge of a copy of the returned
	 * list to the UI thread, an expired token goes to UserManager, and any other result, including
	 * null, shows an empty result.
	 */
	private void handleResult(Context context, CartCallback cartCallback, ApiResult result, boolean clear) {
		RefreshCallback callback = null;
		if (result != null && result.isSuccess()) {
			Handler uiHandler = UiUtils.getHandler();
			List<PurchaseRecord> list = new ArrayList<PurchaseRecord>((List<PurchaseRecord>)result.data);
			if (cartCallback instanceof RefreshCallback) {
				callback = (RefreshCallback)cartCallback;
			}
			RefreshRunnable refreshRunnable = new RefreshRunnable(context, list, callback, clear);
			uiHandler.post(refreshRunnable);
		} else if (result != null && result.isTokenExpired()) {
			UserManager.handleInvalidToken(context);
		} else {
			postShowResult(null);
		}
	}

	private void postShowResult(final List<PurchaseRecord> list) {
		UiUtils.post(new Runnable() {
			@Override
			public void run() {
				showResult(list);
			}
		});
	}

	/**
	 * Observers receive the list, or null on failure, and the "cart" tip shows its size; an empty
	 * or null list clears the tip.
	 */
	private void showResult(List<PurchaseRecord> result) {
		setChanged();
		notifyObservers(result);
		if (result != null && result.size() > 0) {
			TipsManager.getInstance().showTips("cart", String.valueOf(result.size()));
		} else {
			TipsManager.getInstance().showTips("cart", null);
		}
		Logger.debugFormat("CartDataManager", "show refresh result: result %s", result);
	}

	/**
	 * Runs on the UI thread. It merges a list into items, applies pending deltas and stock limits,
	 * decides whether to send the cart again, then publishes the sorted result.
	 */
	private class RefreshRunnable implements Runnable {

		Context context;
		RefreshCallback callback;
		List<PurchaseRecord> serverItems;
		boolean forceRefresh;

		public RefreshRunnable(Context context, List<PurchaseRecord> serverItems, RefreshCallback callback,
			boolean forceRefresh) {
			this.context = context;
			this.callback = callback;
			this.serverItems = serverItems;
			this.forceRefresh = forceRefresh;
		}

		@Override
		public void run() {
			if (resetting)
				return;
			boolean mergeResult = mergeServerItems();
			Set<String> changedIds = collectChangedIds();
			List<PurchaseRecord> tmpList = null;
			// Unconfirmed changes, dropped zero entries, leftover pending ids or a forced run send
			// the cart now; otherwise, while resumed, the next check comes in 90 seconds.
			if (changedIds.size() > 0 || mergeResult || pendingQuantities.size() > 0 || forceRefresh) {
				scheduleRequest(context, 0, callback);
			} else if (resumed) {
				// 系统默认90秒刷新
				refresh(context, 90000, false);
			}
			// Must follow scheduleRequest, which still reads the leftover pending ids to send
			// them.
			pendingQuantities.clear();
			CartDataManager.this.changedIds = changedIds;
			tmpList = getSortedItems();
			cartItems = tmpList;
			showResult(cartItems);
		}

		/**
		 * Builds the new set of changed ids while clamping each quantity to the remaining stock
		 * and rounding it up to the item's unit. With target 100 and current 93 the stock is 7.
		 * With unit 5, a quantity of 3 rounds to 5 and stays unsettled, while 6 rounds to 10, is
		 * clamped to 7 and marked settled and changed.
		 */
		private Set<String> collectChangedIds() {
			Set<String> changedIds = new HashSet<String>();
			for (PurchaseRecord item : items.values()) {
				String activityId = item.lite.id;
				Long delta = pendingQuantities.remove(activityId);
				if (delta != null) {
					item.quantity += delta;
					changedIds.add(activityId);
				} else if (CartDataManager.this.changedIds.contains(activityId)) {
					changedIds.add(activityId);
				}
				// 超过商品剩余量, 改成top
				long totalQuantity = item.lite.targetAmount - item.lite.currentAmount;
				// Being at exactly the stock limit leaves settled as it was.
				if (item.quantity > totalQuantity) {
					item.quantity = totalQuantity;
					item.settled = true;
					changedIds.add(activityId);
				} else if (item.quantity < totalQuantity) {
					item.settled = false;
				}
				int step = item.lite.unit;
				if (step > 1 && item.quantity < totalQuantity) {
					long stepIndex = item.quantity / step;
					if (item.quantity % step > 0) {
						item.quantity = (stepIndex + 1) * step;
						if (item.quantity > totalQuantity) {
							item.quantity = totalQuantity;
							item.settled = true;
							changedIds.add(activityId);
						} else {
							item.settled = false;
						}
					}
				}
			}
			return changedIds;
		}

		/**
		 * Folds the given list into items and returns true when a local zero entry was found in
		 * it, which forces another request.
		 */
		private boolean mergeServerItems() {
			Map<String, PurchaseRecord> serverMap = new HashMap<String, PurchaseRecord>();
			for (PurchaseRecord item : serverItems) {
				serverMap.put(item.lite.id, item);
			}
			boolean dataChanged = false;
			List<String> removeKeys = new ArrayList<String>();
			for (Iterator<PurchaseRecord> iterator = items.values().iterator(); iterator.hasNext();) {
				PurchaseRecord record = iterator.next();
				String activityId = record.lite.id;
				PurchaseRecord serverItem = serverMap.get(activityId);
				if (serverItem != null) {
					// A local zero means the user removed it, so the server copy is discarded and
					// not re-added below.
					if (record.quantity == 0) {
						serverItems.remove(serverItem);
						dataChanged = true;
						continue;
					}
					record.lite = serverItem.lite;
					record.timestamp = serverItem.timestamp;
					// A changed entry keeps its local quantity, and the change counts as confirmed
					// only once the server returns the same number.
					if (CartDataManager.this.changedIds.contains(activityId)) {
						if (record.quantity == serverItem.quantity) {
							CartDataManager.this.changedIds.remove(activityId);
						}
					} else {
						record.quantity = serverItem.quantity;
					}
					serverItems.remove(serverItem);
				} else {
					// Missing from the server: zero or unchanged entries go, and a changed one
					// goes only if it was already sent and the server left it out.
					if (record.quantity == 0) {
						removeKeys.add(activityId);
					} else {
						if (!CartDataManager.this.changedIds.contains(activityId)) {
							removeKeys.add(activityId);
						} else {
							if (requestedIds.contains(activityId)) {
								removeKeys.add(activityId);
							}
						}
					}
				}
			}
			// Removal waits until the loop ends, since removing from items while iterating its
			// values would break the iteration.
			for (String activityId : removeKeys) {
				items.remove(activityId);
			}
			for (PurchaseRecord item : serverItems) {
				items.put(item.lite.id, item);
			}
			return dataChanged;
		}

		/**
		 * Zero quantities are hidden, and the rest are ordered by ascending timestamp, oldest
		 * first.
		 */
		private List<PurchaseRecord> getSortedItems() {
			List<PurchaseRecord> list = new ArrayList<PurchaseRecord>(items.size());
			for (PurchaseRecord item : items.values()) {
				if (item.quantity == 0)
					continue;
				list.add(item);
			}
			Collections.sort(list, new Comparator<PurchaseRecord>() {
				@Override
				public int compare(PurchaseRecord o1, PurchaseRecord o2) {
					return o1.timestamp > o2.timestamp ? 1 : o1.timestamp == o2.timestamp ? 0 : -1;
				}
			});
			return list;
		}

		/**
		 * Replaces any queued fetch with one carrying every non-zero entry plus each leftover
		 * pending delta, and records those ids in requestedIds.
		 */
		private void scheduleRequest(Context context, long delay, RefreshCallback callback) {
			if (refreshTask != null) {
				handler.removeCallbacks(refreshTask);
			}
			requestedIds.clear();
			List<OrderItem> orderItems = new ArrayList<OrderItem>(items.size() + pendingQuantities.size());
			for (PurchaseRecord item : items.values()) {
				OrderItem orderItem = new OrderItem();
				orderItem.activityId = item.lite.id;
				if (item.quantity != 0) {
					orderItem.quantity = item.quantity;
					orderItems.add(orderItem);
					requestedIds.add(orderItem.activityId);
				}
			}
			for (Map.Entry<String, Long> entry : pendingQuantities.entrySet()) {
				OrderItem item = new OrderItem();
				item.activityId = entry.getKey();
				item.quantity = entry.getValue();
				orderItems.add(item);
				requestedIds.add(item.activityId);
			}
			refreshTask = new FetchTask(context, orderItems, callback);
			handler.postDelayed(refreshTask, delay);
		}
	}

	private class RefreshHandler extends Handler {

		private static final int MSG_FORCE_REFRESH = 1;
		private static final int MSG_PERFORM_REFRESH = 2;

		public RefreshHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the worker thread. The merge is rerun on the UI thread with the current entries
		 * as input, so nothing is fetched from the server before the cart is sent.
		 */
		@Override
		public void handleMessage(Message msg) {
			if ((msg.what == MSG_PERFORM_REFRESH || msg.what == MSG_FORCE_REFRESH) && !resetting) {
				CartDataManager.this.loaded = true;
				// The cart as it stands, with its pending changes, is sent to the server; taken on
				// the UI thread, where it changes.
				final RefreshArgs args = (RefreshArgs) msg.obj;
				UiUtils.post(new Runnable() {
					@Override
					public void run() {
						new RefreshRunnable(args.context, new ArrayList<PurchaseRecord>(items.values()),
							args.callback instanceof RefreshCallback ? (RefreshCallback) args.callback : null, true).run();
					}
				});
			}
		}
	}

	/**
	 * Runs on the worker thread and reports start and result to the callback on the UI thread.
	 * With a session the cart is sent under the user and the saved local copy is cleared on
	 * success.
	 */
	private class FetchTask implements Runnable {

		List<OrderItem> requestItems;
		Context context;
		RefreshCallback callback;

		public FetchTask(Context context, List<OrderItem> orderItems, RefreshCallback callback) {
			this.requestItems = orderItems;
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void run() {
			if (resetting)
				return;
			callCallback(callback);
			Credentials session = UserManager.getSession(context);
			if (session != null) {
				ApiResult result = ApiService.editCart(session.getUser(), session.getToken(), requestItems);
				if (result != null && result.isSuccess()) {
					UserManager.saveLocalCart(context, null);
				}
				handleResult(context, null, result, false);
				callCallbackWithResult(callback, result);
			} else {
				// Without a session the order is saved locally first, and the server is asked only
				// when there is something to send; otherwise the callback gets a null result.
				UserManager.saveLocalCart(context, requestItems);
				if (requestItems != null && requestItems.size() > 0) {
					ApiResult result = ApiService.editCart(null, null, requestItems);
					handleResult(context, null, result, false);
					callCallbackWithResult(callback, result);
				} else {
					callCallbackWithResult(callback, null);
				}
			}
		}
	}

	private void callCallback(final RefreshCallback callback) {
		if (callback != null) {
			UiUtils.post(new Runnable() {
				@Override
				public void run() {
					callback.onStart();
				}
			});
		}
	}

	private void callCallbackWithResult(final RefreshCallback callback, final ApiResult result) {
		if (callback != null) {
			UiUtils.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(result);
				}
			});
		}
	}

	/**
	 * Returns 0 when the stock covers the current quantity plus addLength, and 1 when it does not.
	 * Stock 5 with quantity 3 gives 0 for addLength 2 and 1 for 3. An id not in the list gives 0
	 * below ten entries and 2 at ten or more, and a null list gives 0.
	 */
	public static int getStockStatus(List<PurchaseRecord> records, String activityId, int addLength) {
		if (records != null) {
			for (PurchaseRecord record : records) {
				if (record.lite.id.equals(activityId)) {
					long stock = record.lite.targetAmount - record.lite.currentAmount;
					return stock >= record.quantity + addLength ? 0 : 1;
				}
			}
			return records.size() < 10 ? 0 : 2;
		}
		return 0;
	}

	public static boolean containsItem(List<PurchaseRecord> records, String actId) {
		if (records != null) {
			for (PurchaseRecord item : records) {
				if (item.lite.id.equals(actId)) {
					return true;
				}
			}
		}
		return false;
	}

	private class RefreshArgs {
		Context context;
		CartCallback callback;
	}

	public interface CartCallback {
	}

	public interface RefreshCallback extends CartCallback {
		public void onStart();

		public void onResult(ApiResult result);
	}

	/**
	 * Shows one toast after a successful reply. The cart-full message appears if the item is
	 * absent and the list holds exactly ten entries, the no-goods message if it is absent
	 * otherwise, and the success message if it is present.
	 */
	public static class ToastCallback implements RefreshCallback {

		private Context context;
		private String itemId;

		public ToastCallback(Context context, String itemId) {
			this.context = context;
			this.itemId = itemId;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onResult(ApiResult result) {
			if (result != null && result.isSuccess()) {
				try {
					List<PurchaseRecord> items = (List<PurchaseRecord>)result.data;
					if (!CartDataManager.containsItem(items, itemId)) {
						if (items.size() == 10) {
							Toast.makeText(context, R.string.happy_buy_cart_full_message, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, R.string.happy_buy_no_goods_message, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, R.string.happy_buy_add_to_cart_success_message, Toast.LENGTH_SHORT)
							.show();
					}
				} catch (Exception e) {
					// Any exception from the cast or the toast is printed and ignored, so the
					// callback never throws.
					e.printStackTrace();
				}
			}
		}
	}
}
