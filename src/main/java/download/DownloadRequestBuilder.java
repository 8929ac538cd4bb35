/*
 * Holds the settings for a DownloadRequest. The constructor sets only url, directory and file
 * name, and priority starts as MEDIUM. Timeouts stay 0, and headers, tag and user agent stay null,
 * unless assigned from within the package. build passes the builder itself to DownloadRequest,
 * which copies its fields and substitutes defaults for zero timeouts.
 */
package download;

import com.downloader.Priority;

import java.util.HashMap;
import java.util.List;

public class DownloadRequestBuilder {
    int connectTimeout;
    int readTimeout;
    Object tag;
    Priority priority = Priority.MEDIUM;
    HashMap<String, List<String>> headers;
    String userAgent;
    String dirPath;
    String fileName;
    String url;

    public DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest build() {
        return new DownloadRequest(this);
    }
}
