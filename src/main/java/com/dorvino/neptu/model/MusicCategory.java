/*
 * Builds the audio category for backup. scan and addMediaFileToList read MediaStore audio rows
 * into MusicModel objects in mList, keeping only files whose on-disk length is nonzero, and add
 * their byte sizes to size. shrink copies the selected models into mShrinkList, which
 * backupToFileEntry indexes by position to fill a FileEntry and ask SyncHandler for a digest
 * match. Unless that returns 2, it attaches a 63-byte label holding duration, album and artist.
 * getUploadFiles and the createFileEntry overloads write a different label: a DataOutputStream of
 * a long, strings and a storage path. The get*FromLabel methods read the 63-byte form back.
 */
package com.dorvino.neptu.model;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.util.NotifyingList;

import common.util.sortlist.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MusicCategory extends MediaCategory {
    private static final String TAG = "MusicCategory";
    /**
     * Public Music directory; the constructor creates it if absent, so later writes there have a
     * parent directory.
     */
    private static final File HOST_MUSIC = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    /**
     * Every track kept by the last scan or added since. It must stay a NotifyingList, because
     * getMusicList casts it to one.
     */
    private List<MusicModel> mList = new NotifyingList<>();

    /**
     * Subset of mList rebuilt by each shrink call. Positions passed to backupToFileEntry(int,
     * FileEntry) index into it, so shrink has to run first.
     */
    private List<MusicModel> mShrinkList = new NotifyingList<>();

    public NotifyingList<MusicModel> getMusicList() {
        return (NotifyingList<MusicModel>) mList;
    }

    public MusicCategory() {
        HOST_MUSIC.mkdirs();
    }

    @Override
    public void reclaim() {
        reset();
        mList.clear();
    }

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.AUDIO;
    }

    @Override
    public int scan(Context context) {
        // A rescan starts the byte total and the list from zero, so calling scan twice does not
        // double count.
        size = 0;//reset size
        mList.clear();

        // Only rows whose MediaStore size is above zero are asked for, oldest first by date added.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.SIZE + " > 0", null, MediaStore.Audio.Media.DATE_ADDED);

        if (cursor.moveToFirst()) {
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int displayNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
            int bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED);
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int DATA = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
            do {
                // A display name longer than 128 characters skips the row. Inside a do-while,
                // continue still runs cursor.moveToNext, so the loop goes on. A null name passes
                // this check and is filled in from the file name further down.
                if (cursor.getString(displayNameColumn) != null && cursor.getString(displayNameColumn).length() > 128)
                    continue;
                String displayName = cursor.getString(displayNameColumn);
                MusicModel audioModel = new MusicModel();
                audioModel.setDisplayName(displayName);
                // The album column feeds setAlbum. The bucket name is the same fixed Music
                // directory name for every track.
                audioModel.setBucketDisplayName(Environment.DIRECTORY_MUSIC);
                audioModel.setAlbum(cursor.getString(bucketDisplayNameColumn));
                audioModel.setTitle(cursor.getString(titleColumn));
                audioModel.setDate(cursor.getLong(dateAddedColumn));
                audioModel.setId(cursor.getInt(idColumn));
                audioModel.setDuration(cursor.getInt(durationColumn));
                audioModel.setSize(cursor.getLong(sizeColumn));
                audioModel.setArtist(cursor.getString(artistColumn));
                audioModel.setData(cursor.getString(DATA));

                // Rows that isIgnoredData rejects, or whose file has length 0, are dropped.
                // File.length also gives 0 for a path that does not exist. For each such row
                // MusicModel.nextId is decremented.
                if (!isIgnoredData(audioModel)) {
                    File file = new File(audioModel.getData());
                    long dSize = file.length();
                    if (dSize > 0) {
                        // The length read from disk replaces the MediaStore size, and the modified
                        // time is stored in seconds. For example, a lastModified of 1700000000123
                        // ms becomes 1700000000.
                        audioModel.setSize(dSize);
                        audioModel.setModifiedTime(file.lastModified() / 1000);
                        mList.add(audioModel);
                        // Maps the file path to its model, so a later lookup by path finds this
                        // same object.
                        mediaPath2Model.put(audioModel.getData(), audioModel);
                        size += audioModel.getSize();
                        countScanning++;
                        if (audioModel.getDisplayName() == null) {
                            audioModel.setDisplayName(file.getName());
                        }
                    } else {
                        //filter empty files.
                        MusicModel.nextId--;
                    }
                } else {
                    // filter special directory.
                    MusicModel.nextId--;
                }

                if (mList.size() >= Integer.MAX_VALUE) {
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        AppLogger.info(TAG, "music count: " + mList.size() + "scan id:" + AudioModel.nextId);
        return mList.size();
    }

    @Override
    public void addMediaFileToList(Context context, Uri uri) {
        AppLogger.debug(TAG, "addMediaFileToList");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null,
                null);
        if (cursor.moveToFirst()) {
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int displayNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
            int bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED);
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int DATA = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
            // Here a null display name also skips the row, whereas scan lets it through.
            if (cursor.getString(displayNameColumn) != null && cursor.getString(displayNameColumn).length() <= 128) {
                String displayName = cursor.getString(displayNameColumn);
                MusicModel audioModel = new MusicModel();
                audioModel.setDisplayName(displayName);
                audioModel.setBucketDisplayName(Environment.DIRECTORY_MUSIC);
                audioModel.setAlbum(cursor.getString(bucketDisplayNameColumn));
                audioModel.setTitle(cursor.getString(titleColumn));
                audioModel.setDate(cursor.getLong(dateAddedColumn));
                audioModel.setId(cursor.getInt(idColumn));
                audioModel.setDuration(cursor.getInt(durationColumn));
                audioModel.setSize(cursor.getLong(sizeColumn));
                audioModel.setArtist(cursor.getString(artistColumn));
                audioModel.setData(cursor.getString(DATA));
                AppLogger.info(TAG, audioModel.getData() + " | " + audioModel.getDisplayName() + ": " + cursor.getString(mimeTypeColumn) + " | " + audioModel.getBucketDisplayName());

                if (!isIgnoredData(audioModel)) {
                    File file = new File(audioModel.getData());
                    long dSize = file.length();

                    if (dSize > 0) {
                        audioModel.setSize(dSize);
                        audioModel.setModifiedTime(file.lastModified() / 1000);
                        AppLogger.debug(TAG, "scan music name:" + audioModel.getDisplayName() + "scan id:" + AudioModel.nextId);
                        mList.add(audioModel);
                        mediaPath2Model.put(audioModel.getData(), audioModel);
                        size += audioModel.getSize();
                        setCount(mList.size());
                        AppLogger.debug(TAG, "count:" + getCount());
                        countScanning++;
                        if (audioModel.getDisplayName() == null)
                            audioModel.setDisplayName(file.getName());
                    } else {
                        MusicModel.nextId--;
                    }
                } else {
                    MusicModel.nextId--;
                }
            }

        }
        cursor.close();
    }

    @Override
    public void shrink() {
        mShrinkList.clear();
        AppLogger.info(TAG, "total size:" + mList.size());
        for (MusicModel mediaModel : mList) {
            if (getSelectByteForSingleMedia(mediaModel) == 1) {
                mShrinkList.add(mediaModel);
            }
        }

        if (mShrinkList.size() != getCheckedCount()) {
            AppLogger.error(TAG, "invalid checked count " + getCheckedCount() + " actual size: " + mShrinkList.size() + " | " + getCount());
        }
        setBackupCount(mShrinkList.size());
    }

    public NotifyingList<MusicModel> getShrinkList() {
        return (NotifyingList<MusicModel>) mShrinkList;
    }

    @Override
    public int backupToFileEntry(int position, FileEntry fileEntry) {
        MusicModel item = mShrinkList.get(position);
        fileEntry.setData(item.getData());
        fileEntry.setSize(item.getSize());
        AppLogger.info(TAG, "displayName = " + item.getDisplayName());
        fileEntry.setName(item.getDisplayName());
        File file = new File(item.getData());
        fileEntry.setCreateTime(file.lastModified() / 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        AppLogger.info(TAG, simpleDateFormat.format(new Date(fileEntry.getCreateTime() * 1000)));
        fileEntry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        fileEntry.setModifiedTime(System.currentTimeMillis() / 1000);
        fileEntry.setTypeCode(ShareFileCode.FileCodeAudio.getCode());
        fileEntry.setTag(getCategory().getCode());
        // The digest match result is returned unchanged. For any value other than 2, the 63-byte
        // metadata label is written onto the entry before returning.
        int ret = SyncHandler.getInstance().matchChargerDigest(fileEntry);
        if (ret != 2) setEntryLabel(fileEntry, item);
        return ret;
    }

    @Override
    public int backupToFileEntry(FileModel item, FileEntry fileEntry) {
        fileEntry.setData(item.getPath());
        fileEntry.setSize(item.getSize());
        AppLogger.info(TAG, "displayName = " + item.getName());
        fileEntry.setName(item.getName());
        File file = new File(item.getPath());
        fileEntry.setCreateTime(file.lastModified() / 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        AppLogger.info(TAG, simpleDateFormat.format(new Date(fileEntry.getCreateTime() * 1000)));
        fileEntry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        fileEntry.setModifiedTime(System.currentTimeMillis() / 1000);
        fileEntry.setTypeCode(ShareFileCode.FileCodeAudio.getCode());
        fileEntry.setTag(getCategory().getCode());
        int ret = SyncHandler.getInstance().matchChargerDigest(fileEntry);

        if (ret != 2) setEntryLabel(fileEntry, item);
        return ret;
    }

    @Override
    public CloudItem createCloudItem(FileEntry fe) {
        CloudItem rItem = null;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fe.getLabel()));
        try {
            long lab = dis.readLong();
            dis.close();

            FileType type = FileType.parseFileName(fe.getName(), FileType.AUDIO_UNKNOWN);
            rItem = new CloudItem(fe, type);
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "createCloudItem error: " + e.getMessage(), e);
        }
        return rItem;
    }

    @Override
    public List<FileEntry> getUploadFiles() {
        List<FileEntry> feList = new NotifyingList<>();
        for (MusicModel mm : mList) {
            if (mediaSelectedInfo[mm.getScanId()] == 1) {
                FileEntry fileEntry = createFileEntry(mm);
                feList.add(fileEntry);
            }
        }
        return feList;
    }

    /**
     * The label written here is not the 63-byte form. It holds the model's date as a long, then
     * artist, display name and storage path as modified-UTF strings. Null artist and name are
     * written as empty strings, because DataOutputStream.writeUTF throws on null.
     */
    private FileEntry createFileEntry(MusicModel mm) {
        FileEntry fe = new FileEntry();
        fe.setTag(getCategory().getCode());
        fe.setTypeCode(ShareFileCode.FileCodeAudio.getCode());
        fe.setGroup(getGroup().getCode());
        fe.setData(mm.getData());
        fe.setSize(mm.getSize());
        fe.setModifiedTime(System.currentTimeMillis() / 1000);
        fe.setName(mm.getDisplayName());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(mm.getDate());
            dos.writeUTF(mm.getArtist() == null ? "" : mm.getArtist());
            dos.writeUTF(mm.getDisplayName() == null ? "" : mm.getDisplayName());
            fe.setName(mm.getDisplayName());

            String path = getPath(mm.getData(), mm.getDisplayName());

            // The header's SD-card flag is set when the path returned by getPath starts with a
            // colon.
            fe.setHeader(SyncCategory.encodeSDCard(fe.getHeader(), path.startsWith(":")));
            dos.writeUTF(path);

            byte[] labels = baos.toByteArray();
            baos.close();
            dos.close();
            fe.setLabel(labels);
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "backupToFileEntry IO error: " + e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "backupToFileEntry error: " + e.getMessage() + "|" + e.toString(), e);
        }
        return fe;
    }


    @Override
    protected FileEntry createFileEntry(File fileItem) {
        FileEntry fileEntry = new FileEntry();
		fileEntry.setTag(getCategory().getCode());
		fileEntry.setTypeCode(ShareFileCode.FileCodeAudio.getCode());
        fileEntry.setGroup(getGroup().getCode());

        String path = fileItem.getAbsolutePath();
        fileEntry.setData(path);
        fileEntry.setSize(fileItem.length());
        fileEntry.setName(fileItem.getName());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(fileItem.lastModified());
            path = getPath(fileItem.getAbsolutePath(), fileItem.getName());
            fileEntry.setHeader(SyncCategory.encodeSDCard(fileEntry.getHeader(), path.startsWith(":")));
            dos.writeUTF(path);

            byte[] labels = baos.toByteArray();
            baos.close();
            dos.close();
            fileEntry.setLabel(labels);
        } catch (IOException ie) {
            AppLogger.errorWithCause(TAG, "createFileEntry io error: " + ie.getMessage() + "|" + ie.toString(), ie);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "createFileEntry error: " + e.getMessage() + "|" + e.toString(), e);
        }
        return fileEntry;
    }

	@Override
	public void addFileEntry(FileEntry fe) {
		// After the base class has added the entry, its thumbnail data is cleared.
		super.addFileEntry(fe);
		fe.setThumbData(null);
	}

    /**
     * Duration in seconds, read from offset 0 of the 63-byte label that setEntryLabel writes.
     */
    public int getDurationFromLabel(byte[] labelArray) {
        AppLogger.info(TAG, "getDurationFromLabel:duration = " + labelReadShortInt(labelArray, 0));
        return labelReadShortInt(labelArray, 0);
    }

    public String getAlbumFromLabel(byte[] labelArray) {
        // Masking with 0xFF reads the length byte at offset 2 as 0–255. The album bytes start at
        // offset 3.
        int len = (int) (labelArray[2] & 0xFF);
        AppLogger.info(TAG, "getAlbumFromLabel:len = " + len);
        AppLogger.info(TAG, "getAlbumFromLabel:album is " + labelReadString(labelArray, 3, len));
        return labelReadString(labelArray, 3, len);
    }

    public String getArtistFromLabel(byte[] labelArray) {
        int len = (int) (labelArray[2] & 0xFF);
        // The artist length byte follows right after the album bytes. For example, an album length
        // of 5 puts it at offset 8, with the artist starting at 9.
        int fullLen = len + 3;
        int len1 = (int) (labelArray[fullLen] & 0xFF);
        AppLogger.info(TAG, "getArtistFromLabel:artist is " + labelReadString(labelArray, fullLen + 1, len1));
        return labelReadString(labelArray, fullLen + 1, len1);
    }

    /**
     * Layout of the 63-byte label: duration at offset 0, album length at 2, album bytes from 3,
     * then an artist length byte and the artist bytes. Lengths are taken from getBytes in the
     * platform charset.
     */
    private void setEntryLabel(FileEntry fileEntry, MusicModel musicModel) {
        String ellipsis = "...";
        byte[] ellipsisBytes = ellipsis.getBytes();
        int bytesLength = ellipsisBytes.length;
        int albumLen = 0;
        if (musicModel.getAlbum() != null) {
            albumLen = musicModel.getAlbum().getBytes().length;
            AppLogger.info(TAG, "album is " + musicModel.getAlbum() + ",len = " + albumLen);
        }
        int artistLen = 0;
        if (musicModel.getArtist() != null) {
            artistLen = musicModel.getArtist().getBytes().length;
            AppLogger.info(TAG, "artist is " + musicModel.getArtist() + ",len = " + artistLen);
        }
        AppLogger.info(TAG, "album len is " + albumLen + ",artist len is " + artistLen);

        byte[] labelBuff = new byte[63];
        byte[] tmpBytes;
        AppLogger.info(TAG, "music duration = " + musicModel.getDuration() / 1000);
        // Milliseconds become whole seconds, capped at 65535. For example, 70000000 ms gives 70000
        // s, which is stored as 65535.
        if ((musicModel.getDuration() / 1000) > 65535) {
            labelWriteShortInt(65535, labelBuff, 0);
        } else {
            labelWriteShortInt(musicModel.getDuration() / 1000, labelBuff, 0);
        }
        int index = 3;
        // 59 bytes are left for album and artist. The other four bytes of the 63 go to offsets 0–2
        // and to the artist length byte.
        int remain = 63 - 4;

        if (albumLen != 0) {
            // The album gets whatever the artist leaves. If the artist is shorter than 56 bytes,
            // the limit is 59 minus the artist length; otherwise only 3 bytes, room for the
            // ellipsis alone. For example, with a 20-byte artist, a 50-byte album is cut to 36
            // bytes plus "..." for 39.
            int maxLimit = (artistLen < remain - bytesLength) ? (remain - artistLen) : bytesLength;
            if (albumLen > maxLimit) {
                //only ellipsis or plus ellipsis
                if (maxLimit == bytesLength) {
                    tmpBytes = new byte[bytesLength];
                    ByteBuffer bb = ByteBuffer.wrap(ellipsisBytes);
                    bb.get(tmpBytes);
                } else {
                    byte[] tmp = new byte[maxLimit - bytesLength];
                    System.arraycopy(musicModel.getAlbum().getBytes(), 0, tmp, 0, maxLimit - bytesLength);
                    tmpBytes = new byte[maxLimit];
                    ByteBuffer bb = ByteBuffer.wrap(tmp);
                    bb.get(tmpBytes, 0, tmp.length);
                    bb = ByteBuffer.wrap(ellipsisBytes);
                    bb.get(tmpBytes, tmp.length, bytesLength);
                    AppLogger.debug(TAG, "music album length:" + tmpBytes.length);
                }
            } else {
                tmpBytes = musicModel.getAlbum().getBytes();
            }
            // With the 39-byte album above, the length byte sits at 2, the album fills 3–41, and
            // index moves to 42 for the artist length byte.
            labelBuff[index - 1] = (byte) tmpBytes.length;
            labelWriteBytes(tmpBytes, labelBuff, index);
            index = index + tmpBytes.length;
        } else {
            labelBuff[index - 1] = 0;
        }

        if (artistLen != 0) {
            // The artist may use at most 56 bytes. A longer one keeps its first 53 bytes plus
            // "...". With a 3-byte album, the artist length byte lands at 6 and the bytes fill
            // 7–62, which ends exactly at the buffer's end.
            int maxLimit = remain - bytesLength;
            if (artistLen > maxLimit) {
                //split artist field & add ellipsis
                byte[] tmp = new byte[maxLimit - bytesLength];
                System.arraycopy(musicModel.getArtist().getBytes(), 0, tmp, 0, maxLimit - bytesLength);
                tmpBytes = new byte[maxLimit];
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.get(tmpBytes, 0, tmp.length);
                bb = ByteBuffer.wrap(ellipsisBytes);
                bb.get(tmpBytes, tmp.length, bytesLength);
            } else {
                tmpBytes = musicModel.getArtist().getBytes();
            }
            labelBuff[index] = (byte) tmpBytes.length;
            labelWriteBytes(tmpBytes, labelBuff, index + 1);
        } else {
            labelBuff[index] = 0;
        }

        fileEntry.setLabel(labelBuff);

    }

    private void setEntryLabel(FileEntry fileEntry, FileModel musicModel) {
        // Artist, album and duration come from the file's own tags. The retriever is released
        // before the label is built, and a failure to release is only logged.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Uri uri = Uri.fromFile(new File(musicModel.getPath()));
        mmr.setDataSource(MyApplication.getMyContext(), uri);
        String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        AppLogger.debug(TAG, "setEntryLabel:artist is " + artist);
        String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        AppLogger.debug(TAG, "setEntryLabel:album is " + album);
        String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        AppLogger.debug(TAG, "setEntryLabel:duration is " + d);
        try {
            mmr.release();
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "setEntryLabel release error: " + e.getMessage(), e);
        }
        // A file with no duration tag gives null here, read as 0.
        int duration = d == null ? 0 : Integer.valueOf(d);
        String ellipsis = "...";
        byte[] ellipsisBytes = ellipsis.getBytes();
        int bytesLength = ellipsisBytes.length;
        int albumLen = 0;
        if (album != null) {
            albumLen = album.getBytes().length;
            AppLogger.info(TAG, "album is " + album + ",len = " + albumLen);
        }
        int artistLen = 0;
        if (artist != null) {
            artistLen = artist.getBytes().length;
            AppLogger.info(TAG, "artist is " + artist + ",len = " + artistLen);
        }
        AppLogger.info(TAG, "album len is " + albumLen + ",artist len is " + artistLen);

        byte[] labelBuff = new byte[63];
        byte[] tmpBytes;
        AppLogger.info(TAG, "music duration = " + duration / 1000);
        if ((duration / 1000) > 65535) {
            labelWriteShortInt(65535, labelBuff, 0);
        } else {
            labelWriteShortInt(duration / 1000, labelBuff, 0);
        }
        int index = 3;
        int remain = 63 - 4;

        // From here on, duration cap, album and artist truncation, and offsets are the same as in
        // the MusicModel overload.
        if (albumLen != 0) {
            int maxLimit = (artistLen < remain - bytesLength) ? (remain - artistLen) : bytesLength;
            if (albumLen > maxLimit) {
                //only ellipsis or plus ellipsis
                if (maxLimit == bytesLength) {
                    tmpBytes = new byte[bytesLength];
                    ByteBuffer bb = ByteBuffer.wrap(ellipsisBytes);
                    bb.get(tmpBytes);
                } else {
                    byte[] tmp = new byte[maxLimit - bytesLength];
                    System.arraycopy(album.getBytes(), 0, tmp, 0, maxLimit - bytesLength);
                    tmpBytes = new byte[maxLimit];
                    ByteBuffer bb = ByteBuffer.wrap(tmp);
                    bb.get(tmpBytes, 0, tmp.length);
                    bb = ByteBuffer.wrap(ellipsisBytes);
                    bb.get(tmpBytes, tmp.length, bytesLength);
                    AppLogger.debug(TAG, "music album length:" + tmpBytes.length);
                }
            } else {
                tmpBytes = album.getBytes();
            }
            labelBuff[index - 1] = (byte) tmpBytes.length;
            labelWriteBytes(tmpBytes, labelBuff, index);
            index = index + tmpBytes.length;
        } else {
            labelBuff[index - 1] = 0;
        }

        if (artistLen != 0) {
            int maxLimit = remain - bytesLength;
            if (artistLen > maxLimit) {
                //split artist field & add ellipsis
                byte[] tmp = new byte[maxLimit - bytesLength];
                System.arraycopy(artist.getBytes(), 0, tmp, 0, maxLimit - bytesLength);
                tmpBytes = new byte[maxLimit];
                ByteBuffer bb = ByteBuffer.wrap(tmp);
                bb.get(tmpBytes, 0, tmp.length);
                bb = ByteBuffer.wrap(ellipsisBytes);
                bb.get(tmpBytes, tmp.length, bytesLength);
            } else {
                tmpBytes = artist.getBytes();
            }
            labelBuff[index] = (byte) tmpBytes.length;
            labelWriteBytes(tmpBytes, labelBuff, index + 1);
        } else {
            labelBuff[index] = 0;
        }

        fileEntry.setLabel(labelBuff);

    }

    @Override
    public int getIcon() {
        return R.drawable.icon_music;
    }

    @Override
    public int getName() {
        return R.string.audio;
    }

    @Override
    public Class<?> getSelector() {
        // No selector class for this category.
        return null;
    }

	@Override
	public boolean isDefaultChecked() {
		return false;
	}
}
