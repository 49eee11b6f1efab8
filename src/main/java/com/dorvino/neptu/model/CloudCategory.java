/*
 * Turns charger entries for plain files and folders into CloudItem objects and builds new entries
 * from local files. createFileEntry packs the file's last-modified time and a path string into the
 * entry label, which createCloudItem reads back. The getDescendants methods walk the flat list
 * from getFileEntries by parent id: one collects a stored subtree, the other recreates folders
 * under a local directory and points each file entry at a cache directory chosen by its tag,
 * skipping names that would escape.
 */
package com.dorvino.neptu.model;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.backup.SyncHandler;

import common.util.sortlist.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CloudCategory extends MediaCategory {

    private static final String TAG = "CloudCategory";


    @Override
    public CategoryCode getCategory() {
        return CategoryCode.FILE;
    }

    @Override
    public int getName() {
        return 0;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public CloudItem createCloudItem(Charger.FileEntry fileEntry) {

        // Entries tagged with another category are built by that category's own handler from
        // SyncHandler; only FOLDER and FILE are handled here.
        CategoryCode category = CategoryCode.valueOf(fileEntry.getTag());
        if (category != CategoryCode.FOLDER && category != CategoryCode.FILE) {
            return SyncHandler.getInstance().getCategory(category).createCloudItem(fileEntry);
        }

        CloudItem item = null;

        DataInputStream dataInputStream = new DataInputStream(
                new ByteArrayInputStream(fileEntry.getLabel()));
        try {
            // The value is discarded, but reading it checks the label holds the 8-byte timestamp
            // createFileEntry writes; a shorter label throws EOFException, which is logged, and
            // null is returned.
            dataInputStream.readLong();
            dataInputStream.close();
            if (category == CategoryCode.FOLDER) {
                item = new CloudItem(fileEntry, FileType.FOLDER);
            } else {
                FileType fileType = FileType.parseFileName(fileEntry.getName(), FileType.UNKNOWN);
                item = new CloudItem(fileEntry, fileType);
            }
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "createCloudItem error: " + e.getMessage(), e);
        }


        return item;
    }

    @Override
    protected Charger.FileEntry createFileEntry(File file) {
        Charger.FileEntry fileEntry = new Charger.FileEntry();
        AppLogger.info(TAG, "set tag:"+getCategory().getCode());
        fileEntry.setTag(getCategory().getCode());
        fileEntry.setGroup(getGroup().getCode());
        fileEntry.setData(file.getAbsolutePath());
        fileEntry.setSize(file.length());
        fileEntry.setName(file.getName());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            // Label layout: 8-byte last-modified time, then the getPath result as modified UTF-8
            // behind a 2-byte length, as DataOutputStream writes them.
            dataOutputStream.writeLong(file.lastModified());
            String sdcard = getPath(file.getAbsolutePath(), file.getName());
            // A path string starting with ':' sets the sdcard flag in the header through
            // SyncCategory.encodeSDCard.
            fileEntry.setHeader(SyncCategory
                    .encodeSDCard(fileEntry.getHeader(), sdcard.startsWith(":")));
            dataOutputStream.writeUTF(sdcard);

            final byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            fileEntry.setLabel(data);

        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "createFileEntry io error: "+e.getMessage()+"|"+e.toString(), e);
        } catch (Exception e){
            AppLogger.errorWithCause(TAG, "createFileEntry error: "+e.getMessage()+"|"+e.toString(), e);
        }
        // If writing fails the error is logged and the entry is still returned, with no label set.
        return fileEntry;
    }

    /**
     * Returns the entry with this id followed, if it is a folder, by every entry beneath it in
     * depth-first order; an unknown id gives an empty list. Each folder level rescans the whole
     * list, and the walk relies on parent links forming a tree.
     */
    public List<Charger.FileEntry> getDescendants(long id) {
        List<Charger.FileEntry> entries = new ArrayList<>();
        Iterator<Charger.FileEntry> iterator = getFileEntries().iterator();
        while (iterator.hasNext()) {
            Charger.FileEntry fileEntry = iterator.next();
            if (fileEntry.getId() != id) {
                continue;
            }
            entries.add(fileEntry);
            if (fileEntry.getTag() == CategoryCode.FOLDER.getCode()) {
                getDescendants(fileEntry.getId(), entries);
            }
            // Only the first entry with this id is used.
            break;
        }
        return entries;
    }

    private void getDescendants(long id, List<Charger.FileEntry> out) {
        Iterator<Charger.FileEntry> iterator = getFileEntries().iterator();
        while (iterator.hasNext()) {
            Charger.FileEntry fileEntry = iterator.next();
            if (fileEntry.getParent() != id) {
                continue;
            }
            out.add(fileEntry);
            if (fileEntry.getTag() == CategoryCode.FOLDER.getCode()) {
                getDescendants(fileEntry.getId(), out);
            }
        }
    }

    /**
     * Restore variant: folders are created on disk under folder but not returned, while files are
     * returned with their data rewritten to a cache path.
     */
    public List<Charger.FileEntry> getDescendants(long id, File folder) {
        List<Charger.FileEntry> entries = new ArrayList<>();
        Iterator<Charger.FileEntry> iterator = getFileEntries().iterator();
        while (iterator.hasNext()) {
            Charger.FileEntry fileEntry = iterator.next();
            if (fileEntry.getId() != id) {
                continue;
            }
            File child = new File(folder, fileEntry.getName());
            // A name that resolves outside folder, such as "../x", is skipped together with its
            // whole subtree.
            if (!isInside(folder, child)) {
                AppLogger.info(TAG, "skip entry: " + fileEntry.getName());
            } else if (fileEntry.getTag() == CategoryCode.FOLDER.getCode()) {
                AppLogger.info(TAG, "mkdirs: " + child.getAbsolutePath());
                child.mkdirs();
                getDescendants(fileEntry.getId(), child, entries);
            } else {
                // The file path is chosen by tag from the cache directories, not from folder, so
                // the created folder tree receives no files here.
                String localPath = generateLocalPathForEntry(fileEntry);
                if (localPath == null) {
                    AppLogger.info(TAG, "skip entry: " + fileEntry.getName());
                } else {
                    // This changes the entry's data field in place, so the caller's entry objects
                    // keep the new path.
                    fileEntry.setData(localPath);
                    AppLogger.info(TAG, "entry path: " + fileEntry.getData());
                    entries.add(fileEntry);
                }
            }
            break;
        }
        return entries;
    }

    /**
     * Picks the music, video or photo cache directory for AUDIO, VIDEO or PHOTO tags and the
     * download directory for any other tag; returns null when the name would leave that directory.
     */
    private String generateLocalPathForEntry(Charger.FileEntry fileEntry) {
        File targetFile = null;
        File baseDir = null;
        if (fileEntry.getTag() == CategoryCode.AUDIO.getCode()) {
            targetFile = new File(CacheConfig.CacheDirs.getMusicDir(),fileEntry.getName());
            // Appending "." gives the same directory after canonicalisation, so it serves as the
            // containment base.
            baseDir = new File(CacheConfig.CacheDirs.getMusicDir(), ".");
            AppLogger.debug(TAG,"music download:"+targetFile.getAbsolutePath());
        } else if (fileEntry.getTag() == CategoryCode.VIDEO.getCode()) {
            targetFile = new File(CacheConfig.CacheDirs.getVideoDir(), fileEntry.getName());
            baseDir = new File(CacheConfig.CacheDirs.getVideoDir(), ".");
        }else  if (fileEntry.getTag() == CategoryCode.PHOTO.getCode()) {
            targetFile = new File(CacheConfig.CacheDirs.getPhotoDir(), fileEntry.getName());
            baseDir = new File(CacheConfig.CacheDirs.getPhotoDir(), ".");
        }else {
            targetFile = new File(CacheConfig.CacheDirs.getDownloadDir(), fileEntry.getName());
            baseDir = new File(CacheConfig.CacheDirs.getDownloadDir(), ".");
        }
        if (!isInside(baseDir, targetFile)) {
            return null;
        }
        return targetFile.getAbsolutePath();
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. With base /d/music,
     * /d/music/a.mp3 passes, while /d/music2/a.mp3 fails thanks to the added separator, and
     * /d/music itself fails too. An IOException counts as outside.
     */
    private static boolean isInside(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same rules as the public restore variant, applied to every child of id, recursing into each
     * folder with the new child directory as base.
     */
    private void getDescendants(long id, File folder, List<Charger.FileEntry> out) {
        Iterator<Charger.FileEntry> iterator = getFileEntries().iterator();
        while (iterator.hasNext()) {
            Charger.FileEntry fileEntry = iterator.next();
            if (fileEntry.getParent() != id) {
                continue;
            }
            File child = new File(folder, fileEntry.getName());
            if (!isInside(folder, child)) {
                AppLogger.info(TAG, "skip entry: " + fileEntry.getName());
            } else if (fileEntry.getTag() == CategoryCode.FOLDER.getCode()) {
                AppLogger.info(TAG, "mkdirs: " + child.getAbsolutePath());
                child.mkdirs();
                getDescendants(fileEntry.getId(), child, out);
            } else {
                String localPath = generateLocalPathForEntry(fileEntry);
                if (localPath == null) {
                    AppLogger.info(TAG, "skip entry: " + fileEntry.getName());
                } else {
                    fileEntry.setData(localPath);
                    out.add(fileEntry);
                    AppLogger.info(TAG, "entry path: " + fileEntry.getData());
                }
            }
        }
    }


}
