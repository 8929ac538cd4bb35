/*
 * Releases the single shared document. It is closed only when no byte buffer is held; then both
 * references are cleared and finalization and garbage collection are requested.
 */
package app.catalog;

import com.radaee.pdf.Document;

public class DocumentHolder
{
    private static Document
        document = null;

    private static byte[]
        documentBytes = null;

    public static void closeDocument() {
        if (document != null)
        {
            if (documentBytes == null)
            {
                document.Close();
            }
            document = null;
            documentBytes = null;
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
}
