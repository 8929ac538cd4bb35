/*
 * Wraps a PDF document outline as a tree in which each node knows its parent and holds an indexed
 * list of children. The constructor builds the whole tree eagerly and recursively. A root node
 * with no outline reports the title "root" and destination 0.
 */
package app.catalog;

import com.radaee.pdf.Document;

import java.util.Vector;

public class OutlineNode 
{
	private OutlineNode parent;
	private Document.Outline outline;
	private Vector<OutlineNode> children;
	
	/**
	 * Builds the node and, below it, the subtree of firstChild and its siblings; the root is
	 * new OutlineNode(null, null, document.GetOutlines()).
	 */
	public OutlineNode(OutlineNode parent, Document.Outline outline, Document.Outline firstChild)
	{
		this.parent = parent;
		this.outline = outline;
		this.children = new Vector<OutlineNode>();
		// Walks the sibling chain from firstChild; each child builds its own subtree from
		// GetChild(), so the recursion goes one level deeper per outline level.
		for (Document.Outline child = firstChild; child != null; child = child.GetNext())
			children.add(new OutlineNode(this, child, child.GetChild()));
	}
	
	public OutlineNode getChild(int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= children.size()) return null;
		return children.elementAt(index);
	}
	
	public int getChildCount()
	{
		return children.size();
	}
	
	public int getDestination()
	{
		if (outline == null) return 0;
		return outline.GetDest();
	}
	
	public OutlineNode getParent()
	{
		return parent;
	}
	
	public String getTitle()
	{
		if (outline == null) return "root";
		return outline.GetTitle();
	}
	
	@Override
	public String toString()
	{
		if (outline == null) return "root";
		return outline.GetTitle();
	}

}
