/*
 * Appends pad(length) to a message, then checks the total length, the last byte, and that unpad
 * returns the message.
 */
package com.dorvino.crypto.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class PaddingUtilsTest {

    private static byte[] padded(byte[] msg) {
        byte[] pad = PaddingUtils.pad(msg.length);
        byte[] all = Arrays.copyOf(msg, msg.length + pad.length);
        System.arraycopy(pad, 0, all, msg.length, pad.length);
        return all;
    }

    @Test
    public void padFillsToTheBlockAndUnpadTakesItOff() {
        byte[] msg = "backup".getBytes(PaddingUtils.charset);
        byte[] all = padded(msg);
        // Six bytes pad to 32, which takes 26 padding bytes, and the last byte holds that count,
        // 26.
        assertEquals(32, all.length);
        assertEquals(26, all[all.length - 1]);
        assertArrayEquals(msg, PaddingUtils.unpad(all));
    }

    @Test
    public void aFullBlockGetsAWholeBlockOfPadding() {
        byte[] msg = new byte[32];
        Arrays.fill(msg, (byte) 'x');
        byte[] all = padded(msg);
        // A message that is already a multiple of 32 still gets 32 padding bytes, so unpad has a
        // count to read.
        assertEquals(64, all.length);
        assertArrayEquals(msg, PaddingUtils.unpad(all));
    }
}
