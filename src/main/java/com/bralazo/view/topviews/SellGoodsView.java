/*
 * Shows up to two rows of three hot-sale items fetched through HotSaleApi, whose completion
 * callback stores the list and binds it to the cells. Each cell gets a goods image, a title and a
 * click listener that opens the detail screen for that item's id. A null or empty list hides the
 * whole view, and the second row with its divider line appears only from four items on. A separate
 * helper reads a bundled JSON asset into SellGoodsObj entries.
 */
package com.bralazo.view.topviews;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.hotsale.HotSaleApi;
import com.api.hotsale.HotSaleItem;
import com.bralazo.HotSale.HotSaleDetailActivity;
import com.bralazo.util.ActivityLauncher;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.StreamUtils;
import com.millionaire.happybuy.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SellGoodsView extends LinearLayout implements View.OnClickListener, HotSaleApi.ListCallback {

    private View mRow1View;
    private View mLineView;
    private View mRow2View;
    /**
     * Replaced on each load callback; bindView reads only this field.
     */
    List<HotSaleItem> mSellGoodsList;

    public SellGoodsView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        View.inflate(context, R.layout.lucky_list_top_sell_goods_view, this);

        mRow1View = findViewById(R.id.row1);
        mLineView = findViewById(R.id.h_c_line);
        mRow2View = findViewById(R.id.row2);

        // Loads as soon as the view is built; LuckyListTopView also calls loadData again on
        // pull-down refresh.
        loadData();
    }

    public void loadData(){
        HotSaleApi.getInstance().loadFirstHotSaleList(getContext(), this);
    };

    /**
     * Page counts are not used; the view always shows the first page.
     */
    @Override
    public void onHotSaleListLoadComplete(int page, int totalPages,
            List<HotSaleItem> hotSaleList) {
        mSellGoodsList = hotSaleList;
        bindView();
    }


    /**
     * Cells get their own listeners in the private bindView, so clicks on the whole view do
     * nothing.
     */
    @Override
    public void onClick(View v) {

    }

    // 加载商品图片，并且显示。
    public void bindView(){
        if (mSellGoodsList != null && !mSellGoodsList.isEmpty()){
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
            return;
        }
        // Missing cells in the first row repeat item 0, e.g. with 2 items the cells show items 0,
        // 1, 0.
        for(int i = 0; i < 3; i++) {
            HotSaleItem item = mSellGoodsList.get(0);
            if(i < mSellGoodsList.size()){
                item = mSellGoodsList.get(i);
            }
          switch(i) {
              case 0:
                  bindView(mRow1View.findViewById(R.id.item_left), item);
                  break;
              case 1:
                  bindView(mRow1View.findViewById(R.id.item_center), item);
                  break;
              case 2:
                  bindView(mRow1View.findViewById(R.id.item_right), item);
                  break;
              default:
                  break;
          }
        }
            // Missing cells in the second row repeat item 3, e.g. with exactly 4 items all three
            // cells show item 3; items past index 5 are never shown.
            if (mSellGoodsList.size() >= 4) {
                mRow2View.setVisibility(View.VISIBLE);
                mLineView.setVisibility(View.VISIBLE);
                for(int i = 3; i < 6; i ++) {
                    HotSaleItem item = mSellGoodsList.get(3);
                    if(i < mSellGoodsList.size()){
                        item = mSellGoodsList.get(i);
                    }
                  switch(i) {
                      case 3:
                          bindView(mRow2View.findViewById(R.id.item_left), item);
                          break;
                      case 4:
                          bindView(mRow2View.findViewById(R.id.item_center), item);
                          break;
                      case 5:
                          bindView(mRow2View.findViewById(R.id.item_right), item);
                          break;
                      default:
                          break;
                  }
                }
            } else {
                mLineView.setVisibility(View.GONE);
                mRow2View.setVisibility(View.GONE);
            }

    }

    /**
     * The item is captured by the listener, so each click opens the detail screen for the item
     * bound at that time, passing its id under the extra key.
     */
    private void bindView(View itemContent, final HotSaleItem item) {

        ImageView icon = (ImageView)itemContent.findViewById(R.id.icon);
        TextView title = (TextView)itemContent.findViewById(R.id.title);

        ImageLoader.loadGoodsImage(getContext(), icon, item.cover);
        title.setText(item.goodsName);


        itemContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = item.id;
                final Intent intent = new Intent(getContext(), HotSaleDetailActivity.class);
                intent.putExtra("HotSaleDetailActivity_KEY_EXTRA_ID", id);
                ActivityLauncher.launchIntent(getContext(), intent);
            }
        });
    }

    /**
     * 加载本地默认的数据
     */
    private List<SellGoodsObj> loadPresetSellGoodsList(Context context) {
        List<SellGoodsObj> sellGoodsList = null;
        try{
            final InputStream is = context.getAssets().open("test_main_sale_goods");
            final String jsonData = StreamUtils.readString(is);
            final JSONObject jsonObject = new JSONObject(jsonData);

            if (jsonObject != null) {
                final JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    final JSONArray jsonArray = dataObject.optJSONArray("list");
                    if (jsonArray != null) {
                        final int size = jsonArray.length();
                        sellGoodsList = new ArrayList<SellGoodsObj>();
                        for (int i = 0; i < size; i++) {
                            final JSONObject obj = jsonArray.getJSONObject(i);
                            final String title = obj.optString("title");
                            final String cover = obj.optString("cover");
                            SellGoodsObj item = new SellGoodsObj();
                            item.title = title;
                            item.cover = cover;
                            sellGoodsList.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            sellGoodsList = null;
        }
        return sellGoodsList;
    }

    /**
     * Plain holder for preset entries parsed from the asset.
     */
    public class SellGoodsObj {
        public String gid;
        public String cover;
        public String title;

    }

}
