/*
 * Growable byte buffer that collects arrays in append order and flattens them into one byte[];
 * append returns the list so calls chain.
 */
package com.dorvino.crypto.message;

import java.util.ArrayList;

class ByteList {
    ArrayList<Byte> bytes;

    public ByteList()
    {
        bytes = new ArrayList<Byte>();
    }

    /**
     * Returns a new array, so later appends don't change it.
     */
    public byte[] toByteArray() {
        byte[] b = new byte[bytes.size()];
        for (int i=0; i<bytes.size(); i++) {
            b[i] = bytes.get(i).byteValue();
        }
        return b;
    }

    public ByteList append(byte[] input) {
        for (byte b : input) {
            bytes.add(b);
        }
        return this;
    }

    public int size() {
        return bytes.size();
    }
}
