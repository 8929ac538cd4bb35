// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package listener;

public class DownloadError {
    private final String message;

    public DownloadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
