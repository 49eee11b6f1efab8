/*
 * Shows one timeline subgroup of CloudItems as a grid of square thumbnails. updateItems sets the
 * items and the thumbnail side from the screen width, and setViewCache hands in a view map shared
 * with other grids. Both must run before getView, which reads the items and, for a null
 * convertView, the map. Views come from that map keyed by offset plus position, so one pool serves
 * several grids. getView tags each image with the item's signature and returns early when the tag
 * already matches; otherwise it shows a cached thumbnail file or queues a load on the ImageLoader,
 * and checkboxes appear only in select mode 2.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ImageLoader;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TimeLinePhotoGridAdapter extends BaseAdapter {
    /**
     * Null until updateItems runs; each CloudItem keeps its own selected state, which is read when
     * checkboxes are drawn.
     */
    public List<CloudItem> items;
    private Activity activity;
    /**
     * Side length in pixels forced onto every image view on each bind.
     */
    private int thumbSize;
    private ImageLoader imageLoader;
    /**
     * Added to the position to form keys in the shared view map, so grids given different offsets
     * use separate key ranges.
     */
    private int viewCacheOffset;
    private int subGroupIndex;
    private ImageView lastImageView = null;
    private Bitmap lastBitmap = null;
    /**
     * Shared map from key to inflated view. It grows to 60 entries; after that each new key takes
     * over an existing view, so the size stays at 60.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * 2 makes checkboxes visible; any other value hides them.
     */
    private int selectMode;
    private int layoutType;

    public TimeLinePhotoGridAdapter(Activity activity, int subGroupIndex) {
        imageLoader = ImageLoader.getLoader();
        this.activity = activity;
        this.subGroupIndex = subGroupIndex;
    }

    public void setViewCache(int offset, HashMap<Integer, View> cache) {
        viewCache = cache;
        viewCacheOffset = offset;
    }

    /**
     * The side depends on the item count. On a 1080-pixel-wide screen, 1, 2 or 4 items give 540,
     * and 3 or more than 4 give 360; layoutType 2 always gives 360. An empty list falls to the
     * default, a third of the width.
     */
    public final void updateItems(int layoutType, List<CloudItem> items) {
        this.items = items;
        this.layoutType = layoutType;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int count = this.items.size();
        switch (count) {
            case 1:
                this.thumbSize = metrics.widthPixels / 2;
                break;
            case 2:
                this.thumbSize = metrics.widthPixels / 2;
                break;
            case 3:
                this.thumbSize = metrics.widthPixels / 3;
                break;
            case 4:
                this.thumbSize = metrics.widthPixels / 2;
                break;
            default:
                this.thumbSize = metrics.widthPixels / 3;
        }

        if (layoutType == 2) {
            this.thumbSize = metrics.widthPixels / 3;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getCloudItem(position);
    }

    public CloudItem getCloudItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Below 60 entries a new view is always inflated and stored under the key, replacing any view
     * already there. At capacity, the view already stored under the key is returned; otherwise one
     * is taken over from another key.
     */
    private View obtainConvertView(int position, int layout) {
        View viewLocal = null;
        int pos = viewCacheOffset + position;
        if (viewCache.size() < 60) {
            viewLocal = LayoutInflater.from(activity).inflate(layout, null);
            viewCache.put(pos, viewLocal);
        } else {
            ///try to find
            View cacheView = viewCache.get(pos);
            if (cacheView == null) {
                Set<Integer> keySet = viewCache.keySet();
                // Sorting the keys puts the smallest first and the largest last.
                Integer poses[] = new Integer[keySet.size()];
                keySet.toArray(poses);
                Arrays.sort(poses);
                AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "pos key:" + Arrays.toString(poses));
                int maxValue = poses[poses.length - 1];
                int minValue = poses[0];
                // reuse the cached view whose key lies farthest from the requested position
                int findPos = maxValue;
                // Example with keys 0 to 59: key 100 is at or past the largest, so the view at 0
                // is taken. A key below the smallest keeps the largest. Keys in between pick
                // whichever end is farther, taking the largest on a tie.
                if (pos >= maxValue) {
                    findPos = minValue;
                } else if (pos >= minValue) {
                    int offsetMax = maxValue - pos;
                    int offsetMin = pos - minValue;
                    if (offsetMin > offsetMax)
                        findPos = minValue;
                    else
                        findPos = maxValue;
                }

                viewLocal = viewCache.get(findPos);
                // The view is moved to the new key so the map records the position it now shows.
                viewCache.remove(findPos);
                viewCache.put(pos, viewLocal);
            } else {
                viewLocal = cacheView;
            }
        }
        return viewLocal;
    }

    /**
     * INVISIBLE rather than GONE keeps the checkbox's space in the layout.
     */
    private void updateCheckBox(CheckBox checkBox, boolean check) {
        if (selectMode == 2) {
            AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "display check box");
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(check);
        } else {
            AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "hide the checkbox");
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * False when the view has no tag; otherwise the tag is compared by equals with the signature.
     */
    private boolean isTagMatch(ImageView imageView, String tag) {
        if (imageView.getTag() == null)
            return false;
        boolean match = imageView.getTag().equals(tag);
        return match;
    }

    public ImageView getLastImageView() {
        return lastImageView;
    }

    public Bitmap getLastBitmap() {
        return lastBitmap;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "get view, subgroup:" + subGroupIndex + ",position:" + position);

        final CloudItem item = items.get(position);
        AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "item:" + item);

        if (convertView == null) {
            AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "get view, convert view null");
            convertView = obtainConvertView(position, R.layout.item_image_select_photogrid);
        }
        final ImageView image = (ImageView) convertView.findViewById(R.id.image_show);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_select);

        // Set on every bind because updateItems may have changed the side since the view was
        // created.
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.height = thumbSize;
        params.width = thumbSize;
        image.setLayoutParams(params);

        boolean reUseView = true;
        // Items without an entry are never loaded: the view shows the placeholder with its tag
        // cleared and its checkbox hidden.
        boolean loadThumb = item.getEntry() == null;
        if (loadThumb) {
            checkBox.setVisibility(View.GONE);
            image.setImageResource(R.mipmap.picture_default);
            image.setTag(null);
        }
        // A tag equal to the signature means the image already shows this item, so only the
        // checkbox is refreshed.
        if (loadThumb || isTagMatch(image, item.getSignature())) {
            reUseView = true;
        } else {
            reUseView = false;
        }

        AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "reUseView:" + reUseView + " check box state:" + item.isSelected());
        if (reUseView) {
            updateCheckBox(checkBox, item.isSelected());
            return convertView;
        }

        ///new item loaded
        AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "get view, first load");
        boolean singlePhoto = false;

        // Without a thumb path, the app icon is shown and no tag is set, so the next bind of this
        // view goes through loading again.
        String path = item.getThumb();
        if (path != null) {
            File thumbFile = new File(path);
            AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "subGroupPos:" + subGroupIndex + ",pos:" + position + ",thumb/original path:" + path + "item name:" + item.getName());
            ///图片大小变化处理
            boolean cacheHit = false;
            // A file whose length differs from the entry's recorded thumb size counts as a miss
            // and is loaded again.
            if (thumbFile.exists() && thumbFile.length() == item.getEntry().getThumbSize()) {
                AppLogger.info("AdapterVaultTimeLinePhotoGrid", path + "cache hit");
                cacheHit = true;
            }
            com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    AppLogger.debug("AdapterVaultTimeLinePhotoGrid", "reload bitmap at:" + subGroupIndex);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    image.setImageBitmap(loadedImage);
                    image.setTag(item.getSignature());
                    lastBitmap = loadedImage;
                }
            };
            if (!cacheHit) {
                AppLogger.info("AdapterVaultTimeLinePhotoGrid", "cache miss, load item at group:" + subGroupIndex + ", position:" + position + ",single photo:" + singlePhoto);
                // The placeholder covers the image until the loader fills it; no tag is set on
                // this path.
                image.setImageResource(R.mipmap.picture_default);
                imageLoader.addLoadItemForThumb(activity, image, item, subGroupIndex, position);
            } else {
                AppLogger.info("AdapterVaultTimeLinePhotoGrid", "cache hit, load item at group:" + subGroupIndex + ", position:" + position);
                UiHelper.displayImage(activity, path, image);
                // Tagging with the signature lets later binds of the same item return early.
                image.setTag(item.getSignature());
            }
        } else {
            image.setImageResource(R.mipmap.app);
        }
        updateCheckBox(checkBox, item.isSelected());
        return convertView;
    }

    /**
     * Runs getView on a view already shown, with no parent; when the tag matches, only the
     * checkbox is redrawn.
     */
    public void reloadView(int position, View convertView) {
        getView(position, convertView, null);
    }

    /**
     * Takes effect on the next getView for each view.
     */
    public void setSelectMode(int mode) {
        selectMode = mode;
    }
}
