/*
 * Dialog whose window is sized in dip, converted to pixels by screen density and centred; its
 * content and theme come from resource ids. Both constructors leave it cancelable by the back key
 * and by a touch outside.
 */
package common.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 指定窗体大小的对话框
 *
 */
public class SizedDialog extends Dialog {

    private static int defaultWidth = 220;// 默认宽度
    private static int defaultHeight = 200;// 默认高度

    /**
     * @param context
     * @param layoutResID
     *            布局文件id
     * @param themeResId
     *            主题id
     */
    public SizedDialog(Context context, int layoutResID, int themeResId) {
        // Delegates with the default size of 220 x 200 dip.
        this(context, defaultWidth, defaultHeight, layoutResID,
                themeResId);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * @param context
     * @param width
     *            窗体宽度
     * @param height
     *            窗体高度
     * @param layoutResID
     *            布局文件id
     * @param themeResId
     *            主题id
     */
    public SizedDialog(Context context, int width, int height,
                          int layoutResID, int themeResId) {
        super(context, themeResId);
        setContentView(layoutResID);
        Window window = this.getWindow();
        // 更改窗体大小
        WindowManager.LayoutParams lps = window.getAttributes();
        // At density 2.0 the default 220 x 200 dip becomes 440 x 400 px, and at 1.5 it becomes 330
        // x 300; the int cast drops any fractional pixels.
        float density = getDensity(context);
        // 设置窗体宽度(此处的宽度单位是dip，转换为px)
        lps.width = (int) (width * density);
        // 设置窗体高度(此处的高度单位是dip，转换为px)
        lps.height = (int) (height * density);
        lps.gravity = Gravity.CENTER;
        // The changed attributes take effect only once they are written back to the window.
        window.setAttributes(lps);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * 获取屏幕密度
     *
     * @param context
     * @return 返回屏幕密度
     */
    private float getDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float density = dm.density;// 屏幕密度，用于支持多个分辩率的密度
        return density;
    }

}
