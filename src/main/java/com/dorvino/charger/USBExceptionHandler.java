/*
 * Callback through which FileOutputStreamWrapper reports a failed write.
 */
package com.dorvino.charger;

public interface USBExceptionHandler {
    void onIOException();
}
