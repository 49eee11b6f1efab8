/*
 * A ViewPager whose paging can be switched off: after setTouchIntercept(true),
 * onInterceptTouchEvent returns false, so every touch goes straight to the child views instead of
 * turning pages.
 */
package common.util.image;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ExtendedViewPager extends ViewPager {

	private boolean interceptDisabled = false;
	
	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (interceptDisabled) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	public void setTouchIntercept(boolean flag) {
		this.interceptDisabled = flag;
	}

}
