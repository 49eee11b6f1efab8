/*
 * Asks a web service whether newer firmware or a newer application exists, then downloads the
 * chosen package and checks its MD5. Verified firmware is passed to the charger service; for an
 * application, the path of the downloaded APK is reported. The check methods store the current
 * version code and post a request; onResponse routes the reply by token to handlers that compare
 * the server's code with the stored one and call the listeners. startDownload stores the URL, hash
 * and type in fields that downloadTask reads on a new thread; type 0 is firmware, and type 1 is an
 * application with a progress timer that fires once per second. Every listener is optional, and an
 * event with no listener set is dropped.
 */
package com.dorvino.neptu.backup;

import android.os.Bundle;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.model.ApplicationUpgradeListener;
import com.dorvino.neptu.model.FirmwareUpgradeListener;
import com.dorvino.neptu.model.RequestToken;
import com.dorvino.neptu.model.response.ApplicationUpgradeResponse;
import com.dorvino.neptu.model.response.FailResponse;
import com.dorvino.neptu.model.response.FirmwareUpgradeResponse;
import com.dorvino.neptu.model.response.HttpResponse;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.service.HttpService;
import com.dorvino.neptu.util.JsonUtils;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;
import common.util.sortlist.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeHandler implements HttpService.ResponseListener {
    /**
     * Created lazily in the synchronized getInstance.
     */
    private static UpgradeHandler instance;

    private FirmwareUpgradeListener firmwareListener;
    private FirmwareResultListener firmwareResultListener;
    private ApplicationUpgradeListener applicationListener;
    private ApplicationProgressListener progressListener;
    private ApplicationResultListener applicationResultListener;
    /**
     * Version codes saved by the check methods; the response handlers compare the server's code
     * against them.
     */
    private int firmwareCode, applicationCode;
    private String url, md5;
    /**
     * 0 selects firmware handling and 1 selects application handling throughout downloadTask.
     */
    private int upgradeType;
    private boolean silent;
    private Timer progressTimer;
    /**
     * downloadedBytes is written by the download thread and read by the timer thread; totalBytes
     * comes from the content length, which URLConnection reports as -1 when it is unknown.
     */
    private int downloadedBytes, totalBytes;

    private final ChargerOperationService chargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();
    /**
     * One request code per handler, attached to every firmware entry this handler sends.
     */
    private final int requestCode = RequestCode.next();

    public interface FirmwareResultListener {
        void onUpdateFirmwareResult(boolean success,String message);
    }

    public interface ApplicationProgressListener {
        void onUpdateApplicationProgress(float progress);
    }

    public interface ApplicationResultListener {
        void onUpdateApplicationResult(boolean success,String message,String path);
    }

    private TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            // Progress is skipped while the total is unknown or zero; for example, 512000 of
            // 1024000 bytes gives 0.5.
            if (totalBytes > 0) {
                float progress = downloadedBytes * 1.0f / totalBytes;
                notifyProgress(progress);
            }
        }
    };

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            String localPath = "";
            // Each type has a fixed file name: firmware goes in the internal cache directory and
            // the APK in the external one.
            if(upgradeType==0){
                localPath = CacheConfig.CacheDirs.getCacheDir().getPath() + "/ss.bin";
            }else if(upgradeType==1){
                localPath = CacheConfig.CacheDirs.getExternalCacheDir().getPath() + "/application.apk";
            }

            File f = new File(localPath);
            if(f.exists()){
                f.delete();
            }
            try {
                AppLogger.info("UpgradeHandler", "url is " + url);
                URL ss = new URL(url);
                URLConnection conn = ss.openConnection();
                int len  = conn.getContentLength();
                totalBytes = len;
                AppLogger.info("UpgradeHandler", "文件长度：" + len);
                InputStream is = conn.getInputStream();
                byte [] buffer = new byte[1024];
                int temp = 0;
                OutputStream os = new FileOutputStream(localPath);
                try {
                    // Copies in 1 KB chunks, adding each chunk to downloadedBytes so the timer can
                    // report progress.
                    while ((temp = is.read(buffer))!=-1) {
                        os.write(buffer, 0, temp);
                        downloadedBytes += temp;
                    }
                } finally {
                    os.close();
                    is.close();
                }

                // For an application, full progress (1.0) is reported and the timer stopped once
                // the copy ends, before the hash check.
                if(upgradeType==1){
                    if(progressTimer !=null){
                        notifyProgress(1);
                        progressTimer.cancel();
                    }
                }

                AppLogger.info("UpgradeHandler", "下载完成，进行MD5校验");
                String filemd5 = Md5Util.md5Hex(f);
                AppLogger.info("UpgradeHandler", "filemd5 is " + filemd5);
                AppLogger.info("UpgradeHandler", "fileMd5 is " + md5);
                // The hex digests are compared ignoring case, and a missing hash on either side
                // counts as a mismatch; a mismatched file is deleted.
                if (filemd5==null || md5==null || !filemd5.equalsIgnoreCase(md5)) {
                    if(upgradeType==0){
                        notifyFirmwareResult(false,"新版本校验失败");
                    }else if(upgradeType==1){
                        notifyApplicationResult(false,"新版本校验失败",null);
                    }
                    if (f.exists()) {
                        f.delete();
                    }
                    return;
                }

                // Verified firmware goes to the charger; a verified application is reported as a
                // success with its absolute path.
                if(upgradeType==0){
                    upgradeFirmware(f);
                }else if(upgradeType==1){
                    notifyApplicationResult(true,"下载新版本应用成功",f.getAbsolutePath());
                }
            } catch (Exception e) {
                if(upgradeType==0){
                    notifyFirmwareResult(false,"下载新版本失败");
                }else if(upgradeType==1){
                    if(progressTimer!=null){
                        progressTimer.cancel();
                    }
                    notifyApplicationResult(false,"下载新版本失败",null);
                }
                e.printStackTrace();
            }
        }
    };

    private UpgradeHandler() {}

    public static synchronized UpgradeHandler getInstance() {
        if (instance == null) {
            instance = new UpgradeHandler();
        }
        return instance;
    }

    public void setFirmwareListener(FirmwareUpgradeListener listener) {
        this.firmwareListener = listener;
    }

    public void setFirmwareResultListener(FirmwareResultListener listener){
        this.firmwareResultListener = listener;
    }

    public void setProgressListener(ApplicationProgressListener listener) {
        this.progressListener = listener;
    }

    public void setApplicationListener(ApplicationUpgradeListener listener) {
        this.applicationListener = listener;
    }

    public void setApplicationResultListener(ApplicationResultListener listener) {
        this.applicationResultListener = listener;
    }

    private void startProgressTimer(){
        if(progressTimer !=null){
            // Runs at once and then every 1000 ms on the timer's daemon thread; a fresh TimerTask
            // wraps progressTask because a TimerTask instance can be scheduled only once.
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    progressTask.run();
                }
            },0,1000);
        }
    }

    /**
     * Both byte counters are reset before each download; only type 1 creates a daemon Timer for
     * progress updates.
     */
    public void startDownload(String url,String md5,int type,boolean silent){
        this.url = url;
        this.md5 = md5;
        this.upgradeType = type;
        this.silent = silent;
        this.downloadedBytes = 0;
        this.totalBytes = 0;

        if(type==1){
            progressTimer = new Timer(true);
            startProgressTimer();
        }
        new Thread(downloadTask).start();
    }

    private void notifyFirmwareResult(boolean success,String message){
        if(firmwareResultListener!=null){
            firmwareResultListener.onUpdateFirmwareResult(success,message);
        }
    }

    private void notifyApplicationResult(boolean success,String message,String path){
        if(applicationResultListener!=null){
            applicationResultListener.onUpdateApplicationResult(success,message,path);
        }
    }

    private void notifyProgress(float progress){
        if(progressListener!=null){
            progressListener.onUpdateApplicationProgress(progress);
        }
    }

    /**
     * Sends the file only if it still exists and the charger service is available; the callback
     * reports the result and then removes the temporary firmware.
     */
    private void upgradeFirmware(File f){
        if(f.exists()){
            Charger.FileEntry entry = new Charger.FileEntry();
            entry.setData(f.getAbsolutePath());
            entry.setRequestCode(requestCode);

            if (chargerService != null) {
                ChargerOperationCallback.CallbackFirmwareUpgrade callback = new ChargerOperationCallback.CallbackFirmwareUpgrade() {
                    @Override
                    public void onFirmwareUpgrade(Bundle bundle) {
                        // A null bundle returns early, with no result reported and no file
                        // deleted.
                        if (bundle == null) {
                            return;
                        }

                        String result = bundle.getString("ACTION_RESULT");
                        // Only "RESULT_OK" counts as success; either outcome then deletes the
                        // temporary firmware file.
                        if(result.equals("RESULT_OK")){
                            notifyFirmwareResult(true,"固件升级成功，等待设备重启");
                        }else{
                            notifyFirmwareResult(false,"固件升级失败");
                        }

                        File tmpFirmware = new File(CacheConfig.CacheDirs.getCacheDir().getPath() + "/ss.bin");
                        if(tmpFirmware.exists()){
                            tmpFirmware.delete();
                        }
                    }
                };

                chargerService.upgrade(entry, new ChargerOperationCallback(ChargerAction.UPGRADE, callback));
            }
        }
    }

    /**
     * Stores the current firmware code for handleFirmwareResponse and posts product, hardware,
     * serial and code; the reply comes back through onResponse under FIRMWARE_UPGRADE.
     */
    public void checkFirmwareUpgrade(String product, String hardware, String sn, String verToken, int versionCode) {
        AppLogger.info("UpgradeHandler", "checkFirmwareUpgrade");
        firmwareCode = versionCode;
        HttpService.RequestBuilder builder = new HttpService.RequestBuilder("https://api.example/service/v1/Public/Firmware");
        HttpService.addHeader("App-Language", CommonUtils.getLanguage());
        builder.method(HttpService.Method.POST)
                .addParam("product", product)
                .addParam("hardware", hardware)
                .addParam("sn", sn)
                .addParam("code", versionCode)
                .requestToken(RequestToken.FIRMWARE_UPGRADE).responseListener(this);
        HttpService.submit(builder.build());
    }

    /**
     * Stores the current application code for handleApplicationResponse and posts product, OS and
     * code; the reply comes back through onResponse under APP_UPGRADE.
     */
    public void checkApplicationUpgrade(String product, int os, int versionCode) {
        AppLogger.info("UpgradeHandler", "checkApplicationUpgrade");
        applicationCode = versionCode;
        HttpService.RequestBuilder builder = new HttpService.RequestBuilder("https://api.example/service/v1/Public/Version");
        HttpService.addHeader("App-Language", CommonUtils.getLanguage());
        builder.method(HttpService.Method.POST)
                .addParam("product", product)
                .addParam("os", os)
                .addParam("code", versionCode)
                .requestToken(RequestToken.APP_UPGRADE).responseListener(this);
        HttpService.submit(builder.build());
    }

    @Override
    public void onResponse(RequestToken token, HttpResponse response) {
        AppLogger.info("UpgradeHandler", "onResponse for " + token + response.getCode() + response.getMessage());
        if (response.isSuccessful()) {
            if (token == RequestToken.FIRMWARE_UPGRADE) {
                handleFirmwareResponse(response);
            } else if (token == RequestToken.APP_UPGRADE) {
                handleApplicationResponse(response);
            } else {
                AppLogger.debug("UpgradeHandler", "token is null");
            }
        } else {
            handleRequestFailure(token, response);
        }
    }

    /**
     * An update is offered only when the server's code is strictly greater; with a stored 5, a
     * server code of 6 gives true and 5 gives false. An unparsable body reports -1 with the raw
     * data, and nothing happens when no listener is set.
     */
    private void handleFirmwareResponse(HttpResponse response){
        if (firmwareListener != null) {
            FirmwareUpgradeResponse fuResponse = JsonUtils.fromJson(response.getData(), FirmwareUpgradeResponse.class);
            AppLogger.debug("UpgradeHandler", "call firmwareupdate listener");
            if (fuResponse != null) {
                if (fuResponse.isSuccessful()) {
                    if (fuResponse.getResult().getCode() > firmwareCode) {
                        AppLogger.debug("UpgradeHandler", "need update");
                        firmwareListener.onFirmwareUpgradeResult(true, fuResponse.getResult());
                    } else {
                        AppLogger.debug("UpgradeHandler", "no need update");
                        firmwareListener.onFirmwareUpgradeResult(false,fuResponse.getResult());
                    }
                } else {
                    firmwareListener.onFirmwareFailed(fuResponse.getCode(), fuResponse.getMessage());
                }
            } else {
                firmwareListener.onFirmwareFailed(-1, response.getData());
            }
        }
    }

    /**
     * Works like the firmware handler, except that a 404 carrying the server's exact
     * no-newer-version message is treated as no update rather than as a failure.
     */
    private void handleApplicationResponse(HttpResponse response){
        if (applicationListener != null) {
            ApplicationUpgradeResponse appResponse = JsonUtils.fromJson(response.getData(), ApplicationUpgradeResponse.class);
            if (appResponse != null) {
                if (appResponse.isSuccessful()) {
                    if (appResponse.getResult().getCode() > applicationCode) {
                        applicationListener.onApplicationUpgradeResult(true,appResponse.getResult());
                    } else {
                        applicationListener.onApplicationUpgradeResult(false,appResponse.getResult());
                    }
                } else if (appResponse.getCode() == 404 && appResponse.getMessage().equals("没有最新版本。")) {
                    applicationListener.onApplicationUpgradeResult(false,appResponse.getResult());
                } else {
                    applicationListener.onAppFailed(appResponse.getCode(), appResponse.getMessage());
                }
            } else {
                applicationListener.onAppFailed(-1, response.getData());
            }
        }
    }

    /**
     * Prefers the code from a parsed error body, falling back to the HTTP response code; the
     * message always comes from the response, and other tokens are ignored.
     */
    private void handleRequestFailure(RequestToken token, HttpResponse response){
        AppLogger.info("UpgradeHandler", "Http Request error: "+response.getCode()+response.getMessage());
        if (token == RequestToken.FIRMWARE_UPGRADE || token == RequestToken.APP_UPGRADE) {
            FailResponse r = null;
            if(response.getData() != null) {
                r = JsonUtils.fromJson(response.getData(), FailResponse.class);
            }
            if(r != null) {
                if (token == RequestToken.FIRMWARE_UPGRADE && firmwareListener != null) {
                    firmwareListener.onFirmwareFailed(r.getCode(), response.getMessage());
                } else if (token == RequestToken.APP_UPGRADE && applicationListener != null) {
                    applicationListener.onAppFailed(r.getCode(), response.getMessage());
                }
            } else {
                if (token == RequestToken.FIRMWARE_UPGRADE && firmwareListener != null) {
                    firmwareListener.onFirmwareFailed(response.getCode(), response.getMessage());
                } else if (token == RequestToken.APP_UPGRADE && applicationListener != null) {
                    applicationListener.onAppFailed(response.getCode(), response.getMessage());
                }
            }
        }
    }
}
