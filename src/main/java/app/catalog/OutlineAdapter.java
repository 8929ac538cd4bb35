/*
 * Shows OutlineNode items as rows, each with the node's title. The node and the shared click
 * listener are attached to the title and, for nodes with children, to the next button. Leaf nodes
 * get a button that is invisible and disabled. setClickListener must be called before rows are
 * built, since getView reads the listener then.
 */
package app.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fennotia.javelin3.OutlineImageButton;
import com.fennotia.javelin3.OutlineTextView;
import com.fennotia.javelin3.R;

public class OutlineAdapter extends ArrayAdapter<OutlineNode> {
	private final Context context;
	private boolean 				selected=false;
	private View.OnClickListener 	clickListener=null;
	
	public boolean isSelected() 	{return selected;} 
	public void setClickListener(View.OnClickListener listener) {
		this.clickListener=listener;
	}
	
	public OutlineAdapter(Context context, int textViewResourceId) {
        super(context,textViewResourceId);
        this.context=context;
	}
       
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        	      Context.LAYOUT_INFLATER_SERVICE);
        
        View rowView = inflater.inflate(R.layout.outline_item, parent, false);
        OutlineTextView tvOutline 		= (OutlineTextView) rowView.findViewById(R.id.textView_outline);
        OutlineImageButton imgButNext 	= (OutlineImageButton) rowView.findViewById(R.id.imageButton_next);
        
        // Every row build sets this back to false, and nothing here sets it true.
        selected=false;
        OutlineNode node=getItem(position);
        tvOutline.setText(node.getTitle());
    	if (node.getChildCount()==0) {
    		imgButNext.setVisibility(View.INVISIBLE);
    		imgButNext.setEnabled(false);
    	}
    	else {
    		imgButNext.setOnClickListener(clickListener);
    		imgButNext.setOutline(node);
    	}
    	tvOutline.setOnClickListener(clickListener);
    	tvOutline.setOutline(node);
        
        return rowView;
	}
}
