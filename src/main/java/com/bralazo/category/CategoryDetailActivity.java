/*
 * Lists the goods of one category page by page in a pull-to-refresh list, with the id and title
 * taken from the launching intent. page holds the last page loaded, and loadPage cancels any
 * running task and requests page + 1. A pull down, a reload click or a new intent resets page to
 * 0, so page 1 replaces the list. Id -1 loads through ApiClient's shop list and any other id
 * through ApiService.getCategory. A goods click from the adapter flies an image copy toward
 * imageView while it shrinks and fades.
 */
package com.bralazo.category;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.api.model.Credentials;
import com.api.model.LotteryItem;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.api.net.ApiService;
import com.bralazo.Main.CartActivity;
import com.bralazo.Main.LuckyListFragment.ShopCategory;
import com.bralazo.cart.CartDataManager;
import com.bralazo.cart.TipsView;
import com.bralazo.util.EventReporter;
import com.bralazo.util.Logger;
import com.bralazo.util.ViewRectUtils;
import com.bralazo.view.ExceptionView;
import com.bralazo.view.ListFootView;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailActivity extends Activity implements View.OnClickListener,DetailItemView.OnItemClickCallback{
	
	public static final String PARAM_TITLE = "extra_title";
	public static final String PARAM_CATEGORY_ID = "extra_category_id";
	
	private PullToRefreshListView listView;
	private DetailItemAdapter adapter;
	
	private ExceptionView emptyView;

	private TitleBar titleBar;
	private String title;
	
	/**
	 * Stays -1 when the intent carries no id extra, which selects the all-goods path.
	 */
	private long categoryId = -1;

	private List<LotteryItem> items = new ArrayList<LotteryItem>();
	private DetailLoadTask loadTask;
	
	/**
	 * Last page that returned items, 0 before any; only onPostExecute advances it.
	 */
	private int page;
	
	private ListFootView footView;
	
	private FrameLayout container;
	
	/**
	 * Created on the first animated click and reused after that.
	 */
	private ImageView flyImage;
	private ImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.category_detail_activity_layout);
		initViews();
		
		Intent intent = getIntent();
		handleIntent(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		// The right container opens the cart through onClick; its badge uses the "cart" tips key.
		titleBar.setRightImageVisible(View.GONE).setRightVisible(View.GONE).setOnRightClickListener(this);
		titleBar.setTipsType(TipsView.TipsType.DIGEST).setTipsTextColor(R.color.text_red_color).
			setTipsBackground(R.drawable.tips_background_2).setTipsKey("cart");
		
		emptyView = (ExceptionView) findViewById(R.id.emptyView);
		emptyView.setViewInitialize(new ExceptionView.ViewInitialize() {
			
			@Override
			public void setEmptyView() {
				emptyView.setMessage(R.string.happy_buy_goods_empty);
				emptyView.setButtonText(R.string.happy_buy_reload_quickly);
				emptyView.setImageView(R.drawable.transaction_empty_icon);
			}
			
			@Override
			public void onReloadClick() {
				// A reload starts again from page 1, while onEmptyClick asks for the page after
				// the last one loaded.
				page = 0;
				loadPage();
			}
			
			@Override
			public void onEmptyClick() {
				loadPage();
			}
		});
		
		adapter = new DetailItemAdapter(this,this);
		
		footView = new ListFootView(this);
		
		listView = (PullToRefreshListView) findViewById(R.id.detail);
		listView.setEmptyView(emptyView);
		((ListView)listView.getRefreshableView()).addFooterView(footView);
		((ListView)listView.getRefreshableView()).setSelector(R.color.translucent_color);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 0 ;
				loadPage();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage();
			}
		});
	}

	/**
	 * Reads the title and id again on every intent, so onNewIntent reuses this screen for another
	 * category; an empty title keeps the previous one.
	 */
	private void handleIntent(Intent intent){
		if(intent != null){
			title = intent.getStringExtra(PARAM_TITLE);
			categoryId = intent.getLongExtra(PARAM_CATEGORY_ID, -1);
			
			if(!TextUtils.isEmpty(title)){
				titleBar.setTitle(title);
			}
			
			page = 0;
			loadPage();
		}
	}
	
	/**
	 * A cancelled AsyncTask skips onPostExecute, so an older page load cannot overwrite a newer
	 * one.
	 */
	private void loadPage(){
		if(loadTask != null)
			loadTask.cancel(true);
		
		loadTask = new DetailLoadTask(this.page + 1);
		loadTask.execute();
	}

	@Override
	public void onClick(View view) {
		if(view == titleBar.getRightContainer()){
			Intent intent = new Intent(this,CartActivity.class);
			startActivity(intent);
		}
	}
	
	private class DetailLoadTask extends AsyncTask<Void, Void, ApiService.ApiResult>{

		private int pageNumber;
		
		public DetailLoadTask(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		@Override
		protected ApiService.ApiResult doInBackground(Void... params) {
			ApiService.ApiResult result = null;
			
			Credentials session = UserManager.getSession(CategoryDetailActivity.this);
			
			// id -1 is the "all" category, loaded through the shop list instead
			if(categoryId == -1){
				ShopCategory category = new ShopCategory();
				// ShopCategory pages count from 0 while this task counts from 1, so page 1 is sent
				// as 0.
				category.page = pageNumber - 1;
				category.type = 1;
				
				result = new ApiService.ApiResult();
				ApiClient.getInstance().fetchListWithState(session, category, result);
			}else{
				if(session != null){
					Logger.error("category detail:", "id="+categoryId);
					result = ApiService.getCategory(session.getUser(),session.getToken(),
							categoryId,pageNumber);
				}
				else{
					result = ApiService.getCategory(null,null,
							categoryId,pageNumber);
				}
			}
			
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ApiService.ApiResult result) {
			listView.onRefreshComplete();
			
			if(result != null && result.isSuccess()){
				List<LotteryItem> items = (List<LotteryItem>) result.data;
				// Page 1 replaces the list and later pages append to it.
				if(pageNumber ==1)
					CategoryDetailActivity.this.items.clear();
				// An empty page shows the footer and leaves page unchanged, so pulling up again
				// asks for the same page; a failed result changes neither the items nor page.
				if(items != null && !items.isEmpty()){
					CategoryDetailActivity.this.items.addAll(items);
					page = pageNumber;
					footView.hide();
					
				}else{
					footView.show();
				}
			}
			// The adapter is refreshed even on failure, so the list keeps showing the earlier
			// items.
			adapter.setItems(CategoryDetailActivity.this.items);
			emptyView.showException();
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onGoodsClick(View view,LotteryItem item) {
		int preStockStatus = CartDataManager.getStockStatus(CartDataManager.getInstance().getCartItems(),item.id, item.unit);
		
		// Only animates when getStockStatus returns 0 for this item's id and unit in the current
		// cart items.
		if(preStockStatus == 0){
			final Rect rect = ViewRectUtils.getRelativeRect(container, view);
			final Rect rectImg = ViewRectUtils.getRelativeRect(container, imageView);
			// Both rectangles are relative to container; if either is null, nothing is animated
			// and no event is reported.
			if(rect != null && rectImg != null){
				if(flyImage == null){
					flyImage = new ImageView(this);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(),rect.height());
					params.leftMargin = rect.left;
					params.topMargin = rect.top;
					container.addView(flyImage, params);
				}else{
					FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) flyImage.getLayoutParams();
					oldParams.leftMargin = rect.left;
					oldParams.topMargin = rect.top;
					container.updateViewLayout(flyImage, oldParams);
				}
				
				// Uses the clicked view's own drawable when it is an ImageView that has one,
				// otherwise its drawing-cache bitmap.
				Drawable anim = null;
				if(view instanceof ImageView){
					anim = ((ImageView)view).getDrawable();
					if(anim != null)
						flyImage.setImageDrawable(anim);
				}
				if(anim == null){
					view.setDrawingCacheEnabled(true);
					Bitmap bitmap = view.getDrawingCache();
					flyImage.setImageBitmap(bitmap);
				}
				
				// Resets transforms left by the previous run, so each flight starts at full size
				// and opacity over the clicked view.
				flyImage.setTranslationX(0);
				flyImage.setTranslationY(0);
				flyImage.setScaleX(1f);
				flyImage.setScaleY(1f);
				flyImage.setAlpha(1f);
				
				// fly the goods image towards the target while shrinking and fading it
				ValueAnimator animator = ValueAnimator.ofFloat(1.0f,0.0f);
				animator.setDuration(500);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// fraction runs from 1 to 0 over 500 ms and the offset grows as 1 -
						// fraction. Example: with the target centre 200 px right of the clicked
						// view, fraction 0.25 gives translationX 150, scale 0.25 and alpha 0.25.
						float fraction = (Float) animation.getAnimatedValue();
						int translationX = (int) ((rectImg.centerX() - rect.centerX()) * ( 1 - fraction));
						int translationY = (int) ((rectImg.centerY() - rect.centerY()) * (1 - fraction));
						
						flyImage.setTranslationX(translationX);
						flyImage.setTranslationY(translationY);
						
						flyImage.setAlpha(fraction);
						flyImage.setScaleX(fraction);
						flyImage.setScaleY(fraction);
					}
				});
				animator.start();
			
				EventReporter.reportCategoryAddToCartClick(this, title, item.name);
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
}
