/*
 * Holds state shared across the whole process as the Application object. It keeps the open
 * document's outline and annotation trees, bookmarks, notes, renderer, DRM record and directory.
 * Four public fields are written together by setDocumentState and read by DocumentInfoActivity
 * when it is created. onCreate loads the native "javelin" library, keeps the application context
 * in a static field and initializes JavelinGlobal. getDocumentDirectory depends on that context,
 * so it relies on onCreate having run.
 */
package com.fennotia.javelin3;

import android.app.Application;
import android.content.Context;

import com.radaee.pdf.Document;

import app.catalog.CatalogEntry;
import app.catalog.OutlineNode;
import catalog.PdfInfo;

//----------------------------------------------------------------------------------------------------------------------
// JavelinApp
//----------------------------------------------------------------------------------------------------------------------
public class JavelinApp extends Application {
	/**
	 * Static so that instance methods can reach the context; it stays null until onCreate assigns
	 * it, and getDocumentDirectory's fallback passes it on.
	 */
	private static Context appContext;

    private boolean ready = false;

	// Dynamic app info
	private String documentMeta = "";
    // Navigation and status info
    private String tempPath = "";
    private String documentDirectory = "";
    private CatalogEntry loadedCatalog = null;
    private boolean isExternal = false;

    private OutlineNode outlineTree = null;
    private OutlineNode annotationTree = null;

    private byte[] rawBytes = null;

    /**
     * Set only by setDrmInfo and kept apart from drmInfoSnapshot, which is what
     * DocumentInfoActivity shows.
     */
    private FileRecord drmInfo = null;
    private Bookmark[] bookmarks = new Bookmark[0];
    private Note[] notes = new Note[0];
    private int selectedIndex = -1;
    private boolean modified = false;
    private MemoryPdfStream renderer = null;
    private String libraryName = null;

	public final int openLimit = 0;
	public final int printLimit = 1;
	public final int pageLimit = 2;
	public final int spareA = 3;
	public final int spareB = 4;
	public final int spareC = 5;

	/**
	 * A null value here makes DocumentInfoActivity hide the matching panel, and with all four null
	 * no panel is shown.
	 */
	public PdfInfo pdfInfo = null;

	public FileRecord drmInfoSnapshot = null;

	public DocumentCounters documentCounters = null;

	public CatalogEntry catalogInfo = null;

    //------------------------------------------------------------------------------------------
    // Getters and Setters
    //------------------------------------------------------------------------------------------

    public Bookmark[] getBookmarks() {
        return(bookmarks);
    }

    /**
     * Returns a fresh array of the outline's top-level children, or null when no outline is set or
     * it has no children.
     */
    public OutlineNode[] getOutlineChildren(int index) {
        OutlineNode[] onArray = null;

        if (outlineTree == null)
            return(null);

        // Only index 0 is handled; any other index returns null even when a tree exists.
        if (index == 0) {
            int size = outlineTree.getChildCount();
            if (size != 0)
                onArray = new OutlineNode[size];
            else
                return(null);

            for (int i = 0; i < size; i++) {
                onArray[i] = outlineTree.getChild(i);
            }
        }
        return(onArray);
    }

    public String getDocumentDirectory() {
        // An empty or null directory is replaced by the home path and stored, so later calls
        // return the same value without asking again.
        if (documentDirectory == null || documentDirectory.length() == 0)
                documentDirectory = JavelinFiles.getHomePath(appContext);
        return documentDirectory;
    }

    public OutlineNode getOutlineTree() {
        return(outlineTree);
    }

    public FileRecord getDrmInfo() {
        return(drmInfo);
    }

    //---
    // Builds a "//"-separated string of the document's basic metadata.
    //---
    public String buildMetaString(Document doc) {
        String meta = "";
        if (doc == null)
            return(meta);

        // Gives five fields in a fixed order, such as "Guide//12//Ann//Prod//Tool" for a 12-page
        // document; the last field has no trailing separator.
        meta = doc.GetMeta("Title") + "//";
        meta += String.format("%d",doc.GetPageCount()) + "//";
        meta += doc.GetMeta("Author") + "//";
        meta += doc.GetMeta("Producer") + "//";
        meta += doc.GetMeta("Creator");

        return(meta);
    }

    public MemoryPdfStream getRenderer() {
        return renderer;
    }

	public Note[] getNotes() {
		return(notes);
	}

    public OutlineNode getAnnotationTree() {
        return(annotationTree);
    }

	public boolean isExternal() {
		return isExternal;
	}

	/**
	 * Replaces all four fields at once, so passing null for any one of them clears that value for
	 * DocumentInfoActivity.
	 */
	public void setDocumentState(PdfInfo p,	FileRecord d,DocumentCounters c,CatalogEntry e) {
		pdfInfo = p;
		drmInfoSnapshot = d;
		documentCounters = c;
		catalogInfo = e;
	}

	public void setLoadedCatalog(CatalogEntry e) {
		loadedCatalog = e;
	}

	public void setDocumentDirectory(String s) {

		// Set the directory and check if it's an external book
		documentDirectory = s;
		// The external flag is recomputed on every call from whether the given path has an XML
		// sidecar.
		isExternal = JavelinFiles.hasXmlSidecar(s);
	}

	//------------------------------------------------------------------
	// recordMeta
	// Set the string that captures the basic document metadata and stash it
	//------------------------------------------------------------------------------------------------
	public void recordMeta(Document doc) {
		// A null document stores an empty string, because buildMetaString returns "" in that case.
		documentMeta = buildMetaString(doc);
	}

	public void setLibraryName(String name) {
		libraryName = name;
	}

	//----------------------------------------------------------------------------------------------
	// setRawBytes
	// Does nothing; the raw bytes are not kept.
	//----------------------------------------------------------------------------------------------
	public void setRawBytes(byte[] b) {
	}

	//----------------------------------------------------------------------------------------------
	// setDrmInfo
	//----------------------------------------------------------------------------------------------
	public void setDrmInfo(FileRecord d) {
		drmInfo = d;
	}

	//----------------------------------------------------------------------------------------------
	// setRenderer
	// Clearing the renderer also triggers a garbage collection
	//----------------------------------------------------------------------------------------------
	public void setRenderer(MemoryPdfStream renderer){
		this.renderer = renderer;
		// Only clearing the renderer runs finalization and requests collection; setting a new
		// renderer just stores it.
		if (renderer == null) {
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		}
	}

	//----------------------------------------------------------------------------------------------
	// setAnnotationTree
	// Set the annotation element tree
	//----------------------------------------------------------------------------------------------
	public void setAnnotationTree(OutlineNode node) {
		annotationTree = node;
	}

	//----------------------------------------------------------------------------------------------
	// setOutlineTree
	// Set the outline tree of the document the reader has open
	//----------------------------------------------------------------------------------------------
	public void setOutlineTree(OutlineNode node) {
		outlineTree = node;
	}

	//----------------------------------------------------------------------------------------------
	// onCreate
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("javelin");
        // The context is stored before JavelinGlobal.initialize runs, so it is already available
        // while initialization happens.
        appContext = getApplicationContext();
        JavelinGlobal.initialize(this);
	}
}
