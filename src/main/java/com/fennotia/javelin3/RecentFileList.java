/*
 * Keeps a most-recent-first list of strings, saved and loaded with Java object serialization in a
 * file under the application's home path. Entries may carry a suffix after "///"; lookups then
 * compare only the part before it, so one path keeps one entry. add moves a matching entry to the
 * front, and changes stay in memory until save is called.
 */
package com.fennotia.javelin3;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RecentFileList {
	
	    private ArrayList<String>         items = new  ArrayList<String>();
		private String        filePath = "";
		
	   	private boolean loadFromFile (String filePath) {

			ObjectInputStream inputStream = null;
			FileInputStream fileStream = null;

			try {

				fileStream = new FileInputStream(filePath);
				inputStream = new ObjectInputStream(fileStream);

				// If the file is missing or unreadable the list stays empty and the constructor
				// still succeeds.
				this.items = (ArrayList <String>) inputStream.readObject();
			}
			catch (Exception e) {
				return false;
			}
			finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					else if (fileStream != null) {
						fileStream.close();
					}
				} catch (Exception e) {}
			}
			return true;
		}

		private boolean saveToFile(String filePath) {

			ObjectOutputStream outputStream = null;

			try {

				outputStream = new ObjectOutputStream(new FileOutputStream(filePath));

				outputStream.writeObject(this.items);
			}
			catch (Exception e) {
				return false;
			}
			finally {

				try {
					if (outputStream != null){
						outputStream.close();
					}
				} catch (Exception exc) {}
			}
			return true;
		}

		public int add(String item) {
			
			// E.g. with "a.pdf///1" stored, adding "a.pdf///3" matches on "a.pdf", drops the old
			// entry and puts the new one first.
			int foundIndex = this.indexOfEntry(item);
			
			if (foundIndex >= 0) {
				items.remove(foundIndex);
			}	
			
			items.add(0,item);

			return items.size();
		}
		
		public void save() {
			// The boolean result is discarded, so a failed write goes unnoticed by callers.
			this.saveToFile(this.filePath);
		}
				
		public String findByPrefix(String prefix){
			
			if (this.items == null) {
				return "";
			}

			int itemCount = this.items.size();
			
			for(int index =0;index < itemCount; index++) {
				
				String item = this.items.get(index);
			
				if (item.startsWith(prefix))  {
					return item;
				}
			}
			
			return "";
		}

		public List<String>  getItems() {
			// Returns the live list, so edits by the caller change this object's state.
			return this.items;
		}
		
		public int indexOfEntry (String item) {
		
			// Without "///" an exact equals match is used; with it, the first entry starting with
			// the text before it matches.
			int slashPos = item.indexOf("///");
			
			if (slashPos == -1) {
				return items.indexOf(item);
			}
		
			String itemPath = item.substring(0, slashPos);
			
			int itemsSize = items.size();
			
			for(int i = 0; i < itemsSize; i++) {
				String nextName =this.items.get(i);
				 
				if (nextName.startsWith(itemPath) ) {
					return i;
				}
			}
			
			return -1;
		}
		
		public void clear() {
			 if (items != null) {
				 items.clear();
			 }
		}
		
		public int remove (String path) {

			// Appending "///0" forces the prefix path, so any stored suffix of that path is
			// removed.
			int foundIndex = this.indexOfEntry(path + "///0");

			if (foundIndex >= 0) {
				items.remove(foundIndex);
			}	
			
			return items.size();
		}
		
	   /**
	     * Create a new RecentFileList
	   */
	RecentFileList(String filePath) {
		
		// Relative names resolve under the home path given by JavelinGlobal's application context.
		String installationPath = JavelinFiles.getHomePath(JavelinGlobal.getInstance().getApplicationContext());
		
		String fullPath = installationPath + "/" + filePath;
		
		this.loadFromFile(fullPath);
		
		this.filePath = fullPath;
	}
}
