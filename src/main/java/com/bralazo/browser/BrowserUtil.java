/*
 * Static helpers that start BrowserActivity with either a URL or an HTML fragment, plus a title.
 * The gallery helpers build URLs under ApiUrls.webBaseUrl, while buildGoodsDesData turns a
 * comma-separated image list into an HTML page for loadData. When the context or content is empty,
 * a warning is logged and nothing starts.
 */
package com.bralazo.browser;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bralazo.util.Logger;
import com.bralazo.ApiUrls;
import com.millionaire.happybuy.R;

public class BrowserUtil {
	
	public static void openUrl(Context context, String url) {
		openUrl(context, url, null);
	}

	public static void openUrl(Context context,String url, String title) {
		startBrowserActivity(context, url, title);
	}

	/**
	 * Only KEY_URL and KEY_TITLE are set, so the activity appends its chn parameter by default.
	 */
	public static void startBrowserActivity(Context context,String url, String title) {
		if (context != null && !TextUtils.isEmpty(url)) {
			Intent intent = new Intent(context, BrowserActivity.class);
			intent.putExtra(BrowserActivity.KEY_URL, url);
			intent.putExtra(BrowserActivity.KEY_TITLE, title);
			context.startActivity(intent);
		} else {
			Logger.warn("BrowserUtil","[startBrowserActivity] context or url is empty.");
		}
	}
	
	public static void showGoodsImgDes(Context context,String goodsID){
		// Example: goodsID "42" gives webBaseUrl followed by "/activity_gallery/0/42"; the other
		// gallery helpers differ only in the path index 1, 2 or 3 and take an int id.
		String url = String.format("%s/activity_gallery/0/%s", ApiUrls.webBaseUrl,goodsID);
		// context must be non-null here, since the title lookup runs before openUrl checks it.
		openUrl(context, url, context.getResources().getString(R.string.happy_buy_goods_detail_text));
	}

	public static void showHotSaleImgDes(Context context,int systid){
		String url = String.format("%s/activity_gallery/3/%s", ApiUrls.webBaseUrl,systid);
		openUrl(context, url, "热销商品");
	}
	public static void showBiddingImgDes(Context context,int systid){
		String url = String.format("%s/activity_gallery/2/%s", ApiUrls.webBaseUrl,systid);
		openUrl(context, url, "热销商品");
	}
	public static void showAuctionImgDes(Context context,int systid){
		String url = String.format("%s/activity_gallery/1/%s", ApiUrls.webBaseUrl,systid);
		openUrl(context, url, "热销商品");
	}
	
	public static void showGoodsImgDesxxx(Context context,String goodsID){
		String data = buildGoodsDesData(goodsID);
		if (!TextUtils.isEmpty(data)){
			loadData( context,  data ,context.getResources().getString(R.string.happy_buy_goods_detail_text));
		}
	}
	
	public static void loadData(Context context ,String data , String title) {
		if (context != null && !TextUtils.isEmpty(data)) {
			Intent intent = new Intent(context, BrowserActivity.class);
			intent.putExtra(BrowserActivity.KEY_TITLE, title);
			intent.putExtra(BrowserActivity.KEY_DATA, data);
			context.startActivity(intent);
		} else {
			Logger.warn("BrowserUtil","[startBrowserActivity] context or loadData is empty.");
		}
	}
	
	/**
	 * Example: "a.jpg,b.jpg" becomes a page with two full-width img tags inside one div, where %%
	 * in the format yields a literal %. Null or empty input returns null, which showGoodsImgDesxxx
	 * skips.
	 */
	public static String buildGoodsDesData(String goodsUrls) {
		String data = null;
		if (!TextUtils.isEmpty(goodsUrls)){
			 String[] imgUrls = goodsUrls.split(",");// 逗号分隔的图片地址
			if (imgUrls != null && imgUrls.length>0){
				StringBuilder sb = new StringBuilder();
				String img = null;
				for (int i = 0; i < imgUrls.length; i++) {
					img = imgUrls[i];
					sb.append(String.format("<img width=\"100%%\"  src=\"%s\" />", img));
				}
				data = String.format("<html lang=\"zh-CN\"><body><div >%s</div></body></html>", sb);
			}
		}
		
		return data;
		
	}

}
