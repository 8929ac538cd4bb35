// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package internal;

import com.downloader.Progress;
import com.downloader.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import core.Core;
import download.DownloadRequest;
import listener.DownloadError;
import listener.ProgressListener;
import util.DownloadUtils;

/**
 * Runs each request on its own background thread: it downloads into the temp file, reports progress,
 * renames the temp file to the request's file and delivers the end. Requests are found by id to cancel;
 * the map is used on the main thread only (enqueue, cancel, and finish from the callbacks).
 */
public class RequestQueue {
    private static final RequestQueue instance = new RequestQueue();
    private final Map<Integer, DownloadRequest> requests = new HashMap<>();

    public static RequestQueue getInstance() {
        return instance;
    }

    public void addRequest(DownloadRequest request) {
        requests.put(request.getDownloadId(), request);
        new Thread(() -> download(request)).start();
    }

    public void finish(DownloadRequest request) {
        requests.remove(request.getDownloadId());
    }

    public void cancel(int downloadId) {
        DownloadRequest request = requests.remove(downloadId);
        if (request != null) {
            request.cancel();
        }
    }

    private void download(DownloadRequest request) {
        String tempPath = DownloadUtils.getTempPath(request.getDirPath(), request.getFileName());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            connection.setRequestProperty("User-Agent", request.getUserAgent());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempPath)) {
                long totalBytes = connection.getContentLengthLong();
                long currentBytes = 0;
                request.deliverStart();
                byte[] buffer = new byte[8192];
                int count;
                while (request.getStatus() != Status.CANCELLED && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    currentBytes += count;
                    Progress progress = new Progress(currentBytes, totalBytes);
                    Core.getInstance().getExecutorSupplier().getCallbackExecutor().execute(() -> {
                        ProgressListener listener = request.getListener();
                        if (listener != null) {
                            listener.onProgress(progress);
                        }
                    });
                }
            }
            if (request.getStatus() == Status.CANCELLED) {
                DownloadUtils.deleteTempFile(tempPath, request.getDownloadId());
                return;
            }
            if (!new File(tempPath).renameTo(new File(request.getDirPath(), request.getFileName()))) {
                throw new IOException("Cannot rename " + tempPath);
            }
            request.deliverComplete();
        } catch (IOException e) {
            request.deliverError(new DownloadError(e.toString()));
        }
    }
}
