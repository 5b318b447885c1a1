package com.bralazo.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bralazo.util.ImageLoader;

/**
 * Shows the show picture whose url comes in the "show_img_url" extra on a black screen. A tap
 * closes it.
 */
public class ShowBigImageActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(this);
        setContentView(imageView);
        ImageLoader.loadImage(this, imageView, getIntent().getStringExtra("show_img_url"));
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
