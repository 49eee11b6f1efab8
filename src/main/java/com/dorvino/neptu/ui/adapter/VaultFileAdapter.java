/*
 * Renders FileItem entries as grid cells or list rows, chosen by layoutType: 0 for grid, 1 for
 * list. With displayMode 0 each row is a restore layout with a checkbox; its toggles are written
 * into FileItem.selected and reported to ActivityFileListRestore. With displayMode 1 the layout
 * depends on item.sortOrder: 0 is waiting, 1 is working with a progress bar, 2 is done. For image
 * and video items, a placeholder is shown first. A cached thumbnail named primaryText_name in the
 * cache directory is then displayed, or, if the file is missing, queued with the shared
 * ImageLoader. For audio items, the item keeps a reference to the row's play view.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvino.neptu.CacheConfig.CacheDirs;
import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.ui.vault.ActivityFileListRestore;
import com.dorvino.neptu.util.UiHelper;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;

public class VaultFileAdapter extends BaseAdapter {

	/**
	 * 0 picks the restore-selection layouts; 1 picks the waiting, working and done layouts.
	 */
	public int displayMode;
	public int layoutType;
	public boolean selectMode;
	public ArrayList<FileItem> files;
	private Activity activity;
	private ImageLoader imageLoader;

	private class ViewHolder {
		TextView nameView;
		TextView infoView;
		ImageView iconView;
		CheckBox checkBox;
		ProgressBar progressBar;
		ImageView playView;
	}

	@Override
	public Object getItem(int position) {
		return getFile(position);
	}

	public VaultFileAdapter(int layoutType, int displayMode, Activity activity,
	        ArrayList<FileItem> files) {
		this.imageLoader = ImageLoader.getLoader();
		this.layoutType = layoutType;
		this.displayMode = displayMode;
		this.files = files;
		this.activity = activity;
		// The shared loader is reset before this adapter's rows queue any thumbnail loads.
		imageLoader.reset();
	}

	public final void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		notifyDataSetChanged();
	}

	public final void setLayoutType(int selectType) {
		AppLogger.info("AdapterVaultFileGrid", "imageLayoutType is " + selectType);
		this.layoutType = selectType;
		notifyDataSetChanged();
	}

	public final int getLayoutType() {
		return this.layoutType;
	}

	/**
	 * Refills the list passed to the constructor in place. Passing that same list as newFiles
	 * clears it first and leaves the adapter empty.
	 */
	public final void setFiles(ArrayList<FileItem> newFiles) {
		files.clear();
		AppLogger.info("AdapterVaultFileGrid", newFiles.toString());
		for (int i = 0; i < newFiles.size(); i++) {
			files.add(newFiles.get(i));
		}
		notifyDataSetChanged();
	}

	/**
	 * A null or empty list skips the loop, but a redraw is still requested.
	 */
	public final void setAllChecked(boolean checked) {
		if (files != null && files.size() > 0) {
			for (int i = 0; i < files.size(); i++) {
				files.get(i).selected = checked;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	public FileItem getFile(int index) {
		return files.get(index);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FileItem item = getFile(position);
		// A new view is inflated on every call and convertView is ignored, so no holder, checkbox
		// state or listener carries over from another position.
		ViewHolder holder = new ViewHolder();
		View itemView = null;
		switch (displayMode) {
		case 0:
			switch (layoutType) {
			case 0:
				itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_grid_restore,
				        null);
				break;
			case 1:
				itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_list_restore,
				        null);
				break;
			default:
				break;
			}
			holder.checkBox = (CheckBox) itemView.findViewById(R.id.check_select);
			// Only selected items tick the box; unselected items keep whatever state the freshly
			// inflated layout gives.
			if (item.selected) {
				holder.checkBox.setChecked(true);
			}
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean check) {
					// Storing the flag on the item lets the next inflation of this row restore it;
					// the host activity is then told about the change.
					files.get(position).selected = check;
					((ActivityFileListRestore) activity).handle_item_check(position, check);
				}
			});
			break;
		case 1:// 文件列表
			switch (item.sortOrder) {
			case 0:
				switch (layoutType) {
				case 0:
					itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_grid_waiting, null);
					break;
				case 1:
					itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_list_waiting, null);
					break;
				default:
					break;
				}
				break;
			case 1:
				switch (layoutType) {
				case 0:
					itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_grid_working, null);
					break;
				case 1:
					itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_list_working, null);
					break;
				default:
					break;
				}
				// Only the working layout has its progress bar looked up.
				holder.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_working);
				break;
			case 2:
				switch (layoutType) {
				case 0:
					itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_grid_done, null);
					break;
				case 1:
					itemView = LayoutInflater.from(activity).inflate(R.layout.item_file_list_done, null);
					break;
				default:
					break;
				}
				break;
			}
			break;
		}
		holder.nameView = (TextView) itemView.findViewById(R.id.text_name);
		holder.infoView = (TextView) itemView.findViewById(R.id.text_info);
		holder.iconView = (ImageView) itemView.findViewById(R.id.image_icon);
		holder.playView = (ImageView) itemView.findViewById(R.id.image_play);
		itemView.setTag(holder);
		
		holder.nameView.setText(item.name);
		holder.infoView.setText(item.primaryText);
		// The icon tag is "folder+" followed by the name for folders, and the extension for all
		// other items. The thumbnail branches compare this tag with the extension before
		// displaying, so an item with extension "jpg" gets the tag "jpg".
		if (item.iconRes == R.mipmap.folder || item.iconRes == R.mipmap.folder_big) {
			holder.iconView.setTag("folder+" + item.name);
		} else {
			holder.iconView.setTag(item.extension);
		}
		if (item.iconRes == R.mipmap.image) {
			holder.iconView.setImageResource(R.mipmap.picture_default);
			// Example: primaryText "p" and name "a.jpg" give the file p_a.jpg in the cache
			// directory.
			File thumbFile = new File(CacheDirs.getCacheDir(), "/" + item.primaryText + "_"
			        + item.name);
			if (!thumbFile.exists()) {
				AppLogger.info("file not exists", "thumb is " + thumbFile.getAbsolutePath());
				// A missing thumbnail is queued with the icon view, the target path, the
				// extension, 0 and the row position. The placeholder stays until the loader
				// updates the view.
				imageLoader.addLoadItemForThumb(activity, holder.iconView,
				        thumbFile.getAbsolutePath(), item.extension, 0, position);
			} else {
				AppLogger.info("file exists", "display " + thumbFile.getAbsolutePath());
				if (holder.iconView.getTag().equals(item.extension)) {
					UiHelper.displayImage(activity, thumbFile.getAbsolutePath(), holder.iconView);
				}
			}
		} else if (item.iconRes == R.mipmap.video) {
			holder.iconView.setImageResource(R.mipmap.video_default);
			File thumbFile = new File(CacheDirs.getCacheDir(), "/" + item.primaryText + "_"
			        + item.name);
			if (!thumbFile.exists()) {
				imageLoader.addLoadItemForThumb(activity, holder.iconView,
				        thumbFile.getAbsolutePath(), item.extension, 0, position);
			} else {
				if (holder.iconView.getTag().equals(item.extension)) {
					UiHelper.displayImage(activity, thumbFile.getAbsolutePath(), holder.iconView);
				}
			}
		} else {
			holder.iconView.setImageResource(item.iconRes);
		}
		// The item stores this row's play view with the animation drawable set and hidden. Because
		// rows are re-inflated on each render, the reference points to the most recently rendered
		// view for that item.
		if (item.iconRes == R.mipmap.audio) {
			item.iconView = holder.playView;
			item.iconView.setImageResource(R.drawable.animation_play);
			item.iconView.setVisibility(View.INVISIBLE);
		}
		return itemView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
