/*
 * Builds a Catalog from SAX events. startElement records the element just opened and clears the
 * text buffer, and it opens a new CatalogEntry at Document or marks CatalogURL. characters appends
 * text, because SAX may deliver one element's text in several pieces. endElement closes a Document
 * by adding its entry, stores the catalog URL, or passes the text to the setter named by the
 * element opened most recently. getCatalog returns the catalog while it is being filled, so it is
 * complete only after parsing ends.
 */
package app.catalog;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogParser extends DefaultHandler {
	private Catalog 		catalog=new Catalog();
	
	private String      	currentElement ="";
	private CatalogEntry    currentEntry = null;
	
	private boolean         inDocument=false;
	private boolean         inCatalogUrl=false;	
	
	private String 			text="";
	
	public CatalogParser() {
		super();
	}
	
	public Catalog getCatalog() {
		return catalog;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		text += new String(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (inDocument && qName.equals("Document")) {
			this.inDocument=false;
			// The entry is added when its Document closes, so entries keep document order.
			catalog.getEntries().add(currentEntry);
			currentEntry = null;
		}
		else if (inCatalogUrl && qName.equals("CatalogURL")) {
			this.inCatalogUrl=false;
			catalog.setCatalogUrl(this.text);
		}
		else if (currentElement.equals("Name")) {
			// These setters rely on a Document being open, since currentEntry is null outside one.
			currentEntry.setTitle(this.text);
		} 
		else if (currentElement.equals("URL")) {
			currentEntry.setUrl(this.text);
		}
		else if (currentElement.equals("ThumbURL")) {
			currentEntry.setThumbUrl(this.text);
		} 
		else if (currentElement.equals("Subtitle")) {
			currentEntry.setSubtitle(this.text);
		} 
		else if (currentElement.equals("ISBN")) {
			currentEntry.setIsbn(this.text);
		} 
		else if (currentElement.equals("PublisherName")) {
			currentEntry.setPublisherName(this.text);
		} 
		else if (currentElement.equals("PublisherURL")) {
			currentEntry.setPublisherUrl(this.text);
		} 
		else if (currentElement.equals("Authors")) {
			currentEntry.setAuthors(this.text);
		}
		else if (currentElement.equals("AuthorURL")) {
			currentEntry.setAuthorUrl(this.text);
		}
		else if (currentElement.equals("Language")) {
			currentEntry.setLanguage(this.text);
		}
		else if (currentElement.equals("Edition")) {
			currentEntry.setEdition(this.text);
		} 
		else if (currentElement.equals("Description")) {
			currentEntry.setDescription(this.text);
		} 
		else if (currentElement.equals("Review")) {
			currentEntry.setReview(this.text);
		} 
		else if (currentElement.equals("PrintLength")) {
			currentEntry.setPrintLength(this.text);
		} 
		else if (currentElement.equals("PublicationDate")) {
			currentEntry.setPublicationDate(this.text);
		} 
		else if (currentElement.equals("Price")) {
			currentEntry.setPrice(this.text);
		} 
		else if (currentElement.equals("CurrencyCode")) {
			currentEntry.setCurrency(this.text);
		}
		// Both are cleared so that a closing tag that follows, such as </Document> after </Name>,
		// does not call a setter again with the whitespace between tags.
		this.text="";
		currentElement="";
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) {
		this.currentElement =qName;
		this.text="";
		// Inside a Document or CatalogURL, nested tags only update currentElement and text, so a
		// nested Document does not replace the open entry.
		if (inDocument || inCatalogUrl) 
			return;
		
		if (qName.equals("Document")) {
			inDocument=true;
			currentEntry = new CatalogEntry();
		}
		else if (qName.equals("CatalogURL"))
			inCatalogUrl=true;
	}
}
