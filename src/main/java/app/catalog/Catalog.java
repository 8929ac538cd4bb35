/*
 * Loads a catalog XML file into a catalog URL and a list of CatalogEntry objects. It then resolves
 * each entry's file against a folder named after the catalog and sets status bits from what exists
 * on disk. Parsing uses a SAX parser with external entities and external DTD loading turned off. A
 * CatalogParser handler builds a temporary Catalog, whose URL and entries are copied in. Path
 * resolution happens in setEntries, so entries set by any caller get the same treatment, based on
 * the path given to the constructor.
 */
package app.catalog;

import com.fennotia.javelin3.JavelinFiles;
import com.fennotia.javelin3.JavelinGlobal;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Catalog
{
	private String path;
	private String catalogUrl = "";
	/**
	 * Starts empty, so a failed parse leaves an empty list.
	 */
	private Vector<CatalogEntry> entries = new Vector<CatalogEntry>();
	
	public Catalog(String path)
	{
		this.path = path;
		// The status string from parseCatalog is discarded; callers see only the resulting URL and
		// entries.
		parseCatalog(path);
	}
	
	public Catalog() 
	{
		// path stays null, and setEntries passes it to JavelinFiles.stripExtension.
		path = null;
	}
	
	private String parseCatalog(String xmlPath)
	{
        // declare helpers
        SAXParserFactory parserFactory;
        SAXParser parser;
    
        // parse document
        try
        {
        	// handles to the catalog handler
        	parserFactory = SAXParserFactory.newInstance();
        	parser = parserFactory.newSAXParser();
        	XMLReader reader = parser.getXMLReader();
        	// Turns off external entity and DTD resolution before parsing; a parser may not offer
        	// every feature, which disableFeature tolerates.
        	disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
        	disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
        	disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");

		// input stream
		InputStream is = openStream(xmlPath);
		if (is != null)
		{
			// parser
				CatalogParser handler = new CatalogParser();
				// The stream is closed even when the handler throws.
				try { parser.parse(is, handler); } finally { is.close(); }
		
			// get
				Catalog catalog = handler.getCatalog();
		
			// import
			setCatalogUrl(catalog.getCatalogUrl());
				setEntries(catalog.getEntries());
				// An empty string signals success; every failure string starts with "ERROR: ".
				return "";
			}
			else
			{
				return "ERROR: Unable to open catalog file";
			}
		}
		catch (Exception e)
		{
			return "ERROR: " + e.getLocalizedMessage();
		}
	}
	
	
	private static void disableFeature(XMLReader reader, String feature)
	{
		try
		{
			// Parsers that do not recognise or support a feature throw a SAXException subclass,
			// which is swallowed so setup continues with the other features.
			reader.setFeature(feature, false);
		}
		catch (SAXException e)
		{
			// feature not offered by this parser
		}
	}
	
	
	public String getCatalogUrl()
	{
		return catalogUrl;
	}
	
	
	public Vector<CatalogEntry> getEntries()
	{
		return entries;
	}
	
	
	/**
	 * Protected so a subclass can supply the XML from elsewhere; a missing or unreadable file
	 * yields null.
	 */
	protected InputStream openStream(String path)
	{
		try
		{
			return new FileInputStream(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}


	public void setCatalogUrl(String catalogUrl) 
	{
		this.catalogUrl = catalogUrl;
	}


	public void setEntries(Vector<CatalogEntry> entries) 
	{
		// set category text to target file
		this.entries = entries;
		// Example, if stripExtension turns /docs/cat.xml into /docs/cat: an entry named
		// a%20b.pdf?x=1 becomes "a b.pdf?x=1", then "/docs/cat/a b.pdf?x=1", then "/docs/cat/a
		// b.pdf".
		String basePath = JavelinFiles.stripExtension(path);
		for (int i = 0; i < this.entries.size(); i++)
		{
			CatalogEntry ce = this.entries.elementAt(i);
			String fileName = ce.getFileName();
			
			// replace coded spaces
			if (fileName.contains("%20"))
			{
				fileName = fileName.replace("%20", " ");
			}
			
			// must have path
			fileName = basePath + "/" + fileName;
			
			// filter out any URL options
			int n = fileName.indexOf('?');
			// Everything from the first '?' onward is dropped.
			if (n > 0)
			{
				// grab path
				fileName = fileName.substring(0, n);
			}
			
			// The resolved full path is stored as the entry's category.
			ce.setCategory(fileName);
			
			// is it a sub-folder or a zip ?
			String ext = JavelinFiles.getExtension(fileName).toLowerCase();
			boolean bZip = ext.compareTo("zip") == 0;
			if (bZip)
			{
				String xmlFileName = JavelinFiles.stripExtension(fileName) + ".xml";
				if (JavelinFiles.fileExists(xmlFileName))
				{
					// extracted catalog present: update entry status
					int status = ce.getStatus();
					// A zip with a same-named .xml file beside it keeps its existing status bits
					// and gains the value 4.
					status |= 4;
					ce.setStatus(status);
				}
 			}
			else if (JavelinFiles.fileExists(fileName))
			{
				// unprotected or authorized document: set entry status
				if ((ce.isProtected() && JavelinGlobal.isDocumentAuthorized(fileName)) || !ce.isProtected())
				{
					// A present document that is unprotected or authorized gets its status
					// replaced by exactly 4, which clears any other bits.
					ce.setStatus(4);
					continue;
				}
				
				// protected and not authorized
				int status = ce.getStatus();
				// A present but unauthorized protected document gains the value 2; a missing
				// non-zip file keeps its status unchanged.
				status |= 2;
				ce.setStatus(status);
			}
		}
	}
}
