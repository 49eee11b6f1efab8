/*
 * Binds a replaceable list of CloudItem entries to rows of the item_menu_audio layout, reusing
 * recycled rows through a ViewHolder kept in each row's tag. getView maps each entry's type code
 * to an icon: folders, audio and PDFs have chiming variants used when mode is 4, while PPT, text,
 * Word, XLS and unknown types always use one fixed mipmap. Videos and photos instead get a
 * thumbnail read from a cache file or requested from the ImageLoader. The holder remembers the
 * last thumbnail path bound, which lets re-binds of the same item skip the reload.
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

public class FileTypeAdapter extends BaseAdapter {
    private Activity activity;
    private List<CloudItem> items;
    /**
     * Obtained once per adapter from ImageLoader.getLoader(); each video or photo thumbnail
     * request in getView goes through it.
     */
    private ImageLoader imageLoader = ImageLoader.getLoader();
    // display mode; 4 uses the chiming resources
    private int mode;

    public FileTypeAdapter(Activity activity, List<CloudItem> fileItems,int mode) {
        this.activity = activity;
        this.items = fileItems;
        this.mode = mode;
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
        // Ids are positions, so after setItems the same id can name a different item.
        return position;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list, like getView.
     */
    public CloudItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Replaces the list and redraws at once; rows recycled from the old list keep their loadedPath
     * until a different thumbnail path or a non-thumbnail item is bound.
     */
    public void setItems(List<CloudItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CloudItem fileItem = items.get(position);
        // Recycled rows reuse their tagged holder; the lookups and mode 4 divider and text colours
        // are set only on first inflation and stay for the row's life.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu_audio, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
            if (mode == 4){
                convertView.findViewById(R.id.item_divider).setBackgroundResource(R.color.gray_chiming);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.black_chiming));
            }
            convertView.setTag(holder);
        }
        // The checkbox is hidden on every bind, so rows here are never selectable.
        holder.checkBox.setVisibility(View.GONE);
        holder.nameView.setText(fileItem.getName());
        // Only video and photo rows keep loadedPath; any other type clears it so a later thumbnail
        // bound into this recycled row is never skipped as already shown.
        if (fileItem.getEntry().getTypeCode() != ShareFileCode.FileCodeVideo.getCode()
                && fileItem.getEntry().getTypeCode() != ShareFileCode.FileCodePhoto.getCode()) {
            holder.loadedPath = null;
        }
        if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
            if (mode == 4){
                holder.iconView.setImageResource(R.mipmap.folder_chiming);
            }else {
                holder.iconView.setImageResource(R.mipmap.folder);
            }
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeVideo.getCode()
                || fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodePhoto.getCode()) {
            // thumbnails are cached under the file's size and name
            File temp = new File(CacheConfig.CacheDirs.getCacheDir(), "/" + formatSize(fileItem.getSize()) + "_" + fileItem.getName());
            // Example: a 3,000-byte photo a.jpg maps to 2K_a.jpg in the cache dir. A row with no
            // remembered path binds it now: a missing file is queued on the loader with the view,
            // path, item signature and position, an existing one is displayed directly.
            if (holder.loadedPath == null) {
                holder.loadedPath = temp.getAbsolutePath();
                if (!temp.exists()) {
                    imageLoader.addLoadItemForThumb(activity, holder.iconView, temp.getAbsolutePath(), fileItem.getSignature(), 0, position);
                } else {
                    UiHelper.displayImage(activity, temp.getAbsolutePath(), holder.iconView);
                }
            } else {
                // Equal paths mean this row already shows the thumbnail, so nothing is reloaded; a
                // different path repeats the load-or-display choice and records the new path.
                if (!temp.getAbsolutePath().equals(holder.loadedPath)) {
                    holder.loadedPath = temp.getAbsolutePath();
                    if (!temp.exists()) {
                        imageLoader.addLoadItemForThumb(activity, holder.iconView, temp.getAbsolutePath(), fileItem.getSignature(), 0, position);
                    } else {
                        UiHelper.displayImage(activity, temp.getAbsolutePath(), holder.iconView);
                    }
                }
            }
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeAudio.getCode()){
            if (mode == 4){
                holder.iconView.setImageResource(R.mipmap.music_chiming);
            }else {
                holder.iconView.setImageResource(R.mipmap.audio);
            }
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodePDF.getCode()){
            if (mode == 4){
                holder.iconView.setImageResource(R.mipmap.pdf_chiming);
            }else {
                holder.iconView.setImageResource(R.mipmap.doc_pdf);
            }
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodePPT.getCode()){
            // PPT, text, Word and XLS icons do not change with mode.
            holder.iconView.setImageResource(R.mipmap.doc_ppt);
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeText.getCode()){
            holder.iconView.setImageResource(R.mipmap.doc);
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeWord.getCode()){
            holder.iconView.setImageResource(R.mipmap.doc_word);
        } else if (fileItem.getEntry().getTypeCode() == ShareFileCode.FileCodeXLS.getCode()){
            holder.iconView.setImageResource(R.mipmap.doc_xls);
        } else {
            // Any type code not matched above gets the generic others icon.
            holder.iconView.setImageResource(R.mipmap.others);
        }
        return convertView;
    }

    /**
     * Whole-unit size tag for cache names: 2,500,000 gives 2M, 5,000 gives 4K, and 1,024 bytes or
     * less, zero or negative included, gives 1K; exactly 1,048,576 gives 1024K.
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
     * View lookups cached per row; loadedPath holds the cache path of the thumbnail last bound
     * into iconView, or null after a non-thumbnail item.
     */
    class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
        ImageView iconView;
        String loadedPath;
    }
}
