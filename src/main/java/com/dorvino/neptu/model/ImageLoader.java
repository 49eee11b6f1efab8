/*
 * Queues thumbnail and photo loads for views and runs them one at a time on a background
 * HandlerThread, through a single process-wide instance. Adding an item pushes it onto the front
 * of mList and, when the loader is idle, sends a message whose handler pops the newest item, skips
 * it if its view no longer needs it, and starts an asynchronous read through the charger service
 * for thumbnails or CloudHandler for photos. Each completion callback sends the next message, so
 * the chain runs until loadImage finds the queue empty and clears isLoading. mHashMap, keyed by
 * view hash code, ties each view to its latest request.
 */
package com.dorvino.neptu.model;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.service.TimeLinePhotoService;

import common.util.sortlist.AppLogger;

import java.util.HashMap;
import java.util.LinkedList;

public class ImageLoader {
    /**
     * Built eagerly when the class initializes, so the constructor's Application lookup and thread
     * start happen on the first use of ImageLoader.
     */
    private static final ImageLoader INSTANCE = new ImageLoader();
    private  static final String TAG = "ImageLoader";
    /**
     * One request code for this loader, set on every thumbnail read entry.
     */
    private final int REQUEST_CODE_CHARGER = RequestCode.next();
    /**
     * Item kinds: THUMBNAIL goes through the charger service's thumbnail read, while PHOTO and
     * PHOTO_AS_THUMBNAIL go through CloudHandler; only PHOTO reports back through
     * mLoadImageToView.
     */
    public static int THUMBNAIL = 1;
    public  static int PHOTO = 2;
    public static int PHOTO_AS_THUMBNAIL = 3;
    private LoadImageToView mLoadImageToView=null;
    /**
     * True from the moment a load message is sent until loadImage finds the queue empty; adders
     * send a message only while it is false, leaving a running chain to pick up new items itself.
     */
    private boolean isLoading = false;
    /**
     * Item currently being loaded; onThumbnailDownloaded reads it, which is why the next message
     * is sent only after the thumbnail has been shown.
     */
    private LoadItem mImageItem;
    /**
     * Used as a stack: addFirst pushes and poll takes from the same end, so the newest request
     * loads first; adding A, B and C while a load runs gives C, then B, then A.
     */
    private final LinkedList<LoadItem> mList = new LinkedList<LoadItem>();
    /**
     * Latest request per view, keyed by view.hashCode(). Photo entries are the same objects queued
     * in mList, while thumbnail entries are separate objects that only track the path.
     */
    private HashMap<Integer, LoadItem> mHashMap = new HashMap<Integer, LoadItem>();
    private ChargerOperationService chargerService = null;
    private HandlerThread myHandlerThread = null;
    /**
     * Runs on myHandlerThread; each message, whatever its what value, triggers one loadImage call.
     */
    private Handler handler;
    /**
     * Bound to the Looper of the thread running the constructor, so the class must first be used
     * from a thread with a Looper; PHOTO_AS_THUMBNAIL display runs there.
     */
    private Handler uiHandler;
    /**
     * Drops all queued work. A load already in flight still completes and then posts another
     * message, which finds the queue empty and marks the loader idle.
     */
    public void reset() {
        // mImageItem is left as it is, so an in-flight thumbnail can still be displayed when its
        // read finishes.
        synchronized (this) {
            mList.clear();
            mHashMap.clear();
            AppLogger.debug(TAG,"reset isLoading");
        }
    }

    public static ImageLoader getLoader() {
        return INSTANCE;
    }
    private ImageLoader() {
        chargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();
        myHandlerThread = new HandlerThread("handler-thread");
        myHandlerThread.start();
        handler = new Handler(myHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                AppLogger.debug(TAG, "handle msg");
                loadImage();
            }
        };
        uiHandler = new Handler();
    }

    /**
     * Takes the thumbnail path and signature from the CloudItem.
     */
    public void addLoadItemForThumb(Activity activity, final View view, final CloudItem item, int groupPotision, int position) {
        addLoadItemForThumb(activity, view, item.getThumb(), item.getSignature(),groupPotision, position);
    }

    public void addLoadItemForThumb(Activity activity, final View view, final String path, final String signature, int groupPosition, int position) {
        AppLogger.debug(TAG,"add thumb for:" + path + " position:" + position);

        synchronized (this) {
             if (mHashMap.containsKey(view.hashCode())) {
                AppLogger.debug(TAG,"got hash code:" + view.hashCode());
                 // Only the path is updated here; the entry's signature and positions stay as
                 // first recorded.
                 mHashMap.get(view.hashCode()).setPath(path);
             } else {
                 LoadItem newItem = new LoadItem(activity,view, path, signature, groupPosition, position);
                 AppLogger.debug(TAG,"put hash code:" + view.hashCode());
                 mHashMap.put(view.hashCode(), newItem);
             }

            // Always queues a new LoadItem, even if one for this view is already waiting; for
            // non-Button views, an older duplicate with the same signature is skipped by
            // isLoadImage2View once the newer one has tagged the view.
            mList.addFirst(new LoadItem(activity, view, path, signature, groupPosition, position));
            if (!isLoading) {
                notifyLoadImageThread();
            }
        }
    }

    public void addLoadItemForPhoto(Activity activity, final View view, final CloudItem item, int groupPosition, int position, boolean loadAsThumb,
            com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageListener) {
        synchronized(this) {
            LoadItem loadItem  = null;
            // For photos, the map entry itself is queued. Re-adding a view updates its position,
            // cloud item, path, signature, type and listener.
            if( mHashMap.containsKey(view.hashCode())) {
                AppLogger.debug(TAG,"got hash code:" + view.hashCode());
                loadItem = mHashMap.get(view.hashCode());
                loadItem.position = position;
                loadItem.setCloudItem(item);
                loadItem.setPath(item.getData());
                loadItem.signature = item.getSignature();
                loadItem.type = loadAsThumb ? PHOTO_AS_THUMBNAIL : PHOTO;
                // loadThumbnail2View uses the listener only for PHOTO_AS_THUMBNAIL, so it is
                // dropped for plain photos.
                loadItem.imageListener = loadAsThumb ? imageListener : null;
                // Removing before addFirst keeps a single queued copy per view and moves it to the
                // front.
                mList.remove(loadItem);
            } else {
                AppLogger.debug(TAG,"put hash code:" + view.hashCode());
                loadItem = new LoadItem(activity,view, item, groupPosition, position, loadAsThumb, loadAsThumb ? imageListener : null);
                mHashMap.put(view.hashCode(), loadItem);
            }
            mList.addFirst(loadItem);
            if (!isLoading) {
                notifyLoadImageThread();
            }
        }
    }

    /**
     * Starts one asynchronous read for the item; each callback that finishes a read ends by
     * sending the next load message, which keeps the chain going.
     */
    private void readPicutureOrThumbnail(final LoadItem item) {
        if( item.type == THUMBNAIL) {
            AppLogger.debug(TAG, "read thum, path:" + item.path);
            Charger.FileEntry entry = new Charger.FileEntry();
            entry.setThumbData(item.path);
            entry.setSignature(item.signature);
            entry.setRequestCode(REQUEST_CODE_CHARGER);
            ChargerOperationCallback.CallbackReadThumb callbackReadThumb = new ChargerOperationCallback.CallbackReadThumb() {
                @Override
                public void onChargerReadThumb(Bundle data) {
                    // Success is the string RESULT_OK under ACTION_RESULT; any other value is
                    // logged and the item ends without display.
                    String stat = data.getString("ACTION_RESULT");
                    if (stat.equals("RESULT_OK")) {
                        Charger.FileEntry entry = (Charger.FileEntry) data.get("RESULT_DATA");
                        AppLogger.debug(TAG, "read thumb finished:" + entry.getThumbData());
                        onThumbnailDownloaded();
                    } else {
                        AppLogger.error(TAG, "read thumbnail failed: " + stat);
                    }
                    // Sent on failure as well, so one failed thumbnail does not stall the queue.
                    synchronized (ImageLoader.this) {
                        notifyLoadImageThread();
                    }
                }
            };
            AppLogger.debug(TAG,"load thumb,entry startblock:" + entry.getStartBlock());
            chargerService.readThumbnail(entry, new ChargerOperationCallback(ChargerAction.READ_THUMBNAIL, callbackReadThumb));
        } else {
            AppLogger.debug(TAG, "read photo, path:" + item.path);
            // Photos and PHOTO_AS_THUMBNAIL items go through CloudHandler. The queue advances from
            // onTaskCompleted below, and from onTaskCanceled for a cancelled download, while
            // onFileProcessed only logs.
            CloudHandler.getInstance().openCloudItem(item.activity, item.cloudItem, new FileTaskListener() {
                @Override
                public void onFileProcessed(Charger.FileEntry entry) {
                    AppLogger.debug(TAG,"startBackup download");
                }

                @Override
                public void onTaskCompleted() {
                    {
                        AppLogger.debug(TAG, "download photo complete:" + item.path + ",position:" + item.position);
                        // PHOTO hands the path to mLoadImageToView, which is called without a null
                        // check and so must be set through setLoadImage2ViewFunc before the first
                        // photo completes.
                        if (item.type == PHOTO) {
                            // Tagging with the signature makes later thumbnail-style requests with
                            // the same signature for this view be skipped as already shown.
                            item.view.setTag(item.signature);
                            mLoadImageToView.onImageDownloaded(item.position, item.path);
                            synchronized (ImageLoader.this) {
                                notifyLoadImageThread();
                            }

                        } else {
                            AppLogger.debug(TAG, "run in ui thread");
                            // The display is posted to uiHandler's thread and the next message is
                            // sent inside that runnable, so mImageItem still names this item when
                            // onThumbnailDownloaded reads it.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onThumbnailDownloaded();
                                    synchronized (ImageLoader.this) {
                                        notifyLoadImageThread();
                                    }
                                }
                            });

                        }
                    }
                }

                @Override
                public void onTaskCanceled(){
                    synchronized (ImageLoader.this) {
                        notifyLoadImageThread();
                    }
                }

            }, false, null);
        }
    }
    /**
     * Every caller holds the loader's lock, so isLoading is only written under it.
     */
    private void notifyLoadImageThread() {
        AppLogger.debug(TAG,"notify thread to run");
        handler.sendEmptyMessage(MSG_LOAD_IMG);
        isLoading = true;
    }

    /***
     * Check if the item is in prefech range. Define as photo in neighboring group postion.
     ***/
    private boolean isPhotoInPrefechedRange(int photoPosition, int visiblePosition) {
        // Uses the item's position field; the distance must be at most 1, so photo 5 with visible
        // position 6 is kept and with visible position 7 it is dropped.
        int range = photoPosition - visiblePosition;
        boolean ret = (range < 0 ? visiblePosition - photoPosition : range) > 1 ? false:true;
        AppLogger.debug(TAG,"position:" + photoPosition + ",visual:" + visiblePosition + ",inrange:" + ret);
        return ret;
    }
    /***
     * Keep only the queued items near the visible position.
     **********************************/
    public void resetListForVisualPosition(int index) {
        AppLogger.debug(TAG,"reset list for visual, visual postion:" + index + ",list size:" + mList.size());
        LinkedList<LoadItem> newList = new LinkedList<LoadItem>();
        synchronized(this) {
            // Survivors keep their queue order; mHashMap is untouched, so a dropped photo entry is
            // queued again if its view is added once more.
            for (int i = 0; i < mList.size(); i++) {
                LoadItem item = mList.get(i);
                if( isPhotoInPrefechedRange(item.position,index)) {
                    AppLogger.debug(TAG, "shrink item,position:" + item.position);
                    newList.add(item);
                }
            }
            // If nothing is in range the queue is left empty, and the chain's next loadImage call
            // finds it so and clears isLoading.
            mList.clear();
            if( newList.size() > 0) {
                mList.addAll(newList);
                AppLogger.debug(TAG, "shrink list size:" + mList.size());
            }
        }
    }

    /**
     * PHOTO items always load. Thumbnail-style items load only if their group lies within
     * TimeLinePhotoService's visible groups (inclusive; -1 skips this check), the activity and
     * view are present, and the view's tag differs from the item's signature. Example: with
     * visible groups 3 to 6, an item in group 7 is skipped.
     */
    private boolean isLoadImage2View(LoadItem item) {
        boolean ifValid = false;
        if( item.type == THUMBNAIL || item.type == PHOTO_AS_THUMBNAIL) {
            if( item.groupPosition != -1) {
                TimeLinePhotoService service = TimeLinePhotoService.getTimeLinePhotoServiceInstance();
                int firstVisibleGroup = service.getFirstVisibleGroup();
                int lastVisibleGroup = service.getLastVisibleGroup();
                AppLogger.debug(TAG, "optimize time line first visible:" + firstVisibleGroup + "last visible:" + lastVisibleGroup);
                AppLogger.debug(TAG, "optimize item group index:" + item.groupPosition);
                if( item.groupPosition >= firstVisibleGroup && item.groupPosition <= lastVisibleGroup) {
                    ifValid = true;
                }
            } else {
                ifValid = true;
            }
            Activity activity = item.activity;
            View view = item.view;
            if( activity != null && view!=null) {
               if( ifValid) {
                   // A tag equal to the signature means this view already shows this image, since
                   // both loadThumbnail2View and the PHOTO completion set it.
                   if (view.getTag() == null || (!view.getTag().equals(item.signature))) {
                       ifValid = true;
                   } else {
                       ifValid = false;
                   }
               }
            } else {
                ifValid = false;
            }
        } else {
            ifValid = true;
        }
        AppLogger.info(TAG,"item type:" + item.type + "image need load:" + ifValid);
        return ifValid;
    }

    /**
     * Runs on the handler thread under the lock: pops the newest item and either starts its read
     * or, if isLoadImage2View rejects it, sends another message at once to move on.
     */
    private void loadImage() {
        synchronized (this) {
            LoadItem item = mList.poll();
            if (item != null) {
                mImageItem = item;
                AppLogger.debug(TAG, "loadImage path:" + mImageItem.path + ",group Position:" + mImageItem.groupPosition + ",position:"+ mImageItem.position);
                if( isLoadImage2View(mImageItem)) {
                    AppLogger.info(TAG, "view is valid");
                    readPicutureOrThumbnail(mImageItem);
                } else {
                    notifyLoadImageThread();
                }
            } else {
                AppLogger.debug(TAG,"no item, isLoading false");
                // The only place isLoading turns false, ending the chain until the next add.
                isLoading = false;
            }
        }
    }

    /**
     * 设置下载完成的图片我们该如何处理。
     *
     **/
    public void setLoadImage2ViewFunc(LoadImageToView loader) {
        mLoadImageToView = loader;
    }

    public interface LoadImageToView {
        /**
         * 显示下载的图片
         *
         * @param position
         **/
        void onImageDownloaded(int position, String path);
    }

    /**
     * Rechecks isLoadImage2View because the view may have been rebound or left the visible groups
     * while the read ran.
     */
    private void onThumbnailDownloaded() {
        if( isLoadImage2View(mImageItem)) {
            loadThumbnail2View(mImageItem);
        }
    }

    private void loadThumbnail2View(LoadItem item) {
        View view = item.view;
        String path = item.path;
        // Buttons get the thumbnail through UiHelper and are not tagged; any other view must be an
        // ImageView unless the item is PHOTO_AS_THUMBNAIL, whose view only receives the tag while
        // the listener handles display.
        if (view instanceof Button) {
            UiHelper.setButtonThumbnail(item.activity,path, (Button) view);
        } else {
            if( item.type == PHOTO_AS_THUMBNAIL) {
                AppLogger.debug(TAG,"load image path:" + path);
                UiHelper.displayImageWithListener(item.activity, path, item.imageListener);
            } else {
                UiHelper.displayImage(item.activity, path, (ImageView) view);
            }
            view.setTag(item.signature);
        }
    }

    /**
     * handleMessage never reads this value; it only marks the load messages.
     */
    private static final int MSG_LOAD_IMG = 0x110;

    /**
     * Request record holding the view, the source path, the signature used as the view tag, the
     * list positions and the kind that picks the read path; a re-added photo request for the same
     * view changes these fields in place.
     */
    private static final class LoadItem {
        private Activity activity;
        private View view;
        private String path;
        private String signature;
        private int position;
        private int groupPosition;
        private CloudItem cloudItem;
        private int type;
        private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageListener;

        /**
         * Thumbnail request, with no CloudItem or listener.
         */
        public LoadItem(Activity activity, View view, String path, String signature, int groupPosition, int position) {
            this.activity = activity;
            this.view = view;
            this.path = path;
            this.signature = signature;
            this.position = position;
            this.groupPosition = groupPosition;
            this.cloudItem = null;
            this.type = THUMBNAIL;
            this.imageListener = null;
        }

        /**
         * Photo request; path and signature come from the CloudItem's data and signature.
         */
        public LoadItem(Activity activity, View view, CloudItem item, int groupPosition, int position, boolean loadAsThumb, com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener listener) {
            this.activity = activity;
            this.view = view;
            this.path = item.getData();
            this.signature = item.getSignature();
            this.cloudItem= item;
            this.type = loadAsThumb ? PHOTO_AS_THUMBNAIL : PHOTO;
            this.position = position;
            this.groupPosition = groupPosition;
            this.imageListener = listener;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setCloudItem(CloudItem item) {
            this.cloudItem = item;
        }
    }
}
