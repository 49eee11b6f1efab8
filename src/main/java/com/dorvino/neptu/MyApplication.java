/*
 * Sets up the app-wide context and services when the process starts, and counts started activities
 * to tell whether the app is in the background. onCreate stores itself as the static context, then
 * creates the charger, backup and MD5 service objects. It starts and binds the scan service, whose
 * binder arrives later through scanConnection. Activities implementing ScanServiceListener are
 * collected as they are created and told when that binding connects. Between startHeartbeatTask
 * and stopHeatbeatTask, a main-thread runnable asks the charger service for the battery level
 * every ten seconds. The remaining members hold flags and values that pages read and set.
 */
package com.dorvino.neptu;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dorvino.neptu.service.BackgroundMD5Service;
import com.dorvino.neptu.service.BackgroundScanService;
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.vault.MimeTypeUtil;

import common.util.UserSession;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application: owns the charger, backup and MD5 services, binds the scan service, and keeps
 * the state that pages share.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "MyApplication";
    /** Interval of the battery poll that runs while the charger is connected. */
    private static final long HEARTBEAT_INTERVAL = 10000;

    /**
     * Null until onCreate runs, so getMyContext and isEnctryptionEnabled depend on the application
     * having been created.
     */
    private static Context myContext;

    public interface ScanServiceListener {
        void onScanServiceConnected();
    }

    /**
     * Holds the same map object as MimeTypeUtil.MIME_TYPES, not a copy.
     */
    public final Map<String, String> MIME_TYPES = MimeTypeUtil.MIME_TYPES;

    private ChargerOperationService chargerService;
    private ChargerBackupService chargerBackupService;
    private BackgroundMD5Service backgroundMD5Service;
    private BackgroundScanService backgroundScanService;
    private final List<ScanServiceListener> scanServiceListeners = new ArrayList<ScanServiceListener>();
    /**
     * Rises in onActivityStarted and falls in onActivityStopped; for example, two starts and one
     * stop leave 1, which isInBackground reports as foreground.
     */
    private int startedActivities = 0;

    private int appMode = 0;
    private int defaultPage = 0;
    private Class currentClass = ActivityLogo.class;
    private String passwordToken;
    private boolean needVerifyPassword = true;
    private boolean registerStatus = false;
    private boolean cancelStatus = false;
    private boolean audioPlayerStatus = false;
    private boolean pimNeedDownload = true;
    private boolean logoLaunchedByAttached = false;
    private boolean firstLogin = false;
    /**
     * Filled by setReserved_files in the order current, previous, next.
     */
    private String[] reservedFiles = new String[3];
    /**
     * Two slots, total then free, as the parameter of setSizeForAutoBackup names them.
     */
    private long[] sizeForAutoBackup = new long[2];

    /**
     * Bound to the main looper, so the battery poll runs on the UI thread whichever thread starts
     * it.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // A null entry makes the service poll with its own request code.
            chargerService.readBatteryLevel(null);
            // Posting itself again makes the poll repeat until removeCallbacks drops the pending
            // post.
            heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    private final ServiceConnection scanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only with the binder type BackgroundScanService hands out.
            backgroundScanService = ((BackgroundScanService.BackgroundScanServiceBinder) service).getService();
            AppLogger.debug(TAG, "scan service connected");
            // Loops over a copy, so a listener that causes an add or remove on the list during its
            // callback does not break the iteration.
            for (ScanServiceListener listener : new ArrayList<ScanServiceListener>(scanServiceListeners)) {
                listener.onScanServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // getBackgroundScanService returns null again from here until the next connection.
            backgroundScanService = null;
        }
    };

    public static Context getMyContext() {
        return myContext;
    }

    /** The charger key exchange is attempted when the lab's encryption switch is on. */
    public static boolean isEnctryptionEnabled() {
        // Reads the "SecDebug" flag of the "Sec_setting" preferences, false when unset.
        return myContext.getSharedPreferences("Sec_setting", MODE_PRIVATE).getBoolean("SecDebug", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the services created below can already reach the context through
        // getMyContext.
        myContext = this;
        registerActivityLifecycleCallbacks(this);
        chargerService = new ChargerOperationService();
        chargerBackupService = new ChargerBackupService();
        backgroundMD5Service = new BackgroundMD5Service();
        // Starting the service as well as binding keeps it running on its own, not only while
        // bound.
        startService(new Intent(this, BackgroundScanService.class));
        // The binder arrives asynchronously in scanConnection, so backgroundScanService stays null
        // for a while after onCreate.
        bindService(new Intent(this, BackgroundScanService.class), scanConnection, BIND_AUTO_CREATE);
    }

    public ChargerOperationService getChargerService() {
        return chargerService;
    }

    public ChargerBackupService getChargerBackupService() {
        return chargerBackupService;
    }

    public BackgroundMD5Service getBackgroundMD5Service() {
        return backgroundMD5Service;
    }

    public BackgroundScanService getBackgroundScanService() {
        return backgroundScanService;
    }

    public void startHeartbeatTask() {
        // Removing any pending post first means repeated calls keep a single poll chain instead of
        // adding more.
        heartbeatHandler.removeCallbacks(heartbeatTask);
        // The first poll comes one interval after the call, not at once.
        heartbeatHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL);
    }

    public void stopHeatbeatTask() {
        heartbeatHandler.removeCallbacks(heartbeatTask);
    }

    public boolean isInBackground() {
        return startedActivities == 0;
    }

    public boolean isApkInDebug() {
        // True when the debuggable bit is set in the app's flags.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void parseMimeType() {
        MimeTypeUtil.parseMimeType();
    }

    public String getMimeTypeForFile(String path) {
        return MimeTypeUtil.getMimeTypeForFile(path);
    }

    public void setLoginToken(String token) {
        // Each call makes a new UserSession over this context.
        new UserSession(this).setToken(token);
    }

    public void setLoginStatus(boolean loggedIn) {
        new UserSession(this).setLoggedIn(loggedIn);
    }

    public int getAppMode() {
        return appMode;
    }

    public void setAppMode(int appMode) {
        this.appMode = appMode;
    }

    public int getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(int defaultPage) {
        this.defaultPage = defaultPage;
    }

    public Class getCurrentClass() {
        return currentClass;
    }

    public void setCurrentClass(Class<? extends Activity> currentClass) {
        this.currentClass = currentClass;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }

    public boolean isNeedVerifyPassword() {
        return needVerifyPassword;
    }

    public void setPasswordVerify(boolean needVerify) {
        this.needVerifyPassword = needVerify;
    }

    public void setNoNeedVerifyPassword(boolean noNeedVerify) {
        // Writes the same flag as setPasswordVerify, inverted: true here means no check is needed.
        this.needVerifyPassword = !noNeedVerify;
    }

    public boolean getRegisterStatus() {
        return registerStatus;
    }

    public void setRegisterStatus(boolean registerStatus) {
        this.registerStatus = registerStatus;
    }

    public boolean getCancelStatus() {
        return cancelStatus;
    }

    public void setCancelStatus(boolean cancelStatus) {
        this.cancelStatus = cancelStatus;
    }

    public boolean getAudioPlayerStatus() {
        return audioPlayerStatus;
    }

    public void setAudioPlayerStatus(boolean playing) {
        this.audioPlayerStatus = playing;
    }

    public boolean isPimNeedDownload() {
        return pimNeedDownload;
    }

    public void setPimNeedDownload(boolean pimNeedDownload) {
        this.pimNeedDownload = pimNeedDownload;
    }

    public boolean isLogoLaunchedByAttached() {
        return logoLaunchedByAttached;
    }

    public void setLogoLaunchedByAttached(boolean launchedByAttached) {
        this.logoLaunchedByAttached = launchedByAttached;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    /** The photo browser's current file and its neighbours. */
    public void setReserved_files(String current, String previous, String next) {
        // Replaces the whole array instead of changing the old one.
        reservedFiles = new String[]{current, previous, next};
    }

    public long[] getSizeForAutoBackup() {
        return sizeForAutoBackup;
    }

    public void setSizeForAutoBackup(long[] totalAndFree) {
        // Stores the caller's array itself, and the getter returns it, so later changes to that
        // array show here.
        this.sizeForAutoBackup = totalAndFree;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only activities that implement ScanServiceListener are added, once per creation.
        if (activity instanceof ScanServiceListener) {
            scanServiceListeners.add((ScanServiceListener) activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes the activity if it is listed; for any other activity nothing changes.
        scanServiceListeners.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
