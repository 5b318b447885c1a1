/*
 * A list row for one PK product. The shorter constructors chain to the three-argument one, which
 * inflates the row layout into this view and caches its child views. bind fills the picture, name
 * and join count, and makes the start button open PkGoodsDetailActivity for the product's gid.
 */
package com.bralazo.pk;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.model.Product;
import com.bralazo.util.ImageLoader;
import com.millionaire.happybuy.R;

/**
 * pk商品Item
 */
public class PkItemView extends RelativeLayout {

    /** 商品图片 */
    private ImageView goodsPicture;

    /** 开始pk */
    private ImageView startPkButton;

    /** 商品名称 */
    private TextView goodsNameView;

    /** 参加人数 */
    private TextView joinNumView;

    public PkItemView(Context context) {
        this(context,null);
    }

    public PkItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.item_view_pk_list,this);

        goodsPicture = (ImageView) findViewById(R.id.goods_picture);
        startPkButton = (ImageView) findViewById(R.id.start_pk);
        goodsNameView = (TextView) findViewById(R.id.goods_name);
        joinNumView = (TextView) findViewById(R.id.goods_joinnum);
    }
    
    /**
     * Formats the join-count resource with leftP and parses the result as HTML, so the resource
     * text may carry markup. A new click listener replaces the old one on each bind, so a reused
     * row opens its current product.
     */
    public void bind(final Product product) {
        ImageLoader.loadGoodsImage(getContext(), goodsPicture, product.cover);
        goodsNameView.setText(product.name);
        String joinNumString = String.format(getResources().getString(R.string.happy_buy_pk_item_join_num), product.leftP);
        joinNumView.setText(Html.fromHtml(joinNumString));
        //点击事件
        startPkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "key_gid" is sent and no goods object, so the detail screen loads by gid. A
                // gid of 0 makes no request and ends in its exception view.
                Intent intent=new Intent(getContext(),PkGoodsDetailActivity.class);
                intent.putExtra("key_gid", product.gid);
                getContext().startActivity(intent);
            }
        });
    }
}
