/*
 * Builds an AlertDialog that lists the sub-folders of a current directory. The user can tap a
 * folder to enter it, press Back to climb, create a folder, and confirm the current directory with
 * OK. open canonicalizes the start folder, fills the shared entries list, and builds the dialog
 * around an adapter backed by that same list. Each later navigation step rewrites currentDir and
 * calls refresh, which refills the list in place and notifies the adapter. The option setters must
 * run before open, because createDialogBuilder and listEntries read them.
 */
package app.catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotia.javelin3.JavelinFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog for browsing folders and choosing one; the chosen path is passed to onFolderChosen.
 */
public class FileBrowserDialog
{
	/**
	 * Read only while the title is built, so changing it after open does not affect a shown
	 * dialog.
	 */
	private boolean newFolderEnabled = true;
	private Context context;
	private TextView pathLabel; 
	/**
	 * Canonical path of the lowest folder Back climbs to; it stays unresolved if canonicalization
	 * throws.
	 */
	private String rootDir = "";
    private boolean hideArchiveFolders = false;
    /**
     * Folder whose entries are shown; it grows by appending "/" and a name, and is not
     * re-canonicalized after open.
     */
    private String currentDir = "";
	/**
	 * The adapter is built over this very list, so refresh changes its contents instead of
	 * replacing it, and the adapter keeps seeing the new entries.
	 */
	private List<String> entries = null;
	private StringListener listener = null;
	private ArrayAdapter<String> adapter = null;

	public FileBrowserDialog(Context context, String rootDir, final StringListener listener)
	{
		this.context = context;
		if (rootDir == null) 
			this.rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		else 
			this.rootDir = rootDir;
		this.listener = listener;
		try
		{
			// On failure the path is kept as given, and the Back handler then compares against
			// that raw string.
			this.rootDir = new File(this.rootDir).getCanonicalPath();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Also stores the pathLabel and adapter fields that refresh depends on, so it must run before
	 * any refresh; -1 starts with no item selected.
	 */
	private AlertDialog.Builder createDialogBuilder(String path, List<String> entries, DialogInterface.OnClickListener listener)
	{ 
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		pathLabel = new TextView(context); 
		pathLabel.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
		pathLabel.setTextAppearance(context, android.R.style.TextAppearance_Large);
		pathLabel.setTextColor(context.getResources().getColor(android.R.color.white)); 
		pathLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		pathLabel.setText(path);
		
		final Button newFolderButton = new Button(context);
		newFolderButton.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
		newFolderButton.setText("New folder");
		newFolderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				final EditText input = new EditText(context);
				new AlertDialog.Builder(context)
					.setTitle("New folder name")
					.setView(input)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int whichButton) 
					    {
					    	String newDir = input.getText().toString();
					    	// Only a name not yet present counts: an existing name makes
					    	// createFolder return false, and the failure toast is shown.
					    	if (createFolder(currentDir + "/" + newDir))
					    	{
					    		currentDir = currentDir + "/" + newDir;
					    		refresh();
					    	}
					    	else
					    	{ 
					    		Toast.makeText(context, "Failed to create '" + newDir + "' folder", Toast.LENGTH_SHORT).show();
					    	}
					    }
					})
					.setNegativeButton("Cancel", null)
					.show();
			}
		});
		if (!newFolderEnabled)
			newFolderButton.setVisibility(View.GONE);
		
		linearLayout.addView(pathLabel); 
		linearLayout.addView(newFolderButton);  
		builder.setCustomTitle(linearLayout);
		adapter = createAdapter(entries);
		builder.setSingleChoiceItems(adapter, -1, listener); 
		builder.setCancelable(false);
		return builder;
	}

	/**
	 * Each row overrides the item layout's fixed height with WRAP_CONTENT and turns off
	 * ellipsizing, so long folder names wrap onto several lines instead of being cut.
	 */
	private ArrayAdapter<String> createAdapter(List<String> objects)
	{
		return new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, android.R.id.text1, objects)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				if (view instanceof TextView)
				{
					TextView textView = (TextView) view;
					textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					textView.setEllipsize(null);
				}
				return view;
			}
		};
	}

	/**
	 * Returns false for a path that already exists, even a folder; otherwise it returns the result
	 * of mkdir, which creates only the last level.
	 */
	private boolean createFolder(String path)
	{
		File createDir = new File(path);
		if (!createDir.exists())
		{
			return createDir.mkdir();
		}
		return false;
	}

	private List<String> listEntries(String path)
	{
		List<String> entries = new ArrayList<String>();
		try
		{
			File curPath = new File(path);
            if (!curPath.exists() || !curPath.isDirectory())
                return entries;
			// The docs shortcut is added as __name__ whenever a docs folder is found; sorting then
			// places it by plain character order, e.g. "__Docs__" after "Apple" but before "apps",
			// since '_' lies between upper-case and lower-case letters.
			File docsDir = JavelinFiles.findDocsDir(true);
			if (docsDir != null)
				entries.add("__" + docsDir.getName() + "__");
			// Any exception, such as iterating a null result from listFiles, is swallowed and
			// leaves the entries gathered so far.
			for (File f : curPath.listFiles())
			{
				if (!f.isDirectory())
					continue;
				if (hideArchiveFolders)
				{
					// e.g. the folder /x/Book is left out when /x/Book.xml exists.
					String archivePath = f.getAbsolutePath() + ".xml";
					if (JavelinFiles.fileExists(archivePath))
						continue;
				}
				entries.add(f.getName());
			}
		}
		catch (Exception e)
		{ }
		// Case-sensitive String order, so names starting with an upper-case letter come before
		// lower-case ones.
		Collections.sort(entries, new Comparator<String>() 
		{
            public int compare(String o1, String o2)
            {
                return o1.compareTo(o2);
            }
        });
		return entries;
	}

	/**
	 * Needs open to have run first, since entries, pathLabel and adapter are set there.
	 */
	private void refresh()
	{
		entries.clear();
		entries.addAll(listEntries(currentDir));
		pathLabel.setText(currentDir);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Open the dialog at the given folder, or at the root directory if it is not an existing folder.
	 */
	public void open(String curDir)
	{
		// e.g. a missing path, or a file such as /x/a.pdf, falls back to rootDir.
		File f = new File(curDir);
		String startDir;
		if (f.exists() && f.isDirectory())
			startDir = curDir;
		else
			startDir = rootDir; 
		final String path;
		try
		{
			path = new File(startDir).getCanonicalPath();
		}
		catch (IOException e)
		{
			// If the start folder can't be canonicalized, no dialog is shown at all.
			return;
		}
		this.currentDir = path;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Reads the tapped name from the dialog's adapter, which wraps the same list as
				// entries.
				String itemName = ((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString();
				// A name that starts and ends with "__" and is no folder here is the docs shortcut.
				if (itemName.startsWith("__") && itemName.endsWith("__") && !new File(currentDir, itemName).isDirectory())
				{
					File docsDir = JavelinFiles.findDocsDir(false);
					currentDir = docsDir.getAbsolutePath();
				}
				else
					currentDir = currentDir + "/" + itemName;
				refresh();
			}
		};
		// entries is assigned before createDialogBuilder so that the adapter wraps this same list.
		entries = listEntries(path);
		AlertDialog.Builder builder = createDialogBuilder(path, entries, clickListener); 
		builder.setPositiveButton("OK",	new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// OK reports currentDir as it stands: the canonical start path with "/name"
				// segments appended by each tap.
				if (listener != null)
				{
					listener.onFolderChosen(currentDir);
				}
			}
		}).setNegativeButton("Cancel", null); 
		final Dialog d = builder.create();
		d.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					// Back climbs one folder and stops consuming the key once currentDir equals
					// rootDir by string, or is the top of the file system.
					String parent = (new File(currentDir)).getParent();
					if (currentDir.equals(rootDir) || parent == null)
						return false;
					// e.g. with rootDir /sdcard and currentDir /sdcard/a/b, two presses of Back
					// reach /sdcard, and a third is not consumed.
					currentDir = parent; 
					refresh(); 
					return true;
				}
				return false;
			}
		});
		d.show();
	}

    /**
     * Call before open. Hides folders that have a matching ".xml" file beside them
     * from the browser entries.
     */
    public void enableArchiveHiding()
    {
        hideArchiveFolders = true;
    }

	/**
	 * Call before open.
	 */
	public void setNewFolderEnabled(boolean newFolderEnabled)
	{
		this.newFolderEnabled = newFolderEnabled;
	}
}
