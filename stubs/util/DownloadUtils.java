// Part of the small replacement for the download library (com.downloader, core, internal, listener, util):
// only what download.DownloadRequest and DownloadActivity call.
package util;

import java.io.File;

public class DownloadUtils {

    /** The same url, folder and name give the same id. */
    public static int getUniqueId(String url, String dirPath, String fileName) {
        return (url + File.separator + dirPath + File.separator + fileName).hashCode();
    }

    /** The file being downloaded until it is complete and renamed to dirPath/fileName. */
    public static String getTempPath(String dirPath, String fileName) {
        return dirPath + File.separator + fileName + ".temp";
    }

    public static void deleteTempFile(String path, int downloadId) {
        new File(path).delete();
    }
}
