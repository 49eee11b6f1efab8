/*
 * Lets the user import files shared into the app. After the confirm button is tapped, it reads the
 * launching VIEW, SEND or SEND_MULTIPLE intent and turns each URI into a readable local path. A
 * background thread then copies those files into the share box directory, appends a JSON record
 * per copy to neptu_share_list.txt, and finally rescans the FILE category. The worker thread
 * reaches the UI only through ShareHandler messages: 0 opens a progress dialog, 2 updates its
 * count, and 1 closes it and finishes the activity once the rescan completes.
 */
package com.dorvino.neptu.ui.home;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.vault.MimeTypeUtil;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.FileUtils;
import com.errorlog.core.util.ErrorReporter;
import common.util.PropertyStore;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityHandleShare extends ActivityBase {

    /**
     * Created while the activity is constructed, so it handles messages on the main thread and the
     * worker thread can drive the dialog by posting to it; the weak reference keeps queued
     * messages from holding the activity in memory.
     */
    private static class ShareHandler extends Handler {
        protected WeakReference<Activity> activityRef;
        public ShareHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            // The total is re-read from pathList on each message, so the progress text is
            // formatted with the current count first and this share's total second.
            int total = ((ActivityHandleShare) activity).getPathListSize();
            if (msg.what == 0) {
                DialogHelper.showLoadingWithButton(activity,
                        String.format(activity.getString(R.string.copy_progress), 0, total),
                        activity.getString(R.string.cancel),
                        new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Only stops the copy loop before the next file starts; the file being
                        // copied still finishes, and the list write and rescan still follow.
                        cancelled = true;
                    }
                });
            } else if (msg.what == 1) {
                DialogHelper.dismissLoading();
                activity.finish();
            } else if (msg.what == 2) {
                int currentCount = msg.arg1;
                DialogHelper.updateLoadingMessage(
                        String.format(activity.getString(R.string.copy_progress), currentCount, total));
            }
        }
    }

    /**
     * Static and volatile so the dialog callback on the main thread and the copy loop on the
     * worker thread see the same value; startShare resets it before each run.
     */
    private static volatile boolean cancelled = false;
    private LogUploader logUploader = LogUploader.getInstance();
    private final ShareHandler shareHandler = new ShareHandler(this);

    private List<SyncCategory> categories;
    private SyncCategory shareCategory;
    private String resultCpuId;
    private Intent intent;
    private File destDir;
    /**
     * Filled by the intent handlers before the worker starts; entries are null when a URI could
     * not be resolved, and copyFiles counts those as skipped.
     */
    ArrayList<String> pathList;
    private RelativeLayout titleLayout;
    private Button confirmButton;

    Runnable copyTask = new Runnable() {
        @Override
        public void run() {
            copyFiles();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_share);
        initTitleViews();
        hideCheckBox();
        setTitle(R.string.app_name);
        if (textTitle != null) {
            textTitle.setTextColor(getResources().getColor(R.color.white));
        }
        setButtonTitleLeftClick(R.drawable.button_title_back_new, null);
        titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
        titleLayout.setBackgroundResource(R.drawable.nopressed_bg2);
        PropertyStore mPropertyStore = new PropertyStore(this);
        // When this value is null, copies are still recorded in the share list but no log entries
        // are uploaded.
        resultCpuId = mPropertyStore.getString2("RESULT_CPU_ID_3in1");
        categories = CategoryManager.getInstance().getCategories();
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShare();
            }
        });
    }

    /**
     * Prepares everything copyFiles reads: the MIME table used for fileType, a cleared cancel
     * flag, the destination directory and a fresh pathList. It then dispatches on the intent
     * action; any other action, or an intent without a MIME type, only logs.
     */
    private void startShare() {
        AppLogger.info("ActivityHandleShare", "MIME_TYPES size = " + MimeTypeUtil.MIME_TYPES.size());
        if (MimeTypeUtil.MIME_TYPES.size() == 0) {
            MimeTypeUtil.parseMimeType();
        }
        cancelled = false;
        destDir = CacheConfig.CacheDirs.getShareBoxDir(this);
        AppLogger.info("ActivityHandleShare", "dest path is " + destDir.getPath());
        pathList = new ArrayList<String>();
        intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        AppLogger.info("ActivityHandleShare", "action is " + action + " type is " + type);
        // VIEW and SEND both carry a single file.
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) && type != null) {
            handleSendIntent(intent); // 处理发送一个单文件数据
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            handleSendMultipleIntent(intent); // 处理发送多数据
        } else {
            AppLogger.info("ActivityHandleShare", "get unknown type");
        }
    }

    private void handleSendIntent(Intent intent) {
        Uri fileUri = null;
        // SEND puts its file in EXTRA_STREAM, while VIEW carries it as the intent's data URI.
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            fileUri = intent.getData();
            AppLogger.debug("ActivityHandleShare", "fileUri is " + fileUri);
        }
        if (fileUri != null) {
            pathList.clear();
            String path = resolveUriPath(this, fileUri);
            AppLogger.info("ActivityHandleShare", "1-image path is " + path);
            // Added even when null, so the progress total still counts this file.
            pathList.add(path);
            new Thread(copyTask).start();
        }
    }

    private void handleSendMultipleIntent(Intent intent) {
        // When EXTRA_STREAM holds no list, no thread starts and no dialog appears.
        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uriList != null) {
            pathList.clear();
            for (Uri uri : uriList) {
                AppLogger.info("ActivityHandleShare", "MultipleFiles uri is " + uri);
                String path = resolveUriPath(this, uri);
                pathList.add(path);
            }
            new Thread(copyTask).start();
        }
    }

    public int getPathListSize() {
        return pathList.size();
    }

    /**
     * Runs on the worker thread: show the dialog, copy each path, write the list file, upload
     * logs, then rescan. The activity finishes only from the rescan's completion callback, so the
     * rescan must stay the last step.
     */
    private void copyFiles() {
        Message message = Message.obtain();
        message.what = 0;
        shareHandler.sendMessage(message);

        JSONArray jsonArray = new JSONArray();
        // With an empty list nothing is copied or written, but the rescan below still runs and
        // closes the dialog.
        if (pathList.size() != 0) {
            ArrayList<LogListDetailItemModel> items = new ArrayList<LogListDetailItemModel>();
            SyncCategory fileCategory = null;
            // The first category whose code matches FILE supplies a log item for each copy;
            // without one, no log entries are built.
            for (SyncCategory category : categories) {
                if (category.getCategory().getCode() == CategoryCode.FILE.getCode()) {
                    fileCategory = category;
                    break;
                }
            }
            try {
                File sharedFile = new File(destDir, "neptu_share_list.txt");
                // An existing list is loaded so this run's records are appended after earlier ones
                // instead of replacing them.
                if (sharedFile.exists()) {
                    String jString = FileUtils.readFile(sharedFile);
                    jsonArray = new JSONArray(jString);
                    AppLogger.info("ActivityHandleShare", "jsonArray is " + jsonArray.toString());
                }
                // i counts every processed path, skipped or copied, so the dialog reaches the
                // total when the loop is not cancelled; e.g. three paths where the second is empty
                // send counts 1, 2, 3.
                int i = 0;
                for (String path : pathList) {
                    if (cancelled) {
                        break;
                    }
                    if (path == null || FileUtils.getFileSize(new File(path)) == 0) {
                        AppLogger.info("ActivityHandleShare", "file size is 0");
                        i++;
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.arg1 = i;
                        shareHandler.sendMessage(msg);
                        continue; // 过滤空文件
                    }
                    // The copy keeps the source file name, so two shared files with the same name
                    // map to one destination and the later copy replaces the earlier one.
                    String destName = destDir + "/" + fileNameOf(path);
                    copyFile(path, destName);
                    // copyFile reports no error and deletes a partial destination when it throws,
                    // so existence is the only failure signal here; it also catches sources that
                    // vanished before copying.
                    if (!new File(destName).exists()) {
                        AppLogger.error("ActivityHandleShare", "copy file failed");
                        i++;
                        Message msg = Message.obtain();
                        msg.what = 2;
                        msg.arg1 = i;
                        shareHandler.sendMessage(msg);
                        continue;
                    }
                    // The source modification time is kept and is also stored as fileDate below.
                    new File(destName).setLastModified(new File(path).lastModified()); // 复制最后修改时间
                    //如果摘要列表存在，则加到摘要列表里
                    ByteBuffer digest = SyncHandler.getInstance().getLocalFileDigest(path);
                    if (digest != null){
                        SyncHandler.getInstance().addFileDigest(destName, digest);
                    }
                    try {
                        // A failure while building this record only drops the record; the copied
                        // file stays.
                        JSONObject object = new JSONObject();
                        object.put("filePath", destName);
                        object.put("fileName", fileNameOf(destName));
                        object.put("fileDate", new Date(new File(path).lastModified()).getTime());
                        object.put("fileShareDate", System.currentTimeMillis());
                        object.put("fileType", MimeTypeUtil.getMimeTypeForFile(destName));
                        jsonArray.put(object);
                    } catch (Exception e) {
                        AppLogger.error("ActivityHandleShare", "Json error");
                    }
                    if (fileCategory != null) {
                        // The returned item gets this file's title with one success and one
                        // changed entry.
                        LogListDetailItemModel logItem = fileCategory.getSyncLogItem();
                        logItem.setTitle(fileNameOf(destName));
                        logItem.setSuccessCount(1);
                        logItem.setDeltaCount(1);
                        items.add(logItem);
                    }
                    i++;
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.arg1 = i;
                    shareHandler.sendMessage(msg);
                }
                // Written after the loop even when cancelled, so copies made before the cancel are
                // recorded.
                FileUtils.writeFile(sharedFile, jsonArray.toString());
                if (items.size() > 0 && resultCpuId != null) {
                    logUploader.recordMessages(0, 1, resultCpuId, items);
                }
            } catch (Exception e) {
                AppLogger.error("ActivityHandleShare", "save file failed");
            }
        }
        // Runs whether or not anything was copied, because closing the dialog and finishing depend
        // on the scan's completion callback.
        CategoryManager.getInstance().getCategories();
        CategoryManager manager = CategoryManager.getInstance();
        List<SyncCategory> syncCategories = manager.getCategories();
        shareCategory = CategoryManager.findCategory(syncCategories, CategoryCode.FILE);
        shareCategory.setNeedRescan(true);
        final ScanTask scanTask = new ScanTask(ActivityHandleShare.this, new ScanTask.ScanListener() {
            @Override
            public void onScanProgress(SyncCategory category) {
            }

            @Override
            public void onScanCompleted() {
                Message message = Message.obtain();
                message.what = 1;
                shareHandler.sendMessage(message);
            }

            @Override
            public void onScanCancelled() {
            }
        });
        scanTask.execute(new SyncCategory[]{shareCategory});
    }

    /**
     * Scheme-less and file URIs yield their path unless it lies inside the app's own data
     * directory; content URIs are copied into the cache directory under their display name; any
     * other scheme yields null.
     */
    private static String resolveUriPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String path = null;
        if (scheme == null) {
            path = isPrivatePath(context, uri.getPath()) ? null : uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = isPrivatePath(context, uri.getPath()) ? null : uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver()
                    .query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                String filename = null;
                try {
                    // Names the same column as the projection; when the column is absent or the
                    // cursor is empty, filename stays null.
                    int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    if (cursor.moveToFirst() && nameIndex != -1) {
                        filename = cursor.getString(nameIndex);
                    }
                } finally {
                    cursor.close();
                }
                AppLogger.debug("ActivityHandleShare", "file name is " + filename);
                path = getPathFromInputStreamUri(context, uri, filename);
                AppLogger.debug("ActivityHandleShare", "file path :" + path);
            }
        }
        return path;
    }

    /**
     * Compares canonical forms so ".." segments and symbolic links are resolved first. E.g. with
     * data dir /data/user/0/app, /data/user/0/app/files/a matches, while /data/user/0/app2/a does
     * not, because the separator is appended before the prefix test.
     */
    private static boolean isPrivatePath(Context context, String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as private, so resolveUriPath returns
            // null for it.
            return true;
        }
    }

    /**
     * Needs a URI with an authority. Without one, or when opening, naming or copying fails, the
     * error is reported and null is returned; the stream is closed in every case.
     */
    public static String getPathFromInputStreamUri(Context context, Uri uri, String filename) {
        InputStream inputStream = null;
        String filePath = null;
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = writeStreamToCache(context, inputStream, filename);
                filePath = file.getPath();
            } catch (Exception e) {
                ErrorReporter.report(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * getName drops any directory part, and the parent check rejects names that still resolve
     * elsewhere. E.g. ".." makes the file resolve to the cache's parent, whose parent is not the
     * cache directory, so an IOException is thrown. An existing file of that name is replaced, and
     * a null stream returns null without writing.
     */
    private static File writeStreamToCache(Context context, InputStream inputStream, String filename) throws IOException {
        File file = null;
        if (inputStream != null) {
            File cacheDir = context.getCacheDir();
            file = new File(cacheDir, new File(filename).getName());
            if (!cacheDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                throw new IOException("Invalid file name: " + filename);
            }
            if (file.exists()) {
                file.delete();
            }
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Returns the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
     * without a slash gives null.
     */
    private static String fileNameOf(String path) {
        AppLogger.info("ActivityHandleShare", "path is " + path);
        int index = path.lastIndexOf("/");
        String name = null;
        if (index != -1) {
            name = path.substring(index + 1, path.length());
            AppLogger.info("ActivityHandleShare", "file name is " + name);
        }
        return name;
    }

    /**
     * 复制单个文件
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     */
    public void copyFile(String oldPath, String newPath) {
        // Does nothing when the source is missing. An existing destination is truncated, and when
        // an exception occurs after it was opened, the partial destination is deleted; the finally
        // block closes the streams again.
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            int byteread;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                inStream = new FileInputStream(oldPath); //读入原文件
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            AppLogger.info("ActivityHandleShare", "复制单个文件操作出错");
            e.printStackTrace();
            if (fs != null) {
                new File(newPath).delete();
            }
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
