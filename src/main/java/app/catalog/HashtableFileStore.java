/*
 * Stores a String-to-Integer Hashtable as a file of Java-serialized bytes and reads it back.
 * loadTable never throws: a missing file, a failed read or any deserialization error all give a
 * new empty table, so callers cannot tell an empty store from a broken one. saveTable with a null
 * table deletes the file instead of writing one.
 */
package app.catalog;

import com.fennotia.javelin3.JavelinFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class HashtableFileStore
{
	public static Hashtable<String, Integer> load(String path)
	{
		return loadTable(path);
	}

    public static Hashtable<String, Integer> loadTable(String path)
    {
        if (!JavelinFiles.fileExists(path))
            return new Hashtable<String, Integer>();

        StringBuilder err = new StringBuilder();
    	// err receives the reader's error text but is never read; only a null result is acted on.
    	byte[] bytes = JavelinFiles.readWholeFile(path, err);
        if (bytes == null)
            return new Hashtable<String, Integer>();

        try
        {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            ObjectInputStream objIn = new ObjectInputStream(bytesIn);
            // The cast is unchecked because of erasure, so a stored Hashtable with other key or
            // value types still loads and fails only when its entries are used.
            @SuppressWarnings("unchecked")
            Hashtable<String, Integer> obj = (Hashtable<String, Integer>)objIn.readObject();
            objIn.close();
            bytesIn.close();
            return obj;
        }
        catch(Exception e)
        {
            return new Hashtable<String, Integer>();
        }
    }

    public static boolean saveTable(String path, Hashtable<String, Integer> table)
    {
        if (table == null)
        {
            File f = new File(path);
            f.delete();
            // Reports success whether or not delete removed anything.
            return true;
        }

        try
        {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(bytesOut);
            objOut.writeObject(table);
            objOut.flush();
            bytesOut.flush();

            byte[] bytes = bytesOut.toByteArray();
            objOut.close();
            bytesOut.close();

            // The table is serialized fully in memory first, so a serialization failure returns
            // false before the existing file is touched.
            JavelinFiles.writeBytes(bytes, path);
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }
}
