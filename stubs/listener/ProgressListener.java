// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package listener;

import com.downloader.Progress;

public interface ProgressListener {
    void onProgress(Progress progress);
}
