/*
 * Reads from a file descriptor and, when crypto mode is on and the application reports encryption
 * enabled, decrypts each chunk with AESUtils into the caller's buffer. A decrypted chunk of 512
 * bytes or more is copied whole. A shorter one carries its real length in its last two bytes,
 * big-endian, and only that prefix is kept. A read or decrypt failure comes back as -1.
 */
package com.dorvino.charger;

import com.dorvino.crypto.AESUtils;
import com.dorvino.neptu.MyApplication;

import common.util.sortlist.AppLogger;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public class FileInputStreamCryptoWrapper extends FileInputStreamWrapper {
    private static final String TAG = "FileInputStreamCryptoWrapper";
    /**
     * Off by default, so reads pass through until setCryptoMode(true) is called.
     */
    private boolean isCryptoMode = false;
    
    public void setCryptoMode(boolean b){
        isCryptoMode = b;
    }
    
    public FileInputStreamCryptoWrapper(FileDescriptor fd) {
        super(fd);
    }
    
    @Override
    public int read(byte[] msg){
        int len = 0;
        // Both conditions must hold for decryption; if either is off, the raw count from the base
        // read is returned.
        if(!isCryptoMode || (!MyApplication.isEnctryptionEnabled())){//no need crypto
            len = super.read(msg);
        }else{
            AppLogger.debug(TAG, "crypto mode");
            len = super.read(msg);
            if (len < 0) {
                return -1;
            }
            // Only the len bytes actually read are decrypted; the rest of msg keeps whatever it
            // held before.
            byte[] paddingMsg = new byte[len];
            ByteBuffer recovered = ByteBuffer.wrap(msg);
            recovered.get(paddingMsg, 0 ,len);
            byte[] msgRecovered = null;
            try {
                msgRecovered = AESUtils.decrypt(paddingMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (msgRecovered == null) {
                return -1;
            }
            // In this branch the returned value stays the count of encrypted bytes read, not
            // msgRecovered.length.
            if(msgRecovered.length >=512){
                if (msgRecovered.length > msg.length) {
                    return -1;
                }
                ByteBuffer ret = ByteBuffer.wrap(msgRecovered);
                ret.get(msg, 0, msgRecovered.length);
            }else{
                if (msgRecovered.length < 2) {
                    return -1;
                }
                //remove the padding msg and recover the origin message
                int last = msgRecovered.length - 1;
                //the last 2 byte is for the length of actual data
                len = (msgRecovered[last-1] & 0xFF)*256 + (msgRecovered[last] & 0xFF);
                AppLogger.debug(TAG, "actual len:"+len);
                // For example, trailer bytes 0x01 0x2C give 1*256+44 = 300, so the first 300
                // decrypted bytes are copied to msg and 300 is returned. A length above the
                // decrypted size or the buffer size returns -1.
                if (len > msgRecovered.length || len > msg.length) {
                    return -1;
                }
                byte[] actualMsg = new byte[len];
                ByteBuffer paddingBytes = ByteBuffer.wrap(msgRecovered);
                paddingBytes.get(actualMsg, 0, len);
               
                paddingBytes = ByteBuffer.wrap(actualMsg);
                paddingBytes.get(msg, 0, len);
                AppLogger.debug(TAG,"padding message recovered");
            }
        }
        
        return len;
    }
    
    @Override
    public int read(byte[] msg,int start,int len){
        // Passes straight through with no decryption, and cryptoRead uses this to fetch the raw
        // encrypted bytes.
        return super.read(msg, start, len);
    }
    
    /**
     * Reads at start, decrypts the recLen bytes read there and writes the result back from start.
     */
    public int cryptoRead(byte[] msg,int start,int len){
        int recLen = 0;
        AppLogger.debug(TAG, "crypto mode with read offset");
        // Goes through the plain three-argument read, so neither the crypto-mode flag nor the
        // encryption setting is checked: cryptoRead always decrypts.
        recLen= this.read(msg, start, len);
        if (recLen < 0) {
            return -1;
        }
        byte[] paddingMsg = new byte[recLen];
        // Wrapping with an offset sets the buffer position to start, so get copies msg[start,
        // start+recLen).
        ByteBuffer recovered = ByteBuffer.wrap(msg, start, recLen);
        recovered.get(paddingMsg, 0 ,recLen);
        byte[] msgRecovered = null;
        try {
            msgRecovered = AESUtils.decrypt(paddingMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (msgRecovered == null) {
            return -1;
        }
        // As in read(byte[]), for 512 or more decrypted bytes the returned recLen is the encrypted
        // count. Bounds here are checked against the space left after start.
        if(msgRecovered.length >=512){
            if (msgRecovered.length > msg.length - start) {
                return -1;
            }
            ByteBuffer ret = ByteBuffer.wrap(msgRecovered);
            ret.get(msg, start, msgRecovered.length);
        }else{
            if (msgRecovered.length < 2) {
                return -1;
            }
            int last = msgRecovered.length - 1;
            // recLen is reused and now holds the length from the two-byte trailer, which becomes
            // the return value.
            recLen = (msgRecovered[last-1] & 0xFF)*256 + (msgRecovered[last] & 0xFF);
            if (recLen > msgRecovered.length || recLen > msg.length - start) {
                return -1;
            }
            byte[] actualMsg = new byte[recLen];
            ByteBuffer paddingBytes = ByteBuffer.wrap(msgRecovered);
            paddingBytes.get(actualMsg, 0, recLen);
           
            paddingBytes = ByteBuffer.wrap(actualMsg);
            paddingBytes.get(msg, start, recLen);
            AppLogger.debug(TAG,"padding message recovered,len:" +recLen);
        }
        return recLen;
    }
}
