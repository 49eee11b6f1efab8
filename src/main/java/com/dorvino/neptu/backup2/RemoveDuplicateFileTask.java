/*
 * Deletes, one queued entry at a time, the local files that SyncHandler reports as duplicates, and
 * reports how many files and bytes were removed. start calls processNext, which takes the head of
 * the shared queue and asks SyncHandler to resolve it. The result either moves on, deletes a known
 * duplicate path, or waits for a background MD5 of the pending path through onMD5Ready. Each entry
 * ends by posting finishTask to a Handler, which continues with the next entry or notifies the
 * listener when the queue is empty. A file is deleted from disk only after its MediaStore row was
 * removed.
 */
package com.dorvino.neptu.backup2;

import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.service.BackgroundMD5Service;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class RemoveDuplicateFileTask implements BackgroundMD5Service.Md5FileCalculationFinished {
    private final BackgroundMD5Service md5Service;
    private RemoveDuplicateCallback listener;
    private final List<FileEntry> fileQueue;
    /**
     * Set by cancel and read only when the next entry is about to be taken, so an entry already in
     * progress still finishes.
     */
    private boolean cancelled = false;
    private boolean started=false;
    private boolean checkMd5=true;
    private FileEntry currentEntry;
    /**
     * Path whose MD5 was requested; onMD5Ready ignores results for any other path.
     */
    private String pendingPath=null;
    private int deletedCount=0;
    private long deletedSize=0;
    private Handler handler;
    private Runnable finishTask;
    public interface RemoveDuplicateCallback{
        void onCancelled(String reason);
        void onFinished(int deletedCount,long deletedSize);
    }

    public RemoveDuplicateFileTask(List<FileEntry> pendingFiles) {
        md5Service=((MyApplication)MyApplication.getMyContext()).getBackgroundMD5Service();
        fileQueue=pendingFiles;
        // A no-argument Handler binds to the calling thread's Looper, so the task must be built on
        // a thread that has one, and every later step runs there.
        handler=new Handler();
        finishTask=new Runnable() {
            @Override
            public void run() {
                // Posted after each entry instead of calling processNext directly, so the stack
                // unwinds between entries; an empty queue ends the run.
                if(fileQueue.size()==0) {
                    AppLogger.info("RemoveDuplicateFileTask", "dup file finished");
                    notifyFinished();
                }else{
                    processNext();
                }
            }
        };
    }

    /**
     * A listener set after start is ignored; it must be set before start because notifyFinished
     * and notifyCancelled call it directly.
     */
    public synchronized void setListener(RemoveDuplicateFileTask.RemoveDuplicateCallback listener) {
            if (!started) {
                this.listener = listener;
            }
    }

    public synchronized void start() {
            if (!started) {
                started = true;
                deletedCount=0;
                deletedSize=0;
                processNext();
            }
    }
    private void scheduleFinish(){
            handler.post(finishTask);
    }
    private void processNext(){
        if(!cancelled) {
            // Removes from the caller's own list, so the list passed to the constructor shrinks as
            // the task runs.
            this.currentEntry = fileQueue.remove(0);
            int result = SyncHandler.getInstance().resolveDuplicate(currentEntry,checkMd5);
            AppLogger.info("RemoveDuplicateFileTask", "dup result:" + result);
            // Result 3 leaves the entry without deleting anything, result 2 means SyncHandler
            // already knows the duplicate path, and any other result needs the pending file's MD5
            // before deciding.
            if (result == 3) {
                scheduleFinish();
            } else if (result == 2) {
                String dupPath = SyncHandler.getInstance().getDupPath();
                deleteDuplicate(dupPath);
            } else {
                // the md5 of the pending file has to be calculated first
                pendingPath = SyncHandler.getInstance().getPendingPath();
                // Processing pauses here until the MD5 service calls onMD5Ready.
                md5Service.setMD5Listener(this, pendingPath);
            }
        }else{
            notifyCancelled("null");
        }
    }

    private void deleteDuplicate(String dupPath) {
	if(dupPath!=null) {
	    AppLogger.info("RemoveDuplicateFileTask", "delete dudp file:" + dupPath);
	    File f = new File(dupPath);
	    if (f.exists()) {
    	      // The MediaStore row is removed first and the file is deleted only if that
    	      // succeeded, so entries of a category without a matching table are never deleted
    	      // from disk.
    	      if(deleteMediaEntry(currentEntry, dupPath)){
	        AppLogger.info("RemoveDuplicateFileTask", "delete file ");
	        if (f.delete()) {
	            deletedCount++;
	            // The size added is the queued entry's, not a size read from the deleted file.
	            deletedSize+=currentEntry.getSize();
	        }
	      }
	    }
	}
	// Runs whether or not anything was deleted, so a null path, missing file or failed delete just
	// moves on to the next entry.
	scheduleFinish();
    }

    private boolean deleteMediaEntry(FileEntry f,String path) {
        Uri uri,contentUri;
        int result=0;
        // Picks the MediaStore table by the entry's tag; rows are matched by their _data column
        // equal to the full path, and true means at least one row was removed.
        if (f.getTag() == CategoryCode.PHOTO.getCode()) {
            uri=android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }else if(f.getTag()==(CategoryCode.VIDEO.getCode())){
            uri=android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }else if(f.getTag()==(CategoryCode.AUDIO.getCode())){
            uri=android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }else if(f.getTag()==(CategoryCode.DOCUMENT.getCode())){
            // Documents are tried in the external Files table first and, only if no row matched
            // there, in the internal one.
            contentUri= MediaStore.Files.getContentUri("external");
            result=MyApplication.getMyContext().getContentResolver().delete(contentUri, "_data= ?", new String[]{path});
            if(result>0)return true;
            uri= MediaStore.Files.getContentUri("internal");
        }else{
            return false;
        }
        result=MyApplication.getMyContext().getContentResolver().delete(uri, "_data= ?", new String[]{path});
        if(result>0)return true;

        return false;
    }

    @Override
    public void onMD5Ready(String path, ByteBuffer md5) {
        AppLogger.info("RemoveDuplicateFileTask","Got pending file md5 for:"+path+"md5:"+md5);

        // Results for other paths are ignored and leave the service listener in place.
        if(path.equals(pendingPath)){
            ByteBuffer crDigest=ByteBuffer.wrap(currentEntry.getDataMD5());
            // ByteBuffer.equals compares the remaining bytes, so the wrapped stored digest matches
            // only an identical MD5.
            if(crDigest.equals(md5)){
                deleteDuplicate(pendingPath);
            }else{
                scheduleFinish();
            }
            // The listener is removed after the next step has already been decided and posted.
            md5Service.removeMD5Listener();
        }
    }
    public synchronized void cancel() {
        AppLogger.info("RemoveDuplicateFileTask", "cancel");
        cancelled = true;
    }

    private void notifyFinished() {
        listener.onFinished(deletedCount,deletedSize);
        clear();
    }

    private void notifyCancelled(String reason){
        AppLogger.info("RemoveDuplicateFileTask", "notifyCancelled()");
        listener.onCancelled(reason);
        clear();
    }

    private void clear(){
    }

}
