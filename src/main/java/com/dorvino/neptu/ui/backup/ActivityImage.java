/*
 * Shows one bitmap full screen, taken from the static IMAGE, or loaded from IMAGE_PATH when that
 * is set, and turns landscape images by 90 degrees so they display upright.
 */
package com.dorvino.neptu.ui.backup;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

import common.util.ImageUtil;

public class ActivityImage extends ActivityBase {
	public static Bitmap IMAGE = null;
	public static String IMAGE_PATH = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);

		ImageView imageIcon = (ImageView) findViewById(R.id.icon);
		if (IMAGE_PATH != null) {
			IMAGE = ImageUtil.loadBitmap(IMAGE_PATH);
		}

		if (IMAGE != null) {
			// A wider-than-tall bitmap is rotated, for example 1600x1200 becomes 1200x1600.
			if (IMAGE.getWidth() > IMAGE.getHeight()) {
				IMAGE = ImageUtil.rotateBitmap(IMAGE, 90);
			}
			imageIcon.setImageBitmap(IMAGE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dropping the static reference lets the bitmap be collected once the screen closes.
		if (IMAGE != null) {
			IMAGE = null;
			System.gc();
		}
	}
}
