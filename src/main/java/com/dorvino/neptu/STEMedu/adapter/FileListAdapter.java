/*
 * Binds a list of CloudItem entries to rows of the item_menu_audio layout, reusing recycled rows
 * through a ViewHolder kept in each row's tag. getView picks each row's icon from the entry's type
 * code. Folders and PDFs get fixed mipmaps, using the chiming variants when mode is 4, and videos
 * get a thumbnail taken from a cache file or requested from the ImageLoader. The holder remembers
 * the last thumbnail path it bound, so re-binding the same video into a row does not reload it.
 */
package com.dorvino.neptu.STEMedu.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.util.UiHelper;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

    private Activity activity;
    private List<CloudItem> items;
    /**
     * Obtained once per adapter from ImageLoader.getLoader(); every thumbnail request made in
     * getView goes through it.
     */
    private ImageLoader imageLoader = ImageLoader.getLoader();
    // display mode; 4 uses the chiming resources
    private  int mode;

    public FileListAdapter(Activity activity, List<CloudItem> fileItems,int mode) {
        this.activity = activity;
        this.items = fileItems;
        this.mode =mode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an id follows the slot, not the item, when the list
        // changes.
        return position;
    }

    public CloudItem getItemAt(int position) {
        return items.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CloudItem fileItem = items.get(position);
        // A recycled row already carries its ViewHolder, so the view lookups and mode 4 styling
        // below run only when a row is first inflated.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu_audio, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
            // Styling is applied once per inflated row; mode never changes after construction, so
            // recycled rows already carry it.
            if (mode == 4){
                convertView.findViewById(R.id.item_divider).setBackgroundResource(R.color.gray_chiming);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.black_chiming));
            }
            convertView.setTag(holder);
        }
        // The layout's checkbox is hidden on every bind, so rows of this list are never
        // selectable.
        holder.checkBox.setVisibility(View.GONE);
        holder.nameView.setText(fileItem.getName());
        // Clearing loadedPath on any non-video row ensures the next video bound into this recycled
        // row always loads or displays its thumbnail.
        if (fileItem.getEntry().getTypeCode() != ShareFileCode.FileCodeVideo.getCode()) {
            holder.loadedPath = null;
        }
        if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
            if (mode == 4){
                holder.iconView.setImageResource(R.mipmap.folder_chiming);
            }else {
                holder.iconView.setImageResource(R.mipmap.folder);
            }
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeVideo.getCode()) {
            // thumbnails are cached under the file's size and name
            File temp = new File(CacheConfig.CacheDirs.getCacheDir(), "/" + formatSize(fileItem.getSize()) + "_" + fileItem.getName());
            // Example: a 5,000,000-byte clip.mp4 maps to 4M_clip.mp4 in the cache dir. A missing
            // file is handed to the loader with the view, path, item signature and position; an
            // existing one is shown directly.
            if (holder.loadedPath == null) {
                holder.loadedPath = temp.getAbsolutePath();
                if (!temp.exists()) {
                    imageLoader.addLoadItemForThumb(activity, holder.iconView, temp.getAbsolutePath(), fileItem.getSignature(), 0, position);
                } else {
                    UiHelper.displayImage(activity, temp.getAbsolutePath(), holder.iconView);
                }
            } else {
                // If the row already shows this exact path, nothing is redone, so scrolling
                // re-binds do not reload; only a changed path repeats the load-or-display choice.
                if (!temp.getAbsolutePath().equals(holder.loadedPath)) {
                    holder.loadedPath = temp.getAbsolutePath();
                    if (!temp.exists()) {
                        imageLoader.addLoadItemForThumb(activity, holder.iconView, temp.getAbsolutePath(), fileItem.getSignature(), 0, position);
                    } else {
                        UiHelper.displayImage(activity, temp.getAbsolutePath(), holder.iconView);
                    }
                }
            }
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodePDF.getCode()){
            if (mode == 4){
                holder.iconView.setImageResource(R.mipmap.pdf_chiming);
            }else {
                holder.iconView.setImageResource(R.mipmap.doc_pdf);
            }
        } else {
            if (mode == 4){
                holder.iconView.setImageResource(R.mipmap.folder_chiming);
            }else {
                holder.iconView.setImageResource(R.mipmap.folder);
            }
        }
        return convertView;
    }

    /**
     * Rounds down to whole units for the cache file name: 2,500,000 gives 2M, 5,000 gives 4K, and
     * anything up to 1,024 bytes, zero or negative included, gives 1K. Exactly 1,048,576 is not
     * above the first bound and gives 1024K.
     */
    private String formatSize(long size) {
        if (size > 1024 * 1024) {
            return String.valueOf(size / (1024 * 1024)) + "M";
        } else if (size > 1024) {
            return String.valueOf(size / 1024) + "K";
        } else {
            return "1K";
        }
    }

    /**
     * Per-row cache of view lookups kept in the row's tag; loadedPath is the cache path of the
     * thumbnail last bound into iconView, or null when the row last held a non-video item.
     */
    class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
        ImageView iconView;
        String loadedPath;
    }
}
