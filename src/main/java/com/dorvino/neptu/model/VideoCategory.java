/*
 * Collects the device's videos from MediaStore into an in-memory list, tracks which of them are
 * chosen, and turns them into Charger.FileEntry records for backup and upload, plus CloudItem
 * records for entries that come back. scan fills mList and list_map, and addMediaFileToList
 * appends one more video. shrink copies the selected videos into mShrinkList, and
 * backupToFileEntry(int, ...) then reads that list by index, so shrink has to run first. Each
 * backup or upload entry built from a model carries a 63-byte label packing duration, width,
 * height, a tag id and a location, and the getters ending in FromLabel read the same offsets back.
 * A video's thumbnail path comes from MediaStore when it has one; otherwise it is a cache file
 * that BackgroundThumbService is asked to produce.
 */
package com.dorvino.neptu.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.service.BackgroundThumbService;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.NotifyingList;
import com.dorvino.neptu.util.ThumbnailHelper;

import common.util.sortlist.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Video kind of MediaCategory; size, countScanning, mediaPath2Model and mediaSelectedInfo come
 * from the parent and are updated here.
 */
public class VideoCategory extends MediaCategory {
    private static final String TAG = "VideoCategory";
    /**
     * Public Movies and camera folders; the constructor creates both when they are missing.
     */
    private static final File HOST_MOVIES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    private static final File HOST_CAMERA = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Every video kept by the last scan, sorted largest first once scan ends; addMediaFileToList
     * appends at the end without sorting again.
     */
    private NotifyingList<VideoModel> mList = new NotifyingList<VideoModel>();
    /**
     * Subset of mList chosen for backup, rebuilt on each shrink call and read by index in
     * backupToFileEntry(int, ...).
     */
    private NotifyingList<VideoModel> mShrinkList = new NotifyingList<VideoModel>();
    private BackgroundThumbService thumbService;
    /**
     * File path to model, filled together with mList, so backupToFileEntry(FileModel, ...) can
     * reuse a scanned model instead of reading the file again.
     */
    private Map<String, VideoModel> list_map = new HashMap<String, VideoModel>();
    /**
     * Projection for the thumbnail lookup in setVideoThumbnail: the thumbnail path and the id of
     * the video it belongs to.
     */
    final String[] TNUMB_COLUMNS = {"_data", "video_id"};

    public VideoCategory() {
        // Shared service that makes missing thumbnails; the thumbnail methods below queue models
        // on it.
        thumbService = BackgroundThumbService.getThumbService();
        // mkdirs does nothing when the folder already exists, so building a second instance
        // changes nothing on disk.
        HOST_MOVIES.mkdirs();
        HOST_CAMERA.mkdirs();
    }

    @Override
    public void reclaim() {
        // Calls the inherited reset, then clears the scan list and the path map so the next scan
        // starts empty.
        reset();
        mList.clear();
        list_map.clear();
    }

    public NotifyingList<VideoModel> getVideoList() {
        return mList;
    }

    public NotifyingList<VideoModel> getShrinkList() {
        return mShrinkList;
    }

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.VIDEO;
    }

    /**
     * Rebuilds mList from MediaStore and returns how many videos were kept. A row is kept when its
     * name is at most 128 characters, isIgnoredData lets it through and the file on disk has a
     * length above 0; that file length then replaces the MediaStore size.
     */
    @Override
    public int scan(Context ctx) {
        // Used only for its column names; the query below asks for all columns by passing null.
        String[] proj = {
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };

        // This sets the inherited field, because the local long of the same name is declared only
        // further down; past that point the field has to be written as this.size.
        size = 0;
        mList.clear();
        list_map.clear();
        ContentResolver resolver = ctx.getContentResolver();
        // Only rows whose size is above 0, oldest added first; that order does not survive the
        // sort at the end.
        Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.SIZE + " > 0", null, MediaStore.Video.Media.DATE_ADDED);

        int columnDisplayName, columnDateAdded, columnDateTaken, columnVideoId, columnBucket, columnDuration, columnSize, columnData;
        int columnArtist, columnResolution;
        long dateAdded, dateTaken, size;
        int duration;
        int videoId;
        String artist;
        String resolution;
        String data;

        // An empty cursor skips the loop, and the method returns 0.
        if (c.moveToFirst()) {
            columnDisplayName = c.getColumnIndex(proj[0]);
            columnBucket = c.getColumnIndex(proj[1]);
            columnDateAdded = c.getColumnIndex(proj[2]);
            columnDateTaken = c.getColumnIndex(proj[3]);
            columnVideoId = c.getColumnIndex(proj[4]);
            columnDuration = c.getColumnIndex(proj[5]);
            columnSize = c.getColumnIndex(proj[6]);
            columnArtist = c.getColumnIndex(proj[7]);
            columnResolution = c.getColumnIndex(proj[8]);
            columnData = c.getColumnIndex(proj[9]);
            do {
                // Names over 128 characters are skipped; in a do-while, continue jumps to the
                // moveToNext condition, so the loop goes on with the next row. A null name passes
                // and is replaced by the file name if the row is kept.
                if (c.getString(columnDisplayName) != null && c.getString(columnDisplayName).length() > 128) {
                    continue;
                }
                VideoModel model = new VideoModel();
                model.setDisplayName(c.getString(columnDisplayName));
                model.setBucketDisplayName(c.getString(columnBucket));
                videoId = c.getInt(columnVideoId);
                model.setId(videoId);
                dateAdded = c.getLong(columnDateAdded);
                model.setDate(dateAdded);
                dateTaken = c.getLong(columnDateTaken);
                model.setDateTaken(dateTaken);
                duration = c.getInt(columnDuration);
                model.setDuration(duration);
                size = c.getLong(columnSize);
                model.setSize(size);
                artist = c.getString(columnArtist);
                model.setArtist(artist);
                data = c.getString(columnData);
                model.setData(data);
                resolution = c.getString(columnResolution);
                model.setResolution(resolution);

                // This is the override below, which also drops videos shorter than one second.
                if (!isIgnoredData(model)) {
                    File f1 = new File(model.getData());
                    // File.length gives 0 for a missing file, so rows whose file is gone are
                    // dropped along with empty files.
                    long fileLen = f1.length();
                    if (fileLen > 0) {
                        model.setSize(fileLen);
                        long fileLastmodified = f1.lastModified();
                        // Milliseconds to seconds, for example 1700000000123 becomes 1700000000.
                        model.setModifiedTime(fileLastmodified / 1000);

                        mList.add(model);
                        list_map.put(model.getData(), model);
                        // The key is the path followed by the size, for example "/sdcard/a.mp4"
                        // and 2048 give "/sdcard/a.mp42048", so the same path with a different
                        // length does not match.
                        mediaPath2Model.put(model.getData() + String.valueOf(model.getSize()), model);
                        // this.size is needed because the local size shadows the field; the field
                        // ends as the byte total of the kept videos.
                        this.size += model.getSize();
                        countScanning++;

                        if (model.getDisplayName() == null) {
                            model.setDisplayName(f1.getName());
                        }
                    } else {
                        // The shared counter VideoModel.nextId is lowered on each path where the
                        // new model is dropped; kept models leave it as it is.
                        VideoModel.nextId--;
                    }
                } else {
                    VideoModel.nextId--;
                }

                if (mList.size() >= java.lang.Integer.MAX_VALUE) {
                    break;
                }
                // Looks up or queues a thumbnail using the row's MediaStore id.
                setVideoThumbnail(ctx, model, videoId);
            } while (c.moveToNext());
        }
        c.close();
        AppLogger.info(TAG, mList.toString());

        // 根据大小排序
        Collections.sort(mList, new Comparator() {
            // Raw Comparator, so both arguments are cast; mList holds only VideoModel objects
            // here.
            @Override
            public int compare(Object arg0, Object arg1) {
                VideoModel m1 = (VideoModel) arg0;
                VideoModel m2 = (VideoModel) arg1;
                return compareBySize(m1, m2);
            }

            // Compares instead of subtracting, so two long sizes never overflow an int; sizes 10,
            // 30 and 20 end up as 30, 20, 10.
            public int compareBySize(VideoModel m1, VideoModel m2) {
                // 根据大小降序排列
                return m2.getSize() > m1.getSize() ? 1 : (m2.getSize() < m1.getSize() ? -1 : 0);
            }
        });
        // Count after the size filter and the ignore rules, not the cursor's row count.
        return mList.size();
    }

    /**
     * Adds a length rule to the parent's: DURATION is in milliseconds and integer division is
     * used, so 999 gives 0 and the video is ignored, while 1000 gives 1 and only the parent's rule
     * decides.
     */
    @Override
    protected boolean isIgnoredData(MediaModel mediaModel) {
        boolean isIgnored = super.isIgnoredData(mediaModel);
        VideoModel videoModel = (VideoModel) mediaModel;
        isIgnored = videoModel.getDuration() / 1000 <= 0 ? true : isIgnored;
        return isIgnored;
    }

    /**
     * Sets the model's thumbnail path: MediaStore's stored thumbnail for this video id when one
     * exists, otherwise a file in the thumbnail cache named size, "_thumb_" and display name, e.g.
     * 5000_thumb_trip.mp4. The cache file is queued on thumbService only when it does not exist
     * yet.
     */
    private void setVideoThumbnail(Context ctx, VideoModel model, int videoId) {
        ContentResolver content = ctx.getContentResolver();
        Cursor cursor = content.query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                TNUMB_COLUMNS, MediaStore.Video.Thumbnails.VIDEO_ID + "="
                        + videoId, null, null
        );
        // A null cursor, no row, or a row with null data falls through to the cache path.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String data_str = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                if (data_str != null) {
                    model.setThumbData(data_str);
                    // Closed here because the close further down is not reached on this early
                    // return.
                    cursor.close();
                    return;
                }
            }
            cursor.close();
        }
        File thumbFile = new File(CacheConfig.CacheDirs.getThumbnailDir(), model.getSize() + "_thumb_" + model.getDisplayName());
        String filePath = thumbFile.getAbsolutePath();
        model.setThumbData(filePath);
        if (!FileUtils.fileExists(filePath)) {
            thumbService.addModel(model);
        }
    }

    /**
     * Reads a single video row at uri and appends it when it passes the same rules as scan, also
     * raising the count by one. Unlike scan, a row with a null display name is not added, and
     * mList is not sorted again.
     */
    @Override
    public void addMediaFileToList(Context context, Uri uri) {
        String[] proj = {
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };

        ContentResolver resolver = context.getContentResolver();
        // A null projection returns all columns; proj supplies only the names.
        Cursor c = resolver.query(uri, null, null, null, null);

        int columnDisplayName, columnDateAdded, columnDateTaken, columnVideoId, columnBucket, columnDuration, columnSize, columnData;
        int columnArtist, columnResolution;
        long dateAdded, dateTaken, size;
        int duration;
        int videoId;
        String artist;
        String resolution;
        String data;
        VideoModel model;

        if (c.moveToFirst()) {
            columnDisplayName = c.getColumnIndex(proj[0]);
            columnBucket = c.getColumnIndex(proj[1]);
            columnDateAdded = c.getColumnIndex(proj[2]);
            columnDateTaken = c.getColumnIndex(proj[3]);
            columnVideoId = c.getColumnIndex(proj[4]);
            columnDuration = c.getColumnIndex(proj[5]);
            columnSize = c.getColumnIndex(proj[6]);
            columnArtist = c.getColumnIndex(proj[7]);
            columnResolution = c.getColumnIndex(proj[8]);
            columnData = c.getColumnIndex(proj[9]);

            // Only the first row of the cursor is read.
            if (c.getString(columnDisplayName) != null) {
                if (c.getString(columnDisplayName).length() <= 128) {
                    model = new VideoModel();
                    model.setDisplayName(c.getString(columnDisplayName));
                    model.setBucketDisplayName(c.getString(columnBucket));
                    videoId = c.getInt(columnVideoId);
                    model.setId(videoId);
                    dateAdded = c.getLong(columnDateAdded);
                    model.setDate(dateAdded);
                    dateTaken = c.getLong(columnDateTaken);
                    model.setDateTaken(dateTaken);
                    duration = c.getInt(columnDuration);
                    model.setDuration(duration);
                    size = c.getLong(columnSize);
                    model.setSize(size);
                    artist = c.getString(columnArtist);
                    model.setArtist(artist);
                    data = c.getString(columnData);
                    model.setData(data);
                    resolution = c.getString(columnResolution);
                    model.setResolution(resolution);

                    if (!isIgnoredData(model)) {
                        File f1 = new File(model.getData());
                        long fileLen = f1.length();
                        if (fileLen > 0) {
                            model.setSize(fileLen);
                            long fileLastmodified = f1.lastModified();
                            model.setModifiedTime(fileLastmodified / 1000);
                            // Modified time in seconds since the epoch, from the division above.
                            AppLogger.debug(TAG, "scan media:" + f1.getAbsolutePath() + " modified time:" + model.getModifiedTime());

                            mList.add(model);
                            list_map.put(model.getData(), model);
                            mediaPath2Model.put(model.getData() + String.valueOf(model.getSize()), model);
                            this.size += model.getSize();
                            countScanning++;
                            // Unlike scan, this path raises the count by one for each added video.
                            setCount(getCount() + 1);

                            if (model.getDisplayName() == null) {
                                model.setDisplayName(f1.getName());
                            }
                        } else {
                            VideoModel.nextId--;
                        }
                        scanSingleFileThumbnails(context, model);
                    } else {
                        VideoModel.nextId--;
                    }

                }
            }

        }
        c.close();
    }

    /**
     * Same thumbnail rule as setVideoThumbnail, but the query asks for all columns and any
     * MediaStore row found is taken as it is.
     */
    private void scanSingleFileThumbnails(Context context, VideoModel model) {
        String videoIDtoImg = MediaStore.Video.Thumbnails.VIDEO_ID + " = " + String.valueOf(model.getId());
        ContentResolver resolver = context.getContentResolver();
        Cursor singleImg = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, videoIDtoImg, null, null);
        if (singleImg.moveToFirst()) {
            model.setThumbData(singleImg.getString(singleImg.getColumnIndex(MediaStore.Video.Thumbnails.DATA)));
        } else {
            File thumbFile = new File(CacheConfig.CacheDirs.getThumbnailDir(), model.getSize() + "_thumb_" + model.getDisplayName());
            String filePath = thumbFile.getAbsolutePath();
            model.setThumbData(filePath);
            if (!FileUtils.fileExists(filePath)) {
                thumbService.addModel(model);
            }
        }
        singleImg.close();
    }

    /**
     * Builds one summary bucket named "Video" over all of mList, with its count and total bytes
     * and the count and bytes of the selected videos. The bucket counts as selected when at least
     * one video is.
     */
    public BucketModel getBucket() {
        AppLogger.debug(TAG, "getBucket");
        BucketModel model = new BucketModel();
        model.setBucketDisplayName("Video");

        List<VideoModel> list = mList;
        model.setCount(list.size());
        // The bucket is handed mList itself.
        model.setVideoList(mList);
        int selectedCount = 0;
        for (VideoModel vm : list) {
            model.setSize(model.getSize() + vm.getSize());
            // A selection byte of 1 means chosen; any other value counts as not chosen.
            if (getSelectByteForSingleMedia(vm) == 1) {
                ++selectedCount;
                model.setSelectedSize(model.getSelectedSize() + vm.getSize());
            }
        }
        model.setSelectedCount(selectedCount);
        model.setSelected(selectedCount > 0);
        AppLogger.debug(TAG, "items:" + model.getCount() + "total size:" + model.getSize() + "bucket data:" + model.getData());
        return model;
    }

    /**
     * Fills mShrinkList with the videos whose selection byte is 1, keeping mList's order, and sets
     * the backup count from it.
     */
    @Override
    public void shrink() {
        //已选中数据的总大小(Byte)
        size = 0;
        mShrinkList.clear();
        for (VideoModel model : mList) {
            if (getSelectByteForSingleMedia(model) == 1) {
                mShrinkList.add(model);
                size += model.getSize();
            }
        }
        // Only logs when the list disagrees with the inherited checked count; the list size is
        // still what gets used.
        if (mShrinkList.size() != getCheckedCount()) {
            AppLogger.error(TAG, "invalid checked count " + getCheckedCount() + " actual size: " + mShrinkList.size() + " | " + getCount());
        }

        setBackupCount(mShrinkList.size());
        if (mShrinkList.size() > 0) {
            // Hands the chosen videos to the thumbnail service with addListFirst; nothing is
            // queued when none are chosen.
            thumbService.addListFirst(mShrinkList);
        }
    }

    /**
     * Returns the same list as getVideoList.
     */
    public List<VideoModel> getVideos() {
        return mList;
    }

    /**
     * Fills entry from the i-th video of mShrinkList, so i must lie between 0 and its size minus
     * one, and shrink must have run. Returns the result of matchChargerDigest; for any result
     * other than 2, the thumbnail path and label are also set.
     */
    @Override
    public int backupToFileEntry(int i, Charger.FileEntry entry) {
        VideoModel model = mShrinkList.get(i);
        entry.setName(model.getDisplayName());
        entry.setData(model.getData());
        entry.setDataMD5(model.getMD5());
        AppLogger.info(TAG, "backupToFileEntry size is " + model.getSize());
        entry.setSize(model.getSize());
        File f1 = new File(model.getData());
        long fileLastmodified = f1.lastModified();
        // Create time is the file's last change in seconds; the two fields below both take the
        // current time in seconds.
        entry.setCreateTime(fileLastmodified / 1000);
        // Used only for the log; the date format does not change the entry.
        AppLogger.info(TAG, new SimpleDateFormat("yyyy/MM/dd").format(new Date(entry.getCreateTime() * 1000)));
        entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        entry.setModifiedTime(System.currentTimeMillis() / 1000);

        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeVideo.getCode());

        int duration = model.getDuration();
        // Milliseconds to whole seconds, e.g. 90500 becomes 90.
        entry.setDuration(duration / 1000);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(model.getData());
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        // Released before parsing, so the retriever is freed even when parsing fails.
        releaseRetriever(mmr);
        int VIDEO_H = 0, VIDEO_W;
        // Integer.valueOf throws NumberFormatException for null too, so missing metadata lands in
        // the catch. If height fails, both stay 0; if only width fails, the parsed height is kept
        // and width is 0.
        try {
            VIDEO_H = Integer.valueOf(height, 10);
            VIDEO_W = Integer.valueOf(width, 10);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, e.getMessage());
            AppLogger.debug(TAG, "height:" + height + ",width:" + width);
            VIDEO_W = 0;
        }
        AppLogger.info(TAG, "Video height = " + VIDEO_H + ",width = " + VIDEO_W);

        // Stored on the model because setEntryLabel reads width and height from it.
        model.setHeight(VIDEO_H);
        model.setWidth(VIDEO_W);

        int sync = SyncHandler.getInstance().matchChargerDigest(entry);
        // With result 2, the entry is returned without thumbnail path or label.
        if (sync != 2) {
            entry.setThumbData(model.getThumbData());
            // The thumbnail is not made yet, so the model is queued with addModelFirst.
            if (!FileUtils.fileExists(entry.getThumbData())) {
                thumbService.addModelFirst(model);
            }
            AppLogger.debug(TAG, "backup to file entry:" + getCategory().getCode());

            setEntryLabel(entry, model);
        }
        return sync;
    }

    /**
     * Builds an entry for a file picked by path. A path found in list_map reuses the scanned model
     * through backupToFileEntrySimple; otherwise name, size and MD5 come from the FileModel and
     * the duration comes from the file's metadata.
     */
    @Override
    public int backupToFileEntry(FileModel fileModel, Charger.FileEntry entry) {

        if (list_map.containsKey(fileModel.getPath())) {
            VideoModel videoModel = list_map.get(fileModel.getPath());
            return backupToFileEntrySimple(videoModel, entry);
        }

        entry.setName(fileModel.getName());
        entry.setData(fileModel.getPath());
        entry.setDataMD5(fileModel.getMD5());
        AppLogger.info(TAG, "backupToFileEntry size is " + fileModel.getSize());
        entry.setSize(fileModel.getSize());
        File f1 = new File(fileModel.getData());
        long fileLastmodified = f1.lastModified();
        entry.setCreateTime(fileLastmodified / 1000);
        AppLogger.info(TAG, new SimpleDateFormat("yyyy/MM/dd").format(new Date(entry.getCreateTime() * 1000)));
        entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        entry.setModifiedTime(System.currentTimeMillis() / 1000);

        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeVideo.getCode());

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(fileModel.getData());

        String dur_str = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        releaseRetriever(mmr);
        // Null metadata gives 0; a string that is not a number throws NumberFormatException out of
        // the method.
        int duration = dur_str == null ? 0 : Integer.valueOf(dur_str);
        entry.setDuration(duration / 1000);


        int sync = SyncHandler.getInstance().matchChargerDigest(entry);
        if (sync != 2) {
            // The name here is size + "_thumb_" + name, for example "2048_thumb_clip.mp4". The thumbnail is
            // written at once instead of being queued, so one that cannot be made is left as an empty
            // file, as BackupTask.onThumbReady does; the write would otherwise wait for it.
            File thumbFile = new File(CacheConfig.CacheDirs.getThumbnailDir(), entry.getSize() + "_thumb_" + entry.getName());
            entry.setThumbData(thumbFile.getAbsolutePath());

            if (!ThumbnailHelper.saveVideoThumbnail(fileModel.getPath(), entry.getThumbData())) {
                keepEmptyThumbnail(thumbFile);
            }

            // The FileModel overload reads width, height and duration from the file again.
            setEntryLabel(entry, fileModel);
        }
        return sync;
    }

    /**
     * Same steps as backupToFileEntry(int, ...) for a model passed in rather than read from
     * mShrinkList, with the same return value.
     */
    public int backupToFileEntrySimple(VideoModel model, Charger.FileEntry entry) {
        entry.setName(model.getDisplayName());
        entry.setData(model.getData());
        entry.setDataMD5(model.getMD5());
        AppLogger.info(TAG, "backupToFileEntry size is " + model.getSize());
        entry.setSize(model.getSize());
        File f1 = new File(model.getData());
        long fileLastmodified = f1.lastModified();
        entry.setCreateTime(fileLastmodified / 1000);
        AppLogger.info(TAG, new SimpleDateFormat("yyyy/MM/dd").format(new Date(entry.getCreateTime() * 1000)));
        entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        entry.setModifiedTime(System.currentTimeMillis() / 1000);

        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeVideo.getCode());

        int duration = model.getDuration();
        entry.setDuration(duration / 1000);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(model.getData());
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        releaseRetriever(mmr);
        int VIDEO_H = 0, VIDEO_W;
        try {
            VIDEO_H = Integer.valueOf(height, 10);
            VIDEO_W = Integer.valueOf(width, 10);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, e.getMessage());
            AppLogger.debug(TAG, "height:" + height + ",width:" + width);
            VIDEO_W = 0;
        }
        AppLogger.info(TAG, "Video height = " + VIDEO_H + ",width = " + VIDEO_W);

        model.setHeight(VIDEO_H);
        model.setWidth(VIDEO_W);

        int sync = SyncHandler.getInstance().matchChargerDigest(entry);
        if (sync != 2) {
            entry.setThumbData(model.getThumbData());
            if (!FileUtils.fileExists(entry.getThumbData())) {
                thumbService.addModelFirst(model);
            }
            AppLogger.debug(TAG, "backup to file entry:" + getCategory().getCode());

            setEntryLabel(entry, model);
        }
        return sync;
    }

    /**
     * Wraps a received entry in a CloudItem whose file type is taken from the name, with
     * VIDEO_UNKNOWN as the fallback.
     */
    @Override
    public CloudItem createCloudItem(Charger.FileEntry entry) {
        CloudItem item = null;

        byte[] label = entry.getLabel();
        // Only entries above version 2 get their duration from label bytes 0 and 1; older ones
        // keep the duration they already carry.
        if (entry.getVersion() > 2) {
            entry.setDuration(getDurationFromLabel(label));
        }

        AppLogger.debug(TAG, "video duration:" + entry.getDuration());
        FileType type = FileType.parseFileName(entry.getName(), FileType.VIDEO_UNKNOWN);

        item = new CloudItem(entry, type);
        return item;
    }

    /**
     * Builds a new entry for each video in mList whose selection byte, indexed by scan id, is 1.
     */
    @Override
    public List<Charger.FileEntry> getUploadFiles() {
        List<Charger.FileEntry> list = new NotifyingList<Charger.FileEntry>();

        for (VideoModel model : this.mList) {
            // scanId has to be a valid index into mediaSelectedInfo.
            if (mediaSelectedInfo[model.getScanId()] == 1) {
                list.add(createFileEntry(model));
            }
        }
        return list;
    }

    /**
     * Entry for upload: tag, type, group, path, size, current time, duration in seconds, thumbnail
     * path and label. Unlike the backup builders, it sets no name, does not call
     * matchChargerDigest and queues no thumbnail.
     */
    private Charger.FileEntry createFileEntry(VideoModel model) {
        Charger.FileEntry entry = new Charger.FileEntry();
        AppLogger.debug(TAG, "create file entry tag:" + getCategory().getCode());
        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeVideo.getCode());
        entry.setGroup(getGroup().getCode());
        entry.setData(model.getData());
        entry.setSize(model.getSize());
        entry.setModifiedTime(System.currentTimeMillis() / 1000);

        int duration = model.getDuration();
        entry.setDuration(duration / 1000);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(model.getData());
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        releaseRetriever(mmr);
        int VIDEO_H = 0, VIDEO_W;
        try {
            // Same parse rules as in backupToFileEntry; without a radix, decimal is used.
            VIDEO_H = Integer.valueOf(height);
            VIDEO_W = Integer.valueOf(width);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, e.getMessage());
            VIDEO_W = 0;
        }
        AppLogger.info(TAG, "Video height = " + VIDEO_H + ",width = " + VIDEO_W);

        model.setHeight(VIDEO_H);
        model.setWidth(VIDEO_W);

        entry.setThumbData(model.getThumbData());

        setEntryLabel(entry, model);
        return entry;
    }

    /**
     * Entry for a plain file. Its label is not the 63-byte layout but the file's last change time
     * in milliseconds as an 8-byte long, followed by the share path written with writeUTF, which
     * is a 2-byte length and then modified UTF-8 bytes. Any exception is logged and the entry is
     * returned with its label unset.
     */
    @Override
    protected Charger.FileEntry createFileEntry(File file) {
        Charger.FileEntry entry = new Charger.FileEntry();
        AppLogger.debug(TAG, "create file entry tag:" + getCategory().getCode());
        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodeVideo.getCode());
        entry.setGroup(getGroup().getCode());
        entry.setData(file.getAbsolutePath());

        // File.length gives 0 when the file is missing.
        entry.setSize(file.length());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(file.lastModified());
            entry.setName(file.getName());
            String sharePath = getPath(file.getAbsolutePath(), file.getName());
            // The SD card flag in the header is set when the share path starts with ':'.
            entry.setHeader(SyncCategory.encodeSDCard(entry.getHeader(), sharePath.startsWith(":")));
            dos.writeUTF(sharePath);

            // DataOutputStream writes straight through to the byte stream, so every byte is
            // already there before the close.
            byte[] bLabel = baos.toByteArray();
            baos.close();
            dos.close();

            entry.setLabel(bLabel);
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "createFileEntry io error: " + e.getMessage() + "|" + e.toString(), e);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "createFileEntry error: " + e.getMessage() + "|" + e.toString(), e);

        }
        return entry;
    }

    /**
     * After the parent adds the entry, its thumbnail path is set to the cache file named size,
     * "_thumb_" and name, the same pattern scan uses, e.g. 700_thumb_a.mp4.
     */
    @Override
    public void addFileEntry(Charger.FileEntry entry) {
        super.addFileEntry(entry);
        File thumbFile = new File(CacheConfig.CacheDirs.getThumbnailDir(), entry.getSize() + "_thumb_" + entry.getName());
        String filePath = thumbFile.getAbsolutePath();
        entry.setThumbData(filePath);
    }

    /**
     * Bytes 0 and 1 hold the duration in seconds, at most 65535 as written by setEntryLabel.
     */
    public int getDurationFromLabel(byte[] label) {
        AppLogger.info(TAG, "getDurationFromLabel:" + labelReadShortInt(label, 0));
        return labelReadShortInt(label, 0);
    }

    /**
     * Bytes 4 and 5.
     */
    public int getHeightFromLabel(byte[] label) {
        AppLogger.info(TAG, "getHeightFromLabel:" + labelReadShortInt(label, 4));
        return labelReadShortInt(label, 4);
    }

    /**
     * Bytes 2 and 3; width comes before height in the label.
     */
    public int getWidthFromLabel(byte[] label) {
        AppLogger.info(TAG, "getWidthFromLabel:" + labelReadShortInt(label, 2));
        return labelReadShortInt(label, 2);
    }

    /**
     * Reads the 4-byte tag id at offset 6. Ids 1 to 9999 map to fixed labels, ids of 10000 and up
     * to labels looked up by id, and 0 or below to the app's unknown text; setEntryLabel always
     * writes 0 there.
     */
    public String getAlbumFromLabel(byte[] label) {
        int tag_id = labelReadInt(label, 6);
        AppLogger.info(TAG, "getAlbumFromLabel:tag id = " + tag_id);
        if (tag_id > 0) {
            if (tag_id < 10000) {
                return FileLabelHandler.getInstance().getFixLabelDetail(tag_id);
            } else {
                AppLogger.debug(TAG, "getAlbumFromLabel:tag is " + FileLabelHandler.getInstance().getLabelById((long) tag_id));
                return FileLabelHandler.getInstance().getLabelById((long) tag_id);
            }
        } else {
            return MyApplication.getMyContext().getString(R.string.unknown);
        }
    }

    /**
     * Bytes 10 to 13 hold latitude times 10000000, so 455000000 reads back as 45.5; a float keeps
     * only about seven significant digits.
     */
    public float getLocationLatFromLabel(byte[] label) {
        AppLogger.info(TAG, "getLocationLatFromLabel:" + labelReadInt(label, 10) / 10000000.0F);
        return labelReadInt(label, 10) / 10000000.0F;
    }

    /**
     * Bytes 14 to 17, on the same scale as latitude.
     */
    public float getLocationLngFromLabel(byte[] label) {
        AppLogger.info(TAG, "getLocationLngFromLabel:" + labelReadInt(label, 14) / 10000000.0F);
        return labelReadInt(label, 14) / 10000000.0F;
    }

    /**
     * Packs the 63-byte label: bytes 0 and 1 for duration in seconds, 2 and 3 for width, 4 and 5
     * for height, 6 to 9 for the tag, then latitude at 10 and longitude at 14, each times
     * 10000000; the rest stay 0. Width and height must already be set on the model.
     */
    private void setEntryLabel(Charger.FileEntry entry, VideoModel model) {
        byte[] label = new byte[63];

        AppLogger.info(TAG, "video duration = " + model.getDuration());
        // Caps at the 2-byte maximum: 70000000 ms is 70000 s, above 65535, so 65535 is written.
        if (model.getDuration() / 1000 > 65535) {
            labelWriteShortInt(65535, label, 0);
        } else {
            labelWriteShortInt(model.getDuration() / 1000, label, 0);
        }
        labelWriteShortInt(model.getWidth(), label, 2);
        labelWriteShortInt(model.getHeight(), label, 4);

        labelWriteInt(0, label, 6);//tag default 0

        // Both getters return 0, so bytes 10 to 17 are written as 0.
        float lat = getVideoLocationLat(model.getData());
        float lng = getVideoLocationLng(model.getData());
        labelWriteInt((int) (lat * 10000000), label, 10);
        labelWriteInt((int) (lng * 10000000), label, 14);
        entry.setLabel(label);
    }

    /**
     * This does the same layout as the VideoModel overload, but width, height and duration are
     * read from the file itself. A file with no duration gives 0; a duration string that is not a
     * number throws NumberFormatException from here.
     */
    private void setEntryLabel(Charger.FileEntry entry, FileModel model) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(model.getData());
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        int VIDEO_H = 0, VIDEO_W;
        try {
            VIDEO_H = Integer.valueOf(height, 10);
            VIDEO_W = Integer.valueOf(width, 10);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, e.getMessage());
            AppLogger.debug(TAG, "height:" + height + ",width:" + width);
            VIDEO_W = 0;
        }
        AppLogger.info(TAG, "Video height = " + VIDEO_H + ",width = " + VIDEO_W);
        String dur_str = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        releaseRetriever(mmr);
        int duration = dur_str == null ? 0 : Integer.valueOf(dur_str);

        byte[] label = new byte[63];

        AppLogger.info(TAG, "video duration = " + duration);
        if (duration / 1000 > 65535) {
            labelWriteShortInt(65535, label, 0);
        } else {
            labelWriteShortInt(duration / 1000, label, 0);
        }
        labelWriteShortInt(VIDEO_W, label, 2);
        labelWriteShortInt(VIDEO_H, label, 4);

        labelWriteInt(0, label, 6);//tag default 0

        float lat = getVideoLocationLat(model.getData());
        float lng = getVideoLocationLng(model.getData());
        labelWriteInt((int) (lat * 10000000), label, 10);
        labelWriteInt((int) (lng * 10000000), label, 14);
        entry.setLabel(label);
    }

    /**
     * Catches anything release throws, so freeing the retriever never stops an entry from being
     * built.
     */
    private static void releaseRetriever(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns 0 whatever the path.
     */
    private float getVideoLocationLat(String data) {
        return 0;
    }

    private float getVideoLocationLng(String data) {
        return 0;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_video;
    }

    @Override
    public int getName() {
        return R.string.video;
    }

    @Override
    public Class<?> getSelector() {
        // No selector class for this category.
        return null;
    }

    @Override
    public boolean isDefaultChecked() {
        // Not checked by default.
        return false;
    }


}
