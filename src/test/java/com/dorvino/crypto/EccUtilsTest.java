/*
 * Checks the key agreement with three fresh key pairs. Two sides that each combine their own
 * element 2 with the other side's packed elements 0 and 1 get equal results. A third key gives a
 * different first element.
 */
package com.dorvino.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EccUtilsTest {

    /** x then y, 24 big-endian bytes each, as the phone and the device exchange them. */
    private static byte[] publicKey(BigInteger[] keys) {
        // Leading bytes that are not written stay zero, so each coordinate is right-aligned in its
        // 24 bytes.
        ByteBuffer key = ByteBuffer.allocate(48);
        for (int i = 0; i < 2; i++) {
            byte[] raw = keys[i].toByteArray();
            // toByteArray may add a sign byte, giving 25 bytes, or be shorter. For example, a
            // 20-byte value is written at offset 4 of its half.
            int n = Math.min(raw.length, 24);
            key.position(24 * i + 24 - n);
            key.put(raw, raw.length - n, n);
        }
        return key.array();
    }

    @Test
    public void bothSidesOfTheKeyAgreementGetTheSameSecret() {
        BigInteger[] phone = EccUtils.generateKeyPair();
        BigInteger[] device = EccUtils.generateKeyPair();
        BigInteger[] other = EccUtils.generateKeyPair();

        BigInteger[] phoneSecret = EccUtils.computeSharedSecret(publicKey(device), phone[2]);
        assertArrayEquals(phoneSecret, EccUtils.computeSharedSecret(publicKey(phone), device[2]));
        assertNotEquals(phoneSecret[0], EccUtils.computeSharedSecret(publicKey(other), phone[2])[0]);
    }
}
