/*
 * A cart row that shows one PurchaseRecord and keeps its quantity within the most the user may
 * still buy. bind stores the record, rounds the quantity up to a whole number of purchase units,
 * caps it, and pushes the result into the embedded CountControlView. The control's callback caps
 * typed or stepped counts again, writes item.quantity and forwards the change to the outer
 * listener. The wind-up button sets the quantity to everything unsold and rebinds. bind must run
 * before the count control, the wind-up button, the row click or setEdit(false) are used, because
 * their handlers read the stored record.
 */
package com.bralazo.cart;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.LotteryItem;
import com.api.model.PurchaseRecord;
import com.bralazo.theme.ThemeConfig;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.DensityUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.UiUtils;
import com.bralazo.detail.LuckyItemDetailActivity;
import com.millionaire.happybuy.R;

public class CartItemView extends RelativeLayout
                        implements CountControlView.TextFocusListener {
    private CheckBox selectBox;
    private ImageView pictureView;
    private TextView titleView;
    private TextView remainderView;
    private CountControlView countControl;
    private TextView changeTipsView;
    private TextView windUpView;
    private View dividerView;
    /**
     * Outer listener that receives each accepted quantity with the item's id, whether it came from
     * typing, the stepper buttons or the wind-up button.
     */
    private CountControlView.CountChangeListener countChangeListener;
    private ItemFocusListener itemFocusListener;
    /**
     * Set by bind; every handler in this view reads item.lite from it.
     */
    private PurchaseRecord item;
    
    public CartItemView(Context context) {
        this(context, null);
    }

    public CartItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

	private void initViews(Context context) {
    	inflate(context, R.layout.cart_item_layout, this);
    	
        selectBox = (CheckBox) findViewById(R.id.select);

        ThemeConfig themeConfig = ThemeManager.getInstance().getTheme();

        themeConfig.loadStateImage(
                selectBox, 
                themeConfig.getCheckBoxUncheckIcon(),
                themeConfig.getCheckBoxCheckIcon(),
                getResources().getDrawable(R.drawable.icon_checkbox));


        pictureView = (ImageView) findViewById(R.id.goods_picture);
        titleView = (TextView) findViewById(R.id.title);
        remainderView = (TextView) findViewById(R.id.remainder_title);
        countControl = (CountControlView) findViewById(R.id.count_control);        
        countControl.setCountChangeListener(new CountControlView.CountChangeListener() {
            
            @Override
            public void onCountChanged(String id, long count) {
            	//总需要个数
            	int totalCount = item.lite.targetAmount; 
            	int currentCount = item.lite.currentAmount; 
            	//最小购买单位
        		int unit = item.lite.unit; 
        		//最大购买个数
        		int buyLimit = item.lite.buyLimit; 
        		//我已经购买的数量
        		int myCount = item.lite.myCount;
        		
        		//最多能买的数量
        		int maxNumber = buyLimit == 0 ? totalCount - currentCount : buyLimit - myCount;
            	// maxNumber is the cap. With buyLimit 0 it is whatever is unsold; otherwise it is
            	// what remains of the user's own limit. For example, target 100 and current 70
            	// give 30, while buyLimit 20 and myCount 5 give 15. A count above the cap is
            	// written back with manual false, so that text change does not call this callback
            	// again.
            	if (count > maxNumber) {
            		countControl.setCount(maxNumber, maxNumber, unit, false);
            	}
            	
            	// The stored and forwarded value is capped too, so a typed 50 against a cap of 30
            	// becomes 30.
            	if (count > maxNumber) {
            		count = maxNumber;
            	}
                if (item != null) {
                    item.quantity = count;
                }

                // The id comes from the record because the count control passes null.
                if (countChangeListener != null) {
                    countChangeListener.onCountChanged(item.lite.id, count);
                }
            }
        });
        
        countControl.setTextFocusChangeListener(this);
        
        changeTipsView = (TextView) findViewById(R.id.change_tips);
        windUpView = (TextView) findViewById(R.id.wind_up);
        //一键满标设置shape背景
        StateListDrawable sld = new StateListDrawable();

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(getResources().getColor(R.color.translucent_color));
        normal.setCornerRadius(DensityUtils.dpToPx(2));
        normal.setStroke(DensityUtils.dpToPx(1), ThemeManager.getInstance().getTheme().getThemeColor());

        Drawable disable = getResources().getDrawable(R.drawable.solid_gray_button);
        // StateListDrawable uses the first entry that matches, so the disabled entry must come
        // first; the empty state set is the fallback.
        sld.addState(new int[]{-android.R.attr.state_enabled}, disable);
        sld.addState(new int[]{android.R.attr.state_enabled}, normal);
        sld.addState(new int[]{}, normal);

        UiUtils.setBackgroundCompat(windUpView, sld);
        windUpView.setTextColor(ThemeManager.getInstance().getTheme().getThemeColor());
        windUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWindUp();
            }
        });

        dividerView = findViewById(R.id.custom_divider);

        // Only the id is copied into the LotteryItem handed to the detail screen.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	LotteryItem item = new LotteryItem();
            	item.id = CartItemView.this.item.lite.id;
            	startLuckyItemDetailActivity(item);
            }
        });
    }

    /**
     * Does nothing before bind. It sets the quantity to all unsold units (target 100, current 70
     * gives 30) and notifies the outer listener. It then rebinds so that unit rounding, the tips,
     * the control and the button state are recomputed, and reports two events.
     */
    private void onWindUp() {
        if (item != null) {
        	int totalCount = item.lite.targetAmount;
        	int currentCount = item.lite.currentAmount;
            item.quantity = totalCount - currentCount; 

            if (countChangeListener != null) {
                countChangeListener.onCountChanged(item.lite.id, item.quantity);
            }

            bind(item);
            EventReporter.reportCartTakingClick(getContext());
            EventReporter.reportCartTaking(getContext(), String.valueOf(totalCount), String.valueOf(item.quantity));
        }
    }

    public void bind(PurchaseRecord item) {
        this.item = item;
        //总需要个数
        int totalCount = item.lite.targetAmount; 
    	int currentCount = item.lite.currentAmount; 
    	//最小购买单位
		int unit = item.lite.unit; 
		//最大购买个数
		int buyLimit = item.lite.buyLimit; 
		//我已经购买的数量
		int myCount = item.lite.myCount;
		
		//最多能买的数量
		int maxNumber = buyLimit == 0 ? totalCount - currentCount : buyLimit - myCount;
        // The button is hidden when the user's remaining limit is below the unsold amount, for
        // example buyLimit 10, myCount 4 and 20 unsold. bind never shows it again; setEdit(false)
        // decides that.
        if (buyLimit > 0 && buyLimit - myCount < totalCount - currentCount) {
        	windUpView.setVisibility(View.GONE);
        }
        
        // The quantity is rounded up to whole units. If that overshoots the cap it is capped and
        // settled is set, which later picks the count-change tip over the wind-up message.
        // Example: unit 7, quantity 30, cap 30 gives 30/7 = 4 remainder 2, so 35, which becomes 30
        // with settled true.
        if (unit > 1) {
            long number = item.quantity / unit;
            if (item.quantity % unit > 0 ) {
                item.quantity = (number + 1) * unit;
                if (item.quantity > maxNumber) {
                    item.quantity = maxNumber;
                    item.settled = true;
                }
            }
        }
		
		// At the cap the control shows maxNumber as both count and maximum, a tip appears, wind-up
		// is disabled and the divider margin becomes 12dp. Otherwise the tip is hidden and the
		// margin is 16dp. Both branches call setCount with manual false, so binding notifies no
		// listener.
		if (item.quantity == maxNumber) {
            if (item.settled) {
    			changeTipsView.setText(String.format(getResources().getString(R.string.happy_buy_count_change_tips), maxNumber));
    			changeTipsView.setVisibility(View.VISIBLE);
    			countControl.setCount(maxNumber, maxNumber, this.item.lite.unit, false);
            } else {
    			changeTipsView.setText(getResources().getString(R.string.happy_buy_wind_up_message));
    			changeTipsView.setVisibility(View.VISIBLE);
    			countControl.setCount(maxNumber, maxNumber, this.item.lite.unit, false);
            }
			windUpView.setEnabled(false);
			//修改间距
			RelativeLayout.LayoutParams dividerLp = (LayoutParams) dividerView.getLayoutParams();
			dividerLp.topMargin = DensityUtils.dpToPx(12);
		} else {
			changeTipsView.setVisibility(View.GONE);
			countControl.setCount(item.quantity, maxNumber, this.item.lite.unit, false);
			windUpView.setEnabled(true);
			//修改间距
			RelativeLayout.LayoutParams dividerLp = (LayoutParams) dividerView.getLayoutParams();
			dividerLp.topMargin = DensityUtils.dpToPx(16);
		}
        

        // The unsold count is wrapped in a font tag in the theme colour and becomes the template's
        // second argument after the target. Target 100 and current 70 insert 100 and a coloured
        // 30, then Html.fromHtml renders it.
        ImageLoader.loadGoodsImage(getContext(), pictureView, this.item.lite.cover);
        titleView.setText(this.item.lite.name);
        String countTemplate = getResources().getString(R.string.happy_buy_goods_count_format);
        String colorString = String.format("<font color=\"%s\">%s</font>", 
                ThemeManager.getInstance().getTheme().getThemeColorHex(),
                totalCount - currentCount);

        String remainString = String.format(countTemplate, totalCount, colorString);
        remainderView.setText(Html.fromHtml(remainString));

        // The record is stored as the checkbox tag, so a checked-change listener can tell which
        // item was toggled.
        selectBox.setTag(item);
    }

    /**
     * In edit mode the select box takes the wind-up button's place. Leaving edit mode shows
     * wind-up again unless the limit rule used in bind hides it.
     */
    public void setEdit(boolean isEdit) {
    	if (isEdit) {
    		selectBox.setVisibility(View.VISIBLE);
    		windUpView.setVisibility(View.GONE);
    	} else {
    		selectBox.setVisibility(View.GONE);

			int totalCount = this.item.lite.targetAmount;
			int currentCount = this.item.lite.currentAmount;
			int buyLimit = this.item.lite.buyLimit;
			int myCount = this.item.lite.myCount;

			if (buyLimit > 0 && buyLimit - myCount < totalCount - currentCount) {
				windUpView.setVisibility(View.GONE);
			} else {
				windUpView.setVisibility(View.VISIBLE);
			}

    	}
    }

    public void setChecked(boolean checked) {
        selectBox.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        selectBox.setOnCheckedChangeListener(listener);
    }

    public void setOnCountChangeListener(CountControlView.CountChangeListener listener) {
        countChangeListener = listener;
    }

    /**
     * Passes this row's record and the saved selection on to the ItemFocusListener; hadFocus is
     * not passed.
     */
    @Override
    public void onTextFocusChanged(View v, boolean hadFocus, int startPosition, int endPosition) {
        if (itemFocusListener != null) {
            itemFocusListener.onItemFocused(item, startPosition, endPosition);
        }
    }


    /**
     * The receiver must read this exact key string, and putExtra with an object needs LotteryItem
     * to be Serializable or Parcelable.
     */
    private void startLuckyItemDetailActivity(LotteryItem lotteryItem) {
		Context context = getContext();
		Intent intent = new Intent(context,LuckyItemDetailActivity.class);

		intent.putExtra("LuckyItemDetailActivity.KEY_DATA",lotteryItem);

		context.startActivity(intent);
	}

    public interface ItemFocusListener{
        public void onItemFocused(PurchaseRecord item, int startPosition, int endPosition);
    }

    public void setItemFocusChangeListener(ItemFocusListener listener) {
        itemFocusListener = listener;
    }

    public void focusText(int start, int end) {
        countControl.setTextFocus(start, end);
    }
    
}
