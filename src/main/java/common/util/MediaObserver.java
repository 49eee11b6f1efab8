/*
 * Forwards content-change notifications to one listener, running on the Handler given to the
 * constructor.
 */
package common.util;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import common.util.sortlist.AppLogger;

public class MediaObserver extends ContentObserver {

    private MediaChangeListener listener = null;

    public MediaObserver(Handler handler) {
        super(handler);
    }

    public interface MediaChangeListener {
        void onMediaChangeListener(Uri uri);
    }

    @Override
    public void onChange(boolean selfChange) {
        // This older callback carries no Uri, so listeners must accept null.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        AppLogger.debug("MediaContentObserver", "media change" + uri);
        // Called unconditionally, so a listener must be set before the observer is registered.
        listener.onMediaChangeListener(uri);
    }

    public void setMediaChangeListener(MediaChangeListener listener) {
        this.listener = listener;
    }

}
