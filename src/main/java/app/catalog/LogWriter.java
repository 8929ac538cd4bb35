package app.catalog;

import android.content.Context;

import com.fennotia.javelin3.JavelinFiles;
import com.fennotia.javelin3.JavelinGlobal;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public final class LogWriter
{
    private static Logger
            logger = Logger.getLogger("");
    private static ReentrantLock
            lock = new ReentrantLock();
    private static Condition
            condition = lock.newCondition();

    private static String
            lastMessage = "";

    private static Date
        lastTime = new Date(12345);

    private static SimpleDateFormat
            dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

    /**
     *
     * @return - the path (String) of the current logfile.
     */
    public static String getLogFilePath()
    {
        return JavelinFiles.getHomePath(JavelinGlobal.getInstance().getApplicationContext()) + "/logfile.txt";
    }

    /**
     * Appends the message to the logfile. If the logfile was last modified in another month than the current one,
     * it is renamed to a per-month file first and a new logfile is started.
     * @param message
     */
    public static void appendToLog(final String message)
    {

        Context context = JavelinGlobal.getInstance().getApplicationContext();
        try
        {
            // Taking the lock inside try means a failed lock call would still reach unlock in
            // finally.
            lock.lock();

            String filename = getLogFilePath();
            File file = new File(filename);
            Date now = new Date();
            if (file.exists())
            {
                long modified = file.lastModified();
                Date lastModified = new Date(modified);

                // Only the month is compared, so a file last modified in the same month of an
                // earlier year is not archived.
                if (lastModified.getMonth() != now.getMonth())
                {
                    //archive the previous month's logfile
                    String backupPath = JavelinFiles.getHomePath(context) + "/logfile" + (lastModified.getYear() + 1900) + "_" + (lastModified.getMonth() + 1) + ".txt";
                    file.renameTo(new File(backupPath));
                }
            }
            Writer writer;

            writer = new FileWriter(filename, true);
            try { writer.append(message); } finally { writer.close(); }
            condition.signalAll();

        }
        catch (Exception ex)
        {
        }
        finally
        {
            lock.unlock();
        }
    }


    public static synchronized void logThrottled (String message)
    {
        Date nowTime = new Date();
        long elapsedSeconds = (nowTime.getTime() - lastTime.getTime())/1000;
        // the same message is written at most once every 20 seconds
        if (!((lastMessage.equals(message) && (elapsedSeconds < 20))))
        {
            LogWriter.appendToLog(dateFormat.format(nowTime) + "> " + message + "\r\n");
            lastTime = nowTime;
            lastMessage = message;
        }

    }

}
