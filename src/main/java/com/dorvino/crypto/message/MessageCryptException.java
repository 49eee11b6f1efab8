package com.dorvino.crypto.message;

/**
 * A failed step of MessageCrypt or SignatureUtils, identified by its error code.
 */
public class MessageCryptException extends Exception {

    public MessageCryptException(int code) {
        super("message crypt error " + code);
    }
}
