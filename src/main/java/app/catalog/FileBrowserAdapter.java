/*
 * Presents a folder's catalog entries as thumbnail views, with an extra go-up entry at position 0.
 * The catalog comes from an XML file beside the folder that shares its name. getView picks each
 * thumbnail from a PNG on disk, or else from an icon chosen by file extension. Any entry whose
 * status is 0 is drawn as the go-up entry, and other statuses are passed on to the thumbnail.
 */
package app.catalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fennotia.javelin3.JavelinFiles;
import com.fennotia.javelin3.R;

public class FileBrowserAdapter extends BaseAdapter
{
	private Catalog catalog = null;
	private String directory = ""; 
	private Context context = null;

	
	public FileBrowserAdapter(String path, Context context)
	{
		// add virtual entry for go up
		CatalogEntry upEntry = new CatalogEntry();
		// Holds the parent path as its catalog ID; getView draws it as ".." only while its status
		// is 0.
		upEntry.setCatalogId(JavelinFiles.getParentPath(path));
		
		// read xml list of files
		String xmlPath = JavelinFiles.getParentPath(path) + "/" + JavelinFiles.getBaseName(path) + ".xml";
		catalog = new Catalog(xmlPath);
		
		// import
		this.directory = path;
		this.context = context;
		// Inserted after parsing, so it sits at position 0 above every catalog entry.
		catalog.getEntries().insertElementAt(upEntry, 0);
	}

	
	public Catalog getCatalog()
	{
		return catalog;
	}
	
	
	@Override
	public int getCount() 
	{
		return catalog.getEntries().size();
	}

	@Override
	public Object getItem(int position) 
	{
		// An out-of-range position throws ArrayIndexOutOfBoundsException from the Vector.
		return catalog.getEntries().elementAt(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}


	@Override
	public View getView(int position, View rowView, ViewGroup parent) 
	{
		// rowView is never reused; each call builds a new thumbnail view.
		CatalogEntry entry = catalog.getEntries().elementAt(position);
		
		String title = "";
		int status = entry.getStatus();
		int resourceId = 0;
		
		// is it the go-up entry
		if (status == 0)
		{
			title = "..";
			resourceId = R.drawable.updir;
		}
		else
		{
			title = entry.getTitle();
		}
		
		// create thumbnail view
		DocumentThumbnailView thumbnailView = null;
		if (resourceId != 0)
		{
			thumbnailView = new DocumentThumbnailView(context, resourceId, "", title);
		}
		else
		{
			// document
			String extension = JavelinFiles.getExtension(entry.getFileName()).toLowerCase();
			// Without a thumb URL, the PNG is named after the document's base name; with one, only
			// the URL's file name is used, and it is looked up in this folder.
			String thumbFile = (entry.getThumbUrl().length() == 0) 
								? directory + "/" + JavelinFiles.getBaseName(entry.getFileName()) + ".png"
								: directory + "/" + JavelinFiles.getFileName(entry.getThumbUrl());
			
			if (JavelinFiles.fileExists(thumbFile))
			{
				thumbnailView = new DocumentThumbnailView(context, 0, thumbFile, title);
				// Records the thumbnail that was found on the entry.
				entry.setThumbnailPath(thumbFile);
			}
			else
			{
				if (extension.equals("pdf"))
				{
					thumbnailView = new DocumentThumbnailView(context, R.drawable.book, "", title);
				}
				else if (extension.equals("xml"))
				{
					thumbnailView = new DocumentThumbnailView(context, R.drawable.folder, "", title);
				}
				else if (extension.equals("zip"))
				{
					thumbnailView = new DocumentThumbnailView(context, R.drawable.folder, "", title);
				}
				else
				{
					// xml and zip both show as folders; any extension other than pdf, xml or zip
					// gets the protected book icon.
					thumbnailView = new DocumentThumbnailView(context, R.drawable.book_protected, "", title);
				}
			}
		}
		
		// set status
		if (status != 0) thumbnailView.setItemType(status);
		
		return thumbnailView;
	}
}
