/*
 * Backs a list of audio rows that draws from one of two sources, chosen by mode in the
 * constructor. Mode 0 reads the local audio category from CategoryManager and shows checkboxes
 * tied to its per-item select bytes. Any other mode reads cloud items from SyncHandler, optionally
 * narrowed by a keyword. In cloud modes a FileItem array, parallel to the cloud list, holds
 * per-row play state. Mode 2 shows selection checkboxes and reports changes to
 * ActivityBackupAudioMenu, while other cloud modes hide the checkbox and show an animated play
 * icon for checked FileItems. Whenever the cloud list is replaced, the holder array is reallocated
 * to the new size.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.MusicModel;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioAdd;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import common.util.sortlist.AppLogger;

import java.util.LinkedList;
import java.util.List;

public class AudioBackupMenuAdapter extends BaseAdapter
{
	/**
	 * Decides how getView binds a row. Which list is shown depends on whether musicList or
	 * cloudItems is non-null, so setMode alone does not switch lists.
	 */
	public int mode;
	private List<MusicModel> musicList;
	private MusicCategory category;
	/**
	 * Filled lazily per position for cloud rows. Indices follow cloudItems, so the array is
	 * recreated each time cloudItems is replaced.
	 */
	private FileItem[] holders;
	protected LinkedList<CloudItem> cloudItems;
	private Activity activity;

	/**
	 * Drawable of the most recently bound row whose FileItem is checked. Binding starts it only
	 * while playing is true.
	 */
	public AnimationDrawable playAnimation;
	public boolean playing;

	public AudioBackupMenuAdapter(int mode, Activity activity, String key_words,
			int type, boolean show_type)
	{
		this.mode = mode;
		if (mode == 0)
		{
			category = (MusicCategory) CategoryManager.getInstance().getCategory(
					CategoryCode.AUDIO);
			musicList = category.getMusicList();
			cloudItems = null;
		} else
		{
			category = (MusicCategory) SyncHandler.getInstance().getCategory(
					CategoryCode.AUDIO);
			category.resetListChangedStatus();

			// A null keyword lists every cloud item; otherwise only the matching child items are
			// listed.
			if (key_words == null)
			{
				cloudItems = category.getCloudItems();
			} else
			{			
				cloudItems = category.getKeywordChildItems(key_words);
			}
			holders = new FileItem[cloudItems.size()];
			musicList = null;
		}
		this.activity = activity;
	}

	/**
	 * Switches the adapter to the cloud list, with an empty keyword treated like null so the full
	 * list comes back. It does not call notifyDataSetChanged itself.
	 */
	public void filterByKeyword(String key_words)
	{
		AppLogger.info("AdapterMenuBackupAudio", "getMusicListByKeywords:key is " + key_words);
		if (key_words.equals(""))
			key_words = null;

		category = (MusicCategory) SyncHandler.getInstance().getCategory(
				CategoryCode.AUDIO);
		if (key_words == null)
		{
			cloudItems = category.getCloudItems();

		} else
		{
			cloudItems = category.getKeywordChildItems(key_words);
		}
		holders = new FileItem[cloudItems.size()];
		// With musicList cleared, getCount and getItem read from cloudItems from here on.
		musicList = null;
		AppLogger.info("AdapterMenuBackupAudio", "list size = " + cloudItems.size());
	}

	public final void setMode(int mode)
	{
		this.mode = mode;
		notifyDataSetChanged();
	}

	/**
	 * Only a position of 1 reloads the full cloud list and resizes holders; any other value just
	 * redraws the current rows.
	 */
	public void refreshCloudItems(int position)
	{
		if (position == 1)
		{
			cloudItems = category.getCloudItems();
			holders = new FileItem[cloudItems.size()];
		}

		notifyDataSetChanged();

	}

	/**
	 * Returns whichever list backs the rows, preferring musicList, or null when neither is set.
	 */
	public LinkedList<? extends Object> getCurrentList()
	{
		if (musicList != null)
		{
			return (LinkedList<? extends Object>) musicList;
		} else if (cloudItems != null)
		{
			return cloudItems;
		} else
			return null;
	}

	/**
	 * Mode 0 hands selection to the category; other modes flag each loaded cloud item directly.
	 * Either way the rows are redrawn so the checkboxes follow.
	 */
	public final void selectAll(boolean check)
	{
		if (mode == 0)
		{
			category.setSelectAllMediaItems(check);
		} else
		{
			if (cloudItems != null && cloudItems.size() > 0)
			{
				for (int i = 0; i < cloudItems.size(); i++)
					cloudItems.get(i).setSelected(check);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		if (musicList != null)
		{
			return musicList.size();
		} else
			return cloudItems.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		if (musicList != null)
		{
			return musicList.get(arg0);
		} else
			return cloudItems.get(arg0);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	class ViewHolder
	{
		TextView nameView;
		ImageView iconView;
		CheckBox checkBox;
		ImageView playIcon;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2)
	{
		ViewHolder viewHolder;
		String key_name = "";
		if (convertView != null)
		{
			viewHolder = (ViewHolder) convertView.getTag();
		} else
		{
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_menu_audio, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.text_name);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.check_select);
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.icon_menu);
			viewHolder.playIcon = (ImageView) convertView
					.findViewById(R.id.image_play);
			convertView.setTag(viewHolder);
		}

		if (mode == 0)
		{
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			// The listener is detached before setChecked so that a recycled view's old listener
			// does not fire for this row.
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			final MusicModel item = (MusicModel) getItem(position);
			key_name = item.getDisplayName();

			viewHolder.checkBox
					.setChecked(category.getSelectByteForSingleMedia(item) == 1 ? true
							: false);
			viewHolder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked)
						{
							MusicModel checkedItem = (MusicModel) getItem(position);
							// Acts only when the stored select byte disagrees with the new state.
							// This way the activity gets one +1 or -1 per real change and nothing
							// for a repeated state.
							if (category.getSelectByteForSingleMedia(checkedItem) == 1 && !isChecked
									|| category.getSelectByteForSingleMedia(checkedItem) == 0 && isChecked)
							{
								category.setSelectForSingleMedia(checkedItem,
										isChecked);

								// Any activity other than ActivityBackupAudioMenu is cast to
								// ActivityBackupAudioAdd.
								if (activity instanceof ActivityBackupAudioMenu)
									((ActivityBackupAudioMenu) activity)
											.onCheckedStatusChanged(isChecked ? 1
													: -1, checkedItem);
								else
									((ActivityBackupAudioAdd) activity)
											.onCheckedStatusChanged(isChecked ? 1
													: -1, checkedItem);
							}

						}
					});
		} else
		{
			final CloudItem item = (CloudItem) getItem(position);
			key_name = item.getEntry().getName();
			final boolean isChecked = item.isSelected();

			FileItem fileItem = holders[position];
			if (mode == 2)
			{
				// An existing FileItem is pointed at this row's icon so it drives the view now
				// showing its position. This mode never creates holders.
				if (fileItem != null)
				{
					fileItem.iconView = viewHolder.playIcon;
				}
				viewHolder.playIcon.setImageResource(R.drawable.animation_play);
				viewHolder.playIcon.setVisibility(View.INVISIBLE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);

				CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						CloudItem item = (CloudItem) getItem(position);
						item.setSelected(isChecked);

						(((ActivityBackupAudioMenu) activity)).onCloudItemCheckedStatusChanged(
								isChecked ? 1 : -1,
								(CloudItem) getItem(position));
					}
				};

				// Same detach, set, reattach order as mode 0, so restoring the stored selection
				// does not report a change to the activity.
				viewHolder.checkBox.setOnCheckedChangeListener(null);
				viewHolder.checkBox.setChecked(isChecked);
				viewHolder.checkBox.setOnCheckedChangeListener(listener);
			} else
			{
				viewHolder.checkBox.setVisibility(View.INVISIBLE);
				// Created the first time the position is shown and kept in holders, so play state
				// outlives view recycling.
				if (fileItem == null)
				{
					fileItem = new FileItem();
					holders[position] = fileItem;
				}

				fileItem.iconView = viewHolder.playIcon;
				fileItem.iconView.setImageResource(R.drawable.animation_play);
				// Only a checked FileItem shows its icon. Its animation is kept in playAnimation
				// and started only while playing.
				if (fileItem.checked)
				{
					fileItem.iconView.setVisibility(View.VISIBLE);
					playAnimation = (AnimationDrawable) fileItem.iconView.getDrawable();
					if (playing)
						playAnimation.start();
				} else
					fileItem.iconView.setVisibility(View.INVISIBLE);
			}

		}
		AppLogger.info("AdapterMenuBackupAudio", "text_name is "+key_name);
		viewHolder.nameView.setText(key_name);

		viewHolder.iconView.setImageResource(R.mipmap.audio);
		return convertView;
	}
}
