/*
 * Loads an image file as a downscaled bitmap and re-encodes bitmaps as JPEG under a size cap.
 * getSmallBitmap first reads only the image bounds and gets an integer subsampling factor from
 * calculateInSampleSize. It then decodes at that factor, rotates the result when a positive angle
 * is read, and passes it through compressBitmap with a 500 KB limit.
 */
package com.dorvino.neptu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import common.util.sortlist.AppLogger;

public class BitmapUtils {

	// 计算图片显示大小参数
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// An image that already fits both bounds keeps a factor of 1. Otherwise the smaller
		// rounded ratio wins, so neither side drops far below its target. For example, 4000x3000
		// into 800x600 gives 5 and 5, so 5, while 1000x500 into 400x400 gives a height ratio of 1
		// and a width ratio of 3, so 1.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	//对图片进行适当的压缩
	public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
		AppLogger.debug("getSmallBitmap", "path is " + filePath);
		//获取图片旋转角度
		int degree = ThumbnailHelper.readRotationDegrees(filePath);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, and the
		// flag must be cleared again before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}

		//如果图片不等于0度才旋转图片
		if (degree > 0) {
			bitmap = ThumbnailHelper.rotateBitmap(degree, bitmap);
		}

		// The limit is in kilobytes. Recycling the input afterwards works because compressBitmap
		// returns a freshly decoded bitmap.
		Bitmap resultBitmap = compressBitmap(bitmap, 500);
		bitmap.recycle();
		return resultBitmap;

	}

	public static Bitmap compressBitmap(Bitmap bitmap, int maxSize) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 80;
		bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);

		// Quality starts at 80 and drops by 10 per pass. The kilobyte figure is truncated, so
		// 500.9 KB counts as 500 and passes a limit of 500.
		while (baos.toByteArray().length / 1024 > maxSize) {
			baos.reset();
			options = options - 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}

		byte[] bytes = baos.toByteArray();
		if (bytes.length == 0) {
			return null;
		} else {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
	}

}
