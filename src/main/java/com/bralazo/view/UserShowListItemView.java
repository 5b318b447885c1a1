/*
 * List row for one user's show post, built from a ProductItem. The constructor inflates the
 * layout, caches five thumbnail slots and other views, and attaches click handlers. bindView
 * stores the item and fills the text, up to five thumbnails and the tag visibility. The handlers
 * read the stored item only when tapped. A thumbnail opens its image URL in ShowBigImageActivity,
 * the content or image area opens UserShowDetailActivity with the show id, and the link button
 * opens LuckyItemDetailActivity with the goods id.
 */
package com.bralazo.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.model.detail.ProductItem;
import com.bralazo.activity.ShowBigImageActivity;
import com.bralazo.activity.UserShowDetailActivity;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

public class UserShowListItemView extends LinearLayout implements
		View.OnClickListener {
	private ImageView mAvatar;
	/**
	 * Exactly five slots exist, and bindView shows at most five images, hiding the unused slots.
	 */
	private ImageView[] mImages = new ImageView[5];
	private TextView mUserNickName;
	private TextView mShowContent;
	private TextView mCreatedTime;
	private View mContentLayout;
	private View mImageLayout;
	private ProductItem mUserShowObj;
	private long mShowID;
	private TextView mGoodDesView;
	private TextView mTermView;
	private ImageView mTagImageView;
	private Button mLinkButton;

	public UserShowListItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		inflate(context, R.layout.user_show_item_view, this);
		mAvatar = (ImageView) findViewById(R.id.image_avatar);
		mImages[0] = (ImageView) findViewById(R.id.image_1);
		mImages[1] = (ImageView) findViewById(R.id.image_2);
		mImages[2] = (ImageView) findViewById(R.id.image_3);
		mImages[3] = (ImageView) findViewById(R.id.image_4);
		mImages[4] = (ImageView) findViewById(R.id.image_5);
		for (int i = 0; i < 5; ++i) {
			// A per-iteration final copy lets each listener keep its own slot number. The URL is
			// looked up from whatever item is bound at tap time.
			final int index = i;
			mImages[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ShowBigImageActivity.class);
					// The URL is null when no item is bound or the slot has no image, and the null
					// is still put into the extra.
					String url = getImgUrl(index);
					intent.putExtra("show_img_url", url);
					context.startActivity(intent);
				}
			});
		}
		mUserNickName = (TextView) findViewById(R.id.user_nickname);
		mCreatedTime = (TextView) findViewById(R.id.created_time);
		mShowContent = (TextView) findViewById(R.id.content);
		// onClick acts only on the image and content layouts, so a tap on the nickname reaches it
		// but does nothing.
		mUserNickName.setOnClickListener(this);
		mContentLayout = findViewById(R.id.content_layout);
		mContentLayout.setOnClickListener(this);
		mImageLayout = (LinearLayout) findViewById(R.id.image_layout);
		mImageLayout.setOnClickListener(this);
		mGoodDesView = (TextView) findViewById(R.id.good_des);
		mTermView = (TextView) findViewById(R.id.term);
		mTagImageView = (ImageView) findViewById(R.id.tag_image);

        // The tag image is loaded once here from the theme, and bindView only toggles its
        // visibility.
        ImageLoader.loadImageWithRes(getContext(),mTagImageView, ThemeManager.getInstance().getTheme().getShowTagImage(), R.drawable.ic_elite_post );
		mLinkButton = (Button) findViewById(R.id.user_show_link_button);
		mLinkButton.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
		mLinkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LotteryItem lotteryItem = new LotteryItem();
				// The goods id comes from the item bound at tap time, not at construction.
				lotteryItem.gid = mUserShowObj.gid;
				Intent intent = new Intent(context,LuckyItemDetailActivity.class);
				intent.putExtra("LuckyItemDetailActivity.KEY_SHOW_NEWEST_DETAIL", true);
				intent.putExtra("LuckyItemDetailActivity.KEY_DATA", lotteryItem);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Returns the image URL for a thumbnail slot, or null when nothing is bound or the slot is
	 * past the end of the array. For example, with two images, index 3 gives null.
	 */
	private String getImgUrl(int index) {
		String imageURL = null;
		if (mUserShowObj != null) {
			String[] imgs = mUserShowObj.images;
			if (imgs != null && imgs.length > 0 && index < imgs.length) {
				imageURL = mUserShowObj.images[index];
			}
		}
		return imageURL;
	}

	public void bindView(ProductItem obj) {
		mUserShowObj = obj;
		mShowID = obj.id;
		String avatarUrl = obj.winnerAvatar;
		if (!TextUtils.isEmpty(avatarUrl) && TextUtils.equals("null", avatarUrl)) {
			
		}
		ImageLoader.loadAvatar(getContext(),mAvatar, obj.winnerAvatar);
		mUserNickName.setText(obj.winnerNickName);
		mCreatedTime.setText(obj.showTime);
		mShowContent.setText(obj.content);
		String[] images = obj.images;
		if (images != null && images.length > 0) {
			// The count is capped at the five slots. For example, seven images show slots 0 to 4,
			// and three images show slots 0 to 2 and hide 3 and 4.
			int size = obj.images.length;
			if (size > 5) {
				size = 5;
			}
			int i = 0;
			for (i = 0; i < size; ++i) {
				ImageLoader.loadThumbnail(getContext(),mImages[i], obj.images[i], true);
				mImages[i].setVisibility(View.VISIBLE);
			}
			// i continues from where the loading loop stopped, hiding only the slots past the
			// image count. This keeps slots from an earlier bind with more images from staying
			// visible.
			for (; i < 5; ++i) {
				mImages[i].setVisibility(View.GONE);
			}
		} else {
			for (int i = 0; i < 5; ++i) {
				mImages[i].setVisibility(View.GONE);
			}
		}
		// Goods text, term and tag are set for every item, with or without images.
		mGoodDesView.setText(obj.goodsDesc);
		// The term is appended after the resource prefix by string concatenation, not through a
		// format argument.
		mTermView.setText(getContext().getString(
				R.string.happy_buy_my_buy_record_term_prefx)
				+ obj.term);
		// The tag is shown only for HIGHLIGHT_DEFAULT, and any other highlight value hides it.
		if (obj.highlight == ProductItem.HIGHLIGHT_DEFAULT) {
			mTagImageView.setVisibility(View.VISIBLE);
		} else {
			mTagImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Both areas open the same detail screen with the id saved by bindView. Other views
		// registered here, such as the nickname, fall through.
		if (v == mImageLayout || v == mContentLayout) {
			Intent intent = new Intent(getContext(), UserShowDetailActivity.class);
			intent.putExtra("KEY_SHOW_ID", mShowID);
			getContext().startActivity(intent);
		}
		return;
	}
}
