/*
 * Computes MD5 digests of content files on one background worker thread, using a queue guarded by
 * this object's monitor. The constructor registers as add listener on the full and shrink lists of
 * the categories at indices 3 to 7. Type 0 additions join the tail of mediaList and wake the
 * worker. Other additions lacking an MD5 wait in mediaShrinkList until rearrangeMD5ForPriority
 * inserts them at the head. The worker takes items from the head, reuses a stored digest or
 * computes one, records it with SyncHandler, and reports it to the listener that asked for that
 * path.
 */
package com.dorvino.neptu.service;

import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.ContentModel;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.MusicModel;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.PhotoModel;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.model.VideoModel;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.util.NotifyingList;

import common.util.Md5Digest;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 按category对应显示列表顺序计算MD5
 * 
 */
public class BackgroundMD5Service implements NotifyingList.AddListener<ContentModel> {
	private final static String TAG = "BackgroundMD5Service";
	/**
	 * Work queue the worker consumes from index 0: type 0 items join at the tail, and prioritised
	 * shrink items are inserted at the head.
	 */
	private List<ContentModel> mediaList = new ArrayList<ContentModel>();
	/**
	 * addAll replaces its contents; rearrangeMD5ForPriority copies them to the head of mediaList
	 * without clearing this list.
	 */
	private List<ContentModel> mediaShrinkList = new ArrayList<ContentModel>();
	private ContentModel mLastBackupFileForMd5 = null;

	/**
	 * Most recent item appended to the tail; the worker treats reaching it with an empty queue as
	 * the end of a batch.
	 */
	private ContentModel mLastFileInList = null;
	/**
	 * While true, getMediaListItem waits instead of taking an item; rearrangeMD5ForPriority sets
	 * and clears it within one synchronized call.
	 */
	private boolean needPaused = false;
	/**
	 * Paths a caller asked about through setMD5Listener; a path is removed once the worker
	 * delivers its digest.
	 */
	private List<String> pendingFiles = new ArrayList<String>();
	private Md5FileCalculationFinished md5Listener;
	private MD5CalculationFinished mMD5CalculationFinished = null;

	/**
	 * Callback for a requested path. It runs on the caller's thread from setMD5Listener when a
	 * stored digest exists, and otherwise on the worker thread.
	 */
	public interface Md5FileCalculationFinished {
		void onMD5Ready(String filePath, ByteBuffer md5);
	}

	public interface MD5CalculationFinished {
		void onMD5CalFinished();
	}

	/**
	 * Indices 3 to 7 are cast to the photo, music, video, document and share categories, so
	 * CategoryManager's order must match. The worker thread starts last, after every listener is
	 * attached.
	 */
	public BackgroundMD5Service() {
		List<SyncCategory> categories = CategoryManager.getInstance()
				.getCategories();
		CategoryManager.getInstance().setCategories(categories);

		NotifyingList<PhotoModel> photoList = ((PhotoCategory) categories
				.get(3)).getPhotoList();
		NotifyingList<PhotoModel> shrinkPhotoList = ((PhotoCategory) categories
				.get(3)).getShrinkList();
		photoList.setAddListener(this);

		// Each shrink list is set to type 1. addMediaFile sends non-zero types to mediaShrinkList,
		// while the full lists keep their own type.
		shrinkPhotoList.setListType(1);
		shrinkPhotoList.setAddListener(this);

		NotifyingList<MusicModel> musicList = ((MusicCategory) categories
				.get(4)).getMusicList();
		NotifyingList<MusicModel> shrinkMusicList = ((MusicCategory) categories
				.get(4)).getShrinkList();
		musicList.setAddListener(this);

		shrinkMusicList.setListType(1);
		shrinkMusicList.setAddListener(this);

		NotifyingList<VideoModel> videoList = ((VideoCategory) categories
				.get(5)).getVideoList();
		NotifyingList<VideoModel> shrinkVideoList = ((VideoCategory) categories
				.get(5)).getShrinkList();
		videoList.setAddListener(this);

		shrinkVideoList.setListType(1);
		shrinkVideoList.setAddListener(this);

		NotifyingList<FileModel> docList = ((WpsDocCategory) categories.get(6))
				.getDocList();
		NotifyingList<FileModel> shrinkDocList = ((WpsDocCategory) categories
				.get(6)).getShrinkList();
		docList.setAddListener(this);

		shrinkDocList.setListType(1);
		shrinkDocList.setAddListener(this);

		NotifyingList<FileModel> shareList = ((ShareFileCategory) categories
				.get(7)).getShareList();
		NotifyingList<FileModel> shrinkShareList = ((ShareFileCategory) categories
				.get(7)).getShrinkList();
		shareList.setAddListener(this);

		shrinkShareList.setListType(1);
		shrinkShareList.setAddListener(this);

		new Thread(new MD5CalculateTask()).start();
	}

	/**
	 * Replaces the pending priority set with the given list and moves it to the head of the queue
	 * at once.
	 */
	public synchronized void addAll(List<MediaModel> list) {
		mediaShrinkList.clear();
		mediaShrinkList.addAll(list);
		rearrangeMD5ForPriority();
	}

	/**
	 * Type 0 populates signature paths, appends the file to the tail and wakes the worker unless
	 * paused. Any other type is kept for prioritising only if it has no MD5 yet, and does not wake
	 * the worker.
	 */
	public synchronized void addMediaFile(ContentModel file, int type) {
		if (type == 0) {
			// incremental last
			SyncHandler.getInstance().populateSignaturePaths(file);
			mediaList.add(file);
			mLastFileInList = file;
			if (mediaList.size() > 0 && !needPaused) {
				this.notifyAll();
			}

		} else if (file.getMD5() == null) {
			AppLogger
					.debug(TAG, "add md5 cal file:" + file.getData());
			mediaShrinkList.add(file);
		}
	}

	/**
	 * 根据新的list文件重新排列md5计算
	 */
	public synchronized void rearrangeMD5ForPriority() {
		// Example: with queue [A, B] and shrink items [X, Y], the queue becomes [X, Y, A, B] and Y
		// is logged. Cancelling the digest in progress gives the worker a null digest, and it
		// re-appends that file to the tail.
		if (mediaShrinkList.size() > 0) {
			needPaused = true;
			mLastBackupFileForMd5 = mediaShrinkList.get(mediaShrinkList.size() - 1);
			AppLogger
					.debug(TAG, "rearrange md5 queue, last cal media:" + mLastBackupFileForMd5);
			Md5Digest.cancelDigest();

			mediaList.addAll(0, mediaShrinkList);

			needPaused = false;
			this.notifyAll();
		}
	}

	/**
	 * Clears the pause flag and wakes the worker only when items are queued.
	 */
	public synchronized void resetMD5Task() {
		this.needPaused = false;
		if (mediaList.size() > 0) {
			this.notifyAll();
		}
	}

	/**
	 * Waits once, not in a loop, when the queue is empty or paused. A wakeup with nothing queued
	 * returns null and the worker calls again. An interrupt is printed and also falls through to
	 * the size check.
	 */
	private synchronized ContentModel getMediaListItem() {

		if (mediaList.size() <= 0 || needPaused) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mediaList.size() > 0)
			return mediaList.remove(0);

		return null;
	}

	@Override
	public void onListChanged(ContentModel item, int type) {
		// Delegates straight to addMediaFile, which takes the instance lock.
		this.addMediaFile(item, type);
	}

	/**
	 * Runs forever on the thread started by the constructor.
	 */
	private class MD5CalculateTask implements Runnable {

		@Override
		public void run() {
			AppLogger.info(TAG, "MD5CalculateTask run");
			while (true) {
				ContentModel model = getMediaListItem();
				if (model != null) {
					File file = new File(model.getData());
					// Missing or empty files get no digest, but they still count for the
					// end-of-batch check below.
					if (file.exists() && file.length() > 0) {
						// A digest already stored by SyncHandler for the path is reused instead of
						// reading the file again.
						ByteBuffer md5 = SyncHandler.getInstance()
								.getLocalFileDigest(model.getData());
						if (md5 == null) {
							AppLogger.debug(TAG, "start calculate md5:"
									+ model.getData());
							md5 = Md5Digest.fileMd5(file);
						}

						if (md5 != null) {
							model.setMD5(md5.array());
							SyncHandler.getInstance().addFileDigest(
									model.getData(), md5);

							notifyMD5Finished(model, md5);
						} else {
							AppLogger.debug(TAG, "md5 cancelled");
							// The worker takes the same lock as the producers before changing the
							// queue.
							synchronized (BackgroundMD5Service.this) {
								mediaList.add(model);
								mLastFileInList = model;
							}
						}

					}
					// Reaching the last appended file with an empty queue marks the end of a
					// batch; the finish callback runs if one is set.
					if (model.equals(mLastFileInList)
							&& mediaList.size() == 0) {
						if (mMD5CalculationFinished != null)
							mMD5CalculationFinished.onMD5CalFinished();
					}
				}
			}
		}
	}

	/**
	 * Replaces the single listener and records the path as pending. If a digest is already stored,
	 * the listener is called at once, but the path stays pending, so the worker may report it
	 * again later.
	 */
	public synchronized void setMD5Listener(Md5FileCalculationFinished listener,
			String filePath) {

		this.md5Listener = listener;
		this.pendingFiles.add(filePath);
		ByteBuffer digest = SyncHandler.getInstance().getLocalFileDigest(
				filePath);
		if (digest != null)
			this.md5Listener.onMD5Ready(filePath, digest);
	}

	/**
	 * Keeps the listener while any requested path is still pending, so outstanding results can
	 * still be delivered.
	 */
	public synchronized void removeMD5Listener() {
		AppLogger.info(TAG, "removeMD5Listener");
		if (pendingFiles.size() == 0) {
			this.md5Listener = null;
		}
	}

	/**
	 * Delivers digests only for paths in pendingFiles, removing the path before the callback, so
	 * the worker answers each request once.
	 */
	private synchronized void notifyMD5Finished(ContentModel md5Model, ByteBuffer md5) {
		boolean isPending = false;
		for (String filePath : pendingFiles) {
			isPending = filePath.equals(md5Model.getData());
			if (isPending)
				break;
		}
		if (md5Listener != null && isPending) {
			pendingFiles.remove(md5Model.getData());
			md5Listener.onMD5Ready(md5Model.getData(), md5);
		}
	}

}
