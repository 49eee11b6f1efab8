/*
 * Builds an in-memory list of the device's photos from MediaStore and turns the selected ones into
 * backup entries. scan loads the MediaStore thumbnail table into thumbIdMap, then reads every
 * image row into PhotoModel objects in mList, newest first, and queues the photos whose thumbnails
 * still need to be made on BackgroundThumbService. addMediaFileToList, updateMediaModel and
 * removeMediaModel apply single-item changes to that list, and getBuckets groups it into albums
 * and caches them until reclaim or scan clears the cache. shrink copies the selected photos into
 * mShrinkList, which backupToFileEntry(int, ...) indexes by position, so shrink must run before
 * backing up by location. Entry labels come in two layouts: a fixed 63-byte binary record read
 * back by the get...FromLabel methods, and a DataOutputStream record built by createFileEntry.
 * readFileEntriesToCurrentList filters the inherited backupEntries into currentEntries by phone
 * tag id.
 */
package com.dorvino.neptu.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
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

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhotoCategory extends  MediaCategory{
    private static final String TAG = "PhotoCategory";
    /**
     * The public Pictures and DCIM directories; the constructor creates both if they are absent.
     */
    private static final File HOST_PICTURES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private static final File HOST_DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Full scan result. scan reads rows in ascending DATE_ADDED order and uses addFirst, so the
     * newest photo ends up at index 0. addMediaFileToList appends at the tail instead.
     */
    private LinkedList<PhotoModel> mList = new NotifyingList<>();
    /**
     * Selected subset rebuilt by shrink; backupToFileEntry(int, ...) treats its indexes as the
     * backup positions.
     */
    private LinkedList<PhotoModel> mShrinkList = new NotifyingList<>();
    /**
     * Album cache, built by getBuckets only while it is empty.
     */
    private List<BucketModel> mBuckets = new ArrayList<>();
    private BackgroundThumbService thumbService=BackgroundThumbService.getThumbService();
    /**
     * Maps a MediaStore image _ID to the path of its MediaStore thumbnail. scanThumbnails refills
     * it at the start of every scan, and isThumbAvailable reads it.
     */
    private Map<Integer, String> thumbIdMap=new HashMap<>();
    /**
     * Tag id of the last filter applied by readFileEntriesToCurrentList. A value of 0 forces the
     * next call to rebuild currentEntries.
     */
    private int last_tagId = 0;
    public PhotoCategory() {
        HOST_PICTURES.mkdirs();
        HOST_DCIM.mkdirs();
    }

    /**
     * Makes the next readFileEntriesToCurrentList call rebuild its list even when it is given the
     * same tag id.
     */
    public void resetLastTagId(){
        last_tagId = 0;
    }

    @Override
    public void reclaim() {
        // map must be cleared together with mBuckets. getBuckets appends into the existing map
        // lists, so a stale map would add every photo to its album a second time.
        reset();
        mList.clear();
        mBuckets.clear();
        map.clear();
    }

    public NotifyingList<PhotoModel> getPhotoList() {
        // The cast holds because the field is only ever assigned a NotifyingList, at its
        // declaration.
        return (NotifyingList<PhotoModel>) mList;
    }

    public NotifyingList<PhotoModel> getShrinkList() {
        return (NotifyingList<PhotoModel>) mShrinkList;
    }

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.PHOTO;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_photo;
    }

    @Override
    public Class<?> getSelector() {
        return null;
    }

    @Override
    public int getName() {
        return R.string.photo;
    }


    @Override
    public boolean isDefaultChecked() {
        return false;
    }



    @Override
    public int scan(Context activity){
        AppLogger.info(TAG,"scan");
        // Clears the totals, list, albums and album map so that repeated scans do not accumulate.
        // Thumbnails are loaded first because isThumbAvailable reads thumbIdMap inside the loop
        // below.
        this.size = 0L;
        mList.clear();
        mBuckets.clear();
        map.clear();
        scanThumbnails(activity);
        // Only rows with a positive _size are returned, in ascending DATE_ADDED order. Combined
        // with addFirst, this gives a newest-first list.
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                "_size > 0",
                null, MediaStore.Images.Media.DATE_ADDED);
        if(cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int dateTakenCloumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

            do{
                // Rows whose names are longer than 128 characters are skipped. Inside a do-while,
                // continue jumps to the moveToNext condition, so the cursor still advances and no
                // model is created.
                if(cursor.getString(nameColumn)!=null&&cursor.getString(nameColumn).length()>128) {
                    continue;
                }
                PhotoModel model = new PhotoModel();
                model.setDisplayName(cursor.getString(nameColumn));
                model.setBucketDisplayName(cursor.getString(bucketColumn));
                long dateAdded = cursor.getLong(dateAddedColumn);
                model.setDate(dateAdded);
                long dateTaken = cursor.getLong(dateTakenCloumn);
                model.setDateTaken(dateTaken);
                model.setId(cursor.getInt(id));
                long length = cursor.getLong(sizeColumn);
                model.setSize(length);
                model.setData(cursor.getString(dataColumn));
                model.setWidth(cursor.getInt(widthColumn));
                model.setHeight(cursor.getInt(heightColumn));
                // A null display name falls back to the full data path.
                if(model.getDisplayName()==null){
                    model.setDisplayName(model.getData());
                }
                // When isIgnoredData rejects a model, PhotoModel.nextId is decremented for it.
                if(!isIgnoredData(model)) {
                    File file = new File(model.getData());
                    // File.length() is 0 for a missing file as well as an empty one, so both are
                    // dropped. For kept files, the on-disk length and the last-modified time in
                    // seconds replace the MediaStore values.
                    if(file.length()>0) {
                        model.setSize(file.length());
                        model.setModifiedTime(file.lastModified()/1000);
                        // isThumbAvailable always sets thumbData. It returns false only when
                        // thumbData is a cache path whose file the thumbnail service still has to
                        // create.
                        boolean isThumnail = isThumbAvailable(model);
                        if (!isThumnail) {
                            thumbService.addModel(model);
                        }
                        mList.addFirst(model);
                        // Inherited lookup from file path to model, used for photos kept by the
                        // scan.
                        mediaPath2Model.put(model.getData(),model);
                        this.size += model.getSize();
                        countScanning++;
                        if (model.getDisplayName() == null) {
                            model.setDisplayName(file.getName());
                        }
                    }
                }else{
                    PhotoModel.nextId--;
                }
                if (mList.size()>=Integer.MAX_VALUE){
                    break;
                }
            }while(cursor.moveToNext());
        }
        cursor.close();
        AppLogger.debug(TAG,"photo size:"+mList.size());
        return mList.size();
    }
    private boolean isThumbAvailable(PhotoModel model) {
        boolean isDegree0=readPictureDegree(model.getData())==0;
        if (thumbIdMap.containsKey(model.getId())&&isDegree0){
            model.setThumbData(thumbIdMap.get(model.getId()));
            AppLogger.debug(TAG,"use media db for photo:"+model.getData()+",thumb:"+model.getThumbData());
        }else{
            if(model.getWidth()*model.getHeight()>60000){
                String thumnail=CommonUtils.getFileName(model.getDisplayName());
                String thumbpath=new File(CacheConfig.CacheDirs.getThumbnailDir(),model.getSize()+"_"+thumnail).getAbsolutePath();
                AppLogger.debug(TAG,"model display name 1:"+model.getDisplayName()+"set thumb data:"+thumbpath);
                model.setThumbData(thumbpath);
                return false;
            }else{
                model.setThumbData(model.getData());
                AppLogger.debug(TAG,"set thumb data as original" + model.getData());
            }
        }
        return true;
    }
    /**
     * Later rows with the same IMAGE_ID overwrite earlier ones, so each image keeps one thumbnail
     * path.
     */
    private void scanThumbnails(Context activity){
        thumbIdMap.clear();
        Cursor cursor=activity.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,null,null,null,null);
        if(cursor.moveToFirst()){
            int picid=cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int data=cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            cursor.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
            cursor.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);
            do{
                int imgId=cursor.getInt(picid);
                String thumbData=cursor.getString(data);
                thumbIdMap.put(imgId,thumbData);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }
    /**
     * 读取图片属性：旋转的角度
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public static int readPictureDegree(String path) {
        // Only the three pure rotation tags map to a degree. A missing tag, a mirrored
        // orientation, or an IOException on an unreadable file all give 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
    @Override
    public void updateMediaModel(Context context,MediaModel update,Uri uri) {
        // Re-reads the single row at uri and refreshes the given model in place. A name longer
        // than 128 characters removes the model from mList instead. The thumbnail lookup at the
        // end runs on every call, after the cursor is closed.
        PhotoModel photoModel=(PhotoModel)update;
        Cursor cursor = context.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);
        if(cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int dateTakenCloumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

            if (cursor.getString(nameColumn) != null && cursor.getString(nameColumn).length() > 128) {
                mList.remove(photoModel);
            }else {
                photoModel.setDisplayName(cursor.getString(nameColumn));
                photoModel.setBucketDisplayName(cursor.getString(bucketColumn));
                long dateAdded = cursor.getLong(dateAddedColumn);
                photoModel.setDate(dateAdded);
                long dateTaken = cursor.getLong(dateTakenCloumn);
                photoModel.setDateTaken(dateTaken);
                photoModel.setId(cursor.getInt(id));
                long olength = photoModel.getSize(); // old size
                long length = cursor.getLong(sizeColumn);
                photoModel.setSize(length);
                photoModel.setData(cursor.getString(dataColumn));
                photoModel.setWidth(cursor.getInt(widthColumn));
                photoModel.setHeight(cursor.getInt(heightColumn));
                File file = new File(photoModel.getData());
                // When the file is missing or empty, the cursor fields above stay on the model,
                // but the size total and mediaPath2Model are left unchanged.
                if (file.length() > 0) {
                    photoModel.setSize(file.length());
                    photoModel.setModifiedTime(file.lastModified() / 1000);
                    mediaPath2Model.put(photoModel.getData(), photoModel);
                    // Adjusts the running total by the difference, using olength captured before
                    // setSize overwrote it. For example, an old size of 1000 and a new size of
                    // 1500 adds 500.
                    this.size += (photoModel.getSize() - olength);
                    if (photoModel.getDisplayName() == null) {
                        photoModel.setDisplayName(file.getName());
                    }
                }
            }
        }
        cursor.close();
        scanSingleFileThumbnails(context, photoModel);
    }

    @Override
    public void addMediaFileToList(Context context, Uri uri) {
        AppLogger.info(TAG,"addMediaFileToList");
        Cursor cursor = context.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);
        if(cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int dateTakenCloumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

            if (cursor.getString(nameColumn) != null && cursor.getString(nameColumn).length() <= 128) {
                PhotoModel model = new PhotoModel();
                model.setDisplayName(cursor.getString(nameColumn));
                model.setBucketDisplayName(cursor.getString(bucketColumn));
                long dateAdded = cursor.getLong(dateAddedColumn);
                model.setDate(dateAdded);
                long dateTaken = cursor.getLong(dateTakenCloumn);
                model.setDateTaken(dateTaken);
                model.setId(cursor.getInt(id));
                long length = cursor.getLong(sizeColumn);
                model.setSize(length);
                model.setData(cursor.getString(dataColumn));
                model.setWidth(cursor.getInt(widthColumn));
                model.setHeight(cursor.getInt(heightColumn));

                if (!isIgnoredData(model)) {
                    File file = new File(model.getData());
                    if(file.length()>0) {
                        model.setSize(file.length());
                        model.setModifiedTime(file.lastModified() / 1000);
                        mList.add(model);
                        mediaPath2Model.put(model.getData(), model);
                        this.size += model.getSize();
                        countScanning++;
                        setCount(getCount() + 1);
                        if (model.getDisplayName() == null) {
                            model.setDisplayName(file.getName());
                        }
                        scanSingleFileThumbnails(context, model);
                    }
                } else {
                    PhotoModel.nextId--;
                }
            }
        }
        cursor.close();
    }

    /**
     * Looks up this image's MediaStore thumbnail by IMAGE_ID, and the first matching row wins.
     * Unlike isThumbAvailable, this branch does not check EXIF rotation.
     */
    private void scanSingleFileThumbnails(Context activity, PhotoModel model){
        String taken=MediaStore.Images.Thumbnails.IMAGE_ID + " = " + String.valueOf(model.getId());
        Cursor cursor=activity.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,null,taken,null,null);
        if(cursor.moveToFirst()){
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            String thumbData = cursor.getString(dataColumn);
            model.setThumbData(thumbData);
            AppLogger.debug(TAG,"single set thumb as db:" + model.getThumbData());
        } else {
            if(model.getWidth()*model.getHeight()>60000){
                String thumnail=CommonUtils.getFileName(model.getDisplayName());
                String thumbpath=new File(CacheConfig.CacheDirs.getThumbnailDir(),model.getSize()+"_"+thumnail).getAbsolutePath();
                AppLogger.debug(TAG,"display name:"+model.getDisplayName()+"set thumb data:"+thumbpath);
                model.setThumbData(thumbpath);
                // isThumbAvailable may override the path just set. If thumbIdMap from the last
                // full scan holds this id and the rotation is 0, it uses that thumbnail. Otherwise
                // it recomputes the same cache path and returns false, which queues the model.
                boolean isThumnail = isThumbAvailable(model);
                if (!isThumnail) {
                    thumbService.addModel(model);
                }
            }else{
                model.setThumbData(model.getData());
                AppLogger.debug(TAG,"single set thumb as original:"+model.getThumbData());
            }

        }
        cursor.close();
    }

    @Override
    public void removeMediaModel(MediaModel mediaModel) {
        // Removal matches by equals. Only mList changes here; the size total, mediaPath2Model and
        // the album cache are left as they are.
        mList.remove(mediaModel);
    }

    /**
     * Album name to its photos, filled by getBuckets. Photos with a null bucket name share one
     * group, because HashMap accepts a null key.
     */
    Map<String, List<PhotoModel>> map= new HashMap<>();
    public List<BucketModel> getBuckets() {
        AppLogger.debug(TAG,"getBuckets");
        // Builds albums only when the cache is empty: it groups mList by bucket name, sums each
        // album's sizes, and takes the cover path and thumbnail from the album's first photo.
        if(mBuckets.isEmpty()) {
            for (int i = 0; i < mList.size(); i++) {
                PhotoModel model = mList.get(i);
                if (!map.containsKey(model.getBucketDisplayName())) {
                    map.put(model.getBucketDisplayName(), new ArrayList<PhotoModel>());
                }
                map.get(model.getBucketDisplayName()).add(model);
            }

            for (Map.Entry<String, List<PhotoModel>> entry : map.entrySet()) {
                String key = entry.getKey();
                BucketModel bucketModel = new BucketModel();
                bucketModel.setBucketDisplayName(key);
                List<PhotoModel> tmp = entry.getValue();
                bucketModel.setCount(tmp.size());
                bucketModel.setMediaList(tmp);
                for(PhotoModel item:tmp){
                    bucketModel.setSize(bucketModel.getSize()+item.getSize());
                }
                AppLogger.debug(TAG,"album name:"+key+"items:"+bucketModel.getCount()+"total size:"+bucketModel.getSize());
                if (bucketModel.getData() == null) {
                    // Each list holds at least one model, because a key is only created when a
                    // model is added to it.
                    PhotoModel firstModel = tmp.get(0);
                    bucketModel.setData(firstModel.getData());
                    bucketModel.setThumbData(firstModel.getThumbData());
                }
                AppLogger.debug(TAG,"model data:"+bucketModel.getData());
                mBuckets.add(bucketModel);
            }
            AppLogger.debug(TAG,"album size:"+mBuckets.size());
            // The order comes from BucketModel's natural ordering.
            Collections.sort(mBuckets);
        }else{
            AppLogger.debug(TAG,"bucket is not null");
        }
        return mBuckets;
    }


    @Override
    public void shrink() {
        // Rebuilds the selected list from the per-item selection byte, where 1 means selected.
        // From here on, size holds the selected total, not the whole library. A mismatch with
        // getCheckedCount is only logged.
        mShrinkList.clear();
        this.size = 0L;
        for (PhotoModel item : mList) {
            if (getSelectByteForSingleMedia(item) == 1) {
                mShrinkList.add(item);
                this.size += item.getSize();
            }
        }

        AppLogger.info(TAG, "shrink photo list count: " + mShrinkList.size());
        if (mShrinkList.size() != getCheckedCount()) {
            AppLogger.error(TAG, "invalid checked count " + getCheckedCount() + " actual size: " + mShrinkList.size() + " | " + getCount());
        }

        setBackupCount(mShrinkList.size());

        if (mShrinkList.size() > 0) {
            // Moves the selected photos to the front of the thumbnail queue, so their thumbnails
            // are made before the others.
            thumbService.addListFirst(mShrinkList);
        }
    }

    /**
     * Height is the two-byte value at offset 2 of the fixed label, matching what setEntryLabel
     * writes.
     */
    public int getHeightFromLabel(byte[] label) {
        AppLogger.info(TAG, "getHeightFromLabel:" + labelReadShortInt(label, 2));
        return labelReadShortInt(label, 2);
    }

    /**
     * Width is the two-byte value at offset 0 of the fixed label.
     */
    public int getWidthFromLabel(byte[] label) {
        AppLogger.info(TAG, "getWidthFromLabel:" + labelReadShortInt(label, 0));
        return labelReadShortInt(label, 0);
    }

    public String getAlbumFromLabel(byte[] label) {
        // The tag id is the int at offset 4. Ids 1 to 9999 resolve through getFixLabelDetail and
        // ids of 10000 or more through getLabelById. Zero or negative gives the localized
        // "unknown". setEntryLabel writes 0 here, so labels it builds read back as unknown.
        int id = labelReadInt(label, 4);
        AppLogger.info(TAG, "getAlbumFromLabel:tag id = " + id);
        if (id > 0) {
            if (id < 10000){
                return FileLabelHandler.getInstance().getFixLabelDetail(id);
            } else {
                AppLogger.debug(TAG, "getAlbumFromLabel:tag is " + FileLabelHandler.getInstance().getLabelById(id));
                return FileLabelHandler.getInstance().getLabelById(id);
            }
        }
        return MyApplication.getMyContext().getString(R.string.unknown);
    }

    public float getLocationLatFromLabel(byte[] label) {
        // Latitude is stored as degrees × 10^7 in the int at offset 8. For example, 312304000 /
        // 10000000 gives 31.2304. The int range of ±2147483647 covers ±214.7 degrees.
        AppLogger.info(TAG, "getLocationLatFromLabel:" + labelReadInt(label, 8) / 10000000.0f);
        return labelReadInt(label, 8) / 10000000.0f;
    }

    public float getLocationLngFromLabel(byte[] label) {
        AppLogger.info(TAG, "getLocationLngFromLabel:" + labelReadInt(label, 12) / 10000000.0f);
        // Longitude uses the same × 10^7 scale, in the int at offset 12.
        return labelReadInt(label, 12) / 10000000.0f;
    }

    private void setEntryLabel(Charger.FileEntry entry, PhotoModel model){
        // Fixed 63-byte label: width at bytes 0–1, height at 2–3, tag id at 4–7, latitude × 10^7
        // at 8–11 and longitude × 10^7 at 12–15. The remaining bytes stay zero.
        byte[] label = new byte[63];
        int width = model.getWidth();
        int height = model.getHeight();
        labelWriteShortInt(width, label, 0);
        labelWriteShortInt(height, label, 2);
        label[4] = 0;
        labelWriteInt(0, label, 4);
        // A photo without GPS data gets 0 for both coordinates, because the readers below return
        // 0.
        labelWriteInt((int)(getPhotoLocationLat(model.getData())*10000000), label, 8);
        labelWriteInt((int)(getPhotoLocationLng(model.getData())*10000000), label, 12);
        entry.setLabel(label);
    }

    private void setEntryLabel(Charger.FileEntry entry, FileModel model){
        byte[] label = new byte[63];
        // inJustDecodeBounds reads only the image header, so no bitmap is allocated. If the file
        // cannot be decoded, BitmapFactory reports -1 for outWidth and outHeight.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(model.getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        labelWriteShortInt(width, label, 0);
        labelWriteShortInt(height, label, 2);
        label[4] = 0;
        labelWriteInt(0, label, 4);
        labelWriteInt((int)(getPhotoLocationLat(model.getPath())*10000000), label, 8);
        labelWriteInt((int)(getPhotoLocationLng(model.getPath())*10000000), label, 12);
        entry.setLabel(label);
    }

    @Override
    public int backupToFileEntry(int location, Charger.FileEntry entry) {
        AppLogger.info(TAG, "backupToFileEntry: " + location);
        if (location < mShrinkList.size()) {
            PhotoModel model = mShrinkList.get(location);
            entry.setName(model.getDisplayName());
            entry.setData(model.getData());
            entry.setDataMD5(model.getMD5());
            entry.setSize(model.getSize());
            entry.setCreateTime(new File(model.getData()).lastModified()/1000);
            // Multiplies by 1000L to turn the stored seconds back into milliseconds for the logged
            // date.
            AppLogger.info(TAG, new SimpleDateFormat("yyyy/MM/dd").format(new Date(entry.getCreateTime() * 1000L)));
            entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000L);
            entry.setModifiedTime(System.currentTimeMillis() / 1000);
            entry.setTag(getCategory().getCode());
            entry.setTypeCode(ShareFileCode.FileCodePhoto.getCode());
            AppLogger.debug(TAG,"file:" + entry.getData()+",md5:"+model.getMD5());
            int res=SyncHandler.getInstance().matchChargerDigest(entry);
            if (res!=2){
                entry.setThumbData(model.getThumbData());
                // A thumbnail that is not yet on disk moves its model to the front of the
                // thumbnail queue.
                if (!FileUtils.fileExists(entry.getThumbData())){
                    thumbService.addModelFirst(model);
                }
                setEntryLabel(entry, model);
            }
            return res;
        } else {
            AppLogger.error(TAG, "invalid location "  + location + ", mList size: " + mList.size());
        }
        return 3;
    }

    @Override
    public int backupToFileEntry(FileModel fileModel, Charger.FileEntry entry) {
        AppLogger.info(TAG, "backupToFileEntry: model");
        entry.setName(fileModel.getName());
        entry.setData(fileModel.getPath());
        entry.setDataMD5(fileModel.getMD5());
        entry.setSize(fileModel.getSize());
        entry.setCreateTime(new File(fileModel.getPath()).lastModified()/1000);
        AppLogger.info(TAG, new SimpleDateFormat("yyyy/MM/dd").format(new Date(entry.getCreateTime() * 1000L)));
        entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000L);
        entry.setModifiedTime(System.currentTimeMillis() / 1000);
        entry.setTag(getCategory().getCode());
        entry.setTypeCode(ShareFileCode.FileCodePhoto.getCode());
        AppLogger.debug(TAG,"file:" + entry.getData()+",md5:"+fileModel.getMD5());
        int res=SyncHandler.getInstance().matchChargerDigest(entry);
        if (res!=2){
            // Uses the same "<size>_<name>" formula as addFileEntry, so an entry restored later
            // points at this same thumbnail file. The thumbnail is written synchronously before
            // the label is set, so one that cannot be made is left as an empty file, as
            // BackupTask.onThumbReady does; the write would otherwise wait for it.
            String thumbPath=new File(CacheConfig.CacheDirs.getThumbnailDir(),entry.getSize()+"_"+entry.getName()).getAbsolutePath();
            entry.setThumbData(thumbPath);
            if (!ThumbnailHelper.savePhotoThumbnail(fileModel.getPath(), thumbPath)) {
                keepEmptyThumbnail(new File(thumbPath));
            }
            // The label dimensions are decoded from the file itself, because a FileModel carries
            // no width or height.
            setEntryLabel(entry, fileModel);
        }
        return res;
    }


    @Override
    public CloudItem createCloudItem(Charger.FileEntry entry) {
        // The type is taken from the name's extension, falling back to PHOTO_UNKNOWN.
        FileType type = FileType.parseFileName(entry.getName(), FileType.PHOTO_UNKNOWN);
        CloudItem item = new CloudItem (entry, type);
        return item;
    }

    public List<CloudItem> createCloudItemList(List<Charger.FileEntry> fileEntries, String path) {
        // path works as a case-insensitive substring filter on entry names, and null keeps every
        // entry. For example, "img" matches "IMG_001.jpg".
        List<CloudItem> dataList = new LinkedList<>();
        for (int i = 0; i < fileEntries.size(); i++) {
            if(path!=null){
                if(path!=null&&fileEntries.get(i).getName().toLowerCase().contains(path.toLowerCase())){
                    dataList.add(createCloudItem(fileEntries.get(i)));
                }
            }else{
                dataList.add(createCloudItem(fileEntries.get(i)));
            }
        }
        return dataList;
    }

    @Override
    public List<Charger.FileEntry> getUploadFiles() {
        List<Charger.FileEntry> fileEntries = new NotifyingList<>();
        for (PhotoModel item : this.mList) {
            // Selection is read from mediaSelectedInfo indexed by the model's scan id. Fresh
            // entries are built on every call.
            if (mediaSelectedInfo[item.getScanId()] == 1) {
                fileEntries.add(createFileEntry(item));
            }
        }
        return fileEntries;
    }

    protected Charger.FileEntry createFileEntry(PhotoModel photoModel) {
        // Builds an entry whose label uses the stream layout: a long date (the model's DATE_ADDED
        // value), int width, int height, then the UTF path from getPath. A leading ":" in that
        // path marks the SD card and is encoded into the header. If an exception is thrown, the
        // entry is returned without a label.
        Charger.FileEntry newEntry = new Charger.FileEntry();
        newEntry.setTag(getCategory().getCode());
        newEntry.setTypeCode(ShareFileCode.FileCodePhoto.getCode());
        newEntry.setGroup(getGroup().getCode());
        newEntry.setData(photoModel.getData());//local data path
        newEntry.setSize(photoModel.getSize());
        newEntry.setModifiedTime(System.currentTimeMillis() / 1000);

        // create label
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong(photoModel.getDate());
            dos.writeInt(photoModel.getWidth());
            dos.writeInt(photoModel.getHeight());

            newEntry.setName(photoModel.getDisplayName());

            String path = getPath(photoModel.getData(), photoModel.getDisplayName());
            boolean onSdCard = path.startsWith(":");
            int header=newEntry.getHeader();
            header = SyncCategory.encodeSDCard(header, onSdCard);

            newEntry.setHeader(header);
            dos.writeUTF(path);
            byte[] rawLabel = bos.toByteArray();
            bos.close();
            dos.close();
            newEntry.setLabel(rawLabel);
        } catch (IOException ex) {
            AppLogger.errorWithCause(TAG, "createFileEntry io error: " + ex.getMessage() + "|" + ex.toString(), ex);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "createFileEntry error: " + e.getMessage() + "|" + e.toString(), e);
        }
        return newEntry;
    }

    @Override
    protected Charger.FileEntry createFileEntry(java.io.File curFile) {
        // Same stream label layout as above, but the long is the file's lastModified in
        // milliseconds, and width and height are written as -1.
        Charger.FileEntry newEntry = new Charger.FileEntry();
        newEntry.setTag(getCategory().getCode());
        newEntry.setTypeCode(ShareFileCode.FileCodePhoto.getCode());
        newEntry.setGroup(getGroup().getCode());
        newEntry.setData(curFile.getAbsolutePath());//local data path
        newEntry.setSize(curFile.length());

        newEntry.setName(curFile.getName());

        // generate thumbnail
        byte[] thumbData = ThumbnailHelper.getPhotoThumbnail(curFile.getAbsolutePath());
        newEntry.setThumbRawData(thumbData);

        // create label
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeLong(curFile.lastModified());
            dos.writeInt(-1);
            dos.writeInt(-1);

            String path = getPath(curFile.getAbsolutePath(), curFile.getName());
            boolean onSdCard = path.startsWith(":");
            int header=newEntry.getHeader();
            header = SyncCategory.encodeSDCard(header, onSdCard);

            newEntry.setHeader(header);
            dos.writeUTF(path);
            byte[] rawLabel = bos.toByteArray();
            bos.close();
            dos.close();
            newEntry.setLabel(rawLabel);
        } catch (IOException ex) {
            AppLogger.errorWithCause(TAG, "createFileEntry io error: " + ex.getMessage() + "|" + ex.toString(), ex);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "createFileEntry error: " + e.getMessage() + "|" + e.toString(), e);
        }
        return newEntry;
    }

    @Override public void addFileEntry(Charger.FileEntry entry) {
        super.addFileEntry(entry);
        // For example, size 2048 and name "a.jpg" give "<thumbnail dir>/2048_a.jpg".
        String thumbPath=new File(CacheConfig.CacheDirs.getThumbnailDir(), entry.getSize() + "_" + entry.getName()).getAbsolutePath();
        entry.setThumbData(thumbPath);
    }

    public void setEntryListChangedListener(NotifyingList.ChangeListener<Charger.FileEntry> listener) {
        // The listener hears changes to currentEntries, the filtered list that
        // readFileEntriesToCurrentList builds.
        currentEntries.setChangeListener(listener);
    }

    public String getPhotoResolution(Charger.FileEntry entry){
        // Entries with a version above 2 are read with the fixed binary layout. Older entries skip
        // the leading long and read two ints from the stream layout. A width or height of 0 keeps
        // "unknown", and so does a null or empty label.
        String strResolution = MyApplication.getMyContext().getString(R.string.unknown);
        if (entry.getLabel() != null && entry.getLabel().length > 0) {
            int width = 0;
            int height = 0;
            if (entry.getVersion() > 2){
                width = getWidthFromLabel(entry.getLabel());
                height = getHeightFromLabel(entry.getLabel());
            } else {
                DataInputStream dis  = new DataInputStream(new ByteArrayInputStream(entry.getLabel()));
                try {
                    dis.readLong();
                    width = dis.readInt();
                    height = dis.readInt();
                } catch (IOException e) {
                    AppLogger.errorWithCause(TAG, "read entry label error: " + e.getMessage(), e);
                }
            }
            if (width!=0 && height!=0){
                strResolution = String.valueOf(width)+"x"+String.valueOf(height);
            }
        }
        return strResolution;
    }

    private float getPhotoLocationLat(String path){
        // Returns 0 when either GPS tag is missing, or when reading or parsing throws.
        AppLogger.info(TAG, "getPhotoLocationLat:path is " + path);
        try {
            float latValue = 0;
            ExifInterface exif = new ExifInterface(path);
            String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            if((attrLATITUDE !=null) && (attrLATITUDE_REF !=null))
                latValue = convertRationalLatLonToFloat(attrLATITUDE, attrLATITUDE_REF);
            return latValue;
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    private float getPhotoLocationLng(String path){
        // Returns 0 under the same conditions as the latitude reader.
        AppLogger.info(TAG,"getPhotoLocationLng:path is " + path);
        try {
            float lngValue = 0;
            ExifInterface exif = new ExifInterface(path);
            String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            if((attrLONGITUDE !=null) && (attrLONGITUDE_REF !=null))
                lngValue = convertRationalLatLonToFloat(attrLONGITUDE, attrLONGITUDE_REF);
            return lngValue;
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    private static float convertRationalLatLonToFloat(String rationalString, String ref) {

        // Expects three "numerator/denominator" parts, for degrees, minutes and seconds. For
        // example, "31/1,13/1,4944/100" with ref "N" gives 31 + 13/60 + 49.44/3600 = 31.2304. A
        // missing part throws, and both callers catch that and return 0.
        String [] parts = rationalString.split(",");
        String [] pair;
        pair = parts[0].split("/");
        double degrees = Double.parseDouble(pair[0].trim())/ Double.parseDouble(pair[1].trim()) ;

        pair = parts[1].split("/");
        double minutes = Double.parseDouble(pair[0].trim())
                / Double.parseDouble(pair[1].trim());

        pair = parts[2].split("/");
        double seconds = Double.parseDouble(pair[0].trim())
                / Double.parseDouble(pair[1].trim());

        double result =degrees + (minutes / 60) + (seconds / 3600);
        // Southern and western references give negative values.
        if ((ref.equals("S") || ref.equals("W"))) {
            return (float) -result;
        }
        return (float) result;
    }

    @Override
    public void readFileEntriesToCurrentList(int tagId) {
        AppLogger.debug(TAG, "readFileEntriesToCurrentList:tagId = " + tagId);
        if (last_tagId == 0 || last_tagId != tagId) {
            last_tagId = tagId;
            currentEntries.clear();
            if (tagId == -1) {
                if (getCategory() == CategoryCode.PHOTO) {
                    AppLogger.debug(TAG, "Photo add");
                    for (Charger.FileEntry item : this.backupEntries) {
                        currentEntries.add(item);
                    }
                } else {
                    currentEntries.addAll(this.backupEntries);
                }
            } else {
                List<Long> phoneIds = FileLabelHandler.getInstance().getPhoneTagIds();
                for (Charger.FileEntry item : this.backupEntries) {
                    AppLogger.debug(TAG, "entry tagid = " + item.getPhoneTagId());
                    if (tagId != 0) {
                        if (item.getPhoneTagId() == tagId) {
                            currentEntries.add(item);
                        }
                    } else {
                        // The cast to long is needed because the list holds Long values. A boxed
                        // Integer never equals a Long, so contains would always be false without
                        // it.
                        if (!phoneIds.contains((long) item.getPhoneTagId())) {
                            currentEntries.add(item);
                        }
                    }
                }
            }
            // The count follows the filtered list, and the change flag is reset once the list has
            // been rebuilt.
            setCount(currentEntries.size());
            resetListChangedStatus();
        }
    }
}
