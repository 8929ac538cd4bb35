/*
 * Lets the user pick a document either from the recent-files list or from a scan of external
 * storage for pdf and drmz files, and returns the chosen path to the caller in the
 * "document_file_name" extra before finishing. The int field mode (0 recent, 1 all) is shared
 * state read by the click handlers, the row popup and the delete and remove callbacks, so
 * showRecentMode or showAllMode must run before the matching list is bound. The full scan runs in
 * DocumentScanTask off the UI thread and is cached in documents until a refresh or a delete sets
 * it to null. Storage access is checked and requested in onCreate.
 */
package com.fennotia.javelin3;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.catalog.DocumentAdapter;
import app.catalog.DocumentEntry;
import app.catalog.DocumentListAdapter;
import app.catalog.DeleteFileDialog;
import app.catalog.FileChooserListener;
import app.catalog.LogWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiDocActivity extends Activity implements OnClickListener, FileChooserListener {

    /**
     * Mode 0 adapter, rebuilt from JavelinGlobal.getRecentFiles() whenever the recent list is
     * shown, so it reflects the current global list.
     */
    private DocumentListAdapter    recentAdapter = null;
    /**
     * Mode 1 adapter over the cached documents list; built only after a scan has filled that list.
     */
    private DocumentAdapter        documentAdapter = null;

    private ToggleButton recentToggle = null;
    private ToggleButton allToggle    = null;

    /**
     * Both colours are overwritten from resources in setupViews before showRecentMode first
     * applies them.
     */
    private int selectedColor = 0;
    private int normalColor   = 0xff;

     private List<String>         recentFiles = null;
     /**
      * Cached scan result; null means no scan yet or a rescan is wanted, and loadDocuments treats
      * null as the signal to start DocumentScanTask.
      */
     private List<DocumentEntry> documents    = null;

    private int mode = 0;      // 0 = recent, 1 = all

    private ImageButton homeButton     = null;
    private Button      multiDocButton = null;

    public ProgressDialog progressDialog = null;


    /**
     * On Android 11 (API 30) and later only all-files access counts; below that both read and
     * write runtime permissions must be granted, and one missing grant gives false.
     */
    private boolean hasStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int readPermission  = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return ((readPermission == PackageManager.PERMISSION_GRANTED) &&
                    (writePermission == PackageManager.PERMISSION_GRANTED));
        }

    }

    /**
     * The OK handler acts only in mode 0: it empties the recent list, saves it so the change
     * persists, and rebinds the adapter; any exception becomes a toast. Cancel just closes the
     * dialog.
     */
    private void showClearRecentDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(MultiDocActivity.this).create();

        alertDialog.setTitle(R.string.recent_files);
        alertDialog.setMessage(getResources().getString(R.string.clear_recent_list));
        alertDialog.setIcon(R.drawable.multidoc);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    if( mode == 0) {

                        RecentFileList recentList = JavelinGlobal.getRecentFileList();
                        recentList.clear();

                        recentList.save();

                        showRecentAdapter();
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MultiDocActivity.this,"ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        alertDialog.show();
    }


    /**
     * Prefers a .png beside the document, named by JavelinFiles.stripExtension(filePath) plus
     * ".png", and otherwise falls back to a bundled icon. BitmapFactory.decodeFile returns null if
     * that png cannot be decoded, so callers may receive null.
     */
    private Bitmap loadThumbnail(String filePath)
    {
        String thumbPath = JavelinFiles.stripExtension(filePath) + ".png";

        Bitmap thumbnail;

        File file = new File(thumbPath);
        if( file.exists()) {
            thumbnail = BitmapFactory.decodeFile(thumbPath);
        }
        else {
            // The extension test ignores case, so "X.DRMZ" also gets the protected-book icon;
            // every other type gets the plain book icon.
            if ( JavelinFiles.getExtension(filePath).toLowerCase().equals("drmz") ) {
                thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.book_protected);
            } else {

                thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.book);
            }
        }

        return thumbnail;
    }

    private void exitActivity() {
        finish();
    }


    /**
     * Works in two passes: with documents null it shows the progress dialog, starts a scan and
     * returns; when the scan finishes, onPostExecute fills documents and calls this again, and the
     * else branch binds the cached list to the ListView.
     */
    private void loadDocuments()
    {
        if( documents == null ) {

            // show a progress dialog
            progressDialog = ProgressDialog.show(this, "Loading files", "Please wait...", true);

            // load files

            DocumentScanTask documentScanTask = new DocumentScanTask();

            // Only the external storage root is passed; doInBackground reads param[0] and recurses
            // from there.
            String[] params = {Environment.getExternalStorageDirectory().getAbsolutePath()};

            // THREAD_POOL_EXECUTOR lets the scan run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            documentScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
       else {

            ListView listViewDocs = (ListView) findViewById(R.id.listView_docs);

            // Rebuilding the adapter from the cache costs no rescan, so refreshList in mode 1 only
            // redraws unless documents was cleared first.
            documentAdapter = new DocumentAdapter(this, R.id.textView_large, documents);

            listViewDocs.setAdapter(documentAdapter);
        }

    }

    private void showRecentAdapter()
    {
        ListView listViewDocs = (ListView) findViewById(R.id.listView_docs);

        recentAdapter = new DocumentListAdapter(this, R.id.textView_large, JavelinGlobal.getRecentFiles());

        listViewDocs.setAdapter(recentAdapter);
    }

    /**
     * Dropping the cache makes loadDocuments take its scanning branch; the Refresh button in mode
     * 1 ends here.
     */
    private void reloadDocuments()
    {
        documents = null;

        loadDocuments();
    }

    /**
     * On Android 11 and later all-files access is granted only in system settings, so this opens
     * the settings screen for this package; older versions get the runtime permission dialog
     * instead.
     */
    private void requestStorageAccess()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s",getApplicationContext().getPackageName())));
                startActivityForResult(intent, 2296);
            } catch (Exception e) {
                // If the per-app settings screen cannot be started, the general all-files access
                // screen is opened under the same request code 2296 that onActivityResult checks.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 2296);
            }
        } else {
            // Only WRITE_EXTERNAL_STORAGE is requested, under code 123098, so
            // onRequestPermissionsResult usually sees a single result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123098);
        }
    }

    /**
     * Changes only toggle colours and checked states, the mode flag, the action button label and
     * the title; the caller must bind the matching list afterwards, as onClick does with
     * loadDocuments.
     */
    private void showAllMode()
    {
        allToggle.setBackgroundColor(selectedColor);
        allToggle.setChecked(true);

        recentToggle.setBackgroundColor(normalColor);
        recentToggle.setChecked(false);

        mode = 1;

        multiDocButton.setText(R.string.refresh);

        TextView textViewTitle  = (TextView) findViewById(R.id.txTitle);
        textViewTitle.setText(R.string.all_files);
    }

    private void showRecentMode()
    {
        allToggle.setBackgroundColor(normalColor);
        allToggle.setChecked(false);

        recentToggle.setBackgroundColor(selectedColor);
        recentToggle.setChecked(true);

        mode = 0;

        multiDocButton.setText(R.string.clear);

        TextView textViewTitle  = (TextView) findViewById(R.id.txTitle);
        textViewTitle.setText(R.string.recent_files);
    }

    /**
     * Must run after setContentView, since every view here is looked up by id, and it leaves the
     * activity in mode 0 with the recent list bound. The colours and button fields are assigned
     * before showRecentMode, which dereferences all of them.
     */
    private void setupViews()
    {
        ListView listViewDocs = (ListView) findViewById(R.id.listView_docs);

        ActionBar actionBar = getActionBar();
        actionBar.hide();

        recentAdapter = new DocumentListAdapter(this, R.id.textView_large, JavelinGlobal.getRecentFiles());

        listViewDocs.setAdapter(recentAdapter);

        listViewDocs.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {

                String selected = null;
                Object obj      = av.getItemAtPosition(position);

                Intent intent = null;


                // In mode 0 the list's items are Strings from the recent list and in mode 1
                // DocumentEntry objects, so each cast depends on mode matching the bound adapter.
                if( mode == 0 ) {
                    selected = (String) obj;

                    // strip anything after the "///" separator
                    int p = selected.indexOf("///");
                    // For example "/sdcard/a.pdf///x" becomes "/sdcard/a.pdf"; an entry without
                    // the separator passes through unchanged.
                    if( p >= 0 )
                        selected = selected.substring(0, p);
                    intent = new Intent();
                }
                else {

                    DocumentEntry document = (DocumentEntry) obj;
                    // Header rows mark a folder, not a file, so tapping one leaves intent null and
                    // nothing happens.
                    if ( document.isHeader() == false ) {

                        selected = document.getPath();
                        intent = new Intent();
                    }
                }

                // The caller reads the chosen path from the "document_file_name" extra of this
                // RESULT_OK intent.
                if( intent != null ) {
                    intent.putExtra("document_file_name", selected);

                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });


        // set out selected and normal colors

        selectedColor = this.getResources().getColor(R.color.OldLace);
        normalColor   = this.getResources().getColor(R.color.Gray);


        allToggle    = (ToggleButton) findViewById(R.id.btnAll);
        recentToggle = (ToggleButton) findViewById(R.id.btnRecent);

        allToggle   .setOnClickListener(this);
        recentToggle.setOnClickListener(this);

        homeButton = (ImageButton) findViewById(R.id.btnHome);
        homeButton.setOnClickListener(this);

        multiDocButton = (Button) findViewById(R.id.btnMultiDoc);
        multiDocButton.setOnClickListener(this);

        // choose recent files list mode by default
        showRecentMode();
    }

    /**
     * Confirmation dialog titled with the path and showing its thumbnail; OK deletes the file from
     * storage. In mode 1 a successful delete clears documents so refreshList rescans; in mode 0
     * the path is dropped from the recent list after the try block, whether or not the delete
     * succeeded.
     */
    @Override
    public void onDeleteRequested(String filePath) {
        AlertDialog alertDialog = new AlertDialog.Builder(MultiDocActivity.this).create();

        final MultiDocActivity activity = this;

        alertDialog.setTitle("Delete file");
        alertDialog.setMessage(filePath);
        Bitmap bitmap = loadThumbnail(filePath);
        alertDialog.setIcon(new BitmapDrawable(bitmap));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    File file = new File(filePath);

                    // File.delete returns false rather than throwing when the file is missing or
                    // cannot be removed, which leads to the error toast below.
                    boolean deleted = file.delete();

                    if(deleted)
                    {
                        Toast.makeText(activity,"Deleted " + filePath, Toast.LENGTH_LONG).show();

                        if( mode == 1 )
                        {
                            documents = null;       // force reload

                            refreshList();
                        }
                    } else {
                        Toast.makeText(activity,"ERROR: Unable to delete the file", Toast.LENGTH_LONG).show();
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(activity,"ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                if( mode == 0 ) {
                    JavelinGlobal.removeRecentFile(filePath);

                    refreshList();
                }
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        alertDialog.show();
    }

    /**
     * In mode 0 removal only edits the recent list and leaves the file on disk; in mode 1 there is
     * no list to remove from, so the request becomes a delete confirmation.
     */
    @Override
    public void onRemoveRequested(String filePath) {

        if( mode == 0 ) {
            JavelinGlobal.removeRecentFile(filePath);

            refreshList();

            Toast.makeText(this,"Removed " + filePath, Toast.LENGTH_LONG).show();
        }
        else {
            onDeleteRequested(filePath);
        }
    }

    /**
     * Rebinds the list for the current mode; in mode 1 it rescans only if documents was set to
     * null beforehand.
     */
    public void refreshList()
    {
        if( mode == 1 ) {

            loadDocuments();
        }
        else if( mode == 0 ) {

            showRecentAdapter();
        }
    }


    /**
     * The text is read from fixed child positions 1 to 3 of the row's ConstraintLayout, so the row
     * layout must keep that order. In mode 0 the path is built as folder + "/" + file name. In mode
     * 1 the third text view holds the full path.
     */
    public void myClickHandler(View view)
    {
        final String filePath;

        // The clicked view must be a direct child of the row's ConstraintLayout, or this cast
        // fails.
        ConstraintLayout layout = (ConstraintLayout) view.getParent();

        TextView fileNameView   = (TextView) layout.getChildAt(1);
        TextView folderView     = (TextView) layout.getChildAt(2);
        TextView fullPathView   = (TextView) layout.getChildAt(3);

        if( mode == 0 ) {

            filePath = folderView.getText().toString() + "/" + fileNameView.getText().toString();
        }
        else {
            filePath = fullPathView.getText().toString();
        }

        DeleteFileDialog popup = new DeleteFileDialog(this, filePath, MultiDocActivity.this);

        popup.setMode(mode);

        Window popupWindow = popup.getWindow();

        WindowManager.LayoutParams wmlp = popupWindow.getAttributes();

        // Top-left gravity makes wmlp.x and wmlp.y offsets from the screen's top-left corner.
        popupWindow.setGravity(Gravity.TOP | Gravity.LEFT);


        // Places the popup below the row by twice the toggle height: a row at y 500 with toggles
        // 120 high gives y 740, and a row 1080 wide gives x 780.
        float y = layout.getY() + recentToggle.getHeight()*2;

        wmlp.x = layout.getWidth() - 300;
        wmlp.y = (int) y;
        wmlp.width  = 300 * 2 + 200;
        wmlp.height = 100 * 3;
        wmlp.alpha = 0.5f;

        popupWindow.setAttributes(wmlp);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width   = metrics.widthPixels;

        int height = 30;

        // setLayout then sizes the window to the full screen width and 30 pixels high.
        popupWindow.setLayout(width, height);

        popup.setWidth(width);

        popup.show();
    }


    /**
     * Only the all-files access request (code 2296) is handled; on Android 11 and later the grant
     * is re-checked directly rather than read from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if( requestCode == 2296 )
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.btnMultiDoc:
            {
                // The same button clears the recent list in mode 0 and rescans storage in mode 1,
                // matching the label set by showRecentMode and showAllMode.
                if( mode == 0 )
                    showClearRecentDialog();
                else
                    reloadDocuments();
            }
            break;

            // Finishing without setResult gives the caller RESULT_CANCELED.
            case R.id.btnHome  :  exitActivity();      break;

            case R.id.btnRecent:

                // Each toggle sets the mode first and then binds the list, so item clicks and
                // popups see the new mode.
                showRecentMode();
                showRecentAdapter();
                break;

            case R.id.btnAll   :

                showAllMode();
                loadDocuments();
                break;
        }
    }


    /**
     * Views are set up before the storage check so the recent list appears even while permission
     * is pending; any exception in either step is logged through LogWriter.logThrottled instead of
     * crashing the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_doc);

        try
        {
            setupViews();

            if( hasStoragePermission() == false )
                requestStorageAccess();

        }
        catch (Exception ex)
        {

            LogWriter.logThrottled("MultiDoc: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.multi_doc, menu);
        return true;
    }


    @Override public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        boolean read  = false;
        boolean write = false;

        if( requestCode == 123098 ) {

            if (grantResults.length > 0)
            {
                read  = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // A missing second entry counts as granted; for example grantResults [GRANTED]
                // gives read and write true and no toast, while [DENIED] shows the toast.
                write = (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED);

                if( read == false || write == false )
                {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }



    /**
     * Scans off the UI thread into its own list, which shadows the activity's documents field; the
     * activity sees the result only when onPostExecute runs on the UI thread.
     */
    public class DocumentScanTask extends AsyncTask<String, String, String>
    {
        private       List<DocumentEntry>documents = new ArrayList<>();

        @Override
        protected String doInBackground(String ...param)
        {
            scanDirectory(new File(param[0]));

            return "";
        }


        @Override
        protected void onPostExecute(String result)
        {
            MultiDocActivity.this.documents = documents;

            // documents is now non-null, even if empty, so this call binds the adapter instead of
            // starting another scan.
            loadDocuments();

            if( progressDialog != null )
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
        }

        /**
         * Depth-first walk of dir: directories whose name starts with "." are skipped, and pdf or
         * drmz files are added in listFiles order, with each directory's first match preceded by
         * one header entry for that directory.
         */
        public void scanDirectory(File dir)
        {
            // Local to each call, so every directory with matches gets its own header.
            boolean addFirst = true;

            File[] array = dir.listFiles();
            // listFiles returns null for an unreadable path or a non-directory, which ends this
            // branch quietly.
            if (array == null)
                return;

            for (int i = 0; i < array.length; i++) {

                File file = array[i];

                if( file != null ) {

                    if (file.isDirectory() == true) {
                        String fileName = file.getName();
                        if (!fileName.startsWith("."))
                            scanDirectory(file);
                    }
                    else
                    {
                        String extension = JavelinFiles.getExtension(file.getAbsolutePath()).toLowerCase();
                        // Case-insensitive, so "Book.PDF" is included.
                        if (extension.equals("pdf") || extension.equals("drmz")) {


                            if( addFirst ) {
                                // The header entry holds the folder path and is created with true,
                                // where file entries pass false.
                                DocumentEntry doc = new DocumentEntry(JavelinFiles.getParentPath(file.getAbsolutePath()), true);
                                documents.add(doc);

                                addFirst = false;
                            }

                            DocumentEntry doc = new DocumentEntry(file.getAbsolutePath(), false);

                            this.documents.add(doc);
                        }
                    }
                }
            }
       }
    }

}
