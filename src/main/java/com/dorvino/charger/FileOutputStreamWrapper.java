/*
 * Writes to a file descriptor and, when a write throws IOException, calls the USBExceptionHandler
 * registered with setHandlerOnException instead of passing the exception on, so callers of either
 * write overload never see the failure.
 */
package com.dorvino.charger;

import common.util.sortlist.AppLogger;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

// 功  能: 添加了事件回调
public class FileOutputStreamWrapper extends FileOutputStream {
    private static final String TAG = FileOutputStreamWrapper.class.getSimpleName();

    /**
     * Must be set before any write can fail, since both catch blocks call it.
     */
    private USBExceptionHandler handler;

    public FileOutputStreamWrapper(FileDescriptor fd) {
        super(fd);
    }

    @Override
    public void write(byte[] data) {
        AppLogger.debug(TAG, "write without crypto");
        try {
            super.write(data);
        } catch (IOException e) {
            handler.onIOException();
        }
    }

    @Override
    public void write(byte[] data, int start, int length) {
        try {
            super.write(data, start, length);
        } catch (IOException e) {
            handler.onIOException();
        }
    }

    public void setHandlerOnException(USBExceptionHandler handler) {
        this.handler = handler;
    }

}
