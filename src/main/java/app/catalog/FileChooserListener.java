package app.catalog;

public interface FileChooserListener
{
    /**
     * Receives the name of the chosen file.
     */
    void onFileSelected(String filename);
    void onFileLongPressed(String filename);
}
