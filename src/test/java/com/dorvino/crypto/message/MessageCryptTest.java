/*
 * Round-trips a message: encrypting it, signing the result and decrypting with that signature and
 * the same strings gives back the text. A second instance that differs only in its token signs the
 * same input differently.
 */
package com.dorvino.crypto.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCryptTest {

    /**
     * A fixed 43-character key shared by both instances.
     */
    private static final String KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";

    @Test
    public void aMessageSignedWithTheTokenDecryptsAndTheSignatureNeedsTheToken() throws Exception {
        MessageCrypt crypt = new MessageCrypt("app1", KEY, "token-a");
        String sealed = crypt.encrypt("backup done", "phone", "n1");
        String signature = crypt.generateSignature(sealed, "1700000000", "n1");
        assertEquals("backup done", crypt.decrypt(signature, "1700000000", "n1", sealed));
        assertNotEquals(signature,
                new MessageCrypt("app1", KEY, "token-b").generateSignature(sealed, "1700000000", "n1"));
    }
}
