/*
 * Holds a status text together with a total byte count and a file count.
 */
package com.dorvino.neptu.filemodel;

public class TransferStats {
    public String status;

    public long bytesTotal;

    public int fileCount;
}
