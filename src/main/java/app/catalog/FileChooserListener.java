package app.catalog;

public interface FileChooserListener
{
    /**
     * Receives the full path of the file that the dialog's button deletes or removes.
     */
    void onDeleteRequested(String filePath);
    void onRemoveRequested(String filePath);
}
