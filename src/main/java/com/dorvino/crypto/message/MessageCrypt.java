/*
 * Encrypts and decrypts text with AES-CBC using a key decoded from a 43-character Base64 string,
 * and signs or checks messages through SignatureUtils. A plaintext is framed as 16 random
 * characters, a 4-byte big-endian length, the UTF-8 text and the token, then padded to a multiple
 * of 32 bytes before encryption. decryptPayload reverses those steps and rejects a token mismatch.
 * decrypt checks the signature before decrypting; encrypt returns only the Base64 ciphertext, and
 * generateSignature is called separately.
 */
package com.dorvino.crypto.message;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageCrypt {
    static Charset charset = Charset.forName("utf-8");
    String appId;
    String token;
    byte[] aesKey;

    public MessageCrypt(String appId, String encodingAesKey, String token) throws MessageCryptException {
        // 43 Base64 characters plus the appended "=" decode to 32 bytes, a 256-bit AES key; any
        // other length fails with -40004, and null throws.
        if (encodingAesKey.length() != 43) {
            throw new MessageCryptException(-40004);
        }

        this.appId = appId;
        this.token = token;
        aesKey = Base64.decode(encodingAesKey+"=", Base64.DEFAULT);
    }

    /**
     * Big-endian: 300 (0x0000012C) becomes {0x00, 0x00, 0x01, 0x2C}.
     */
    byte[] intToBytes(int length) {
        byte[] lenBs = new byte[4];
        lenBs[3] = (byte)(length & 0xFF);
        lenBs[2] = (byte)(( length >> 8) & 0xFF);
        lenBs[1] = (byte)(( length >> 16) & 0xFF);
        lenBs[0] = (byte)(( length >> 24) & 0xFF);
        return lenBs;
    }

    /**
     * Inverse of intToBytes over the first four bytes: {0x00, 0x00, 0x01, 0x2C} gives 300.
     */
    int bytesToInt(byte[] bytes) {
        int n = 0;
        for (int i=0; i<4; i++) {
            n <<= 8;
            n |= (bytes[i] & 0xFF);
        }
        return n;
    }

    String randomString() {
        Random rand = new SecureRandom();

        // build a random string of length 16
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuffer randomString = new StringBuffer();
        for (int i = 0; i< 16; i++) {
            // Each of the 62 characters is ASCII, so the prefix is always 16 UTF-8 bytes, the
            // offset decryptPayload skips.
            randomString.append( chars.charAt( rand.nextInt(chars.length()) ) );
        }
        return randomString.toString();
    }

    String encryptPayload(String randomString, String plainText) throws MessageCryptException
    {
        ByteList bytesList = new ByteList();

        byte[] bRandom = randomString.getBytes(charset);
        byte[] bText = plainText.getBytes(charset);
        byte[] bLength = intToBytes(bText.length);
        byte[] bToken = token.getBytes(charset);

        bytesList.append(bRandom);
        bytesList.append(bLength);
        bytesList.append(bText);
        bytesList.append(bToken);
        // Pads based on the current size: "hello" with a 3-byte token gives 16+4+5+3 = 28 bytes,
        // plus four bytes of value 4 reaches 32, a whole number of AES blocks.
        bytesList.append(PaddingUtils.pad(bytesList.size()));

        byte[] inbuf = bytesList.toByteArray();

        try {
            Cipher encryptor = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec secret = new SecretKeySpec(aesKey, "AES");
            // The IV is the key's first 16 bytes; decryptPayload must take the same bytes.
            AlgorithmParameterSpec iv = new IvParameterSpec(aesKey, 0, 16);

            encryptor.init(Cipher.ENCRYPT_MODE, secret, iv);

            byte[] cipherText = encryptor.doFinal(inbuf);

            String result = Base64.encodeToString(cipherText,Base64.NO_WRAP);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, including a bad key length, is reported as -40006.
            throw new MessageCryptException(-40006);
        }
    }

    String decryptPayload(String encryptedMessage) throws MessageCryptException
    {
        byte[] decrypted;

        try {
            Cipher encryptor = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec secret = new SecretKeySpec(aesKey, "AES");
            byte[] iv = Arrays.copyOfRange(aesKey, 0, 16);
            AlgorithmParameterSpec iv_spec = new IvParameterSpec(iv);

            encryptor.init(Cipher.DECRYPT_MODE, secret, iv_spec);

            // Invalid Base64 or a ciphertext length not a multiple of 16 ends in -40007.
            decrypted = encryptor.doFinal(Base64.decode(encryptedMessage,Base64.DEFAULT));

        } catch (Exception e) {
            e.printStackTrace();
            throw new MessageCryptException(-40007);
        }

        String retString ="";
        String s_token ="";

        try {
            // After unpad, bytes 0–15 are the random prefix, 16–19 the text length, then the text,
            // then the token.
            byte[] decryptedPlain = PaddingUtils.unpad(decrypted);

            byte[] rand = Arrays.copyOfRange(decryptedPlain, 16, 16+4);
            int recvLength = bytesToInt(rand);

            // A negative or too large length makes a copy throw (from past the end or above to),
            // which is reported as -40008.
            retString = new String(Arrays.copyOfRange(decryptedPlain, 16+4, 16+4+recvLength),charset);
            s_token = new String(Arrays.copyOfRange(decryptedPlain, 16+4+recvLength, decryptedPlain.length),charset);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new MessageCryptException(-40008);
        }


        // verify token checksum
        if (s_token.equals(token) == false) {
            throw new MessageCryptException(-40005);
        }

        return retString;
    };

    // Decrypted incoming message
    public String decrypt (String signature, String timestamp, String nonce, String encryptedMessage) throws MessageCryptException {
        // Signs token, timestamp, nonce and ciphertext; a mismatch fails with -40001 before any
        // decryption.
        String computedSignature = SignatureUtils.computeSignature(token, timestamp, nonce, encryptedMessage);

        if (computedSignature.equals(signature) == false) {
            throw new MessageCryptException(-40001);
        }

        String plainText = decryptPayload(encryptedMessage);

        return plainText;
    }

    // encrypt plain message
    public String encrypt(String plainText, String senderId, String nonce) throws MessageCryptException {
        // A new random prefix per call means the same text normally yields a different ciphertext
        // each time.
        String randomString = randomString();

        return encryptPayload(randomString, plainText);
    };

    public String generateSignature(String encryptedMessage, String timestamp, String nonce) throws MessageCryptException
    {
        // Same four values as decrypt's check in another argument order; computeSignature sorts
        // them, so the results match.
        return SignatureUtils.computeSignature(token,encryptedMessage,timestamp,nonce);
    }
}
