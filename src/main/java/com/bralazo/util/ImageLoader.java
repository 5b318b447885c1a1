/*
 * Loads images into ImageViews with Picasso, choosing fallbacks per use: empty URLs become fixed
 * file URIs, and goods and avatar variants show their own drawables as placeholder and error.
 * loadSized and loadCachedImage bypass Picasso's memory cache and check BitmapCache by final URL
 * first. fetchBitmap and fetchAuthBitmapCallback block for a Bitmap; the authenticated one builds
 * a one-off OkHttp client and Picasso that add auth headers, report into an optional ApiResult and
 * are shut down afterwards. Every view method returns silently on a null context or view.
 */
package com.bralazo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.api.model.Credentials;
import com.api.net.ApiService;
import com.millionaire.happybuy.R;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * Image helper based on Picasso
 */
public class ImageLoader {

	/**
	 * Thumbnail edges in pixels, converted from 100dp and 480dp once when the class loads.
	 */
	private static int smallSize = DensityUtils.dpToPx(100);
	private static int largeSize = DensityUtils.dpToPx(480);

    /**
     * Load goods image
     */
	public static void loadGoodsImage(Context context, ImageView imageView, String url){
		if (context==null || imageView==null){
			return;
		}
		String realUrl = TextUtils.isEmpty(url) ? "file:///goods_default_icon.png" : url;
		Picasso.with(context)
				.load(realUrl)
				.error(R.drawable.goods_default_icon)
				.placeholder(R.drawable.goods_default_icon)
				.into(imageView);
	}

    public static void loadImageWithRes(Context context, ImageView imageView, String url, int resId){
        if (context==null || imageView==null){
            return;
        }
        // An empty URL shows resId at once without starting a Picasso request.
        if (TextUtils.isEmpty(url)){
            imageView.setImageDrawable(context.getResources().getDrawable(resId));
        }else {
            Picasso.with(context)
                    .load(url)
                    .error(resId)
                    .placeholder(resId)
                    .into(imageView);
        }
    }
	
	/**
	 * Load image without default image
	 */
	public static void loadImage(Context context, ImageView imageView, String url){
		// There is no placeholder or error image, so the view keeps its current content until a
		// load succeeds. Picasso refuses an empty path, so an empty URL goes as null: like null,
		// it cancels the view's request and clears the view.
		if (context==null || imageView==null){
			return;
		}
		Picasso.with(context)
				.load(TextUtils.isEmpty(url) ? null : url)
				.into(imageView);
	}
	
	public static void loadAvatar(Context context, ImageView imageView, String url){
		if (context==null || imageView==null){
			return;
		}
		// The literal string "null" is treated like an empty URL, so a serialized null still gets
		// the default avatar fallback.
		String realUrl = TextUtils.isEmpty(url) || TextUtils.equals("null", url) ? "file:///default_avatar.png" : url;
		Picasso.with(context)
				.load(realUrl)
				.error(R.drawable.default_avatar)
				.placeholder(R.drawable.default_avatar)
				.transform(new AvatarRoundTransform())
				.into(imageView);
	}
	
	public static void loadCircleAvatar(Context context, ImageView imageView, String url){
		if (context==null || imageView==null){
			return;
		}
		String realUrl = TextUtils.isEmpty(url) || TextUtils.equals("null", url) ? "file:///default_avatar.png" : url;
		Picasso.with(context)
				.load(realUrl)
				.error(R.drawable.default_avatar)
				.placeholder(R.drawable.default_avatar)
				.transform(new CircleTransform())
				.into(imageView);
	}
	
	/**
	 * Same fallback file URI as the other avatar loaders, but the holder drawable for placeholder
	 * and error and no transform.
	 */
	public static void loadHolderAvatar(Context context, ImageView imageView, String url){
		if (context==null || imageView==null){
			return;
		}
		String realUrl = TextUtils.isEmpty(url) || TextUtils.equals("null", url) ? "file:///default_avatar.png" : url;
		Picasso.with(context)
				.load(realUrl)
				.error(R.drawable.default_holder_avatar)
				.placeholder(R.drawable.default_holder_avatar)
				.into(imageView);
	}
	
	public static void cancelLoad(Context context, ImageView imageView){
		if (context==null || imageView==null){
			return;
		}
		Picasso.with(context).cancelRequest(imageView);
	}
	
	/**
	 * Square thumbnail with cut set: 100dp per side when small, 480dp otherwise.
	 */
	public static void loadThumbnail(Context context, ImageView imageView, String url, boolean small){
		if (small){
			loadSized(context, imageView, url, smallSize, smallSize, true);
		}else {
			loadSized(context, imageView, url, largeSize, largeSize, true);
		}
	}
	
	public static void loadSized(Context context, ImageView imageView,
            String url, int width, int height, boolean cut) {
		if (context==null || imageView==null){
			return;
		}
		String realUrl = TextUtils.isEmpty(url) ? "file:///goods_default_icon.png" : url;
		if (width!=0 && height!=0){
			boolean doubleQuestion = realUrl!=null && realUrl.contains("?");
			realUrl += doubleQuestion ? "&" : "?";
			if (cut){
				realUrl += String.format("imageView2/2/w/%s/h/%s", width, height);
			}else {
				realUrl += String.format("imageView2/1/w/%s/h/%s", width, height);
			}
		}
		// The key is the final URL, size suffix included, so each size of one image has its own
		// entry; a hit is shown synchronously and no request is made.
		Bitmap bitmap = BitmapCache.getBitmap(realUrl);
		if (bitmap!=null){
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Picasso's own memory cache is neither read nor written here, so BitmapCache is the only
		// in-memory shortcut; CacheTransformation gets the same key as the lookup above.
		Picasso.with(context)
				.load(realUrl)
				.transform(new CacheTransformation(realUrl))
				.error(R.drawable.goods_default_icon)
				.placeholder(R.drawable.goods_default_icon)
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.into(imageView);
    }
	
	/**
	 * Same flow as loadSized without a size suffix, so the key is the plain URL or its file
	 * fallback.
	 */
	public static void loadCachedImage(Context context, ImageView imageView, String url){
		if (context==null || imageView==null){
			return;
		}
		String realUrl = TextUtils.isEmpty(url) ? "file:///goods_default_icon.png" : url;
		Bitmap bitmap = BitmapCache.getBitmap(realUrl);
		if (bitmap!=null){
			imageView.setImageBitmap(bitmap);
			return;
		}
		Picasso.with(context)
				.load(realUrl)
				.transform(new CacheTransformation(realUrl))
				.error(R.drawable.goods_default_icon)
				.placeholder(R.drawable.goods_default_icon)
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.into(imageView);
	}
	
	public static Bitmap fetchBitmap(Context context, String url){
		if (context==null || TextUtils.isEmpty(url)){
			return null;
		}
		try {
			// get() blocks until the image is decoded, so callers must be off the main thread; an
			// IOException is logged and yields null.
			return Picasso.with(context).load(url).get();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    public static Bitmap fetchAuthBitmap(Context context, String url, Credentials credentials){
        return fetchAuthBitmapCallback(context, url, credentials, null);
    }
	
	/**
	 * Returns null without touching result when the context, URL, user or token is missing.
	 */
	public static Bitmap fetchAuthBitmapCallback(Context context, String url, final Credentials credentials,
			final ApiService.ApiResult result){
        if (context==null || TextUtils.isEmpty(url) || credentials==null
				|| TextUtils.isEmpty(credentials.getUser()) || TextUtils.isEmpty(credentials.getToken())){
			return null;
		}
        OkHttpClient client = new OkHttpClient();
        // As a network interceptor it adds both auth headers to each request sent over the wire
        // and stores the raw response into result.
        client.networkInterceptors().add(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request().newBuilder()
				        .addHeader("X-AUTH-USER", credentials.getUser())
				        .addHeader("X-AUTH-TOKEN", credentials.getToken())
				        .build();
				Response response = chain.proceed(request);
				if (result != null){
					result.response.response = response;
				}
				return response;
			}
		});
        
        Picasso picasso = new Picasso.Builder(context).downloader(new OkHttpDownloader(client)).build();
        try {
			Bitmap bitmap = picasso.load(url).get();
			// status is 0 with data set on success, and 1 after an IOException.
			if (result != null){
				result.data = bitmap;
				result.status = 0;
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			if (result != null){
				result.status = 1;
			}
		} finally {
			// This Picasso instance exists for this call only, so it is shut down however the load
			// ends.
			picasso.shutdown();
		}
        return null;
	}
}
