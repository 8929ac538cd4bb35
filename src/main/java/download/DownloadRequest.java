/*
 * Describes one file download and relays its lifecycle events to listeners. A builder supplies the
 * URL, target path, headers, priority and timeouts; enqueue derives an id and adds the request to
 * the shared RequestQueue. Callers set status, future, total bytes and start time, and call the
 * deliver methods, which post listener callbacks to Core's callback executor. Completion or error
 * clears every listener reference and removes the request from the queue. cancel marks the request
 * CANCELLED so that later deliveries are ignored.
 */
package download;

import com.downloader.Priority;
import com.downloader.Status;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import core.Core;
import internal.DownloadConfig;
import internal.RequestQueue;
import listener.CancelListener;
import listener.DownloadError;
import listener.DownloadListener;
import listener.PauseListener;
import listener.ProgressListener;
import listener.StartListener;
import util.DownloadUtils;

public class DownloadRequest {

    private int sequence;
    private Priority priority;
    private String dirPath;
    private String fileName;
    private String url;
    private Object tag;
    /**
     * callback receives completion and errors; the progress listener is not called in this class
     * and is only handed out through getListener.
     */
    private DownloadListener callback;
    private ProgressListener listener;

    private HashMap<String, List<String>> headers;
    private Future future;
    private Status status;
    private int downloadId;
    private long totalBytes;
    private long startTime;
    private int readTimeout;
    private int connectTimeout;
    private String userAgent;

    private PauseListener pauseListener;
    private CancelListener cancelListener;
    private StartListener startListener;


    DownloadRequest(DownloadRequestBuilder builder) {
        this.url = builder.url;
        this.dirPath = builder.dirPath;
        this.fileName = builder.fileName;
        this.headers = builder.headers;
        this.priority = builder.priority;
        this.tag = builder.tag;
        // A timeout of 0 means unset and is replaced by the DownloadConfig value. Any other value,
        // negative included, is kept as given.
        this.connectTimeout = builder.connectTimeout == 0 ? defaultConnectTimeout() : builder.connectTimeout;
        this.readTimeout = builder.readTimeout == 0 ? defaultReadTimeout() : builder.readTimeout;
        this.userAgent = builder.userAgent;
    }

    /**
     * The null check runs on the executor, so a listener cleared by finish before the task runs is
     * simply skipped.
     */
    private void notifyCancelled() {
        Core.getInstance().getExecutorSupplier().getCallbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
    }

    /**
     * Callbacks posted after this point find null references and do nothing.
     */
    private void clearRefs() {
        listener = null;
        callback = null;
        pauseListener = null;
        startListener = null;
        cancelListener = null;
    }

    /**
     * This is called inside the posted callbacks after the user callback has run, so that callback
     * still sees its listeners.
     */
    private void finish() {
        clearRefs();
        RequestQueue.getInstance().finish(this);
    }

    private int defaultReadTimeout() {
        return DownloadConfig.getInstance().getReadTimeout();
    }

    private int defaultConnectTimeout() {
        return DownloadConfig.getInstance().getConnectTimeout();
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        // Resolved lazily and cached: the first call without a builder-supplied agent stores the
        // DownloadConfig default in the field.
        if (userAgent == null) {
            userAgent = DownloadConfig.getInstance().getUserAgent();
        }
        return userAgent;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    public DownloadRequest withCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public DownloadRequest withStartListener(StartListener startListener) {
        this.startListener = startListener;
        return this;
    }

    public DownloadRequest withListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequest withPauseListener(PauseListener pauseListener) {
        this.pauseListener = pauseListener;
        return this;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int enqueue(DownloadListener callback) {
        this.callback = callback;
        // The id depends only on url, dirPath and fileName, so two requests for the same target
        // get the same id. Changing the URL with setUrl afterwards does not change the id.
        downloadId = DownloadUtils.getUniqueId(url, dirPath, fileName);
        RequestQueue.getInstance().addRequest(this);
        return downloadId;
    }

    /**
     * Status is set to CANCELLED first so that later deliverError, deliverStart, deliverPause
     * and deliverComplete calls are ignored. A null future means no work was scheduled, but the
     * cancel listener still fires.
     */
    public void cancel() {
        status = Status.CANCELLED;
        if (future != null) {
            // Passing true allows the thread running the download to be interrupted.
            future.cancel(true);
        }
        // There is no status check first, so the cancel listener is posted even when the request
        // has already completed or failed, unless finish has already cleared it.
        notifyCancelled();
        // If enqueue was never called, downloadId is still 0 here.
        DownloadUtils.deleteTempFile(DownloadUtils.getTempPath(dirPath, fileName), downloadId);
    }

    public void deliverError(final DownloadError error) {
        // FAILED is set at once on the calling thread, while onError and finish run later on the
        // callback executor.
        if (status != Status.CANCELLED) {
            setStatus(Status.FAILED);
            Core.getInstance().getExecutorSupplier().getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(error);
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Start and pause leave status unchanged; only error and complete move it to a final value.
     */
    public void deliverStart() {
        if (status != Status.CANCELLED) {
            Core.getInstance().getExecutorSupplier().getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (startListener != null) {
                        startListener.onStart();
                    }
                }
            });
        }
    }

    public void deliverPause() {
        if (status != Status.CANCELLED) {
            Core.getInstance().getExecutorSupplier().getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (pauseListener != null) {
                        pauseListener.onPause();
                    }
                }
            });
        }
    }

    public void deliverComplete() {
        if (status != Status.CANCELLED) {
            // Status is COMPLETED rather than CANCELLED, so later deliver calls still post work.
            // Once finish has run, however, they find no listeners.
            setStatus(Status.COMPLETED);
            Core.getInstance().getExecutorSupplier().getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onDownloadComplete();
                    }
                    finish();
                }
            });
        }
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getDirPath() {
        return dirPath;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getFileName() {
        return fileName;
    }

    public HashMap<String, List<String>> getHeaders() {
        return headers;
    }

    public ProgressListener getListener() {
        return listener;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSequenceValue() {
        return sequence;
    }

    public Status getStatus() {
        return status;
    }
}
