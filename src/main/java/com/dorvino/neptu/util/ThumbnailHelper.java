/*
 * Makes PNG thumbnails. Photos are subsampled while decoding, center-cropped to 360x360 and turned
 * by their EXIF orientation, and videos give a frame cropped to 240x240. The save methods write
 * bytes only when the target file is missing or differs in length. The class also converts a
 * Drawable to a Bitmap and writes JPEGs, lowering quality until they fit about 100 KB.
 */
package com.dorvino.neptu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import common.util.sortlist.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailHelper {
	
	/**
	 * Maps the EXIF orientation to clockwise degrees; an unreadable file and the flip or transpose
	 * orientations all give 0.
	 */
	public static int readRotationDegrees(String filePath) {
		 int orientation = 0;
		 try {
			 ExifInterface exifReader = new ExifInterface(filePath);
			 orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			int angle=0;
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			angle = 90;
			break;
			case ExifInterface.ORIENTATION_ROTATE_180:
			angle = 180;
			break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			angle = 270;
			break;
			}
			return angle;
	}
	/**
	 * Returns a new rotated bitmap and recycles the one passed in, so callers must not use the
	 * input afterwards.
	 */
	public static Bitmap rotateBitmap(int angle2, Bitmap bitmap) {
		Matrix matrix = new Matrix();

		matrix.postRotate(angle2);
		System.out.println("angle2=" + angle2);
		Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bitmap.recycle();
		return adjustedBitmap;
	}
	private static Bitmap decodeScaledThumbnail(String filepath, int thumbW, int thumbH) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // The bounds-only pass returns no pixels but fills outWidth and outHeight.
        bmpFactoryOptions.inJustDecodeBounds = true;

        Bitmap bmp = BitmapFactory.decodeFile(filepath, bmpFactoryOptions);

        int photoW = bmpFactoryOptions.outWidth;
        int photoH = bmpFactoryOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / thumbW, photoH / thumbH);

        // Decode the image file into a Bitmap sized to fill the view
        bmpFactoryOptions.inJustDecodeBounds = false;
        // For a 4000x3000 photo and a 360 target, min(11, 8) = 8 decodes a 500x375 bitmap; photos
        // smaller than the target give 0, so 1 is used.
        bmpFactoryOptions.inSampleSize = scaleFactor > 0 ? scaleFactor : 1;

        bmp = BitmapFactory.decodeFile(filepath, bmpFactoryOptions);

        // Center-crops and scales to exactly thumbW by thumbH, recycling the decoded bitmap.
        bmp = ThumbnailUtils.extractThumbnail(bmp, thumbW, thumbH
				, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        // Rotation runs after cropping and reads the EXIF data from the file a second time.
        int degree = readRotationDegrees(filepath);

        if (degree != 0) {
			bmp = rotateBitmap(degree, bmp);
		}

        return bmp;
		
	}

	/**
	 * Decodes a 360x360 thumbnail of the photo, rotated by its EXIF orientation, and encodes it as PNG.
	 */
	public static byte[] getPhotoThumbnail(String photoPath) {
		AppLogger.info("Thumbnails","extractPhotoThumbnail: " + photoPath);

		Bitmap bmp = decodeScaledThumbnail(photoPath, 360, 360);

		return compressPng(bmp);
	}

	/**
	 * Returns false when no thumbnail could be made or the write fails; an existing file of the
	 * same length is treated as current and is not rewritten.
	 */
	public static boolean savePhotoThumbnail(String photoPath, String saveThumbPath) {

		byte[] data = getPhotoThumbnail(photoPath);

		try {
			if (data != null) {
				File dstFile = new File(saveThumbPath);
				if (!dstFile.exists() || dstFile.length() != data.length) {
					FileOutputStream output = new FileOutputStream(saveThumbPath);
					try {
						output.write(data);
					} finally {
						output.close();
					}
				}
			} else {
				return false;
			}
		} catch(IOException e) {
			AppLogger.error("Thumbnails", "createPhotoThumbnail error: " + e.toString());
			return false;
		}

		return true;
	}

	public static byte[] getVideoThumbnail(String videoPath) {
		Bitmap frameCaptured = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);

		// The captured frame is center-cropped to 240x240 and the input bitmap is recycled.
		frameCaptured = ThumbnailUtils.extractThumbnail(frameCaptured, 240, 240
				, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		return compressPng(frameCaptured);
	}

	public static boolean saveVideoThumbnail(String videoPath, String saveThumbPath) {
		AppLogger.info("Thumbnails","createVideoThumbnail: " + videoPath + " | " + saveThumbPath);

		byte[] data = getVideoThumbnail(videoPath);

		if (data != null) {
			try {
				File dstFile = new File(saveThumbPath);
				if (!dstFile.exists() || dstFile.length() != data.length) {
					FileOutputStream output = new FileOutputStream(dstFile);
					try {
						output.write(data);
					} finally {
						output.close();
					}
				}
			} catch (IOException e) {
				AppLogger.error("Thumbnails", "createVideoThumbnail error: " + e.toString());
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	public static byte[] compressPng(Bitmap bmp) {
		if(bmp == null)
			return null;

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Quality 90 has no effect for PNG, which is lossless.
		bmp.compress(Bitmap.CompressFormat.PNG, 90, output);

		return output.toByteArray();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if(drawable == null)
			return null;

		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();

		// An alpha config is used unless the drawable reports itself opaque, in which case RGB_565
		// halves the memory.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * 保存方法
	 */
	public static void saveBitmapAsJpeg(Bitmap bitmap, File file){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality drops by 10 from 80 while the output is over 100 KB in whole kilobytes: 103,000
		// bytes gives 100 and stops, and at most eight steps reach quality 0.
		int options = 80;
		bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// 循环判断如果压缩后图片是否大于100kb,大于继续压缩
		while (baos.toByteArray().length / 1024 > 100 && options > 0) {
			// 重置baos即清空baos
			baos.reset();
			// 每次都减少10
			options -= 10;
			// 这里压缩options%，把压缩后的数据存放到baos中
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		
        // Write failures are only printed; the method returns normally either way.
        try {  
        	FileOutputStream fos = new FileOutputStream(file);  
			try {
				fos.write(baos.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
        }catch (Exception e) {   
        	 e.printStackTrace();  
        }
	}  
}
