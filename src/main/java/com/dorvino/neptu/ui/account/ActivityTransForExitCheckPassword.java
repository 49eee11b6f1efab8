/*
 * Shutdown screen that waits for any charger backup to stop, then ends the process. If the charger
 * service is connected, a running backup is cancelled and onBackupCancel starts the polling.
 * Otherwise polling starts at once. A daemon timer ticks every 200 ms and exits once the
 * application's cancel status is true or after 50 ticks, about 10 s. The tick count is shared
 * between the UI thread and the timer thread. If the service is missing or not connected, onCreate
 * returns without scheduling anything.
 */
package com.dorvino.neptu.ui.account;

import android.os.Bundle;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.ActivityBase;

import common.util.sortlist.AppLogger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityTransForExitCheckPassword extends ActivityBase {
    Timer timer;
    ChargerOperationService chargerOperationService;
    ChargerBackupService chargerBackupService;
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // true makes the timer thread a daemon, so it does not keep the process alive by itself.
        timer = new Timer(true);

        chargerOperationService = ((MyApplication) MyApplication.getMyContext()).getChargerService();
        chargerBackupService = ((MyApplication) MyApplication.getMyContext()).getChargerBackupService();
        // The listener is registered before the connection check, so the cancel path can report
        // back through onBackupCancel.
        chargerBackupService.addBackupStatusListener(ActivityTransForExitCheckPassword.this);

        if (chargerOperationService == null || !chargerOperationService.isConnected())
            return;

        if (chargerBackupService.isRunning())
            chargerBackupService.cancel();
        else {
            chargerBackupService.clearBackupStatueListener();
            count = 0;
            timer.schedule(exitCheckTask, 200, 200);
        }
    }

    private TimerTask exitCheckTask = new TimerTask() {
        @Override
        public void run() {
            count = count + 1;
            AppLogger.debug("ActivityTransForExitCheckPassword", "count = " + count + ",cancel status = " + ((MyApplication) MyApplication.getMyContext()).getCancelStatus());
            // Worked limit: 50 ticks × 200 ms gives an exit after at most about 10 s, even if the
            // cancel status never turns true.
            if (((MyApplication) MyApplication.getMyContext()).getCancelStatus() || count == 50) {
                timer.cancel();
                timer = null;
                exitApp();
            }
        }
    };

    private void exitApp() {
        this.finish();
        // finish alone would only close this screen. System.exit ends the whole process.
        System.exit(0);
    }

    @Override
    public void onBackupCancel(List<Charger.FileEntry> fileEntryList) {
        AppLogger.debug("ActivityTransForExitCheckPassword", "onBackupCancel");
        chargerBackupService.setRunning(false);
        chargerBackupService.uploadBackupMsg();
        chargerBackupService.clearBackupStatueListener();
        chargerOperationService.closeCharger(null);
        count = 0;
        timer.schedule(exitCheckTask, 200, 200);
    }
}
