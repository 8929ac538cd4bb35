// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Core is its own executor supplier: its callback executor posts to the main thread. */
public class Core {
    private static Core instance;
    private final Executor callbackExecutor = new Handler(Looper.getMainLooper())::post;

    public static synchronized Core getInstance() {
        if (instance == null) {
            instance = new Core();
        }
        return instance;
    }

    public Core getExecutorSupplier() {
        return this;
    }

    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }
}
