/*
 * Feeds a list of files to a list view for picking images, videos and audio; each row shows the
 * file name, a thumbnail or icon, and, for audio, a play indicator. getView reuses row views
 * through a holder. Image and video rows use a thumbnail file in the cache directory: it is shown
 * directly if it exists, or queued on the shared ImageLoader if not. Other rows show their icon
 * resource. The public currentAnimation and animationRunning fields link the adapter to its
 * callers: a checked audio row stores its animation in currentAnimation and starts it only while
 * animationRunning is true.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.CacheConfig.CacheDirs;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.ImageLoader;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.List;

//Vault公共的文件选择中，用于图片视频音频选择的Adapter
public class FileSelectAdapter extends BaseAdapter {
    private ImageLoader imageLoader = null;
    /**
     * Reassigned each time a checked audio row is bound, so it holds the animation of the most
     * recently bound checked audio row.
     */
    public AnimationDrawable currentAnimation;
    /**
     * Only read here: when true, binding a checked audio row starts its animation straight away.
     */
    public boolean animationRunning;
    /**
     * The caller's list itself is stored, not a copy; getCount and getView index it directly.
     */
    private List<com.dorvino.neptu.filemodel.FileItem> files;
    private Activity context;
    @Override
    public Object getItem(int position) {
        return getFileAt(position);
    }

    public FileSelectAdapter(Activity context, List<FileItem> files) {
        imageLoader = ImageLoader.getLoader();
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public FileItem getFileAt(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem item = files.get(position);
        FileViewHolder holder;
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_list_select, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.image_play);
            // Captured once from the freshly inflated view, so icon rows can restore it after the
            // same recycled view was switched to FIT_XY for a thumbnail.
            holder.defaultScaleType = holder.thumbView.getScaleType();
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        holder.checkBox.setVisibility(View.GONE);
        holder.nameText.setText(item.name);
        // Only image and video icons get a cached thumbnail; any other icon is drawn from its
        // resource.
        if (item.iconRes != R.mipmap.image && item.iconRes != R.mipmap.video) {
            holder.thumbView.setScaleType(holder.defaultScaleType);
            holder.thumbView.setImageResource(item.iconRes);
        } else {
            holder.thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The thumbnail sits in the cache directory under the item id and name, e.g. id 42 and
            // name a.jpg give 42_a.jpg.
            File thumbFile = new File(CacheDirs.getCacheDir(), "/" + item.id + "_" + item.name);
            // A null path means this holder has never shown a thumbnail, so the path is recorded
            // and the file is either queued for loading or shown at once.
            if (holder.thumbPath == null) {
                holder.thumbPath = thumbFile.getAbsolutePath();
                if (!thumbFile.exists()) {
                    AppLogger.info("AdapterVaultSmartLabelManager", "new thumb load: " + thumbFile.getAbsolutePath());
                    imageLoader.addLoadItemForThumb(context, holder.thumbView, thumbFile.getAbsolutePath(), item.extension, 0, position);
                } else {
                    AppLogger.info("AdapterVaultSmartLabelManager", "thumb exist, show directly" + thumbFile.getAbsolutePath());
                    UiHelper.displayImage(context, thumbFile.getAbsolutePath(), holder.thumbView);
                }
            } else {
                // A recycled row that last showed another thumbnail takes the new path and loads
                // or shows it the same way.
                if (!thumbFile.getAbsolutePath().equals(holder.thumbPath)) {
                    holder.thumbPath = thumbFile.getAbsolutePath();
                    if (!thumbFile.exists()) {
                        AppLogger.info("AdapterVaultSmartLabelManager", "reuse holder, thumb not exist for:  " + thumbFile.getAbsolutePath());
                        imageLoader.addLoadItemForThumb(context, holder.thumbView, thumbFile.getAbsolutePath(), item.extension, 0, position);
                    } else {
                        AppLogger.info("AdapterVaultSmartLabelManager", "reuse holder, show directly" + thumbFile.getAbsolutePath());
                        UiHelper.displayImage(context, thumbFile.getAbsolutePath(), holder.thumbView);
                    }
                } else if (thumbFile.getAbsolutePath().equals(holder.thumbPath)) {
                    UiHelper.displayImage(context, thumbFile.getAbsolutePath(), holder.thumbView);
                }
            }
        }
        // Audio rows point item.iconView at this row's play icon, so the item refers to the view
        // currently showing it. The drawable is cast to AnimationDrawable, so the resource must be
        // an animation list.
        if (item.iconRes == R.mipmap.audio||item.iconRes==R.mipmap.audio_big){
            item.iconView=holder.playIcon;
            item.iconView.setImageResource(R.drawable.animation_play);
            if (item.checked){
                item.iconView.setVisibility(View.VISIBLE);
                currentAnimation= (AnimationDrawable) item.iconView.getDrawable();
                if (animationRunning) {
                    currentAnimation.start();
                }
            }else{
                item.iconView.setVisibility(View.INVISIBLE);
            }
        }else{
            // Hidden for non-audio rows because a recycled view may have shown it for an audio
            // file.
            holder.playIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the row's views plus the last thumbnail path shown, which decides whether a recycled
     * row must load again.
     */
    class FileViewHolder {
        TextView nameText;
        ImageView thumbView;
        CheckBox checkBox;
        ImageView playIcon;
        String thumbPath;
        ImageView.ScaleType defaultScaleType;
    }
}
