/*
 * Keeps an identifier of the form JAV plus a random UUID in a javelin.id file under the app home
 * path. Two hashes guard it. One is kept in default SharedPreferences under the key
 * JavelinFiles.names() and is built from the ID with manufacturer and model. The other is kept in
 * a private app file named by JavelinFiles.namey() and is built from the ID with product and
 * board. The constructor accepts the stored ID only if both recomputed hashes match, checking the
 * preference hash first. Otherwise, or when the ID file cannot be read, generateId writes a fresh
 * ID and both hashes, and getId hands out the result.
 */
package app.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennotia.javelin3.JavelinFiles;
import com.fennotia.javelin3.JavelinGlobal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

public class DeviceIdManager
{
    private final String
            logTag = "JID";
    private final boolean
            hashEnabled = false;

    private String
            javelinId = "";

    private final String
            idFileName = "ID.txt";

    /**
     * All the work happens here, so a new instance has read or created the ID before getId is
     * called. Each failure path ends in generateId, which overwrites the ID file and both hashes.
     */
    public DeviceIdManager(Context context)
    {
        String
                retreivedFile = "",
                retreivedHash = "",
                retreivedFileHash = "",
                computedHash = "";

        retreivedFile = readIdFile(context);

        // readIdFile returns null only when the file could not be opened or read. An empty file
        // gives an empty string, which still goes through both hash checks.
        if (retreivedFile != null)
        {
            retreivedHash = readIntHashFile(context);
            retreivedFileHash = readPrefHash(context);
            log("ID.txt", "JavelinID:   " + retreivedFile);

            // Because the hash mixes in build fields, an ID file moved to a device with a
            // different manufacturer or model fails this check and is replaced.
            computedHash = JavelinGlobal.hash(buildPrefSource(retreivedFile));
            log("ID.txt", "calcPref:   " + computedHash);
            log("ID.txt", "storedPref: " + retreivedFileHash);
            if (retreivedFileHash.equals(computedHash))
            {
                computedHash = JavelinGlobal.hash(buildIntSource(retreivedFile));
                log("ID.txt", "calcInt:   " + computedHash);
                log("ID.txt", "storedInt: " + retreivedHash);
                if (retreivedHash.equals(computedHash))
                {
                    javelinId = retreivedFile;
                }
                else
                {
                    log("ID.txt", "ERROR: wrong int hash");
                    generateId(context);
                }
            }
            else
            {
                log("ID.txt", "ERROR: Wrong pref hash");
                generateId(context);
            }

        }
        else
        {
            generateId(context);
        }
    }

    /**
     * javelinId is set whatever the three writes return. A write that did not persist only shows
     * up at the next construction, whose checks then generate another ID.
     */
    private void generateId (Context context)
    {
        String
                id = "JAV" + UUID.randomUUID().toString();
        writeIdFile(context, id);
        writeIntHashFile(context, id);
        writePrefHash(context, id);

        javelinId = id;
        log("ID.txt", "New ID: " + javelinId);

    }

    /**
     * Repeats the ID and manufacturer-plus-model twice around a 0000 separator. For ID JAVabc,
     * manufacturer M and model D, the source is JAVabc__MD0000JAVabc__MD. The constructor and
     * writePrefHash must build the same string, or every stored ID fails the check.
     */
    private String buildPrefSource(String id)
    {
        String src = "";
        src+=id;
        src+="__";
        src+=Build.MANUFACTURER + Build.MODEL;
        src+="0000";
        src+=id;
        src+="__";
        src+=Build.MANUFACTURER + Build.MODEL;
        return src;
    }

    /**
     * Same shape as buildPrefSource, but with product plus board and a +++++ separator. For
     * product P and board B this gives JAVabc__PB+++++JAVabc__PB.
     */
    private String buildIntSource(String id)
    {
        String src = "";
        src+=id;
        src+="__";
        src+=Build.PRODUCT + Build.BOARD;
        src+="+++++";
        src+=id;
        src+="__";
        src+=Build.PRODUCT + Build.BOARD;
        return src;
    }

    private String readIdFile (Context context)
    {
        String
            id = null;
        try
        {

            File file = new File(JavelinFiles.getHomePath(context) + "/javelin.id");

            FileInputStream fin = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fin);
            BufferedReader buffreader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are joined without separators, so any line breaks in the file are dropped from
            // the returned ID.
            while ((line = buffreader.readLine()) != null)
            {
                sb.append(line);
            }
            fin.close();
            id = sb.toString();
            buffreader.close();
        }
        catch (FileNotFoundException e)
        {
            Log.d(logTag, e.getMessage());
            log("ID.txt", e.getMessage());
        }
        catch (IOException e)
        {
            Log.d(logTag, e.getMessage());
            log("ID.txt", e.getMessage());
        }

        return id;
    }

    private String readIntHashFile (Context context)
    {
        String
                result = "";
        try
        {
            // Any failure, including a missing file, yields an empty string rather than null, so
            // the constructor's equals call never sees null.
            FileInputStream fin = context.openFileInput(JavelinFiles.namey());
            InputStreamReader isr = new InputStreamReader(fin);
            BufferedReader buffreader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = buffreader.readLine()) != null)
            {
                sb.append(line);
            }
            buffreader.close();
            result = sb.toString();
        }
        catch(Exception ex)
        {
            result = "";
        }

        return result;
    }

    private String readPrefHash (Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key returns the empty default, again keeping null out of the constructor's
        // comparison.
        String providedHash = prefs.getString(JavelinFiles.names(), "");
        return providedHash;
    }

    private boolean writeIdFile (Context context, String id)
    {
        boolean
                retval = true;
        try
        {
            File file = new File(JavelinFiles.getHomePath(context) + "/javelin.id");
            // An existing file is deleted, and the stream below opens without append, so the file
            // ends up holding exactly the new ID bytes.
            if (!file.exists())
            {
                file.createNewFile();
            }
            else
            {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(id.getBytes());
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            retval = false;
            Log.d(logTag, e.getMessage());
            log("ID.txt", e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            retval = false;
            Log.d(logTag, e.getMessage());
            log("ID.txt", e.getLocalizedMessage());
        }
        return retval;
    }


    private boolean writeIntHashFile (Context context, String id)
    {
        boolean
                retval = true;
        try
        {
            String computedHash = JavelinGlobal.hash(buildIntSource(id));
            FileOutputStream fos = context.openFileOutput(JavelinFiles.namey(), context.MODE_PRIVATE);
            fos.write(computedHash.getBytes());
            fos.close();
        }
        catch (Exception ex)
        {
            retval = false;
        }
        return retval;
    }

    private boolean writePrefHash (Context context, String id)
    {
        boolean
                retval = true;
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String computedHash = JavelinGlobal.hash(buildPrefSource(id));
            editor.putString(JavelinFiles.names(), computedHash);
            // commit writes synchronously, so the hash is stored before generateId returns.
            editor.commit();
        }
        catch (Exception ex)
        {
            retval = false;
        }
        return retval;
    }

    private void log(String filename, String message)
    {
    }

    public String getId (Context context)
    {
        String
            retval = "";

        // If the ID is empty, a new one is generated and persisted during this call.
        if (javelinId.length() > 0)
        {
            retval = javelinId;
        }
        else
        {
            generateId(context);
            retval = javelinId;
        }
        return retval;
    }

}
