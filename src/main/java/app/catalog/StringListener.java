package app.catalog;

/**
 * Receives the folder chosen in FileBrowserDialog.
 */
public interface StringListener {
	public void onFolderChosen(String value);
}
