/*
 * Pads a message length up to a multiple of 32 bytes with bytes that each hold the pad count, and
 * strips such padding.
 */
package com.dorvino.crypto.message;

import java.nio.charset.Charset;
import java.util.Arrays;

class PaddingUtils {
    static Charset charset = Charset.forName("utf-8");
    static int blockSize = 32;

    static byte[] pad(int msgLength) {
        // For non-negative lengths this gives 1–32: 28 gives 4, and 64 gives 32, a whole extra
        // block.
        int padLength = blockSize - (msgLength % blockSize);
        if (padLength == 0) {
            padLength = blockSize;
        }
        char c = paddingChar(padLength);
        String padString = new String();
        for (int i=0; i<padLength; i++) {
            // Values 1–32 encode to one UTF-8 byte each, so the byte count equals padLength.
            padString += c;
        }
        return padString.getBytes(charset);
    }

    static byte[] unpad(byte[] buf) {
        // A last byte outside 1–32 removes nothing; an empty buffer throws here.
        int padChar = buf[buf.length - 1];
        if  (padChar < 1 || padChar > 32) {
            padChar = 0;
        }
        return Arrays.copyOfRange(buf, 0, buf.length-padChar);
    }

    static char paddingChar(int length) {
        int c = length & 0xFF;
        return (char)(byte)c;
    }
}
