/*
 * Lists document paths as rows that show the file name, its parent folder and an icon. The icon is
 * a .png thumbnail with the same base name when one exists on disk; otherwise it is a protected or
 * plain book image, chosen by a drmz extension. The three resource bitmaps are decoded in the
 * constructor and stored in static fields that all adapters share. Any text after "///" in a path
 * is dropped before display. getItem, getCount and isEmpty treat a null list as empty.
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

public class DocumentListAdapter extends ArrayAdapter<String> {
    private Context 		context;
    private List<String>  	items = null;
    
    /**
     * Static, so all adapters share these; each new adapter decodes them again and replaces the
     * shared copies.
     */
    private static Bitmap protectedBitmap=null;		// Bitmap for a protected document
    private static Bitmap bookBitmap=null;
    private static Bitmap dotsBitmap=null;
    
    
    public DocumentListAdapter(Context ctx, int textViewResourceId, List<String> objects) {
            super(ctx, textViewResourceId, objects);
            this.items=objects;
            this.context = ctx;
            DocumentListAdapter.protectedBitmap=BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.book_protected); 
            DocumentListAdapter.bookBitmap=BitmapFactory.decodeResource(this.context.getResources(),
                    R.drawable.book);
            DocumentListAdapter.dotsBitmap=BitmapFactory.decodeResource(this.context.getResources(),
                    R.drawable.dots3);
    }

    @Override
    public String getItem(int position) {
            if (this.items==null) return null;
            // A position out of range gives null instead of throwing.
            if (position>=0 && position<this.items.size())
            	return this.items.get(position);
            return null;
    }
    
    @Override
    public int getCount() {
    	if (this.items==null)
    		return 0;
    	return this.items.size();
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (items==null) return null;
        	
        LayoutInflater vi = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        view = vi.inflate(R.layout.lv_item, parent,false);

        TextView nameText	= (TextView) view.findViewById(R.id.textView_large);
        TextView folderText	= (TextView) view.findViewById(R.id.textView_small);
        ImageView img 	= (ImageView) view.findViewById(R.id.imageDoc);
        // The cast requires imageButton_dots to be an ImageButton in lv_item.
        ImageView imgdots=(ImageButton) view.findViewById(R.id.imageButton_dots);
        
        String path = items.get(position);
      
        // Strip an optional suffix starting at "///"
        int index=path.indexOf("///");
        // For example "/books/a.pdf///x" becomes "/books/a.pdf" before the name and folder are
        // read.
        if (index>=0) {
        	path=path.substring(0,index);
        }
        
        // Read file name and path
        String docName=JavelinFiles.getFileName(path);
        String docPath=JavelinFiles.getParentPath(path);
        //
        // Check if a thumbnail file exists in the same directory, with the '.png' extension
        //
        String thumbName=JavelinFiles.stripExtension(path) + ".png";
        File thumbFile=new File(thumbName);
        //
        nameText.setText(docName);
        folderText.setText(docPath);
        if (thumbFile.exists()) {
        	// The thumbnail is decoded from disk each time the row is built; BitmapFactory returns
        	// null for a file it cannot decode, which leaves the image empty.
        	Bitmap bitmap=BitmapFactory.decodeFile(thumbName); 
        	img.setImageBitmap(bitmap);
        }
        else { 
        	// No thumbnail; do we have a protected document?
        	if (JavelinFiles.getExtension(docName).toLowerCase().equals("drmz")) 
        		img.setImageBitmap(DocumentListAdapter.protectedBitmap);
        	else
        		img.setImageBitmap(DocumentListAdapter.bookBitmap);
        }
        
        imgdots.setImageBitmap(DocumentListAdapter.dotsBitmap);
        
        return view;
    }
    
    @Override
    public boolean isEmpty() {
    	return (this.items==null ||this.items.size()==0);
    }
}
