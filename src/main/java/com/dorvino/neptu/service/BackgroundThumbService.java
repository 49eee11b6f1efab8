/*
 * A lazily created singleton that queues media models and rebuilds missing thumbnails on one
 * background thread that never stops. Producers append with addModel or insert at the front with
 * addModelFirst and addListFirst. The worker always takes from the front, so front-inserted items
 * are handled next. Every queue access is synchronized on the service instance, and the worker
 * sleeps in wait until an add method wakes it. After each item, the single registered listener, if
 * there is one, gets the thumbnail path on the worker thread.
 */
package com.dorvino.neptu.service;

import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.ThumbnailHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BackgroundThumbService {

    private static final String TAG = "BackgroundThumbService";

    private LinkedList<MediaModel> modelListForThumb = new LinkedList<MediaModel>();

    private static BackgroundThumbService thumbService;

    /**
     * The worker loop has no exit, so creating the singleton starts a thread that lasts as long as
     * the process.
     */
    private BackgroundThumbService() {
        new Thread(new ThumbnailWorker()).start();
    }

    public static BackgroundThumbService getThumbService() {
        if (thumbService == null) {
            thumbService = new BackgroundThumbService();
        }
        return thumbService;
    }

    public synchronized void addModel(MediaModel model) {
        modelListForThumb.add(model);
        if (modelListForThumb.size() > 0) {
            notifyAll();
        }
    }

    public synchronized void addModelFirst(MediaModel model) {
        modelListForThumb.addFirst(model);
        if (modelListForThumb.size() > 0) {
            notifyAll();
        }
    }

    /**
     * Puts the given items ahead of those already waiting and keeps both orders: queue [A, B] plus
     * list [X, Y] becomes [X, Y, A, B].
     */
    public synchronized void addListFirst(List<? extends MediaModel> list) {
        List<MediaModel> tempList = new ArrayList<MediaModel>();
        tempList.addAll(modelListForThumb);
        modelListForThumb.clear();
        modelListForThumb.addAll(list);
        modelListForThumb.addAll(tempList);
        if (modelListForThumb.size() > 0) {
            notify();
        }
    }

    /**
     * Waits once when the queue is empty, then checks again; after an interrupt or a wake-up with
     * nothing queued it returns null, which the worker skips before asking again.
     */
    private synchronized MediaModel getListItem() {
        MediaModel model = null;
        if (modelListForThumb.size() > 0) {
        } else {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (modelListForThumb.size() > 0) {
            model = modelListForThumb.remove(0);
        }
        return model;
    }

    public void setThumbReadyListener(ThumbCreated observer) {
        this.observer = observer;
    }

    private ThumbCreated observer = null;

    private class ThumbnailWorker implements Runnable {

        @Override
        public void run()
        {
            while (true) {
                MediaModel item = getListItem();
                if (item != null) {
                    String thumbPath = item.getThumbData();
                    // A file is written only when a path is set and nothing exists there yet;
                    // media type 0 is treated as a photo and any other type as a video.
                    if (thumbPath != null && !FileUtils.fileExists(thumbPath)) {
                        /*if thumb not exist in path, create it again*/
                        if (item.getMediaType() == 0) {
                            ThumbnailHelper.savePhotoThumbnail(item.getData(), thumbPath);
                        } else {
                            ThumbnailHelper.saveVideoThumbnail(item.getData(), thumbPath);
                        }
                    }
                    // The listener is called even when nothing was written or the path is null.
                    if (observer != null) {
                        observer.onThumbReady(item.getThumbData());
                    }
                }
            }
        }
    }

    public interface ThumbCreated {
        /* Notice: this function will be called in worker thread, not in main thread*/
        public void onThumbReady(String path);
    }
}
