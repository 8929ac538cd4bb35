/*
 * Holds one file path for display, together with its file name, modification time and, for
 * non-header entries, its size, all read once at construction. getDetails joins the formatted date
 * and size for a list row.
 */
package app.catalog;

import com.fennotia.javelin3.JavelinFiles;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class DocumentEntry 
{
	/**
	 * A missing file has lastModified 0, which formats as the epoch in the device time zone.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Grouped with three decimals; for example, 1536 bytes gives 1.500 kB.
	 */
	private static NumberFormat sizeFormat = new DecimalFormat("#,###.000");

	private String path;
	private String displayName = null;
	private boolean header = false;
	private long lastModified = 0;
	private double size = 0;
	
	public DocumentEntry(String path, boolean isHeader)
	{
		super();
		this.path = path;
		displayName = JavelinFiles.getFileName(path);
		header = isHeader;
		File file = new File(path);
		lastModified = file.lastModified();
		if (!isHeader)
		{
			size = file.length();
		}
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public String getDetails()
	{
		return getDateText() + "    " + getSizeText();
	}
	
	public String getSizeText()
	{
		// Below 1024 the whole byte count is shown, e.g. "512 bytes"; headers never read a size,
		// so they show "0 bytes".
		if (size < 1024.0)
		{
			return String.format("%d bytes", (long)size);
		}
		else if (size < 1024 * 1024.0)
		{
			return sizeFormat.format(size / 1024.0) + " kB";
		}
		else
		{
			// For example, 3145728 bytes gives 3.000 MB.
			return sizeFormat.format(size / (1024.0 * 1024.0)) + " MB";	
		}
	}
	
	public boolean isHeader()
	{
		return header;
	}
	
	public String getDateText()
	{
		return dateFormat.format(lastModified);
	}
	
	public String getPath()
	{
		return path;
	}
}
