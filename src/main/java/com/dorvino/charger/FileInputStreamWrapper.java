/*
 * Turns a read IOException into a -1 return, after zeroing the target range of the buffer and
 * notifying a USBExceptionHandler.
 */
package com.dorvino.charger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileInputStreamWrapper extends FileInputStream{
    public FileInputStreamWrapper(FileDescriptor fd) {
        super(fd);
    }
	
    @Override
	public int read(byte[] msg) {
		try{
			return super.read(msg);
		}catch(IOException e){
		    Arrays.fill(msg, 0, msg.length, (byte) 0);
			handler.onIOException();
		}
		return -1;
	}

	@Override
	public int read(byte[] msg,int offset,int len){
		try{
			return super.read(msg, offset, len);
		}catch(IOException e){
		    Arrays.fill(msg, offset, offset + len, (byte) 0);
			handler.onIOException();
		}
		return -1;
	}
	
	/**
	 * Must be set before any read fails, because both catch blocks call it without a null check.
	 */
	private USBExceptionHandler handler;
	public void setHandlerOnException(USBExceptionHandler myhandler){
	    this.handler = myhandler;
	}
}
