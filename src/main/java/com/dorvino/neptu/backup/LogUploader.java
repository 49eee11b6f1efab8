/*
 * Queues log records as JSON files in the user log directory and uploads them one at a time on a
 * background HandlerThread. The record methods write a file named message_typeCode_timestamp. When
 * the network is connected they also post message 1, which makes the handler thread call upload().
 * upload() takes the first listed file, parses the message and type code back out of its name,
 * marks it pending and sends it through UserServerHandler with this object as listener. A success
 * callback deletes the oldest pending file and starts the next upload, while a failure clears the
 * pending list so the file stays on disk for a later attempt.
 */
package com.dorvino.neptu.backup;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.model.UpDeviceLogListener;
import com.dorvino.neptu.model.response.LogMsgUpResponse;
import com.dorvino.neptu.model.user.LogDetailModel;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import common.util.CommonUtils;
import common.util.FileUtils;
import common.util.sortlist.AppLogger;

/**
 * Lazily created singleton whose constructor starts the upload thread, so the thread exists as
 * soon as the first getInstance() returns.
 */
public class LogUploader implements UpDeviceLogListener {
    /**
     * Paths sent to the server and awaiting a result, oldest first; onUpDeviceLogsSuccess removes
     * index 0 and onFailed empties the whole list.
     */
    private ArrayList<String> pendingFiles;
    private static LogUploader instance;
    private Handler handler;
    private HandlerThread uploadThread;

    private LogUploader() {
        pendingFiles = new ArrayList<>();
        initThread();
    }

    public static synchronized LogUploader getInstance() {
        if (instance == null) {
            instance = new LogUploader();
        }
        return instance;
    }

    private void initThread(){
        uploadThread = new HandlerThread("uploading");
        uploadThread.start();
        // Bound to the upload thread's looper, so an upload() requested through this handler runs
        // off the caller's thread; only what == 1 does anything.
        handler = new Handler(uploadThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                AppLogger.info("LoggerHandler", "handleMessage: " + msg.what);
                switch (msg.what){
                    case 1:
                        upload();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void recordMessages(int typeCode, int count,String message, ArrayList<LogListDetailItemModel> items){
        AppLogger.info("LoggerHandler", "recordMessage:"+message);
        if (!CommonUtils.isNullOrEmpty(message) && items != null && items.size() > 0) {
            for(LogListDetailItemModel itemModel: items){
                AppLogger.info("LoggerHandler", "item title is "+itemModel.getTitle());
            }

            LogDetailModel model = new LogDetailModel(typeCode, count, message, withDefaultItems(items));
            // The name carries the fields that upload() later splits on '_', and the millisecond
            // timestamp keeps repeated records of the same message and type apart.
            String filePath = String.valueOf(message+"_"+String.valueOf(typeCode)+"_"+new Date().getTime());
            saveLog(filePath, model);

            // Without a connection the file is only saved, and it waits on disk until a later
            // upload() run picks it up.
            if(CommonUtils.isNetworkConnected((MyApplication)MyApplication.getMyContext())){
                Message msg = Message.obtain(handler, 1);
                handler.sendMessage(msg);
            }
        }
    }

    public void recordMessage(int typeCode, int count,String message, LogListDetailItemModel item) {
        AppLogger.info("LoggerHandler", "recordMessage:"+message);
        ArrayList<LogListDetailItemModel> list = new ArrayList<>();
        list.add(item);
        // Unlike recordMessages, the single item is used as given without default titles, and only
        // the message is checked.
        if (!CommonUtils.isNullOrEmpty(message)) {
            LogDetailModel model = new LogDetailModel(typeCode, count, message, list);
            String filePath = String.valueOf(message+"_"+String.valueOf(typeCode)+"_"+new Date().getTime());
            saveLog(filePath, model);

            if(CommonUtils.isNetworkConnected((MyApplication)MyApplication.getMyContext())){
                Message msg = Message.obtain(handler, 1);
                handler.sendMessage(msg);
            }
        }
    }

    public void saveLog(String filePath, LogDetailModel detailModel) {
        AppLogger.info("LoggerHandler", "saveMsg");
        try {
            // Write failures are logged and swallowed, so the caller still posts an upload message
            // even if nothing was saved.
            JsonUtils.writeJsonFile(new File(CacheConfig.CacheDirs.getUserLogDir(), filePath), detailModel);
        } catch (IOException e) {
            AppLogger.errorWithCause("LoggerHandler", "save log error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first path FileUtils lists in the user log directory, or null when that listing
     * is null or empty.
     */
    private String getNextLogPath() {
        ArrayList<String> paths = FileUtils.listFilePaths(CacheConfig.CacheDirs.getUserLogDir());
        if (paths != null && paths.size() > 0) {
            return paths.get(0);
        }
        return null;
    }

    public void upload(){
        AppLogger.info("LoggerHandler", "upLoad");
        String path = getNextLogPath();
        if(!CommonUtils.isNullOrEmpty(path)) {
            AppLogger.info("LoggerHandler",path);
            String[] files = path.split("/");
            // The path must have at least six '/'-separated segments and sit directly in a folder
            // named UserLog; for example .../files/UserLog/boot_3_1234 gives message "boot" and
            // type code 3.
            if(files.length >= 6) {
                String content = FileUtils.readFileText(path, 4096);
                if(files[files.length-2].equals("UserLog")){
                    // file name format: message_typeCode_timestamp
                    String[] items = files[files.length-1].split("_");
                    String message = items[0];
                    int typeCode = Integer.parseInt(items[1]);
                    // A file already waiting for its upload result is not sent twice.
                    if (pendingFiles.contains(path)) {
                        return;
                    }
                    pendingFiles.add(path);
                    uploadLog(message, typeCode, content);
                    return;
                }
            }
            // A file that did not pass the checks is removed, so a misnamed file is never
            // retried.
            FileUtils.deleteFile(path);
        }
    }

    public void uploadLog(String message, int typeCode, String content){
        // Re-registers this object on every call so the server result arrives in
        // onUpDeviceLogsSuccess or onFailed.
        UserServerHandler.getInstance().setUpDeviceLogListener(this);
        UserServerHandler.getInstance().deviceLog(message, content, typeCode);
    }

    @Override
    public void onUpDeviceLogsSuccess(LogMsgUpResponse upResponse) {
        AppLogger.info("LoggerHandler", "onUpDeviceLogsSuccess");

                //upload files
                if(pendingFiles.size() > 0){
                    // The first pending path is taken as the one just confirmed: it is deleted,
                    // and upload() is called directly to chain on to the next file.
                    FileUtils.deleteFile(pendingFiles.get(0));
                    pendingFiles.remove(0);
                    upload();
                }

    }

    @Override
    public void onFailed(int code, String msg) {
        AppLogger.info("LoggerHandler", "onFailed");
        // The file itself was never deleted, so clearing the list lets the same first file be sent
        // again on the next upload() run.
        pendingFiles.clear();
    }

    /**
     * Linear search using String.equals; an empty list gives false.
     */
    private boolean containsTitle(String title, ArrayList<String> data){
        if(data.size() > 0) {
            int i = 0;
            while (i < data.size()) {
                if (title.equals(data.get(i))) {
                    return true;
                }
                i++;
            }
            return false;
        }else{
            return false;
        }
    }

    private ArrayList<String> defaultTitles(){
        ArrayList<String> items = new ArrayList<>();
        items.add("contact");
        items.add("sms");
        items.add("call_log");
        items.add("photo");
        items.add("audio");
        items.add("video");


        return items;
    }

    /**
     * Returns a new list holding the original items in order, then a zero-count item for each
     * default title not already present. For originals titled sms and photo the result is sms,
     * photo, contact, call_log, audio, video, the last four with count 0. A null or empty original
     * gives an empty list, not the defaults.
     */
    private ArrayList<LogListDetailItemModel> withDefaultItems(ArrayList<LogListDetailItemModel> original){
        ArrayList<String> defaultTitles = defaultTitles();
        ArrayList<LogListDetailItemModel> data = new ArrayList<>();
        ArrayList<String> originalTitles = new ArrayList<>();

        if(original != null && original.size() > 0){
            for(LogListDetailItemModel item :original){
                originalTitles.add(item.getTitle());
                data.add(item);
            }
            for(String title: defaultTitles){
                if(!containsTitle(title, originalTitles)){
                    data.add(new LogListDetailItemModel(0, title));
                }
            }
        }
        return data;
    }
}
