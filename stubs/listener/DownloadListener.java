// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package listener;

public interface DownloadListener {
    void onError(DownloadError error);

    void onDownloadComplete();
}
