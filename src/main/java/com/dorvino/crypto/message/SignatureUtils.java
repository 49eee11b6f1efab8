/*
 * Computes SHA-1 over four strings joined after lexicographic sorting and returns lowercase hex.
 * Sorting makes the result independent of argument order, and failures are reported as -40003.
 */
package com.dorvino.crypto.message;

import java.security.MessageDigest;
import java.util.Arrays;

class SignatureUtils {
    public static String computeSignature(
            String text_0,
            String text_1,
            String text_2,
            String text_3) throws MessageCryptException {

        try {
            // A null element makes the sort throw, which ends in -40003.
            String[] array = new String[] { text_0, text_1, text_2, text_3 };
            StringBuffer sb = new StringBuffer();

            //排序
            Arrays.sort(array);

            for (int i = 0; i < 4; i++) {
                sb.append(array[i]);
            }

            String str = sb.toString();
            //SHA1签名生成
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            // getBytes() uses the platform default charset, so non-ASCII text hashes according to
            // that default.
            md.update(str.getBytes());

            byte[] digest = md.digest();
            StringBuffer hexstr = new StringBuffer();
            String shaHex = "";

            for (int i = 0; i < digest.length; i++) {
                shaHex = Integer.toHexString(digest[i] & 0xFF);
                // Pads a single hex digit: 0x0A gives "a", written as "0a", so the 20-byte digest
                // yields 40 characters.
                if (shaHex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(shaHex);
            }

            return hexstr.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new MessageCryptException(-40003);
        }
    }
}
