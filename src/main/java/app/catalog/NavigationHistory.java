/*
 * Keeps a back/forward history of integer keys with a cursor, like a browser. push appends a key
 * unless it equals the last entry or the current one. A push made after going back drops the
 * entries ahead of the cursor. back and forward move the cursor and return the key there, or -1
 * when they cannot move.
 */
package app.catalog;

import java.util.ArrayList;
import java.util.List;

public class NavigationHistory {
	private List<Integer>	history=new ArrayList<Integer>();
	int position=-1;
	
	public NavigationHistory() {
	}
	
	public int push(int newKey) {
		if (position!=-1) {
			// Is it a new entry?
			if (this.history.get(this.history.size()-1)!=newKey) {
				// is it an existing entry?
				if (this.history.get(this.position)!=newKey) { 
					// New entry: the entries ahead of the current one are dropped
					this.history.subList(this.position+1, this.history.size()).clear();
					this.history.add(newKey);
					this.position=this.history.size()-1;
				}
			} 
		}
		else {
			this.history.add(newKey);
			this.position=this.history.size()-1;
		}
		return this.history.size();
	}
	
	public int back() {
		// Returns -1 at the first entry or when the history is empty, and leaves the cursor
		// unchanged.
		if (this.position>0) {
			this.position--;
			return this.history.get(this.position);
		}
		else
			return -1;
	}
	
	public int forward() {
		if (this.position>=0 && this.history.size()-1>this.position) {
			this.position++;
			return this.history.get(this.position);
		}
		else
			return -1;
	}
	
	public boolean canGoBack() {
		if (this.position <=0) return false;
		return this.history.size() > 0;
	}
	
	public boolean canGoForward() {
		if (this.position==-1) return false;
		return this.history.size()-1 > this.position;
	}

}
