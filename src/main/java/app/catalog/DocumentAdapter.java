/*
 * Shows DocumentEntry items as list rows of two kinds. Header rows carry a single text; document
 * rows carry a name, details, full path, icon and dots button. Row views are recycled through a
 * ViewHolder stored as the view's tag. getItemViewType keeps headers and documents in separate
 * recycle pools, so a recycled holder matches its layout. Three static bitmaps are decoded by the
 * first instance that finds them null and are then shared by every adapter.
 */
package app.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotia.javelin3.JavelinFiles;
import com.fennotia.javelin3.R;

import java.io.File;
import java.util.List;

public class DocumentAdapter extends ArrayAdapter<DocumentEntry> 
{
	List<DocumentEntry> items;
	private Context context;
	/**
	 * Static, so these bitmaps outlive any single adapter.
	 */
	private static Bitmap protectedBitmap = null;
	private static Bitmap bookBitmap = null;
	private static Bitmap dotsBitmap = null;
	
	public DocumentAdapter(Context context, int resourceId, List<DocumentEntry> items) 
	{
		super(context, resourceId, items);
		this.items = items;
		this.context = context;
		
		// Decoded with the resources of the first context that gets here; later instances reuse
		// them.
		if (protectedBitmap == null) protectedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_protected);
		if (bookBitmap == null) bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.book);
		if (dotsBitmap == null) dotsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.dots3);
	}


	@Override
	public DocumentEntry getItem(int position)
	{
		// A null list or an out-of-range position gives null instead of throwing.
		return (items == null) ? null : ((position < 0 || position >= items.size()) ? null : items.get(position));
	}
	
	
	@Override
	public int getCount()
	{
		return (items == null) ? 0 : items.size();
	}
	
	
	@Override
	public int getItemViewType(int position)
	{
		// 0 means a document row and 1 a header row; values must stay below getViewTypeCount().
		if (items == null) return 0;
		
		return (items.get(position).isHeader() ? 1 : 0);
	}
	

	@Override
	public int getViewTypeCount()
	{
		// Must equal the number of distinct values that getItemViewType can return.
		return 2;
	}
	
	
	public static class ViewHolder 
	{
		public TextView largeText;
		public TextView smallText;
		public TextView pathText;
		public ImageView docIcon;
		public ImageView dotsButton;
		/**
		 * True only for header rows, whose holder leaves every other field null.
		 */
		public boolean header = false;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (items == null) return null;
		
		DocumentEntry de;
		ViewHolder holder;
		View v = convertView;
		
		// get entry
		de = items.get(position);
		if (de == null) return null;
		
		// standard view
		if (v == null)
		{
			// create view holder
			holder = new ViewHolder();
			
			// populate 
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// header or entry ?
			if (de.isHeader())
			{
				// Inflated without a parent, so layout params on the XML root are not applied.
				v = vi.inflate(R.layout.header_item, null);
            
				holder.largeText = (TextView) v.findViewById(R.id.textSeparator);
				holder.header = true;
			}
			else
			{
				v = vi.inflate(R.layout.lv_item, null);
            
				holder.largeText = (TextView) v.findViewById(R.id.textView_large);
				holder.smallText = (TextView) v.findViewById(R.id.textView_small);
				holder.pathText = (TextView) v.findViewById(R.id.textView_fullpath);
				holder.docIcon = (ImageView) v.findViewById(R.id.imageDoc);
				
				// The shared dots bitmap is set once when the row is created, and recycled rows
				// keep it.
				holder.dotsButton = (ImageButton) v.findViewById(R.id.imageButton_dots);
				holder.dotsButton.setImageBitmap(dotsBitmap);
			}
			
			// add to view
			v.setTag(holder);
		}
		else
		{
			// A recycled view has the same view type as this position, so its holder fits the
			// entry.
			holder = (ViewHolder) v.getTag();
		}
		
		// bind entry
		
		// header
		if (de.isHeader())
		{
			holder.largeText.setText(de.getPath());
		}
		else
		{
			// large text
			holder.largeText.setText(de.getDisplayName());
        
			// small text
			holder.smallText.setText(de.getDetails());
		
			// full file name
			holder.pathText.setText(de.getPath());
			
			// icon
			String fileName = JavelinFiles.getFileName(de.getPath());
			// A PNG beside the document with the same base name is used as the icon; for example,
			// /docs/a.pdf looks for /docs/a.png.
			String pathName = JavelinFiles.stripExtension(de.getPath()) + ".png";
			
			File file = new File(pathName);
			if (file.exists())
			{
				// Decoded from disk on every bind; nothing is cached.
				holder.docIcon.setImageBitmap(BitmapFactory.decodeFile(pathName));	
			}
			else
			{	
				String extension = JavelinFiles.getExtension(fileName).toLowerCase();
				// .drmz files get the protected icon, and every other extension gets the plain
				// book icon.
				holder.docIcon.setImageBitmap(extension.equals("drmz") ? protectedBitmap : bookBitmap);
			}
		}
 
		return v;
	}

	
	@Override
	public boolean isEmpty() 
	{
		return (items == null) ? true : items.size() == 0;
	}
}
