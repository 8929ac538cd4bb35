package catalog;

import com.radaee.pdf.Document;

/**
 * A PDF's metadata as the document info screen shows it; name (the file path) and size are set by
 * the caller, the rest by load. The dates are the raw PDF date strings.
 */
public class PdfInfo {
	public String title = "";
	public String subject = "";
	public String author = "";
	public String creator = "";
	public String producer = "";
	public String created = "";
	public String modified = "";
	public String name = "";
	public long size = 0;

	/**
	 * load replaces all seven metadata fields from the document; name and size stay as the caller
	 * set them.
	 */
	public void load(Document doc) {
		title = doc.GetMeta("Title");
		subject = doc.GetMeta("Subject");
		author = doc.GetMeta("Author");
		creator = doc.GetMeta("Creator");
		producer = doc.GetMeta("Producer");
		created = doc.GetMeta("CreationDate");
		modified = doc.GetMeta("ModDate");
	}
}
