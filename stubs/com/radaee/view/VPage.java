// Stand-in for the PDF SDK's page view (com.radaee.view.VPage): only a type in the app's
// listener methods; the PDFBox-based stand-in shows no page views of its own.
package com.radaee.view;

public class VPage {
}
