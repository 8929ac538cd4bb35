/*
 * Receives a per-page render check, progress out of a total, and pattern events.
 */
package app.catalog;

public interface ScanListener
{
    boolean shouldRender(float pageNum);

    void onProgress(long progress, long total);

    void onEvent(String pattern, String page, String message);


}
