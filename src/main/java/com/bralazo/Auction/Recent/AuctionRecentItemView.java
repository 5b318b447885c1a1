/*
 * Renders one row of the finished-auction list. At construction it inflates a layout into itself,
 * caches the child views and sets a click listener. `bind` then fills in the image, the term and
 * announce time, the winner's name and location, the winning price and the participation count,
 * colouring the key value in each line. The listener reads whichever item was bound last, so a
 * reused row opens the details of its current item. A click before any bind does nothing.
 */
package com.bralazo.Auction.Recent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralazo.Auction.Detail.AuctionDetailActivity;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.theme.ThemeManager;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.SpanHelper;
import com.millionaire.happybuy.R;

/**
 * 显示全站近期拍卖结果（已拍出） 列表的Item View
 * 
 */
public class AuctionRecentItemView extends LinearLayout {

    private ImageView icon;                                  //商品显示的图片
    private TextView titleView;                              //显示竞拍第几期和获拍时间
    /**
     * Set only by bind and read by the click listener; stays null until a non-null item is bound.
     */
    private AuctionItem item;                                //拍卖品的数据对象
    
    private TextView winnerNameView;                         //显示获胜者的名字
    private TextView winnerPriceView;                        //显示获胜者获胜的价格
    private TextView winnerCostView;                         //显示本期参与次数
    
    public AuctionRecentItemView(Context context) {              //在RecentAuctionAdapter#getView中实例化
        super(context);
        initViews(context);
    }

    private void initViews(Context context){                     //初始化视图
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById lookups below can find them; it must run first.
        inflate(context, R.layout.auction_recent_item_view_layout, this);
        icon = (ImageView) findViewById(R.id.main_icon);
        titleView = (TextView) findViewById(R.id.text_title);
        winnerNameView = (TextView) findViewById(R.id.winner_name);
        winnerPriceView = (TextView) findViewById(R.id.winner_price);
        winnerCostView = (TextView) findViewById(R.id.winner_cost);
        
        // The listener reads the item field at click time instead of capturing an item, so
        // rebinding a reused row changes the target without registering again.
        setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(item != null){
                    Intent intent = new Intent(getContext(), AuctionDetailActivity.class);
                    // The detail screen receives both the gid and the id of the bound item under
                    // these two keys.
                    intent.putExtra("AuctionDetailActivity_KEY_EXTRA_GID", item.gid);
                    intent.putExtra("AuctionDetailActivity_KEY_EXTRA_ID", item.id);
                    ActivityLauncher.launchIntent(getContext(), intent);
                }
            }
        });
    }
    
    /**
     * 绑定数据
     * @param item
     */
    public void bind(AuctionItem item){
        // A null item leaves both the previous content and the stored item unchanged.
        if(item == null)
            return;
        this.item = item;
        ImageLoader.loadGoodsImage(getContext(), icon, item.cover);             //加载图片
        // For example, term 12 gives "第12期: 获拍时间: " followed by announcedTime; a null
        // announcedTime is printed as "null".
        titleView.setText(String.format("第%s期: 获拍时间: %s",item.term,item.announcedTime));
        
        String text = String.format("获拍者: %s",item.winnerNickName);
    
        String userInfo = text;
        
        // The location is appended in parentheses only when it is non-empty; for example, nickname
        // "Tom" with addr "Shanghai" gives "获拍者: Tom (Shanghai)".
        if(!TextUtils.isEmpty(item.winnerAddr))
            userInfo = String.format("%s (%s)", text, item.winnerAddr);
            
        // String.valueOf turns a null nickname into "null", the same text String.format printed,
        // so the substring to colour still occurs in userInfo.
        winnerNameView.setText(SpanHelper.highlight(userInfo, String.valueOf(item.winnerNickName), getResources().getColor(R.color.text_blue_color)));
        //在userInfo中把获拍者昵称highlight一下
        
        
        winnerPriceView.setText(SpanHelper.highlight(String.format("获拍价格: ￥%s",item.luckyPrice), String.format("￥%s",item.luckyPrice)
                , ThemeManager.getInstance().getTheme().getThemeColor()));
        //把价格部分highlight
        
        winnerCostView.setText(SpanHelper.highlight(String.format("本期参与: %s个",item.winnerNumCount), String.valueOf(item.winnerNumCount)
                , ThemeManager.getInstance().getTheme().getThemeColor()));
    }
}
