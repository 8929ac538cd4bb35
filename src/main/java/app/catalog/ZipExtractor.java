/*
 * Unpacks a zip archive into a destination folder, writing each file entry to destDir followed by
 * its entry name. Names containing _MACOSX are skipped, the first ".catdir" folder suffix in a
 * path is dropped, and any path that does not resolve inside the destination is skipped. The
 * constructor creates the destination folder up front; extract then reads the archive once and
 * stops at the first exception.
 */
package app.catalog;

import android.util.Log;

import com.fennotia.javelin3.JavelinFiles;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
    private String zipPath;
    /**
     * Joined to entry names by plain concatenation, so without a trailing separator "/data/out"
     * plus "a.txt" gives "/data/outa.txt", which the inside check then rejects.
     */
    private String destDir;

    public ZipExtractor(String zipPath, String destDir)
    {
        this.zipPath = zipPath;
        this.destDir = destDir;

        // An empty relative path creates destDir itself, with any .catdir suffix removed.
        createDirectory("");
    }

    private void createDirectory(String dirPath)
    {
        if (dirPath.contains("_MACOSX"))
            return;

        String fullPath = removeCatdir(destDir + dirPath);
        if (!isInsideDestDir(fullPath))
            return;
        File f = new File(fullPath);
        if (!f.isDirectory())
            f.mkdirs();
    }

    /**
     * Removes the first ".catdir" suffix from a folder name, keeping the following slash.
     */
    private String removeCatdir(String path)
    {
        String catdirSequence = ".catdir/";
        int pos = path.indexOf(catdirSequence);
        if (pos == -1)
            return path;
        // e.g. "/out/Book.catdir/p1.png" becomes "/out/Book/p1.png"; keeping the slash is why the
        // cut is one character shorter than the sequence.
        return path.substring(0, pos) + path.substring(pos + catdirSequence.length() - 1);
    }

    /**
     * Checks that a path resolves to the destination folder or a location below it.
     */
    private boolean isInsideDestDir(String path)
    {
        try
        {
            // Both sides are canonicalized, so ".", ".." and symbolic links are resolved before
            // comparing, e.g. "/out/../etc/x" becomes "/etc/x" and is rejected.
            String base = new File(removeCatdir(destDir)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Requiring a separator after the base stops a sibling such as /outside from matching
            // a base of /out.
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Returns false when an error stopped the extraction.
     */
    public boolean extract()
    {
        ZipInputStream in = null;
        try
        {
            FileInputStream fis = new FileInputStream(zipPath);
            BufferedInputStream bis = new BufferedInputStream(fis);
            in = new ZipInputStream(bis);

            // Entry data is copied through this buffer into memory, so each file is held whole in
            // memory before it is written.
            byte[] buffer = new byte[1024000];
            ZipEntry ze = null;
            while ((ze = in.getNextEntry()) != null)
            {
                if (ze.getName().contains("_MACOSX"))
                    continue;

                if (ze.isDirectory())
                {
                	createDirectory(ze.getName());
                    continue;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ret = -1;
                // read returns -1 at the end of the current entry, not at the end of the archive,
                // so this loop copies exactly one entry.
                while ((ret = in.read(buffer)) != -1)
                       baos.write(buffer, 0, ret);
                byte[] bytes = baos.toByteArray();

                String fullPath = destDir + ze.getName();
                fullPath = removeCatdir(fullPath);
                if (!isInsideDestDir(fullPath))
                    continue;
                String parentPath = JavelinFiles.getParentPath(fullPath);
                // mkdirs creates every missing level, so no directory entries are needed.
                if (!JavelinFiles.fileExists(parentPath))
                {
                    File parent = new File(parentPath);
                    parent.mkdirs();
                }

                // A file already at this path is overwritten.
                FileOutputStream fos = new FileOutputStream(fullPath);
                try { fos.write(bytes); } finally { fos.close(); }
            }
            return true;
        }
        catch (Exception ex)
        {
            // Any exception stops the remaining entries; it is logged and reported as false.
            Log.d("ZZZ", "ex: " + ex.getLocalizedMessage());
            return false;
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (Exception ex) { }
            }
        }
    }
}
