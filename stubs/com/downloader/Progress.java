// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package com.downloader;

/** Bytes received so far and the full length (-1 when the server does not say). */
public class Progress {
    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
