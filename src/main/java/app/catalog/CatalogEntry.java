/*
 * Holds one catalog item's metadata as strings that are set one at a time, and sorts by title.
 * Setting the URL also derives fileName from it, and fileName marks the entry protected when its
 * extension matches JavelinFiles.drmz(). Setting the thumbnail URL derives coverPath the same way.
 * Setting a catalog ID switches status from its default of 1 to 0.
 */
package app.catalog;

import com.fennotia.javelin3.JavelinFiles;

/**
 * Catalog item; every string defaults to "" so getters never return null except catalogId and
 * thumbnailPath.
 */
public class CatalogEntry implements Comparable<CatalogEntry>{
	private String 	title="";
	private String 	fileName="";
	private String 	category="";
	private String 	url="";
	private String 	thumbUrl="";
	private String 	coverPath="";
	private String 	subtitle="";
	private String 	isbn="";
	private String 	publisherName="";
	private String 	publisherUrl="";
	private String 	authors="";
	private String 	authorUrl="";
	private String 	language="";
	private String 	edition="";
	private String 	description="";
	private String	review="";
	/**
	 * Numeric values are kept as text; printLength and price default to "0" rather than "".
	 */
	private String	printLength="0";
	private String	publicationDate="";
	private String  price="0";
	private String  currency="GBP";
	
	private String  catalogId=null;
	private String  thumbnailPath=null;
	/**
	 * Starts at 1 and is set to 0 by setCatalogId, whatever ID is passed.
	 */
	private int status=1;
	
	private boolean locked=false;			// file name has the protected (drmz) extension
	
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
		setStatus(0);
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setPrintLength(String value) {
		this.printLength= value;
	}
	public void setPublicationDate(String date) {
		this.publicationDate= date;
	}
	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}
	public void setPublisherUrl(String publisherUrl) {
		this.publisherUrl = publisherUrl;
	}
	public void setReview(String review) {
		this.review = review;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}
	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
		// coverPath receives only the name JavelinFiles.getFileName extracts from the URL, not the
		// URL itself.
		String file=JavelinFiles.getFileName(thumbUrl);
		setCoverPath(file);
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setUrl(String url) {
		this.url = url;
		String file=JavelinFiles.getFileName(url);
		setFileName(file);
	}
	
	// CTOR
	public CatalogEntry() {
		super();
	}

	@Override
	public int compareTo(CatalogEntry another) {
		return title.compareTo(another.getTitle());
	}

	public String      getAuthors() {
		return authors;
	}

	public String      getDescription() {
		return description;
	}

	public String      getEdition() {
		return edition;
	}

	public String      getFileName() {
		return fileName;
	}

	public String   getIsbn() {
		return isbn;
	}

	public String      getTitle() {
		return title;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public String getPrintLength() {
		return printLength;
	}

	public String getPublicationDate() {
		return publicationDate;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getPublisherUrl() {
		return publisherUrl;
	}

	public String  getSubtitle() {
		return subtitle;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public boolean isProtected() {
		return locked;
	}

	public void setAuthorUrl(String authorUrl) {
		this.authorUrl = authorUrl;
	}
	
	@Override
	public String toString() {
		return this.title;
	}
	public void setAuthors(String text) {
		this.authors=text;
	}
	public void setCurrency(String text) {
		this.currency=text;
	}
	public void setDescription(String text) {
		this.description=text;
	}
	public void setEdition(String text) {
		this.edition=text;
	}
	public void setFileName(String text) {
		String drmz=JavelinFiles.drmz();
		String ext = JavelinFiles.getExtension(text);
		// Only the extension is lower-cased, so a match needs drmz() to return lower case. locked
		// is never reset, so once a protected name has been set the entry stays protected.
		if (ext.toLowerCase().equals(drmz)) 
			locked=true;
		this.fileName = text;
	}
	public void setCategory(String category) {
		this.category = category;
	}
}
