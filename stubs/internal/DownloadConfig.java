// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package internal;

/** The defaults a request takes when its builder sets none. */
public class DownloadConfig {
    private static final DownloadConfig instance = new DownloadConfig();

    public static DownloadConfig getInstance() {
        return instance;
    }

    public int getReadTimeout() {
        return 20000;
    }

    public int getConnectTimeout() {
        return 20000;
    }

    public String getUserAgent() {
        return "Javelin3";
    }
}
