/*
 * Draws one background bitmap behind the pager's pages and slides it more slowly than the pages,
 * giving a parallax effect. setBackGround supplies the bitmap; dispatchDraw picks the visible
 * slice from the scroll position and then draws the pages over it.
 */
package com.dorvino.neptu.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Homepage viewpager
 *
 */
public class GuideViewPager extends ViewPager {
	private Bitmap background;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GuideViewPager(
			Context context) {
		super(context);
	}

	public GuideViewPager(
			Context context,
			AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (background != null) {
			int bWidth = background.getWidth();
			int bHeight = background.getHeight();
			int mCount = getAdapter().getCount();
			int scrollX = getScrollX();
			int mHeight = getHeight();
			int mWidth = getWidth();
			// The slice keeps the view's aspect ratio at the bitmap's full height, and the
			// leftover bitmap width is spread across mCount - 1 page turns, so at least two pages
			// are needed. E.g. a 1600x800 bitmap in a 400x800 view with 3 pages: slice width 400,
			// offsetWidth (1600-400)/2 = 600; at scrollX 400 the slice spans 600 to 1000 and is
			// drawn at 400 to 800.
			int offsetWidth = (bWidth - mWidth * bHeight / mHeight)
					/ (mCount - 1);
			int for_ScrollX = offsetWidth * scrollX / mWidth;
			int bright = for_ScrollX + mWidth * bHeight / mHeight;
			Rect bRect = new Rect(for_ScrollX, 0, bright, bHeight);
			Rect mRect = new Rect(scrollX, 0, scrollX + mWidth, mHeight);
			canvas.drawBitmap(background, bRect, mRect, paint);
		}
		super.dispatchDraw(canvas);
	}

	public void setBackGround(Bitmap bm) {
		background = bm;
		paint.setFilterBitmap(true);
	}

}
