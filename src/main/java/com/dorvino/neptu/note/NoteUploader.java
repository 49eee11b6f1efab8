/*
 * A serializable note record with plain getters and setters, plus upload(), which sends the note
 * and its embedded local images as one batch. upload() splits the HTML content into fragments and
 * turns each image fragment whose src is an existing local file into a file entry parented under
 * the note's entry. It then fills in the note entry's name, clears its data, sets an MD5 of the
 * content, and adds it last to the list. An UploadTask sends the list and reports the outcome
 * through UploadCallback.
 */
package com.dorvino.neptu.note;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.UploadTask;
import com.dorvino.neptu.util.HtmlUtils;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.NoteCategory;

import common.util.sortlist.AppLogger;
import common.util.sortlist.Md5Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoteUploader implements Serializable {

	public static int TYPE_PLAIN = 1;
	public static int TYPE_RICH = 2;
	private int noteType;
	private String title;
	private String content;
	private int sourceType;
	private String summary;
	private int status;
	private long lastSyncTime = 0;
	private int sortIndex;
	private int position;
	private long parentId;
	private long createTime;
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	
	public long getParentId() {
		return parentId;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public int getNoteType() {
		return noteType;
	}

	public void setNoteType(int noteType) {
		this.noteType = noteType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void upload(final UploadCallback callback) {

		List<String> imgs = HtmlUtils.splitHtml(this.getContent());

		NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
		List<Charger.FileEntry> entries = new ArrayList<Charger.FileEntry>();

		// Created before the image loop because each image entry takes this entry's id as its
		// parent.
		Charger.FileEntry noteEntry = category.createFileEntry(this);
		
		AppLogger.debug("Note", "upload note:" + this.getContent());

		for (int i = 0; i < imgs.size(); i++) {
			String img = imgs.get(i);
			// Only fragments containing both "<img" and "src=" count as images. Everything else is
			// text held in the note content.
			if (img.contains("<img") && img.contains("src=")) {
				// local path of the embedded image
				String src = HtmlUtils.getImageSrc(img);
				// Images whose src is not an existing local file are skipped silently, so the note
				// still uploads without them.
				if(!(new File(src)).exists()) {
					continue;
				}
				Charger.FileEntry imgEntry = category.createFileEntry(new File(src));
				imgEntry.setParent(noteEntry.getId());
				entries.add(imgEntry);
			}
		}

		noteEntry.setName(title);
		// The note itself travels without a data file. Its content is only represented here
		// through the MD5 on the next line.
		noteEntry.setData(null);
		// The hash covers the whole HTML content string, image tags included.
		noteEntry.setDataMD5(Md5Util.md5Of(this.getContent()));
		
		// The note entry comes last in the list, after every image entry that points to it.
		entries.add(noteEntry);
		
		AppLogger.debug("Note", "entry list size:" + entries.size());

		UploadTask t = new UploadTask(entries);
		t.setListener(new UploadTask.UploadListener() {

			@Override
			public void onProgress(double percent) {
			}

			@Override
			public void onEntryCompleted(Charger.FileEntry entry) {
				AppLogger.info("Note", "onUploadProgress: " + entry.toString());
			}

			@Override
			public void onCompleted(List<Charger.FileEntry> entries) {
				// The uploaded entry list is ignored. The caller only learns that the task
				// finished.
				callback.onSuccess();
			}

			@Override
			public void onFailed(String err) {
				// The error string from the task is passed through unchanged.
				callback.onFailure(err);
			}

		});
		t.start();
	}

	/**
	 * Receives exactly one of the two results for an upload, as forwarded from the UploadTask
	 * listener.
	 */
	public interface UploadCallback {
		public void onSuccess();

		public void onFailure(String err);
	}

}
