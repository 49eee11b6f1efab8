/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding, using a key held in
 * static state and a fixed 16-byte IV for both directions. setShareSecrete must run before encrypt
 * or decrypt, since both pass the stored key to the private helpers. testAES instead runs a round
 * trip with a local key. Each helper builds a new Cipher per call, so no cipher state carries over
 * between calls.
 */
package com.dorvino.crypto;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    /**
     * Both helpers use this same IV, which a round trip needs to restore the input.
     */
    private static byte[] iv = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
            0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F};

    /**
     * Null until setShareSecrete runs, and then reused by every encrypt and decrypt call.
     */
    private static byte[] shareSecret;

    public static void testAES() throws Exception {
        byte[] shared = new byte[]{
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        byte[] msg = new byte[]{
                (byte)0x61,
                (byte)0x68,
                (byte)0x65,
                (byte)0x6c,
                (byte)0x6c,
                (byte)0x6f,
                (byte)0x20,
                (byte)0x65,
                (byte)0x76,
                (byte)0x65,
                (byte)0x72,
                (byte)0x79,
                (byte)0x6f,
                (byte)0x6e,
                (byte)0x65,
                (byte)0x21
        };
        // With NoPadding, the 16-byte msg is exactly one AES block, so doFinal accepts it; the
        // 24-byte key gives a 192-bit AES key.
        byte[] encry = aesEncrypt(shared, msg);

        byte[] decry = aesDecrypt(shared, encry);

        AppLogger.debug("AESUtils", "解密后：" + new String(decry));

    }

    public static byte[] encrypt(byte[] msg) throws Exception {
        AppLogger.debug("AESUtils", "msg before encry,size:" + msg.length);
        byte[] encry = aesEncrypt(shareSecret,msg);
        AppLogger.debug("AESUtils", "msg after encry, size:" + encry.length+",data:"+ CommonUtils.bytesToHex(encry));
        return encry;
    }

    private static byte[] aesEncrypt(byte[] key, byte[] msg) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // NoPadding makes doFinal throw unless the input length is a multiple of 16 bytes; the
        // output is the same length as the input.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec IvParameters = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameters);
        byte[] encry = cipher.doFinal(msg);
        return encry;
    }

    public static byte[] decrypt(byte[] msg) throws Exception {
        AppLogger.debug("AESUtils", "msg before decry, len:" + msg.length+",data:"+ CommonUtils.bytesToHex(msg));
        byte[] decry = aesDecrypt(shareSecret,msg);
        AppLogger.debug("AESUtils", "msg after decry, len:" + decry.length);
        return decry;
    }

    private static byte[] aesDecrypt(byte[] key, byte[] msg) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec IvParameters = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameters);
        byte[] decry = cipher.doFinal(msg);
        return decry;
    }

    /**
     * Copies the bytes into a new array, so later changes to the caller's array don't alter the
     * stored key. The key must be 16, 24 or 32 bytes, or cipher init in the helpers throws. A null
     * argument throws at shared.length.
     */
    public static void setShareSecrete(byte[] shared) {
        shareSecret = new byte[shared.length];
        ByteBuffer.wrap(shared).get(shareSecret,0,shared.length);
    }
}
