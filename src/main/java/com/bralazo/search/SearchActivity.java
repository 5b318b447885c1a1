/*
 * Runs a product search screen whose list shows either saved and hot search words or the results
 * of a search, as chosen by mSearchMode. refreshViews reads that mode to set the headers, the
 * buttons and the list adapter. On creation two background tasks start: one reads recent words
 * from the local "search" table and one fetches hot words from the server. Pressing the search
 * button starts a third task, which stamps the word in that table and queries the server. Its
 * results fill mSearchResults for the item adapter, and the latest query moves to the front of the
 * in-memory history. Pending tasks are cancelled in onDestroy.
 */
package com.bralazo.search;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.api.message.MessageDatabaseHelper;
import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiService;
import com.api.net.ApiService.ApiResult;
import com.bralazo.Main.CartActivity;
import com.bralazo.cart.CartDataManager;
import com.bralazo.cart.TipsView;
import com.bralazo.cart.TipsView.TipsType;
import com.bralazo.category.DetailItemAdapter;
import com.bralazo.category.DetailItemView;
import com.bralazo.util.QuotaCalculator;
import com.bralazo.util.StreamUtils;
import com.bralazo.util.UiUtils;
import com.millionaire.happybuy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click listener for its own header buttons and as the row callback that
 * DetailItemAdapter receives for result rows.
 */
public class SearchActivity extends Activity implements View.OnClickListener, DetailItemView.OnItemClickCallback {

	private View mBackButton;
	private EditText mSearchInput;
	private ImageView mCartButton;
	private TipsView mTipsView;
	private View mCartContainer;
	private View mSearchButton;
	private View mClearIcon;
	private View mHotSearchHorizontalContainer;
	private HotWordHorizontalView mHotHorizontal;
	private View mHotSearchVerticalContainer;
	private HotWordVerticalView mHotVerticalWordsView;
	private View mSearchHistoryHeader;
	private View mClearHistoryButton;
	private View mSearchResultHeader;
	private TextView mResultMessageText;
	private View mAddAllButton;
	private ListView mContentList;
	private View mEmptyView;
	
	private DetailItemAdapter mResultAdapter;
	private HistoryAdapter mSearchHistoryAdapter;
	/**
	 * Starts at 0 as the int default, so the first screen is the hot-word mode; any text edit sets
	 * history mode, and only the search button sets result mode.
	 */
	private int mSearchMode; // 0: 热门  1：搜索历史 2: 搜索结果
	/**
	 * Newest word first and trimmed to 10 entries whenever words are loaded or added;
	 * HistoryAdapter and the row click handler both read it by position.
	 */
	private List<String> mSearchHistory = new ArrayList<String>();
	private List<String> mHotWords = new ArrayList<String>();
	/**
	 * The same list object is handed to mResultAdapter; each new search empties it before anything
	 * is shown.
	 */
	private List<LotteryItem> mSearchResults = new ArrayList<LotteryItem>();
	/**
	 * Each task field keeps the latest instance so that a new load, or onDestroy, can cancel it.
	 */
	private SearchTask mSearchTask;
	private HotWordsTask mHotWordsTask;
	private LoadHistoryTask mLoadHistoryTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initViews();
	}
	
	private void initViews() {
		mSearchHistoryAdapter = new HistoryAdapter();
		mResultAdapter = new DetailItemAdapter(this, this);
		
		mBackButton = findViewById(R.id.back);
		mBackButton.setOnClickListener(this);
		
		mSearchInput = (EditText) findViewById(R.id.search_edit);
		mSearchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit, including the clear icon or a tapped word filling the box, leaves
				// result mode so the list goes back to history instead of showing results for
				// older text.
				mSearchMode = MODE_SEARCH_HISTORY;
				refreshViews();
			}
		});
		
		mCartButton = (ImageView) findViewById(R.id.cart_button);
		mCartButton.setOnClickListener(this);
		mCartButton.setColorFilter(getResources().getColor(R.color.text_red_color));
		
		mTipsView = (TipsView) findViewById(R.id.tips_view);
		mTipsView.setTipsType(TipsType.DIGEST);
		mTipsView.setTipsKey("cart");

		mCartContainer = findViewById(R.id.cart_container);
		
		mSearchButton = findViewById(R.id.search_button);
		mSearchButton.setOnClickListener(this);
		
		mClearIcon = findViewById(R.id.clear_icon);
		mClearIcon.setOnClickListener(this);
		
		mHotSearchHorizontalContainer = findViewById(R.id.hot_word_horizontal_container);
		mHotHorizontal = (HotWordHorizontalView) findViewById(R.id.hotword_horizonal);
		mHotHorizontal.setHotWordClickListener(mWordClickListener);
		
		mHotSearchVerticalContainer = findViewById(R.id.hot_word_vertical_container);
		mHotVerticalWordsView = (HotWordVerticalView) findViewById(R.id.hotword_vertical);
		mHotVerticalWordsView.setHotWordClickListener(mWordClickListener);
		
		mSearchHistoryHeader = findViewById(R.id.history_header);
		
		mClearHistoryButton = findViewById(R.id.search_clear_history);
		mClearHistoryButton.setOnClickListener(this);
		
		mSearchResultHeader = findViewById(R.id.search_result_header);
		
		mAddAllButton = findViewById(R.id.search_all_add_cart);
		mAddAllButton.setOnClickListener(this);
		
		mResultMessageText = (TextView) findViewById(R.id.search_result_messaeg);
		
		mContentList = (ListView) findViewById(R.id.content_list);
		mContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tapped word is copied into the box with the cursor at its end; no search
				// starts, and the text change itself switches to history mode.
				if(mSearchMode == MODE_SEARCH_HISTORY || mSearchMode == MODE_HOT_SEARCH){
					String text = mSearchHistory.get(position);
					if(!TextUtils.isEmpty(text)){
						mSearchInput.setText(text);
						mSearchInput.setSelection(text.length());
					}
				}
			}
		});
		
		mEmptyView = findViewById(R.id.empty_view);
		// The list shows mEmptyView whenever the adapter currently set has no rows.
		mContentList.setEmptyView(mEmptyView);
		
		// Both loads start before the first refresh, which then draws with empty lists; each task
		// refreshes again when its data arrives.
		loadHistory();
		loadHotWords();
		refreshViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelHotWordsTask();
		cancelSearchTask();
		// AsyncTask.cancel makes a task skip onPostExecute, so a task still running cannot touch
		// views after the screen is gone.
		cancelHistoryTask();
	}
	
	@Override
	public void onClick(View v) {
		if(v == mBackButton){
			finish();
		}else if(v == mSearchButton ){
			String key = mSearchInput.getText().toString();
			// Empty text is ignored. AsyncTask.execute runs onPreExecute at once on this thread,
			// so the results are already cleared when refreshViews shows the count 0 message.
			if(!TextUtils.isEmpty(key)){
				search(key);
				mSearchMode = MODE_SEARCH_RESULT;
				refreshViews();
				hideKeyboard();
			}
		}else if (v == mCartButton) {
			startActivity(new Intent(this, CartActivity.class));
		}else if(v == mClearIcon){
			mSearchInput.setText("");
		}else if(v == mClearHistoryButton){
			// The memory list is cleared first so the screen updates at once; the table rows are
			// deleted in the background.
			mSearchHistory.clear();
			refreshViews();
			new ClearHistoryTask().execute();
		}else if(v == mAddAllButton){
			// A copy is passed because addToCart removes items from the front of its list, and
			// mSearchResults must stay whole for the adapter.
			addToCart(new ArrayList<LotteryItem>(mSearchResults));
		}
	}

	/**
	 * Adds the found items to the cart as each row's cart button does, one after another: the next
	 * goes in once the cart has taken the one before, since a cart refresh started in between
	 * would send the cart without it. Limited items, which a row opens in their detail screen,
	 * and items the cart has no room for are passed over.
	 */
	private void addToCart(final List<LotteryItem> goodsList) {
		if (goodsList.isEmpty()) {
			return;
		}
		LotteryItem goods = goodsList.remove(0);
		// A skipped item recurses at once with the rest of the list, so a run of skipped items
		// never waits on the cart.
		if (goods.buyLimit > 0 || CartDataManager.getStockStatus(CartDataManager.getInstance().getCartItems(), goods.id, goods.unit) != 0) {
			addToCart(goodsList);
			return;
		}
		// The quantity comes from the item's price and unit together with its target and current
		// amounts, for one item at a time.
		int quantity = QuotaCalculator.calculateQuota(goods.price, goods.unit, goods.targetAmount, goods.currentAmount);
		CartDataManager.getInstance().changeQuantity(this, goods.id, quantity, new CartDataManager.ToastCallback(this, goods.id) {
			@Override
			public void onResult(ApiResult result) {
				super.onResult(result);
				// After the parent callback has shown its toast, the next item is sent, whether or
				// not this change succeeded.
				addToCart(goodsList);
			}
		});
	}
	
	@Override
	public void onGoodsClick(View view, LotteryItem item) {
		 
	}

	private void refreshViews() {
		// 正在搜索
		if(mSearchMode == MODE_HOT_SEARCH || mSearchMode == MODE_SEARCH_HISTORY){
			mSearchResultHeader.setVisibility(View.GONE);
			// With no saved words the hot words fill the tall vertical block; once history exists
			// they shrink to the horizontal strip above the history rows.
			if(mSearchHistory.isEmpty()){
				mSearchHistoryHeader.setVisibility(View.GONE);
				mHotSearchVerticalContainer.setVisibility(View.VISIBLE);
				mHotSearchHorizontalContainer.setVisibility(View.GONE);
			}else{
				mSearchHistoryHeader.setVisibility(View.VISIBLE);
				mHotSearchVerticalContainer.setVisibility(View.GONE);
				mHotSearchHorizontalContainer.setVisibility(View.VISIBLE);
			}
			mSearchButton.setVisibility(View.VISIBLE);
			mCartContainer.setVisibility(View.GONE);
			mContentList.setAdapter(mSearchHistoryAdapter);
		}else{
			// 搜索结果刷新显示
			if(mSearchResults.size() > 0){
				mSearchResultHeader.setVisibility(View.VISIBLE);
				mCartContainer.setVisibility(View.VISIBLE);
				mSearchButton.setVisibility(View.GONE);
			}else{
				mSearchResultHeader.setVisibility(View.GONE);
				mCartContainer.setVisibility(View.GONE);
				mSearchButton.setVisibility(View.VISIBLE);
			}
			mSearchHistoryHeader.setVisibility(View.GONE);
			mHotSearchVerticalContainer.setVisibility(View.GONE);
			mHotSearchHorizontalContainer.setVisibility(View.GONE);
			
			mContentList.setAdapter(mResultAdapter);
			
			String content = mSearchInput.getText().toString();
			// A query of 1 to 6 characters is named in the message along with the count, e.g.
			// "shoes" with 3 hits gives tips_1 with "shoes" and 3; longer text falls back to
			// tips_2 with the count alone.
			if(!TextUtils.isEmpty(content) && content.length() <= 6){
				String messageFormat = getString(R.string.happy_buy_search_tips_1);
				mResultMessageText.setText(String.format(messageFormat, content,mSearchResults.size()));
			}else {
				String messageFormat = getString(R.string.happy_buy_search_tips_2);
				mResultMessageText.setText(String.format(messageFormat,mSearchResults.size()));
			}
		}
		
		if(!TextUtils.isEmpty(mSearchInput.getText().toString())){
			mClearIcon.setVisibility(View.VISIBLE);
		}else{
			mClearIcon.setVisibility(View.GONE);
		}
	}
	
	private void search(String key){
		// A running search is cancelled first so its late results cannot mix into the new list.
		cancelSearchTask();
		mSearchTask = new SearchTask(key);
		mSearchTask.execute();
	}
	
	private class SearchTask extends AsyncTask<Void,Void,ApiResult>{

		private String query;
		
		SearchTask(String query){
			this.query = query;
		}
		
		@Override
		protected void onPreExecute() {
			mSearchResults.clear();
			mResultAdapter.setItems(mSearchResults);
		}
		
		@Override
		protected ApiResult doInBackground(Void... params) {
			// The word is saved on the background thread before the network call; any database
			// error is only printed, so the search still runs.
			saveHistoryWord();
			Credentials credentials = UserManager.getSession(SearchActivity.this);
			if(credentials != null){
				return ApiService.search(credentials.getUser(), credentials.getToken(), query);
			}else{
				return ApiService.search(null, null, query);
			}
		}
		
		private void saveHistoryWord(){
			try {
				SQLiteDatabase database = MessageDatabaseHelper.getInstance().getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				contentValues.put("create_time", System.currentTimeMillis());
				// An existing row for the word only gets a new create_time; when no row matches,
				// the word is inserted, so the table keeps one row per word.
				int affected = database.update("search", contentValues, "word = ?", new String[]{query});
				if(affected <= 0){
					contentValues.put("word", query);
					database.insert("search", null, contentValues);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			onSearchResult(result);
		}

		protected void onSearchResult(ApiResult result) {
			if(result != null && result.isSuccess()){
				// On success the data is taken as a list of LotteryItem. On failure the list stays
				// empty and the message reports 0.
				mSearchResults.addAll((List<LotteryItem>)result.data);
				mResultAdapter.setItems(mSearchResults);
			}
			boolean isNewWord = true;
			// History is updated whether or not the search succeeded. A new word goes first and
			// the list is cut to 10; a known word moves to the front, e.g. [a, b, c] searched for
			// b becomes [b, a, c].
			for(String text : mSearchHistory){
				if(TextUtils.equals(text, query)){
					isNewWord = false;
					break;
				}
			}
			if(isNewWord){
				mSearchHistory.add(0,query);
				if(mSearchHistory.size() > 10){
					mSearchHistory = mSearchHistory.subList(0, 10);
				}
			}else{
				mSearchHistory.remove(query);
				mSearchHistory.add(0,query);
			}
			
			refreshViews();
		}
	}
	
	private void cancelSearchTask(){
		if(mSearchTask != null){
			mSearchTask.cancel(true);
		}
	}
	
	private class HotWordsTask extends AsyncTask<Void,Void,ApiResult>{
		@Override
		protected ApiResult doInBackground(Void... params) {
			Credentials credentials = UserManager.getSession(SearchActivity.this);
			if(credentials != null){
				return ApiService.getHotKeys(credentials.getUser(), credentials.getToken());
			}else{
				return ApiService.getHotKeys(null, null);
			}
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			 onHotWordsLoaded(result);
		}
		
		protected void onHotWordsLoaded(ApiResult result) {
			if(result != null && result.isSuccess()){
				// Hot words are appended to what is already held; after a failure both hot-word
				// views get the unchanged list.
				mHotWords.addAll((List<String>)result.data);
			}
			refreshViews();
			mHotHorizontal.setWords(mHotWords);
			mHotVerticalWordsView.setWords(mHotWords);
		}
	}
	
	private void loadHotWords(){
		cancelHotWordsTask();
		mHotWordsTask = new HotWordsTask();
		mHotWordsTask.execute();
	}
	
	private void cancelHotWordsTask(){
		if(mHotWordsTask != null){
			mHotWordsTask.cancel(true);
		}
	}
	
	private void loadHistory(){
		cancelHistoryTask();
		mLoadHistoryTask = new LoadHistoryTask();
		mLoadHistoryTask.execute();
	}
	
	private void cancelHistoryTask(){
		if(mLoadHistoryTask != null){
			mLoadHistoryTask.cancel(true);
		}
	}
	private class LoadHistoryTask extends AsyncTask<Void,Void,List<String>>{
		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> history = new ArrayList<String>();
			Cursor cursor = null;
			try {
				SQLiteDatabase database = MessageDatabaseHelper.getInstance().getReadableDatabase();
				// Only the 10 newest rows by create_time are read, newest first, which matches the
				// in-memory order.
				cursor = database.query("search", null, null, null, null,
						null, "create_time DESC", String.valueOf(10));
				if (cursor != null) {
					int wordIndex = cursor.getColumnIndex("word");
					while (cursor.moveToNext()) {
						history.add(cursor.getString(wordIndex));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// The cursor is closed even after an exception; any words read before the error
				// are still returned.
				StreamUtils.close(cursor);
			}
			return history;
		}
		
		@Override
		protected void onPostExecute(List<String> history) {
			onHistoryLoaded(history);
		}
		
		protected void onHistoryLoaded(List<String> history) {
			if (history != null) {
				// The loaded words replace the whole memory list, and the adapter is told so the
				// history rows redraw.
				mSearchHistory.clear();
				mSearchHistory.addAll(history);
				if (mSearchHistory.size() > 10) {
					mSearchHistory = mSearchHistory.subList(0, 10);
				}
				mSearchHistoryAdapter.notifyDataSetChanged();
			}
			refreshViews();
		}
	}
	
	/**
	 * Static, so it holds no reference to the activity; it is never stored in a field and so is
	 * not cancelled in onDestroy.
	 */
	private static class ClearHistoryTask extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			try {
				SQLiteDatabase database = MessageDatabaseHelper.getInstance().getReadableDatabase();
				database.delete("search", null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Hides the soft keyboard of the focused view; with no focused view nothing happens.
	 */
	void hideKeyboard(){
		 View v = getCurrentFocus();
		 if (v != null){
			    // Hide keyboard
			    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
	 }
	
	
	/**
	 * Reads mSearchHistory at each call instead of keeping a copy, so a new list assigned to the
	 * field is picked up on the next redraw.
	 */
	private class HistoryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mSearchHistory.size();
		}

		@Override
		public Object getItem(int position) {
			return mSearchHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are plain TextViews built in code once and then reused through convertView;
			// only the text changes per position.
			if(v == null){
				TextView tx = new TextView(SearchActivity.this);
				tx.setLayoutParams(new AbsListView.LayoutParams(
						ListView.LayoutParams.MATCH_PARENT, 
						getResources().getDimensionPixelOffset(R.dimen.search_history_item_height)));
				tx.setPadding(getResources().getDimensionPixelOffset(
						R.dimen.content_horizontal_margin), 0, 0, 0);
				tx.setTextColor(getResources().getColor(R.color.text_black_color));
				tx.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
						getResources().getDimensionPixelSize(
								R.dimen.normal_content_size_level_6));
				tx.setGravity(Gravity.CENTER_VERTICAL);
				UiUtils.setBackgroundCompat(tx, 
						getResources().getDrawable(R.color.white));
				v = tx;
			}
			TextView tx = (TextView) v;
			String item = mSearchHistory.get(position);
			tx.setText(item);
			return v;
		}
	}
	
	/**
	 * Shared by both hot-word views: a tapped TextView's word fills the box just as a history tap
	 * does, and empty text is ignored.
	 */
	private OnClickListener mWordClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v instanceof TextView){
				String text = ((TextView)v).getText().toString();
				if(!TextUtils.isEmpty(text)){
					mSearchInput.setText(text);
					mSearchInput.setSelection(text.length());
				}
			}
		}
	};
	
	/**
	 * Values held in mSearchMode; hot-word and history modes draw the same way in refreshViews,
	 * and only result mode differs.
	 */
	private static final int MODE_HOT_SEARCH = 0;
	private static final int MODE_SEARCH_HISTORY = 1;
	private static final int MODE_SEARCH_RESULT = 2;
}
