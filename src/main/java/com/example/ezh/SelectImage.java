/*
 * Lets the user choose an image. pick opens the system picker, and a successful pick returns to
 * the caller with result code R.layout.layout_select_image_menu and the chosen Uri in "path".
 */
package com.example.ezh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 选择图片：结果 R.layout.layout_select_image_menu，"path" 为图片的 Uri
 */
public class SelectImage extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.layout_select_image_menu);
	}

	public void pick(View view) {
		startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty pick leaves this screen open; requestCode is not checked.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			setResult(R.layout.layout_select_image_menu, new Intent().putExtra("path", data.getData()));
			finish();
		}
	}
}
