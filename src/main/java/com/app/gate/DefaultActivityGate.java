/*
 * Keeps the activities registered with the gate and passes log lines to LogWriter. The constructor
 * prepares LogWriter's buffers, and only then can checkRule queue writes. checkRule queues a write
 * only while LogPaths.enableLog is on. isAllowed reports whether an activity is registered, and
 * both isBlocked methods are the negations of the checks above.
 */
package com.app.gate;

import android.app.Activity;
import android.content.Context;

import com.app.logcore.LogPaths;
import com.app.logger.LogWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//////////默认的页面处理: 记录注册的页面, 把日志交给LogWriter
public class DefaultActivityGate implements ActivityGate
{
    private final Context context;
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * One thread, so lines reach LogWriter's shared ring in the order they were logged.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public DefaultActivityGate(final Context context) {
        // Uses the application context when there is one, so the gate does not hold on to the
        // caller's context; otherwise it keeps the context it was given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            LogWriter.initBuffers(this.context);
        } catch (IOException ex) {
            // A failed buffer setup is only printed, and the gate is still built.
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isEnabled() {
        return LogPaths.enableLog;
    }

    @Override
    public synchronized boolean isAllowed(final Activity activity) {
        // The list can hold an activity twice, and unregister removes one entry, so an activity
        // registered twice stays allowed after one unregister.
        return activities.contains(activity);
    }

    /**
     * Logs message under tag; coverage holds LogWriter's flags (0x1 logcat, 0x2 file, 0x4 notify).
     */
    @Override
    public boolean checkRule(final String tag, final String message, final int coverage) {
        if (!isEnabled()) {
            return false;
        }
        // Returns true once the line is queued, before it is written.
        writer.execute(new LogWriter(context, tag, message, coverage));
        return true;
    }

    @Override
    public boolean isBlocked() {
        return !isEnabled();
    }

    @Override
    public boolean isBlockedFor(final Activity activity) {
        return !isAllowed(activity);
    }

    @Override
    public synchronized void register(final Activity activity) {
        activities.add(activity);
    }

    @Override
    public synchronized void unregister(final Activity activity) {
        activities.remove(activity);
    }
}
