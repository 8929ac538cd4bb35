/*
 * Stores per-document counters as a TreeMap from document ID to DocumentCounters. The map is
 * serialized with Java object streams and passed through ChunkCodec.crypt with the key from
 * JavelinGlobal.getDatabaseKey. Each public call loads the whole map, then reads or changes one
 * entry; calls that change it write the whole map back. Saving writes the same encrypted bytes to
 * the named file and to dbbackup.bin, and stores a hash of the map's contents in the private file
 * DB_hash_codex. Loading decrypts the main file and checks that hash. On a missing file, read
 * error, decode error or hash mismatch it falls back to the backup, and from there to an empty
 * map.
 */
package app.catalog;

import android.content.Context;

import com.fennotia.javelin3.ChunkCodec;
import com.fennotia.javelin3.DocumentCounters;
import com.fennotia.javelin3.JavelinFiles;
import com.fennotia.javelin3.JavelinGlobal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DocumentDatabase
{
    /**
     * The hash is written after the main file and before the backup. Since both files get
     * identical bytes, the single hash in DB_hash_codex covers both. Any exception, including one
     * from the backup write, makes the result false, but writes that already finished stay in
     * place.
     */
    private static boolean saveDatabase(Context context, TreeMap<Long, DocumentCounters> db, String dbname)
    {
        boolean
                retval = true;

        String
                path = JavelinFiles.getHomePath(context) + "/"+dbname;
        try
        {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(db);
            oos.flush();
            baos.flush();

            // Loading passes the file bytes through this same crypt call and key to get back the
            // serialized form.
            byte [] encrypted = ChunkCodec.crypt(baos.toByteArray(), JavelinGlobal.getDatabaseKey(context));
            oos.close();

            JavelinFiles.writeBytes(encrypted, path);
            saveHash(context, db);

            //Create a backup in a single file
            String backupPath = JavelinFiles.getHomePath(context) + "/dbbackup.bin";
            JavelinFiles.writeBytes(encrypted, backupPath);
        }
        catch(Exception ex)
        {
            retval = false;
            log("DBLog.txt", "ERROR while saving document DB!");
            log("DBLog.txt", ex.toString());
        }
        return retval;
    }


    /**
     * Decodes dbbackup.bin the same way loadDatabase decodes the main file. A missing, unreadable,
     * undecodable or mismatching backup yields an empty map, so this never returns null. A backup
     * that passes the hash check is copied over the main file, so the next load reads it directly.
     */
    private static TreeMap<Long, DocumentCounters> loadBackupDatabase(Context context, String dbname)
    {
        String
                logMessage = "";

        String backupPath = JavelinFiles.getHomePath(context) + "/dbbackup.bin";

        TreeMap<Long, DocumentCounters>
                b = null;
        SimpleDateFormat
                formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date
                currentDate = new Date();

        logMessage+=("Loading BACKUP DocumentDB from file:" + backupPath + "\n");

        if (!JavelinFiles.fileExists(backupPath))
        {
            logMessage+=("DocumentDB doesn't exist!\n");
            b = new TreeMap<Long, DocumentCounters>();
            log("DBLog.txt", logMessage);
        }
        else
        {
            log("DBLog.txt", logMessage);
            log("DBLog.txt", "BACKUP DocumentDB successfully loaded");

            logMessage = "";
            StringBuilder errorOut = new StringBuilder();
            byte [] file = JavelinFiles.readWholeFile(backupPath, errorOut);
            if (file != null)
            {
                byte [] decrypted = ChunkCodec.crypt(file, JavelinGlobal.getDatabaseKey(context));
                ByteArrayInputStream input = null;
                ObjectInputStream
                        objectIS = null;
                try
                {
                    input = new ByteArrayInputStream(decrypted);
                    objectIS = new ObjectInputStream(input);

                    b = (TreeMap<Long, DocumentCounters>) objectIS.readObject();

                    try
                    {
                        objectIS.close();
                    }
                    catch(Exception ex)
                    {

                    }

                    boolean
                            hashOK = true;

                    // readStoredHash returns the device ID when DB_hash_codex cannot be read. A
                    // stored value equal to the device ID is therefore accepted by the second
                    // comparison below even when the content hash differs.
                    String hashFromFile = readStoredHash (context);
                    String hashFromDB = computeHash(b);
                    log("DBLog.txt", "Hash From File: " + hashFromFile);
                    log("DBLog.txt", "Hash From DB  : " + hashFromDB);
                    if (!hashFromFile.equals(hashFromDB))
                    {
                        log("DBLog.txt", "Hashes don't match");
                        log("DBLog.txt", "Using deviceID: " + JavelinGlobal.getDeviceId(context));
                        if (!hashFromFile.equals(JavelinGlobal.getDeviceId(context)))
                        {
                            log("DBLog.txt", "Still mismatch");
                            log("DBLog.txt", "");
                            hashOK = false;
                            // On a mismatch the backup's contents are discarded and an empty map
                            // is returned. Neither file is overwritten in this case.
                            b = new TreeMap<Long, DocumentCounters>();
                        }
                    }
                    if (hashOK)
                    {
                        // The backup is valid, so it replaces the main database file.
                        String path = JavelinFiles.getHomePath(context) + "/"+dbname;
                        log("DBLog.txt", "Hashes OK! Will use BACKUP file.");
                        JavelinFiles.copyFile(new File(backupPath), new File(path));
                    }
                }
                catch (Exception ex)
                {
                    String logMessageError = "";
                    logMessageError+="ERROR";
                    logMessageError+=":\n" ;
                    logMessageError+=ex.toString();
                    logMessageError+="\n\n";
                    logMessageError+="Unable to decrypt. Will allocate new Database\n";
                    log("DBLog.txt", logMessageError);
                    b = new TreeMap<Long, DocumentCounters>();
                }
            }
            else
            {
                log("DBLog.txt", logMessage + "Encryption returned error: " + errorOut.toString() + "\n");
                b = new TreeMap<Long, DocumentCounters>();
            }

        }

        return b;
    }

    /**
     * Fallback order is main file, then loadBackupDatabase, which ends in an empty map. Callers
     * therefore always get a map, and a missing or unreadable store reads as empty.
     */
    private static TreeMap<Long, DocumentCounters> loadDatabase(Context context, String dbname)
    {
        String
                logMessage = "";

        String path = JavelinFiles.getHomePath(context) + "/"+dbname;

        TreeMap<Long, DocumentCounters>
                b = null;
        SimpleDateFormat
                formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date
                currentDate = new Date();

        logMessage+=("Loading DocumentDB_New from file:" + path + "\n");

        if (!JavelinFiles.fileExists(path))
        {
            logMessage+=("DocumentDB_New doesn't exist! Will try with backup.\n");
            log("DBLog.txt", logMessage);
            // A missing main file goes straight to the backup without any other check.
            b = loadBackupDatabase(context, dbname);
        }
        else
        {
            log("DBLog.txt", logMessage);
            log("DBLog.txt", "DocumentDB_New successfully loaded");

            logMessage = "";
            StringBuilder errorOut = new StringBuilder();
            byte [] file = JavelinFiles.readWholeFile(path, errorOut);
            if (file != null)
            {
                byte [] decrypted = ChunkCodec.crypt(file, JavelinGlobal.getDatabaseKey(context));
                ByteArrayInputStream input = null;
                ObjectInputStream
                        objectIS = null;
                try
                {
                    input = new ByteArrayInputStream(decrypted);
                    objectIS = new ObjectInputStream(input);

                    // The cast checks only the map class. A wrongly typed entry surfaces when
                    // computeHash walks the entries; that exception is caught below and leads to
                    // the backup.
                    b = (TreeMap<Long, DocumentCounters>) objectIS.readObject();
                    objectIS.close();

                    boolean
                            hashOK = true;

                    String hashFromFile = readStoredHash (context);
                    String hashFromDB = computeHash(b);

                    log("DBLog.txt", "Hash From File: " + hashFromFile);
                    log("DBLog.txt", "Hash From DB  : " + hashFromDB);

                    if (!hashFromFile.equals(hashFromDB))
                    {
                        log("DBLog.txt", "Hashes don't match");
                        log("DBLog.txt", "Using deviceID: " + JavelinGlobal.getDeviceId(context));
                        // The same device-ID acceptance applies as in loadBackupDatabase: an
                        // unreadable hash file makes readStoredHash return the device ID, which
                        // passes here.
                        if (!hashFromFile.equals(JavelinGlobal.getDeviceId(context)))
                        {
                            log("DBLog.txt", "Still mismatch. Will try with backup.");
                            hashOK = false;
                            b = loadBackupDatabase(context, dbname);
                        }
                    }
                    if (hashOK)
                    {
                        log("DBLog.txt", "Hashes OK!");
                    }
                }
                catch (Exception ex)
                {
                    String logMessageError = "";
                    logMessageError+="ERROR";
                    logMessageError+=":\n" ;
                    logMessageError+=ex.toString();
                    logMessageError+="\n\n";
                    logMessageError+="Unable to decrypt. Will try with backup\n";
                    log("DBLog.txt", logMessageError);
                    b = loadBackupDatabase(context, dbname);
                }
            }
            else
            {
                log("DBLog.txt", logMessage + "Encryption returned error: " + errorOut.toString() + ". Will try with backup...\n");
                b = loadBackupDatabase(context, dbname);
            }

        }

        return b;

    }

    /////////////////////////
    //PUBLIC METHODS
    /////////////////////////

    public static DocumentCounters getCounters(Context context, long docID)
    {
        // Returns null when the ID has no entry, which includes the case where the store was
        // missing or unreadable and loaded as empty.
        TreeMap<Long, DocumentCounters> db = loadDatabase(context, "Doc_DB.bin");
        DocumentCounters dc = null;
        if (db != null)
        {
            dc = db.get(docID);
        }
        return dc;
    }

    public static boolean removeCounters(Context context, long docID)
    {
        Long key = docID;
        boolean
            retval = false;
        TreeMap<Long, DocumentCounters> db = loadDatabase(context, "Doc_DB.bin");
        if (db != null)
        {
            DocumentCounters dc = db.remove(key);
            // The map is rewritten even when nothing was removed. The result reflects only whether
            // an entry existed, not whether saving succeeded.
            saveDatabase(context, db, "Doc_DB.bin");
            if (dc != null) retval = true;
        }
        return retval;
    }


    public static boolean putCounters(Context context, long docID, DocumentCounters counters)
    {
        boolean
            retval = false;
        Long key = docID;
        TreeMap<Long, DocumentCounters> db = loadDatabase(context, "Doc_DB.bin");
        if (db != null)
        {
            // put returns the previous value, so the result is true only when counters replaced an
            // existing entry. A first insert returns false.
            DocumentCounters dc = db.put(key, counters);
            // counters must be non-null, because its toString is called here before saving.
            log("DBLog.txt", String.format("DocID: %d %s\n", docID, counters.toString()));
            saveDatabase(context, db, "Doc_DB.bin");
            if (dc != null) retval = true;
        }
        return retval;
    }


    /////////////////////////
    //HELPER METHODS
    /////////////////////////

    private static String computeHash (TreeMap<Long, DocumentCounters> db)
    {
        Long key;
        String hashSource = "";
        int
            annotations, blinders, pins;
        // TreeMap iterates in ascending key order, so the same contents always give the same
        // source string. For example, ID 7 with open 3, print 0, page 12 and code X adds
        // {7[3][0][12]/X}. Changing this format makes every existing DB_hash_codex mismatch on the
        // next load.
        for (Map.Entry<Long, DocumentCounters> entry : db.entrySet()) {
            key = entry.getKey();

            DocumentCounters counters = entry.getValue();

            annotations = counters.getOpenCounter();
            blinders = counters.getPrintCounter();
            pins = counters.getPageCounter();

            hashSource+=String.format("{%d[%d][%d][%d]/%s}", key, annotations, blinders, pins, counters.getCode());
        }
        return JavelinGlobal.hash(hashSource);
    }

    private static String readStoredHash(Context context)
    {
        String result = "";

        try
        {
            FileInputStream fin = context.openFileInput("DB_hash_codex");
            // Only one read of up to 1024 bytes is made, and a read returning 0 or less leaves the
            // result empty.
            byte[] buffer = new byte[1024];
            int r = fin.read(buffer);
            if (r>0)
            {
                result = new String(buffer, 0, r, "UTF-8");
            }

        }
        catch(Exception ex)
        {
            ex.getLocalizedMessage();
            ex.toString();
            ex.getMessage();

            // Any failure, including a missing file, substitutes the device ID, which both load
            // methods accept as a second matching value.
            result = JavelinGlobal.getDeviceId(context);

        }
        return result;
    }

    private static void saveHash(Context context, TreeMap<Long, DocumentCounters> db)
    {
        String log = "";
        try
        {
            // MODE_PRIVATE without append replaces any previous content, so the file holds only
            // the hash from the latest save.
            FileOutputStream fos = context.openFileOutput("DB_hash_codex", context.MODE_PRIVATE);
            String hash = computeHash(db);
            log+="Saved Hash: " + hash + "\n";
            fos.write(hash.getBytes());
            fos.close();

            log+="OK\n";
        }
        catch (Exception ex)
        {
        }
        log("DBLog.txt", log);
    }

    private static void log(String filename, String message)
    {
    }

}
