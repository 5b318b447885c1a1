/*
 * Shows one hot-sale item, identified by an id from the launching intent, and leads to login or
 * payment. onCreate wires the title bar, image pager, cover grid and buy button, then requests the
 * detail from HotSaleApi. onDetailLoaded stores the item and fills the text, the pager images and
 * up to nine cover images. Pull-down repeats the same request, and the buy and description taps do
 * nothing until an item has loaded.
 */
package com.bralazo.HotSale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.hotsale.HotSaleApi;
import com.api.hotsale.HotSaleItem;
import com.api.model.UserManager;
import com.bralazo.browser.BrowserUtil;
import com.bralazo.home.CirclePageIndicator;
import com.bralazo.user.LoginActivity;
import com.bralazo.view.PageIndicator;
import com.bralazo.view.TitleBar;
import com.millionaire.happybuy.R;
import com.pulltorefresh.PullToRefreshBase;
import com.pulltorefresh.PullToRefreshScrollView;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HotSaleDetailActivity extends Activity implements HotSaleApi.DetailCallback {

	private int goodsId;
	private PullToRefreshScrollView scrollView;

	private HotSaleItem goods;
	private ViewPager pager;
	private ImagePagerAdapter pagerAdapter;
	private PageIndicator indicator;
	private String[] imageUrls = null;
	private TextView titleText;
	private TextView priceText;

	private View goodsDetailView;
	private ImageView coverImage1;
	private ImageView coverImage2;
	private ImageView coverImage3;
	private ImageView coverImage4;
	private ImageView coverImage5;
	private ImageView coverImage6;
	private ImageView coverImage7;
	private ImageView coverImage8;
	private ImageView coverImage9;

	private Button buyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotsale_detail_activity_layout);

		// Runs first so a bad id finishes the activity; finish does not end onCreate, so the rest
		// of the setup still runs and loadGoods is what skips the request.
		readGoodsId();
		
		TitleBar bar = (TitleBar) findViewById(R.id.titlebar);
		bar.setTitle(R.string.happy_buy_hot_sale_detail_title).setLeftVisible(View.VISIBLE).setRightVisible(View.VISIBLE)
				.setRightImageVisible(View.VISIBLE);
		// The right side ends up hidden, since this call overrides the earlier VISIBLE.
		bar.setRightVisible(View.GONE);

		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ImagePagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The field is typed as PageIndicator, so setting the fill color on the next line needs a
		// cast to CirclePageIndicator.
		indicator.setViewPager(pager);
		((CirclePageIndicator) indicator).setFillColor(getResources().getColor(R.color.text_red_color));

		titleText = (TextView) findViewById(R.id.title_text);
		priceText = (TextView) findViewById(R.id.price_text);

		goodsDetailView = findViewById(R.id.goods_detail);
		goodsDetailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showImageDescription();
			}
		});

		coverImage1 = (ImageView) findViewById(R.id.cover_1);
		coverImage2 = (ImageView) findViewById(R.id.cover_2);
		coverImage3 = (ImageView) findViewById(R.id.cover_3);
		coverImage4 = (ImageView) findViewById(R.id.cover_4);
		coverImage5 = (ImageView) findViewById(R.id.cover_5);
		coverImage6 = (ImageView) findViewById(R.id.cover_6);
		coverImage7 = (ImageView) findViewById(R.id.cover_7);
		coverImage8 = (ImageView) findViewById(R.id.cover_8);
		coverImage9 = (ImageView) findViewById(R.id.cover_9);

		buyButton = (Button) findViewById(R.id.btn_buy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startBuy();
			}
		});

		initPullRefresh();

		loadGoods();
	}

	/**
	 * 读取传递过来的商品ID
	 */
	private void readGoodsId() {
		Intent intent = getIntent();
		if (intent != null) {
			goodsId = intent.getIntExtra("HotSaleDetailActivity_KEY_EXTRA_ID", 0);
		}
		// A missing extra or any id of 0 or less is treated as invalid.
		if(goodsId <= 0){
			//参数不正确
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initPullRefresh() {
		scrollView = (PullToRefreshScrollView) findViewById(R.id.content_list);
		// Only pull-down is enabled, so the empty pull-up handler is not expected to fire.
		scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadGoods();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
	}

	private void loadGoods() {
		if (goodsId > 0) {
			HotSaleApi.getInstance().loadActivityDetail(this, goodsId, this);
		}
	}

	@Override
	public void onDetailLoaded(HotSaleItem item) {
		if (scrollView != null) {
			scrollView.onRefreshComplete();
		}

		// A null item only ends the refresh spinner and leaves any earlier content shown.
		if (null == item) {
			return;
		}

		goods = item;
		titleText.setText(goods.goodsName);
		priceText.setText(String.format("￥%s", goods.price));

		updatePagerImages();

		String graphics = goods.graphics;
		// graphics is a comma-separated URL list filling up to nine cover slots in order: "a,b,c"
		// fills covers 1 to 3, URLs past the ninth are ignored, and slots without a URL keep
		// whatever they showed before.
		if (!TextUtils.isEmpty(graphics)) {
			String[] urls = graphics.split(",");
			if (urls.length > 0) {
				ImageLoader.loadGoodsImage(this, coverImage1, urls[0]);
			}
			if (urls.length > 1) {
				ImageLoader.loadGoodsImage(this, coverImage2, urls[1]);
			}
			if (urls.length > 2) {
				ImageLoader.loadGoodsImage(this, coverImage3, urls[2]);
			}
			if (urls.length > 3) {
				ImageLoader.loadGoodsImage(this, coverImage4, urls[3]);
			}
			if (urls.length > 4) {
				ImageLoader.loadGoodsImage(this, coverImage5, urls[4]);
			}
			if (urls.length > 5) {
				ImageLoader.loadGoodsImage(this, coverImage6, urls[5]);
			}
			if (urls.length > 6) {
				ImageLoader.loadGoodsImage(this, coverImage7, urls[6]);
			}
			if (urls.length > 7) {
				ImageLoader.loadGoodsImage(this, coverImage8, urls[7]);
			}
			if (urls.length > 8) {
				ImageLoader.loadGoodsImage(this, coverImage9, urls[8]);
			}
		}
	}

	private void updatePagerImages() {
		if (null == pagerAdapter) {
			pagerAdapter = new ImagePagerAdapter(this);
		}
		// String.split drops trailing empty parts, so "a,b," yields two pages.
		String[] urls = goods.images.split(",");
		pagerAdapter.setImageUrls(urls);
		pagerAdapter.notifyDataSetChanged();
	}

	public void showImageDescription() {
		// 数据尚未加载成功时不处理
		if (goods == null) {
			return;
		}
		BrowserUtil.showHotSaleImgDes(this, goods.id);
	}

	/**
	 * Pager over goods image URLs with one pre-built ImageView per URL, so each page reuses the
	 * same view object it was given.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] imageUrls;
		private List<ImageView> imageViews;

		public ImagePagerAdapter(Context context) {
		}

		public void setImageUrls(String[] urls) {
			// Each call with an array builds a fresh list of views; a null array keeps the old
			// views while getCount drops to 0.
			this.imageUrls = urls;
			if (null != imageUrls) {
				if (null != imageViews) {
					imageViews.clear();
				}
				imageViews = new ArrayList<ImageView>();
				for (int i = 0; i < imageUrls.length; ++i) {
					ImageView imageView = new ImageView(HotSaleDetailActivity.this);
					imageViews.add(imageView);
				}
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself, so identity is enough to match page
			// and view.
			return view == object;
		}

		@Override
		public int getCount() {
			return imageUrls == null ? 0 : imageUrls.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// The default result keeps already created pages in place when notifyDataSetChanged
			// runs.
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(imageViews.get(position), 0);
			// The view is added at index 0 before its image starts loading, and the returned view
			// is what destroyItem later removes.
			ImageLoader.loadGoodsImage(HotSaleDetailActivity.this, imageViews.get(position), imageUrls[position]);
			return imageViews.get(position);
		}
	}

	private void startBuy() {
		// Ignored until the detail has loaded, since the pay screen needs id, name, cover and
		// price from the item.
		if (goods == null) {
			return;
		}

		// A logged-out user is sent to the login screen instead of payment.
		if (!UserManager.isLoggedIn(this)) {
			goToLogin();
		} else {
			// 跳转到支付界面
			Intent intent = new Intent(this, HotSalePayActivity.class);
			intent.putExtra("HotSalePayActivity_KEY_GOODS_ID", goods.id);
			intent.putExtra("HotSalePayActivity_KEY_GOODS_NAME", goods.goodsName);
			intent.putExtra("HotSalePayActivity_KEY_GOODS_COVER", goods.cover);
			intent.putExtra("HotSalePayActivity_KEY_GOODS_PRICE", goods.price);
			ActivityLauncher.launchIntent(this, intent);
		}
	}

	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		ActivityLauncher.launchIntent(this, intent);
	}
}
