/*
 * Displays the image named by the "url" extra in the show_image view, and leaves loading it to
 * SimpleAdapterUtil.bindImageView.
 */
package com.example.ezh;

import android.os.Bundle;

import com.example.ezh.Utils.SimpleAdapterUtil;

/**
 * 查看图片："url"
 */
public class ShowImageActivity extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_show_image);
		new SimpleAdapterUtil().bindImageView(this, getIntent().getStringExtra("url"), findViewById(R.id.show_image));
	}
}
