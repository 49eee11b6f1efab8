/*
 * Feeds a RecyclerView of notes, binding each note's title, creation time, optional image and a
 * status marker for plain notes, with optional selection checkboxes. Plain notes bind at once.
 * Other notes first need a thumbnail file derived from their second entry; when it is missing, the
 * file is read through the charger service and bound later on the handler's thread, provided the
 * holder still shows that position. Each item view's tag holds its position, set in bindNote and
 * read by the click handler and by the late thumbnail callback. Selection is tracked by position
 * in a list and a set kept in step, and is cleared when the notes or checkbox visibility change.
 */
package com.dorvino.neptu.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.NoteCategory;
import com.dorvino.neptu.note.NoteUploader;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.util.HtmlUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.NoteViewHolder>
		implements View.OnClickListener, View.OnLongClickListener
{
	private final String TAG = "AdapterNoteList";

	private List<NoteUploader> notes = new ArrayList<>();
	private OnItemClickListener clickListener;
	private OnItemLongClickListener longClickListener;
	private Context context;
	/**
	 * Bound to the Looper of the thread that builds the adapter. Thumbnail callbacks post here so
	 * that binding runs on that thread.
	 */
	private Handler handler = new Handler();

	private boolean showCheckboxes = false;
	/**
	 * Holds the same positions as selectedSet. The list keeps insertion order, and the set serves
	 * contains checks and getSelectedIds.
	 */
	private List<Integer> selectedPositions = new ArrayList<>();
	private Set<Integer> selectedSet = new HashSet<>();
	private ChargerOperationService chargerService;

	@Override
	public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createNoteViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(NoteViewHolder holder, int position)
	{
		bindNote(holder, position);
	}

	public NoteListAdapter()
	{
		super();
		MyApplication application = (MyApplication) MyApplication
				.getMyContext();
		chargerService = application.getChargerService();
	}

	/**
	 * Selection is cleared here, since its positions refer to the old list.
	 */
	public void setNotes(List<NoteUploader> notes)
	{
		this.notes = notes;
		selectedPositions.clear();
		selectedSet.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		if (clickListener != null)
		{
			// The tag is the position set in bindNote, not a note id.
			clickListener.onItemClick(v, (Integer) v.getTag());
		}
	}

	/**
	 * Returns selected positions, not note ids, in HashSet iteration order rather than selection
	 * order. They index the current notes list.
	 */
	public Integer[] getSelectedIds()
	{
		Integer[] selectedIds = new Integer[selectedSet.size()];
		selectedSet.toArray(selectedIds);
		return selectedIds;
	}

	public void toggleSelection(int position)
	{
		// Updates both collections together and redraws so the checkbox follows.
		if (!selectedPositions.contains(position))
		{
			selectedPositions.add(position);
			selectedSet.add(position);
		} else
		{
			// The Integer cast calls List.remove(Object), which removes the value; passing an int
			// would remove by index instead. For example, with [5, 2], toggling 2 leaves [5],
			// whereas remove(2) would throw.
			selectedPositions.remove((Integer) position);
			selectedSet.remove(position);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the selection from scratch: true selects every position from 0 to count-1, false
	 * leaves it empty.
	 */
	public void selectAll(boolean allChecked)
	{
		this.selectedPositions.clear();
		this.selectedSet.clear();
		if (allChecked)
		{
			int count = getItemCount();
			for (int i = 0; i < count; i++)
			{
				selectedPositions.add(i);
				selectedSet.add(i);
			}
		}
		notifyDataSetChanged();
	}

	public NoteUploader getNote(int position)
	{
		return notes.get(position);
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (longClickListener != null)
		{
			longClickListener.onItemLongClick(v, (NoteUploader) v.getTag());
		}
		return true;
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.clickListener = listener;
	}

	public NoteViewHolder createNoteViewHolder(ViewGroup viewGroup, int viewType)
	{
		// Glide in bindNoteItem uses this context, so binding depends on a holder having been
		// created first.
		context = viewGroup.getContext();
		View itemView = LayoutInflater.from(context).inflate(
				R.layout.list_item_note, null);
		itemView.setOnClickListener(this);
		itemView.setOnLongClickListener(this);
		return new NoteViewHolder(itemView);
	}

	private void bindNoteItem(NoteViewHolder holder, final int position)
	{
		NoteUploader note = notes.get(position);
		holder.titleView.setText(note.getTitle());

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// createTime is in seconds. It is widened to long before multiplying so the result cannot
		// overflow int; for example, 3,000,000 s gives 3,000,000,000 ms, which is above
		// Integer.MAX_VALUE.
		String date = simpleDateFormat.format(new Date(
				((long) note.getCreateTime()) * 1000));
		holder.timeView.setText(date);
		String imagePath = getThumbnail(position);

		AppLogger.debug(TAG, "set note image:" + imagePath);

		if (imagePath != null)
		{
			holder.noteImage.setVisibility(View.VISIBLE);
			Glide.with(context)
					.load(imagePath)
					.centerCrop().crossFade().into(holder.noteImage);
		} else
		{
			holder.noteImage.setVisibility(View.GONE);
		}
		// Plain notes show the status view; other notes hide it with INVISIBLE, so the row layout
		// keeps its space.
		holder.statusView
				.setVisibility(note.getSortIndex() == NoteUploader.TYPE_PLAIN ? View.VISIBLE
						: View.INVISIBLE);

		if (showCheckboxes)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			// Detached before setChecked so that restoring state on a recycled holder does not run
			// the previous row's listener.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(selectedSet.contains(position));
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean isCheck)
						{
							// Updates the selection without a redraw; the box already shows the
							// new state.
							if (isCheck)
							{
								selectedPositions.add(position);
								selectedSet.add(position);
							} else
							{
								selectedPositions
										.remove((Integer) position);
								selectedSet.remove(position);
							}
						}
					});
		} else
		{
			holder.checkBox.setVisibility(View.GONE);
		}
	}

	public void bindNote(final NoteViewHolder holder, final int position)
	{
		// The tag is set before any asynchronous load so the callback in loadThumbnail can tell
		// whether the holder was rebound meanwhile.
		holder.itemView.setTag(position);
		if (notes.get(position).getSortIndex() == NoteUploader.TYPE_PLAIN)
		{
			bindNoteItem(holder, position);
		} else
		{
			loadThumbnail(position, holder);
		}
	}

	// plain notes use the first <img> source in their content, others the thumbnail of their second entry
	private String getThumbnail(int position)
	{
		NoteUploader note = notes.get(position);
		String thumbnail = null;
		if (note.getSortIndex() == NoteUploader.TYPE_PLAIN)
		{
			List<String> parts = HtmlUtils.splitTags(note.getContent());
			for (int i = 0; i < parts.size(); i++)
			{
				String part = parts.get(i);
				if (part.contains("<img") && part.contains("src="))
				{
					return HtmlUtils.getImageSrc(part);
				}
			}
			return thumbnail;
		}
		// The path read here is the one loadThumbnail stores before binding. With fewer than two
		// entries the note has no image and the view is hidden.
		List<Charger.FileEntry> noteEntries = ((NoteCategory) SyncHandler
				.getInstance().getCategory(CategoryCode.NOTE))
				.getEntryAtIndex(note.getPosition());
		if (noteEntries.size() > 1)
		{
			thumbnail = noteEntries.get(1).getThumbData();
		}
		return thumbnail;
	}

	public void setShowCheckboxes(boolean showCheckboxes1)
	{
		// Changing visibility drops the selection and redraws; setting the same value does
		// nothing.
		if (showCheckboxes != showCheckboxes1)
		{
			showCheckboxes = showCheckboxes1;
			selectedPositions.clear();
			selectedSet.clear();
			notifyDataSetChanged();
		}
	}

	private void loadThumbnail(final int position, final NoteViewHolder holder)
	{
		NoteCategory category = (NoteCategory) SyncHandler.getInstance()
				.getCategory(CategoryCode.NOTE);

		List<Charger.FileEntry> noteEntries = category.getEntryAtIndex(notes
				.get(position).getPosition());
		if (noteEntries.size() > 1)
		{
			// get image
			Charger.FileEntry thumbEntry = noteEntries.get(1);
			// Appends "thumb" to the data path, so a.jpg becomes a.jpgthumb. getThumbnail later
			// returns this path, so it must be set before bindNoteItem runs.
			thumbEntry.setThumbData(thumbEntry.getData() + "thumb");

			File file = new File(thumbEntry.getThumbData());
			// An existing file is bound at once; otherwise it is read first and bound when the
			// read reports back.
			if (file.exists())
			{
				bindNoteItem(holder, position);
			} else
			{
				ChargerOperationCallback.CallbackReadThumb callbackReadThumbnail = new ChargerOperationCallback.CallbackReadThumb()
				{
					@Override
					public void onChargerReadThumb(Bundle b)
					{
						AppLogger.debug(TAG, "onChargerReadthumb");
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								// The holder may have been recycled to another position meanwhile,
								// and binding then would put this note's data in the wrong row.
								if (!Integer.valueOf(position).equals(holder.itemView.getTag()))
								{
									return;
								}
								bindNoteItem(holder, position);
							}
						});
					}
				};
				chargerService.readThumbnail(thumbEntry,
						new ChargerOperationCallback(
								ChargerAction.READ_THUMBNAIL,
								callbackReadThumbnail));
			}
		} else
		{
			// no image
			bindNoteItem(holder, position);
		}
	}

	@Override
	public int getItemCount()
	{
		// A null or empty list counts as zero rows.
		if (notes != null && notes.size() > 0)
		{
			return notes.size();
		}
		return 0;
	}

	public class NoteViewHolder extends RecyclerView.ViewHolder
	{
		public LinearLayout infoLayout;
		public TextView titleView;
		public TextView timeView;
		public CheckBox checkBox;
		public ImageView noteImage;
		public TextView statusView;

		public NoteViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView
					.findViewById(R.id.note_item_title);
			timeView = (TextView) itemView.findViewById(R.id.note_item_time);
			noteImage = (ImageView) itemView
					.findViewById(R.id.note_item_image);
			checkBox = (CheckBox) itemView.findViewById(R.id.check_select);
			infoLayout = (LinearLayout) itemView
					.findViewById(R.id.item_info_layout);
			statusView = (TextView) itemView
					.findViewById(R.id.note_item_status);
		}

	}

	public interface OnItemClickListener
	{
		void onItemClick(View view, int id);
	}

	public interface OnItemLongClickListener
	{
		void onItemLongClick(View view, NoteUploader note);
	}
}
