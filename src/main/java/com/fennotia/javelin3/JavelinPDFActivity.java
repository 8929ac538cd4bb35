/*
 * Opens a PDF, shows it in a paged reader view and handles what the user does with it. onCreate
 * calls initReader, which takes the document from the static sharedDocument or from the first
 * non-empty source extra in the Intent (HTTP stream, asset, file path, then the application's
 * in-memory renderer). On success it runs OpenDocumentTask, which attaches the document to the
 * layout view and the controller, writes a thumbnail and jumps to a page. Tap, selection,
 * page-change and search events come back through the listener methods, and page changes feed a
 * NavigationHistory for back and forward. Back stores the page mark and display mode, may offer to
 * save edits and sets the result, and onDestroy releases the document, streams and speech engine.
 */
package com.fennotia.javelin3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.reader.PDFViewController;
import com.radaee.util.PDFAssetStream;
import com.radaee.util.PDFHttpStream;
import com.radaee.util.RadaeePluginCallback;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import app.catalog.AuthResultListener;
import app.catalog.CheckCodeTask;
import app.catalog.DocumentDatabase;
import app.catalog.FilenameTemplate;
import app.catalog.LogWriter;
import app.catalog.NavigationHistory;
import app.catalog.OutlineNode;
import app.catalog.RemoveAuthTask;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * This is the Activity that renders the protected document.
 *
 * Basically in the main thread we prepare the reading components, then we use
 * OpenDocumentTask to load and render pages.
 */
public class JavelinPDFActivity extends Activity implements PDFLayoutView.PDFLayoutListener, PDFViewController.MyControllerListener, AuthResultListener {
    /**
     * Result codes given to setResult by finishWithError: type 1 yields resultErrorCode (1098),
     * and any other type yields resultFailedCode (1099).
     */
    public static int resultErrorCode = 1098;
    public static int resultFailedCode = 1099;

    /**
     * Last search term that was reported. onPDFSearchFinished reports only when the controller's
     * term differs from it, so repeated finishes for one term are reported once.
     */
    private String findQuery = "";
    /**
     * Set by the first onPDFPageRendered so didShowReader fires only once per activity.
     */
    private boolean readerShown = false;

    /**
     * Both streams are kept only so onDestroy can close them after the document that reads from
     * them.
     */
    private PDFAssetStream fileStream = null;
    private PDFHttpStream httpStream = null;
    private Document document = null;
    private RelativeLayout rootLayout = null;
    private JavelinPDFLayoutView pdfLayoutView = null;
    private PDFViewController controller = null;
    /**
     * Hand-off slot for an already opened document. initReader takes it and clears it, so a later
     * launch falls back to the Intent extras.
     */
    public static Document sharedDocument = null;
    /**
     * True only when the document came from sharedDocument or from a saved bundle.
     * onSaveInstanceState writes the document into the bundle only in that case.
     */
    private boolean documentRestored = false;
    /**
     * When set, the window is marked secure, the page mark and thumbnail are keyed by this name,
     * and saveProtectedDocument writes to it.
     */
    private String protectedFileName = null;
    private String thumbPath = null;
    private String pdfPath = null;
    private String documentName = null;
    /**
     * Page read from the stored page mark. -1 means none, and OpenDocumentTask only jumps for
     * values above 0.
     */
    private int gotoPage = -1;
    private FilenameTemplate mySavedTemplate = null;
    private String docId = "";
    private String docCode = "";

    private TextToSpeech myTTS = null;

    /**
     * File state kept by the controller. onBackPressed treats the value 1 as the case that needs
     * the save prompt.
     */
    public static int readFileState()                                { return PDFViewController.getFileState(); }

    private void initTts()
    {
        // The engine starts asynchronously, so the language can only be set inside onInit, once
        // the status is known.
        myTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

            public void onInit(int status) {
                // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
                if(status != TextToSpeech.ERROR) {
                    {
                        // Uses the system-wide configuration, so the speech language follows the
                        // device locale rather than any override in the app's own resources.
                        Configuration myConf = Resources.getSystem().getConfiguration();
                        Locale myLoc = myConf.locale;
                        myTTS.setLanguage(myLoc);
                    }
                }
            }
        });

        // The listener only logs start and end; errors are ignored.
        UtteranceProgressListener myListener = new UtteranceProgressListener() {

            public void onDone(String utteranceId) {
                Log.d("READTXT", "Ended "+utteranceId);
            }


            public void onStart(String utteranceId) {
                Log.d("READTXT", "Started "+utteranceId);
            }

            public void onError(String utteranceId)
            {
            }
        };

        // A failed registration is only logged; speak calls still go through.
        if (myTTS.setOnUtteranceProgressListener(myListener) != TextToSpeech.SUCCESS) {
            Log.d("READTXT", "ERROR Listener");
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Any exception escaping initReader ends the activity. Failures while opening a source are
        // already caught inside initReader, which shows the message itself.
        try {
            initReader();
        } catch (Exception e) {
            // Failed to open this document, the app can't recover now.
            LogWriter.logThrottled(e.getLocalizedMessage());
            Toast.makeText(this, "ERROR: Unable to open document!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Maps the open code to an outcome. 0 starts OpenDocumentTask without the restored flag. Other
     * codes finish the activity, where the second argument picks the result code. Example: a wrong
     * password gives -1, then finishWithError(..., 1), then result 1098; a bad format gives -3,
     * then type 2, then 1099.
     */
    private void onOpenResult(int res)
    {
        // The progress indicator is hidden first, so it goes away on every outcome, including
        // errors.
        JavelinGlobal.hideProgress();

        switch ( res )
        {
            case -10:   finishWithError( getString (R.string.failed_invalid_path) , 1);     break;
            case -1:    finishWithError( getString (R.string.failed_invalid_password) , 1); break;
            case -2:    finishWithError( getString (R.string.failed_encryption) , 1);       break;
            case -3:    finishWithError( getString (R.string.failed_invalid_format) , 2);   break;
            case  0:    new OpenDocumentTask(false).execute();                              break;
            default :   finishWithError( getString (R.string.failed_unknown) , 2);          break;
        }
    }
    /**
     * Order matters: the view and watermark must exist before the document opens, the window flags
     * are set before setContentView, and the page mark is read after opening so OpenDocumentTask
     * can use gotoPage.
     */
    private void initReader()
    {
        // Replaces the value taken at construction with the live application object that
        // OpenDocumentTask uses later.
        app = (JavelinApp) getApplication();                

        LayoutInflater inflater = LayoutInflater.from( this );
        rootLayout = (RelativeLayout) inflater.inflate( R.layout.javelin_pdf_layout, null ); 
        pdfLayoutView = (JavelinPDFLayoutView) rootLayout.findViewById(R.id.my_pdf_view);
        RadaeePluginCallback.getInstance().willShowReader();

        // With caching off, onPDFCacheRendered would never hide this indicator, so it is hidden up
        // front.
        if( com.radaee.pdf.Global.cacheEnabled == false ) rootLayout.findViewById(R.id.progress).setVisibility(View.GONE);

        JavelinGlobal.initialize((JavelinApp) getApplication());
        try { initTts(); } catch (Exception e) { LogWriter.logThrottled("Unable to initialise TTS: " + e.getLocalizedMessage()); }


        Intent it = getIntent();


        // Only RGB_565 and ARGB_4444 are recognised; any other value or a missing extra leaves the
        // view's default format.
        String fmt = it.getStringExtra("BMPFormat");
        if (fmt != null) {
            if (fmt.compareTo("RGB_565") == 0)
               pdfLayoutView.PDFSetBmpFormat(Bitmap.Config.RGB_565);
            else if (fmt.compareTo("ARGB_4444") == 0)
               pdfLayoutView.PDFSetBmpFormat(Bitmap.Config.ARGB_4444);
        }
        // A handed-over document skips the Intent sources and is marked as restored, so it can
        // later be saved into the instance bundle.
        if (sharedDocument != null) {
            document = sharedDocument;
            sharedDocument = null;
            new OpenDocumentTask(true).execute();
        }
        else {
            // The sources are tried in the order HTTP, asset, path, memory. The first non-empty
            // one wins and the others are ignored.
            String strAsset = it.getStringExtra("PDFAsset");
            String strPath = it.getStringExtra("PDFPath");
            String strPswd = it.getStringExtra("PDFPswd");
            String strHttp = it.getStringExtra("PDFHttp");
            String strMem = it.getStringExtra("PDFMem");
            String strFileName = it.getStringExtra("FILE_NAME");
            protectedFileName = it.getStringExtra("DRMZ_NAME");
            thumbPath = it.getStringExtra("THUMB_NAME");
            docId = it.getStringExtra("DOC_ID");
            docCode = it.getStringExtra("DOC_CODE");


            // Thumbnail path rules. A missing THUMB_NAME becomes FILE_NAME through stripExtension
            // plus .png. A value containing a slash is used as is. An empty value uses the
            // stripped protected name, or FILE_NAME when there is none, plus .png. A bare name
            // such as t.png is joined to the parent path of the protected file, or of FILE_NAME
            // when there is none.
            if( strFileName != null && strFileName.length() > 0 ) {
                if (thumbPath != null) {
                    if (thumbPath.contains("/") == false) {
                        if (protectedFileName == null)
                            if (thumbPath.length() == 0)
                                thumbPath = JavelinFiles.stripExtension(strFileName) + ".png";
                            else
                                thumbPath = JavelinFiles.getParentPath(strFileName) + "/" + thumbPath;
                        else
                            if (thumbPath.length() == 0)
                                thumbPath = JavelinFiles.stripExtension(protectedFileName) + ".png";
                            else
                                thumbPath = JavelinFiles.getParentPath(protectedFileName) + "/" + thumbPath;
                    }
                }
                else {
                    thumbPath = JavelinFiles.stripExtension(strFileName) + ".png";
                }

                // A watermark is built only when the application holds DRM info with non-empty
                // JSON. The record's numeric fields are copied onto the template exactly as mapped
                // below, and placeholders are expanded before the view receives it.
                FileRecord myDrmInfo = ((JavelinApp) getApplication()).getDrmInfo();
                if (myDrmInfo != null && myDrmInfo.jsonText != null && myDrmInfo.jsonText.length() > 0) {
                    mySavedTemplate = new FilenameTemplate(myDrmInfo.jsonText, myDrmInfo.groupId, myDrmInfo.label);
                    mySavedTemplate.overlayColor = myDrmInfo.pageCount;
                    mySavedTemplate.top = myDrmInfo.objectCount;
                    mySavedTemplate.margin = myDrmInfo.fileOffset;
                    mySavedTemplate.padding = myDrmInfo.entryCount;
                    mySavedTemplate.right = myDrmInfo.trailerSize;
                    mySavedTemplate.bottom = myDrmInfo.headerSize;
                    mySavedTemplate.left = myDrmInfo.lineCount;
                    mySavedTemplate.expandPlaceholders(this);
                    pdfLayoutView.setWatermark(mySavedTemplate);
                }
                documentName = strFileName;
            }
            try {
                if( !TextUtils.isEmpty( strHttp ) )
                {
                    httpStream = new PDFHttpStream();
                    httpStream.open(strHttp);

                    document = new Document();
                    int res = document.OpenStream(httpStream , strPswd); //-1 means wrong PSWD , -2 means Encrypted , -3 means wrong Form , 0 means OK.
                    onOpenResult( res );
                }
                else
                    if( !TextUtils.isEmpty( strAsset ) ) {
                        fileStream = new PDFAssetStream();
                        fileStream.open(getAssets(), strAsset);

                        document = new Document();
                        int res = document.OpenStream(fileStream, strPswd);
                        onOpenResult(res);
                    }
                    else
                        if( !TextUtils.isEmpty( strPath ) ) {
                            document = new Document();
                            // The path is also kept in pdfPath, which later titles the save
                            // dialog, and in documentName, which keys the page mark and thumbnail.
                            int res = document.Open(pdfPath = documentName = strPath, strPswd);
                            onOpenResult( res );
                        }
                        else
                            if( !TextUtils.isEmpty( strMem ) ) {
                                document = new Document();
                                // Local variable that shadows the field. The in-memory source is
                                // the application's renderer, opened with no password.
                                JavelinApp app = (JavelinApp) getApplication();
                                try {
                                    int res = document.OpenStream(app.getRenderer(), null);
                                    onOpenResult( res );
                                } catch (Exception e) {
                                    // Memory-source failures are handled here so the half-opened
                                    // document is closed before finishing; the return skips the
                                    // window and page-mark setup.
                                    document.Close();
                                    document = null;
                                    String msg = e.toString();
                                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                    LogWriter.logThrottled(e.getLocalizedMessage());
                                    finish();
                                    return;
                                }
                            }

            }
            catch (Exception e) {
                // Any exception from the other sources closes whatever was opened and finishes.
                // The two Error types below are not Exceptions, so they need their own catches.
                if (document != null) document.Close();
                document = null;
                String msg = e.getLocalizedMessage();
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                LogWriter.logThrottled(e.getLocalizedMessage());
                finish();
                return;
            } catch (OutOfMemoryError e) {
                if (document != null) document.Close();
                document = null;
                String msg = e.getLocalizedMessage();
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                LogWriter.logThrottled(e.getLocalizedMessage());
                finish();
                return;
            } catch (UnsatisfiedLinkError e) {
                if (document != null) document.Close();
                document = null;
                String msg = e.getLocalizedMessage();
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                LogWriter.logThrottled(e.getLocalizedMessage());
                finish();
                return;
            }
        }

        if(protectedFileName != null) {
            // FLAG_SECURE keeps protected documents out of screenshots and off non-secure
            // displays. It is cleared explicitly for other documents.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(rootLayout);


        // Restore the last page read, stored as "name///page"
        String pageMark = JavelinGlobal.getPageMark( (protectedFileName != null ? protectedFileName : documentName) );
        // The mark has the form name///page and the page is whatever follows the first ///.
        // Example: "/docs/a.pdf///12" gives 12, and a non-numeric tail gives -1.
        if (pageMark.length() > 0) {
            String pageText = pageMark.substring(pageMark.indexOf("///") + 3);
            try {
                gotoPage = Integer.valueOf(pageText).intValue();
            }
            catch (Exception e) {
                gotoPage = -1;
            }
        }
        getActionBar().hide();
        // The code check runs only when both the id and the code are non-empty; submitDocCode also
        // skips the value self_auth.
        if (docCode != null && docId != null && docCode.length() > 0 && docId.length() > 0) {
            submitDocCode(docId, docCode);
        }
    }

    /**
     * Only sets RESULT_OK with DOWNLOAD_RESULT=OK. Each caller follows it with the base
     * onBackPressed to actually leave.
     */
    private void reportDownloadOk() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("DOWNLOAD_RESULT","OK");
        setResult(RESULT_OK, returnIntent);

    }

    /**
     * initReader assigns this before any document is opened. OpenDocumentTask.onPostExecute stores
     * the outline tree through it.
     */
    private JavelinApp app = (JavelinApp) getApplication();
    /**
     * Receives every page change from OnPDFPageChanged and backs canGoBack, canGoForward,
     * getNextPage and getLastPage.
     */
    private NavigationHistory history = new NavigationHistory();

    /**
     * Opens the loaded document in the layout view, showing a progress dialog if it takes long.
     */
    private class OpenDocumentTask extends AsyncTask<Void, Integer, Integer>
    {
        private Handler handler;
        private ProgressDialog progressDialog;
        private Runnable showDialogRunnable;
        /**
         * Shadows the outer field; it is copied to the activity only after the view and controller
         * are set up without error.
         */
        private boolean documentRestored;

        OpenDocumentTask(boolean documentRestored) {
            this.documentRestored = documentRestored;
        }

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute, on the UI thread, so the delayed dialog runnable posts to
            // the UI thread.
            handler = new Handler();
            showDialogRunnable = new Runnable() {

                @Override public void run() {
                    progressDialog = ProgressDialog.show(getActivity(),
                            getActivity().getString(R.string.please_wait),
                            getString(R.string.loading_pdf), true);
                }
            };
            // Wait 1 second, if the task doesn't complete (now) show the dialog
            handler.postDelayed(showDialogRunnable, 1000);
        }

        final JavelinPDFActivity getActivity() {
            return JavelinPDFActivity.this;
        }

        /**
         * Only warms the document by computing maximum page sizes off the UI thread. The value is
         * discarded and null is returned.
         */
        @Override
        protected Integer doInBackground(Void... args) {
            document.GetPagesMaxSize();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            boolean err = false;
            try {
                // Attaching the document, building the controller and reading outlines all touch
                // views, so they run here on the UI thread.
                pdfLayoutView.PDFOpen(document, JavelinPDFActivity.this);
                pdfLayoutView.setReadOnly(getIntent().getBooleanExtra("READ_ONLY" , false));
                controller = new PDFViewController(rootLayout,pdfLayoutView);
                controller.setProtectedFileName(protectedFileName);
                controller.setMyControllerListener(JavelinPDFActivity.this);
                // GetOutlines is called twice; a null result leaves the outline tree empty. Any
                // previous annotation tree is cleared.
                app.setOutlineTree(document.GetOutlines() == null ? null : new OutlineNode(null, null, document.GetOutlines()));
                app.setAnnotationTree(null);
                JavelinPDFActivity.this.documentRestored = documentRestored;

            } catch (Exception e) {
                LogWriter.logThrottled("ERROR: Unable to open. " + e.getLocalizedMessage());
                err = true;
            }
            catch (OutOfMemoryError o) {
                LogWriter.logThrottled("MEM ERROR: Unable to open. " + o.getLocalizedMessage());
                err = true;
            }
            finally {
                // If the one-second delay already passed, the dialog is dismissed; otherwise the
                // pending runnable is removed so it never appears after loading.
                if (progressDialog != null)
                    progressDialog.dismiss();
                else
                    handler.removeCallbacks(showDialogRunnable);
            }

            // Thumbnails are 250x352 of page 0. An explicit thumbPath is written only if missing;
            // otherwise a .png path is derived from documentName, or from protectedFileName when
            // there is none.
            if (err == false && document.IsOpened()) {
                String pngPath = null;
                if (thumbPath != null) {
                    if (JavelinFiles.fileExists(thumbPath) == false)
                        saveThumbnail(document, 0, 250, 352, thumbPath);
                }
                else if (documentName != null)
                    pngPath = JavelinFiles.stripExtension(documentName) + ".png";
                else if (protectedFileName != null)
                    pngPath = JavelinFiles.stripExtension(protectedFileName) + ".png";
                if (pngPath != null && JavelinFiles.fileExists(pngPath) == false) {
                     saveThumbnail(document, 0, 250, 352, pngPath);
                }
            }
            if (!err) {
                // A GOTO_PAGE extra above 0 takes precedence over the stored page mark. Since both
                // checks require a value above 0, page 0 is never jumped to here.
                int requestedPage = getIntent().getIntExtra("GOTO_PAGE", -1);
                if (requestedPage > 0)
                    pdfLayoutView.PDFGotoPage(requestedPage);
                else if (JavelinPDFActivity.this.gotoPage > 0)
                    pdfLayoutView.PDFGotoPage(JavelinPDFActivity.this.gotoPage);
            }
        }
    }

    /**
     * Does nothing if the target cannot be written. Otherwise it renders one page into a white
     * ARGB_8888 bitmap and saves it as PNG.
     */
    private void saveThumbnail(Document document, int pageNo, int cx, int cy, String filePath) {
        if (!JavelinFiles.canWriteFile(filePath)) {
            return;
        }

        Page pdfPage = document.GetPage(pageNo);
        Bitmap bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
        float height = document.GetPageHeight(pageNo);
        // The scale fits the page width to cx. Example: a 500-point wide, 700-point high page with
        // cx 250 gives factor 0.5. Taller pages are clipped at cy.
        float factor = cx / document.GetPageWidth(pageNo);
        // The negative y scale with an offset of height*factor turns PDF's bottom-up y into bitmap
        // rows. For the example above that offset is 350.
        Matrix matrix = new Matrix(factor, -factor, 0 , height * factor);

        // Filled white first, so transparent page areas do not come out transparent in the PNG.
        bmp.eraseColor(Color.WHITE);
        pdfPage.RenderToBmp(bmp, matrix);
        // The matrix and page are released right after rendering, before the file is written.
        matrix.Destroy();
        pdfPage.Close();
        final File file = new File(filePath);
        JavelinFiles.saveBitmapAsPng(bmp, file);
    }

    /**
     * A -3 result shows a modal error. Its only button removes the counters for the document id
     * (parsed as an int), runs RemoveAuthTask with the id and message, and leaves through the base
     * onBackPressed, skipping the page-mark and save logic below.
     */
    @Override
    public void onCheckResult(int res, String mess) {
        if (res == -3) {
            LogWriter.logThrottled(String.format("Code check error: %s [%d]", mess, res));
            final String myDocId = docId;
            final String msg = mess;
            final JavelinPDFActivity activity = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Document Error");
            builder.setMessage(mess);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                { DocumentDatabase.removeCounters(activity, Integer.parseInt(myDocId)); new RemoveAuthTask().execute(myDocId, msg); JavelinPDFActivity.super.onBackPressed();
                }
            });
            builder.show();

        }
        else {
Log.d("MKO", mess + " #" + res);
            // 0 is treated as success and only reaches the debug log; any other code besides -3 is
            // also written to the throttled log.
            if (res != 0) {
                LogWriter.logThrottled(String.format("Code check error: %s [%d]", mess, res));
            }
        }
    }

    @Override
    public void OnPDFAnnotTapped(VPage vPage, Page.Annotation annotation) {
        // The controller may still be null before OpenDocumentTask finishes, hence the checks in
        // these forwarders.
        if (controller!=null) {
            controller.OnAnnotTapped(annotation);
        }
        if (annotation!=null){
            RadaeePluginCallback.getInstance().onAnnotTapped(annotation);

        }
    }

    @Override
    public void OnPDFBlankTapped() {
        if (controller!=null) {
            controller.OnBlankTapped();
        }
        RadaeePluginCallback.getInstance().onBlankTapped(pdfLayoutView.PDFGetCurrPage());
    }

    @Override
    public void OnPDFCloseAnnotations() {
        if (controller!=null) {
            controller.onCloseAnnotations();
        }
    }

    /**
     * Each double tap adds Global.zoomStep to the zoom, centred on the tap point. The step's sign
     * flips when the zoom passes Global.zoomLevel or falls back to 1, and resets to +1 at minimum
     * scale. With zoomLevel 3 and step 1, taps give 2, 3, 4, then 3, 2, 1, then up again.
     */
    @Override
    public boolean OnPDFDoubleTapped(PDFLayout vw, float x, float y) { //double tapped to ZOOM.
        float zoom = vw.vGetZoom();
        if (pdfLayoutView.PDFGetScale() <= pdfLayoutView.PDFGetMinScale()) Global.zoomStep = 1.0f; //reset zoom step.
        if (zoom > Global.zoomLevel && Global.zoomStep > 0.0f || zoom == 1.0f && Global.zoomStep < 0.0f) Global.zoomStep *= -1.0f; //zoom level check.
        int ix = (int)x;
        int iy = (int)y;
        vw.vZoomSet(ix, iy, vw.vGetPos(ix, iy), zoom+Global.zoomStep);
        RadaeePluginCallback.getInstance().onDoubleTapped(pdfLayoutView.PDFGetCurrPage(), x, y);
        // Returning true consumes the tap so the view applies no zoom of its own.
        return true;
    }

    @Override
    public void OnPDFLongPressed(PDFLayout vw, float x, float y) {
        RadaeePluginCallback.getInstance().onLongPressed(pdfLayoutView.PDFGetCurrPage(), x, y);
    }

    @Override
    public void OnPDFOpen3D(String u3d) {
        // Embedded 3D, attachments, scripts, movies and sounds are not handled; each only shows
        // its placeholder message.
        Toast.makeText(this, R.string.todo_3d, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenAttachment(String path) {
        Toast.makeText(this, R.string.todo_attachment, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenJS(String js) {
        Toast.makeText(this, R.string.todo_java_script, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenMovie(String mov) {
        Toast.makeText(this, R.string.todo_play_movie, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenSound(int[] sams, String ext) {
        Toast.makeText(this, R.string.todo_play_sound, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenURI(String uri) {
        // Hands the link to whatever app handles ACTION_VIEW. If none does, or the URI is
        // rejected, a message shows the URI instead.
        try {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(uri));
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.todo_open_url) + uri, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnPDFPageChanged(int page) {
        if (controller != null)
            controller.OnPageChanged(page);
        RadaeePluginCallback.getInstance().didChangePage(page);
        // Every reported page goes into the history, including pages reached by history navigation
        // itself.
        history.push(page);
    }

    @Override
    public void OnPDFPageModified(int page) {
        if ( controller!=null ) {
            controller.onPageModified(page);
        }
    }


    /**
     * Offers highlight (0), underline (1) or strikeout (2) markup, or reading the text aloud.
     * Every option, including reading, needs PDFCanSave, and both buttons end the selection
     * through the controller.
     */
    @Override
    @SuppressLint("NewApi")
    public void OnPDFSelectEnd(final String str) { //select a text.
        LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dlg_text, null);
        final RadioGroup grp = (RadioGroup)v.findViewById(R.id.rad_group);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {
            boolean ok = false;
            if (pdfLayoutView.PDFCanSave()) {
                if( grp.getCheckedRadioButtonId() == R.id.rad_highlight ) ok = pdfLayoutView.PDFSetSelMarkup(0);
                else if( grp.getCheckedRadioButtonId() == R.id.rad_underline ) ok = pdfLayoutView.PDFSetSelMarkup(1);
                else if( grp.getCheckedRadioButtonId() == R.id.rad_strikeout ) ok = pdfLayoutView.PDFSetSelMarkup(2);
                else if( grp.getCheckedRadioButtonId() == R.id.rad_read_text ) {
                    readText(str);
                    ok = true;
                }
                // Any failed markup, or no choice selected, shows the annotation-failed message.
                if (!ok) Toast.makeText(JavelinPDFActivity.this, R.string.annotation_failed, Toast.LENGTH_SHORT).show();
            }
            else Toast.makeText(JavelinPDFActivity.this, R.string.cannot_write_or_encrypted, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            if (controller!=null) controller.OnSelectEnd();
        }});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (controller!=null) controller.OnSelectEnd();
            }
        });
        builder.setTitle(R.string.process_selected_text);
        builder.setCancelable(false);
        builder.setView(v);
        builder.create().show();
    }

    @Override
    public void OnPDFZoomEnd() { //also zoom.
    }

    @Override
    public void OnPDFZoomStart() { //also zoom.
    }

    /**
     * A press while speech is playing only stops the speech. Otherwise the page mark and display
     * mode are stored, and the controller may consume the press, for example to close its own
     * panels.
     */
    @Override
    public void onBackPressed() {
        if (myTTS != null && myTTS.isSpeaking()) {
            myTTS.stop();
            return;
        }

        int p = pdfLayoutView.PDFGetCurrPage();
        // Save current page
        JavelinGlobal.savePageMark( (protectedFileName != null ? protectedFileName : documentName) + "///" + p);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("display_mode",String.format("%d", Global.def_view));
        // commit writes synchronously, so the mode is stored before the activity may finish.
        editor.commit();

        if (controller == null || controller.OnBackPressed()) {
            // State 1 leads to a save step. AUTOMATIC_SAVE saves without asking; otherwise a
            // dialog titled with the protected file's or path's base name offers Yes (save), No
            // (discard) or Cancel (stay).
            if (readFileState() == 1) {
                if (getIntent().getBooleanExtra("AUTOMATIC_SAVE", false)) {
                    controller.savePDF();
                    reportDownloadOk();
                    super.onBackPressed();
                    return;
                }
                final JavelinApp app = (JavelinApp) getApplication();
                final MemoryPdfStream renderer = app.getRenderer();

                String title = getResources().getString(R.string.exiting);
                if (protectedFileName != null) {
                    title = JavelinFiles.getBaseName(protectedFileName);
                } else if (pdfPath != null) {
                    title = JavelinFiles.getBaseName(pdfPath);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title);
                builder.setMessage(R.string.save_changes);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.savePDF();
                        if(renderer!=null)
                            app.setRenderer(null);
                        reportDownloadOk();
                        JavelinPDFActivity.super.onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.setRenderer(null);
                        reportDownloadOk();
                        JavelinPDFActivity.super.onBackPressed();
                    }
                });
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else {
                reportDownloadOk();
                super.onBackPressed();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Teardown order: the controller first, then the view's hold on the document before the
        // document itself, then the streams it read from, then temporary files and the speech
        // engine.
        RadaeePluginCallback.getInstance().willCloseReader();
        if(controller!=null) {
            controller.onDestroy();
        }


        if( document != null ) {
            pdfLayoutView.PDFClose();
            document.Close();
            document = null;
        }
        if( fileStream != null ) {
            fileStream.close();
            fileStream = null;
        }
        if( httpStream != null ) {
            httpStream.close();
            httpStream = null;
        }
        Global.RemoveTmp();

        if(myTTS != null)
        {
            myTTS.shutdown();
            myTTS = null;
        }
        JavelinApp app = (JavelinApp) getApplication();
        // The renderer and DRM info live on the application object and are cleared so the next
        // reader starts without them.
        app.setRenderer(null);
        app.setDrmInfo(null);
        super.onDestroy();
        RadaeePluginCallback.getInstance().didCloseReader();
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) { // restore current pdf document.
        super.onRestoreInstanceState(savedInstanceState);
        // The document is null here after onSaveInstanceState handed it to the bundle. In that
        // case it is rebuilt from the bundle with a new controller. The scroll position is
        // restored either way.
        if( document == null )
        {
            document = Document.BundleRestore(savedInstanceState);
            pdfLayoutView.PDFOpen(document , this);
            controller = new PDFViewController(rootLayout,pdfLayoutView);
            documentRestored = true;
        }
        pdfLayoutView.BundleRestorePos(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();        
        // Recovers the field from the view when onSaveInstanceState nulled it but the activity was
        // not recreated.
        if( document == null && pdfLayoutView != null)
        {
            document = pdfLayoutView.PDFGetDoc();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is always saved. The document goes into the bundle only for restored
        // documents, and the field is cleared so onRestoreInstanceState or onResume picks it up
        // again.
        super.onSaveInstanceState(outState);
        pdfLayoutView.BundleSavePos(outState);
        if( documentRestored && document!=null) {
            Document.BundleSave(outState, document);
            document = null;
        }
    }
    
    @Override
    public void onPDFCacheRendered(int pageno) {
        // Hides the progress indicator once a cached page has been rendered.
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onPDFPageDisplayed(Canvas canvas, VPage vpage) {
    }

    @Override
    public void onPDFPageRendered(int pageno) { // didShowReader
        if (readerShown == false) {
            RadaeePluginCallback.getInstance().didShowReader();
            readerShown = true;
        }
    }

    @Override
    public void onPDFSearchFinished(boolean found) {
        // Only a term that differs from the last reported one triggers didSearchTerm.
        if (findQuery.equals(controller.getFindQuery()) == false) {
            findQuery = controller.getFindQuery();
            RadaeePluginCallback.getInstance().didSearchTerm(findQuery, found);
        }
    }

    @Override
    public void closeDocument() {
        // Routed through onBackPressed so closing gets the same page-mark storage and save prompt.
        onBackPressed();
    }

    @Override
    public void readText(String myText) {
        if (myTTS != null)
        {
            Toast.makeText(this, "Use BACK button to interrupt reading.", Toast.LENGTH_LONG).show();

            HashMap<String, String> myM = new HashMap<String, String>();
            // The utterance id is built from the current time. QUEUE_FLUSH cuts off any text still
            // being spoken.
            myM.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MyID:"+Calendar.getInstance().getTime().toString());

            myTTS.speak(myText, TextToSpeech.QUEUE_FLUSH, myM);
        }
        else Toast.makeText(this, "Text To Speech not available on this device", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean canGoBack() {
        // These four delegate to the shared page history: forward and back return the page to move
        // to.
        return history.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return history.canGoForward();
    }

    @Override
    public int getNextPage(){
        return history.forward();
    }

    @Override
    public int getLastPage(){
        return history.back();
    }

    /**
     * Writes the in-memory renderer to the protected file. Returns false when there is no
     * protected name or no renderer.
     */
    @Override
    public boolean saveProtectedDocument() {
        // Obtain Renderer
        if( protectedFileName != null ) {
            JavelinApp app = (JavelinApp) getApplication(); 
            final MemoryPdfStream renderer = app.getRenderer();
            
            if( renderer != null ) {
                return renderer.saveToFile( protectedFileName );
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OutlinesActivity, started by the controller, answers with the page to go to
        if (resultCode == RESULT_OK && data != null && data.hasExtra("page_number"))
            pdfLayoutView.PDFGotoPage(data.getIntExtra("page_number", 0));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //orientation changed for example , (landscape <> portrait).
        if(controller!=null) {
            // The controller adjusts its own views before the base class handles the change.
            controller.onConfigChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void finishWithError(String msg, int type) {
        // Assumes a document object exists, which holds on every path that calls this through
        // onOpenResult. Garbage collection is requested after closing.
        document.Close();
        document = null;
        System.gc();
        System.runFinalization();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("READER_ERROR",msg);
        // Type 1 selects resultErrorCode and any other type resultFailedCode. The message travels
        // in READER_ERROR.
        setResult((type == 1) ? resultErrorCode:resultFailedCode, returnIntent);
        finish();
    }

    /**
     * Runs the check asynchronously; the outcome arrives in onCheckResult because this activity is
     * the listener.
     */
    private void submitDocCode(String docId, String docCode) {
        if (docCode.equals("self_auth")) { return ;}
        CheckCodeTask task = new CheckCodeTask();
        task.setListener(this);
        task.execute(new String[]{docId, docCode});
    }

    /**
     * Logs the font info and returns null for every requested font.
     */
    private class ExtFontDelegate implements Document.PDFFontDelegate {
        @Override
        public String GetExtFont(String name, String info, int type, int[] widths) {
            Log.i("ExtFont", info);
            return null;
        }
    }
    private ExtFontDelegate fontDelegate = new ExtFontDelegate();
}
