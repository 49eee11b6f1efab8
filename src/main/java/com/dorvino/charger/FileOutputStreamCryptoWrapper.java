/*
 * Writes to a file descriptor, encrypting each whole buffer with AESUtils when crypto mode is on
 * and the application reports encryption enabled.
 */
package com.dorvino.charger;

import com.dorvino.crypto.AESUtils;
import com.dorvino.neptu.MyApplication;

import common.util.sortlist.AppLogger;

import java.io.FileDescriptor;

public class FileOutputStreamCryptoWrapper extends FileOutputStreamWrapper {
    private static final String TAG = "FileOutputStreamCryptoWrapper";
    private boolean isCryptoMode = false;
    public FileOutputStreamCryptoWrapper(FileDescriptor fd) {
        super(fd);
    }
    
    public void setCryptoMode(boolean b){
        isCryptoMode = b;
    }

    @Override
    public void write(byte[] msg){
        byte[] encrypt = null;
        if(!isCryptoMode||(!MyApplication.isEnctryptionEnabled())){
            AppLogger.debug(TAG, "normal write");
            super.write(msg);
        }else{
            AppLogger.debug(TAG, "crypto write len:" +msg.length);
            try {
                encrypt = AESUtils.encrypt(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // If encryption throws, nothing is written and the caller is not told, because the
                // exception is only printed.
                return;
            }
            AppLogger.debug(TAG, "encrypted write len:" +encrypt.length);
            super.write(encrypt);
        }
    }
    
    @Override
    public void write(byte[] msg,int start,int len){
        // Writes the given range as it is; only the single-array write encrypts.
        super.write(msg, start, len);
    }
    
}
