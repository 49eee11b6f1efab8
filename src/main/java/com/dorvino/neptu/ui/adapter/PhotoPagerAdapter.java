/*
 * Pages through CloudItem photos in a ViewPager, one TouchImageView page per item. Each photo is
 * loaded from a per-item cache file and downloaded through the app's ImageLoader when that file is
 * absent. instantiateItem takes a pooled or newly inflated page and queues a download if needed.
 * The loader reports back through onImageDownloaded, which hands over to onPageReady on the UI
 * thread. onPageReady shows the image only for currentPosition and toggles a loading dialog while
 * its file is missing, and keepRecentImages deletes cache files beyond the five most recently
 * shown.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.ui.vault.ActivityVaultTimeLinePhotoBrowser;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.image.TouchImageView;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter implements com.dorvino.neptu.model.ImageLoader.LoadImageToView {

    private List<CloudItem> cloudItems;
    /**
     * One slot per item, null until obtainPageView assigns a view; after recycling, the same view
     * can appear in another slot.
     */
    private List<View> pageViews = null;
    private Activity activity = null;
    private ImageLoader imageLoader = ImageLoader.getLoader();
    /**
     * Marks positions whose image has been shown once. Flags are never cleared, so reloading a
     * recycled view relies on its tag instead.
     */
    private boolean[] loadedFlags;

    /**
     * Views removed by destroyItem, reused oldest first.
     */
    private List<View> recycledViews = new ArrayList<View>();
    private int currentPosition;

    public PhotoPagerAdapter(Activity act, int currentPos, List<CloudItem> cloudItem) {
        this.currentPosition = currentPos;
        this.activity = act;
        this.cloudItems = cloudItem;

        prepareItems();
        // Clears the loader and registers this adapter for its callbacks, which arrive through
        // onImageDownloaded.
        imageLoader.reset();
        imageLoader.setLoadImage2ViewFunc(this);
    }

    public void prepareItems() {
        pageViews = new ArrayList<View>();
        int i = 0;
        while (i < cloudItems.size()) {
            pageViews.add(null);

            CloudItem ci = cloudItems.get(i);
            // Points each item's entry at its cache path, a file named by the item's MD5 string in
            // the photo cache directory. Later existence checks on this path decide whether a
            // download is needed.
            File cacheFile = new File(CacheConfig.CacheDirs.getPhotoCacheDir(), ci.getMD5String());
            String path = cacheFile.getAbsolutePath();
            ci.getEntry().setData(path);

            i++;
        }

        loadedFlags = new boolean[cloudItems.size()];
    }


    public List<CloudItem> getItems() {
        return cloudItems;
    }

    @Override
    public void onImageDownloaded(final int position, final String path) {
        AppLogger.debug("ViewPagerAdapter", "onImageDownloaded, path:" + path);

        // Posted to the UI thread because onPageReady touches views and the loading dialog; a path
        // whose file does not exist is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (new File(path).exists()) {
                    AppLogger.debug("ViewPagerAdapter", "load image to current view");
                    onPageReady(position);
                }
            }
        });

    }

    /**
     * Draws only the current page. The first time a position is shown, its image is displayed and
     * the view is tagged with the position. After that it is redisplayed only when the tag
     * differs, e.g. -1 after destroyItem, or another position when the view was recycled.
     */
    private void loadPageImage(int position) {
        View view = pageViews.get(position);
        TouchImageView iv = (TouchImageView) view.findViewById(R.id.image_show);
        if (position == currentPosition) {
            if (!loadedFlags[position]) {
                AppLogger.debug("ViewPagerAdapter", "first set image for position:" + position);
                UiHelper.displayImage(activity, cloudItems.get(position).getData(), iv);
                view.setTag(position);
                loadedFlags[position] = true;
            } else {
                AppLogger.debug("ViewPagerAdapter", "already loaded for position:" + position + ",view parent:" + view.getParent() + "view tag:" + view.getTag() + ",load pos:" + position);
                if (null == view.getTag() || position != (Integer) view.getTag()) {
                    AppLogger.debug("ViewPagerAdapter", "view is been reused, need reload");
                    UiHelper.displayImage(activity, cloudItems.get(position).getData(), iv);
                    view.setTag(position);
                }
            }
            // Every display counts as a use in the recent-images list, even when no reload was
            // needed.
            keepRecentImages(cloudItems.get(position).getData());
        }
    }

    private List<String> recentPaths = new ArrayList<String>();

    final void onPageReady(int position) {
        CloudItem ci = cloudItems.get(position);
        File f = new File(ci.getData());

        AppLogger.debug("ViewPagerAdapter", "handleImageDownloaded,path:" + ci.getData() + ",position:" + position);

        // The dialog appears only when the current page's file is missing and is dismissed in
        // every other case, including callbacks for pages that are not current.
        if (!f.exists() && position == currentPosition) {
            DialogHelper.showLoading(activity);
        } else {
            DialogHelper.dismissLoading();
        }

        if (f.exists() && position == currentPosition) {
            loadPageImage(position);
        }
    }

    @Override
    public void setPrimaryItem(android.view.ViewGroup container, final int position, Object object) {
        AppLogger.debug("ViewPagerAdapter", "setPrimaryItem,pos:" + position);

        if (position != currentPosition) {
            currentPosition = position;
            // Tells the loader the new visible position whenever the primary page changes.
            imageLoader.resetListForVisualPosition(currentPosition);
        }

        View view = pageViews.get(position);
        // Re-adds the page view when it has no parent, so the primary page is attached.
        if (null == view.getParent()) {
            AppLogger.debug("ViewPagerAdapter", "add view back");
            container.addView(view);
        }

        onPageReady(position);

        ((ActivityVaultTimeLinePhotoBrowser) activity).setCurrentPageIndex(position);
    }

    /**
     * Takes the oldest pooled view or inflates matrix_image and records it in pageViews. Clears
     * its image so a previous photo does not show before the new one loads.
     */
    private View obtainPageView(int position) {
        AppLogger.debug("ViewPagerAdapter", "get image view at:" + position);

        View matrixView = null;
        if (null != recycledViews && recycledViews.size() > 0) {
            matrixView = recycledViews.remove(0);
            AppLogger.debug("ViewPagerAdapter", "use recycled view for position:" + position + ",previous pos:" + matrixView.getTag());
        } else {
            matrixView = View.inflate(activity, R.layout.matrix_image, null);
        }

        pageViews.set(position, matrixView);

        TouchImageView imageView = (TouchImageView) matrixView.findViewById(R.id.image_show);
        imageView.setImageBitmap(null);
        return matrixView;
    }

    @Override
    public void destroyItem(android.view.ViewGroup container, int position, Object object) {
        View u = (View) object;
        AppLogger.debug("ViewPagerAdapter", "destroy item for:" + position + ",remove view tag:" + u.getTag());

        container.removeView(u);
        if (null != object) {
            // -1 matches no position, so loadPageImage reloads if this view comes back for any
            // page.
            u.setTag(-1);
            // Recycles the bitmap still held by the view before pooling it.
            releaseImageMemory((ImageView) u.findViewById(R.id.image_show));
            recycledViews.add(u);
        }
    }

    private void releaseImageMemory(ImageView imageView) {
        if (null == imageView) {
            return;
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            AppLogger.debug("ViewPagerAdapter", "release image view memory");
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    @Override
    public void finishUpdate(android.view.ViewGroup container) {
    }

    @Override
    public int getCount() {
        return cloudItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(android.view.ViewGroup container, int position) {
        AppLogger.debug("ViewPagerAdapter", "instantiate item,position:" + position);

        View view = obtainPageView(position);
        assert (null != view);

        TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image_show);

        AppLogger.debug("ViewPagerAdapter", "remove view tag:" + view.getTag());
        // Removing first keeps a view from being added while it is already a child of the
        // container.
        container.removeView(view);
        AppLogger.debug("ViewPagerAdapter", "add view tag:" + view.getTag());
        container.addView(view);

        requestMissingImage(position, imageView);

        return view;
    }

    /**
     * Queues a download only when the cache file is absent; pages whose file exists are drawn
     * through onPageReady.
     */
    private void requestMissingImage(int position, View imageView) {
        CloudItem item = cloudItems.get(position);
        String path = item.getData();
        File f = new File(path);

        if (!f.exists()) {
            AppLogger.debug("ViewPagerAdapter", "add item,position:" + position + ",path:" + item.getData());
            imageLoader.addLoadItemForPhoto(activity, imageView, item, 0, position, false, null);
        }
    }

    // keeps only the most recently shown cached images, deleting older files
    private void keepRecentImages(String path) {
        if (!recentPaths.contains(path)) {
            recentPaths.add(path);
        } else {
            // A repeated path is moved to the end, marking it most recent.
            recentPaths.remove(path);
            recentPaths.add(path);
        }

        // At most five paths remain. When a sixth distinct photo is shown, the oldest path is
        // dropped and its cache file deleted, so that photo is downloaded again the next time its
        // page is instantiated.
        while (recentPaths.size() >= 6) {
            File f = new File(recentPaths.remove(0));
            if (f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own view, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores what it is given.
        return null;
    }

    @Override
    public void startUpdate(android.view.ViewGroup container) {

    }

}
