/*
 * Shows one of three lists at a time, outline entries, bookmarks or notes, by switching their
 * visibility, and returns the chosen page to the caller in a "page_number" extra. Outline browsing
 * walks an OutlineNode tree one level at a time; the node being shown is kept in the JavelinApp
 * object as the annotation tree, so reopening the activity resumes at that level. Clicks from rows
 * arrive at onClick as custom views carrying their OutlineNode, Bookmark or Note, and the view's
 * type decides whether to descend, step up or finish with a result.
 */
package com.fennotia.javelin3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.BookmarkAdapter;
import app.catalog.NoteAdapter;
import app.catalog.OutlineAdapter;
import app.catalog.OutlineNode;

import java.util.ArrayList;
import java.util.List;

public class OutlinesActivity extends Activity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlines);

        // The application object owns the outline tree, the current outline level, the bookmarks
        // and the notes; this activity only reads them, except that showOutline updates the
        // current level.
        JavelinApp app  = (JavelinApp) getApplication();

        int count = 0;

        List<OutlineNode> items = new ArrayList<>();

        // Without an outline tree this block is skipped, listView_outlines gets no adapter, and
        // count stays 0 so the activity opens on bookmarks.
        if( app.getOutlineTree() != null )
        {
            // No stored level means a first visit, so top-level entries are listed; otherwise the
            // children of the level last chosen in showOutline are listed.
            if( app.getAnnotationTree() == null) {
                count = app.getOutlineTree().getChildCount();

                OutlineNode[] children = app.getOutlineChildren(0);

                for (int i = 0; i < children.length; i++)
                    items.add(children[i]);
            }
            else {
                count = app.getAnnotationTree().getChildCount();

                for(int i = 0; i < count; i++)
                    items.add(app.getAnnotationTree().getChild(i));
            }

            OutlineAdapter adapter = new OutlineAdapter(this,
                    R.id.textView_outline);

            adapter.addAll(items);

            // Row views built by the adapter report clicks to onClick below, which tells them
            // apart by view type.
            adapter.setClickListener(this);

        ActionBar actionBar = getActionBar();
        actionBar.hide();

            ListView listViewOutlines = (ListView) findViewById(R.id.listView_outlines);
            listViewOutlines.setAdapter(adapter);

            listViewOutlines.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {

                    ((OutlineAdapter) av.getAdapter()).isSelected();

                }
            });
        }

        // Bookmark and note adapters are set even when there is no outline tree, so those lists
        // work for any document.
        BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(this, R.id.textView_bookmark, app.getBookmarks());
        bookmarkAdapter.setClickListener(this);

        ((ListView) findViewById(R.id.listView_bookmarks)).setAdapter(bookmarkAdapter);

        NoteAdapter noteAdapter = new NoteAdapter(this, R.id.textView_note, app.getNotes());
        noteAdapter.setClickListener(this);

        ((ListView) findViewById(R.id.listView_notes)).setAdapter(noteAdapter);

        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);

        // Stepping back needs a stored level, so the previous button is disabled on a first visit
        // and wired to onClick otherwise.
        if( app.getAnnotationTree() == null ) {

            previousButton.setEnabled(false);
        }
        else {
            previousButton.setOnClickListener(this);
        }

        ImageButton outlineButton = (ImageButton) findViewById(R.id.btnOutline);
        // Each of these lookups is null-checked, so a layout without one of the buttons still
        // loads.
        if( outlineButton != null)
            outlineButton.setOnClickListener(this);

        ImageButton bookmarkButton = (ImageButton) findViewById(R.id.btnBookmarks);
        if( bookmarkButton != null)
            bookmarkButton.setOnClickListener(this);

        ImageButton noteButton = (ImageButton) findViewById(R.id.btnNotes);
        if( noteButton != null)
            noteButton.setOnClickListener(this);

        Button prevOutlineButton = (Button) findViewById(R.id.btnPrevOutline);
        if( prevOutlineButton != null)
            prevOutlineButton.setOnClickListener(this);

        // For example a document with no outline entries at the current level opens on the
        // bookmarks list.
        if( count == 0) {
            showBookmarks();
        } else {
            showOutlines();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_outlines, menu);
        return true;
    }

    /**
     * Makes tree the current level: it is stored in the app, its children replace the adapter's
     * items, and the previous button is enabled only if tree has a parent. The cast below needs
     * the adapter that onCreate set, which exists only when an outline tree existed.
     */
    private void showOutline(OutlineNode tree)
    {
        JavelinApp app  = (JavelinApp) getApplication();

        app.setAnnotationTree(tree);

        ListView listViewOutlines = (ListView) findViewById(R.id.listView_outlines);

        int count = app.getAnnotationTree().getChildCount();

        OutlineAdapter adapter = (OutlineAdapter) listViewOutlines.getAdapter();

        // Clearing before addAll keeps items from the previous level out of the list.
        adapter.clear();
        adapter.notifyDataSetChanged();

        List<OutlineNode> items = new ArrayList<>();

        for(int i = 0; i < count; i++)
            items.add(app.getAnnotationTree().getChild(i));

        adapter.addAll(items);
        adapter.notifyDataSetChanged();

        listViewOutlines.invalidate();
        listViewOutlines.requestLayout();        // force layout
        // The outline list is hidden and bookmarks shown at once; 400 ms later the handler
        // switches back to the outline view with the new items.
        listViewOutlines.setVisibility(View.INVISIBLE);

        showBookmarks();

        final OutlinesActivity instance = this;

        // new Handler() binds to the looper of the calling UI thread, so showOutlines runs on that
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.showOutlines();
            }
        }, 400);

        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);

        OutlineNode parent = tree.getParent();

        if( parent == null ) {

            previousButton.setEnabled(false);
        }
        else {
            previousButton.setEnabled(true);
            previousButton.setOnClickListener(this);
        }
    }

    /**
     * Each show method makes exactly one list visible and sets the title; the previous button is
     * visible only in the outline view.
     */
    private void showBookmarks()
    {
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);

        previousButton.setVisibility(View.INVISIBLE);

        ListView listViewOutlines = (ListView) findViewById(R.id.listView_outlines);
        listViewOutlines.setVisibility(View.INVISIBLE);

        ListView listViewBookmarks = (ListView) findViewById(R.id.listView_bookmarks);
        listViewBookmarks.setVisibility(View.VISIBLE);

        ListView listViewNotes = (ListView) findViewById(R.id.listView_notes);
        listViewNotes.setVisibility(View.INVISIBLE);

        TextView textView = (TextView) findViewById(R.id.tvTitle);
        textView.setText(R.string.bookmarks);
    }

    private void showNotes()
    {
        ListView listViewBookmarks = (ListView) findViewById(R.id.listView_bookmarks);
        listViewBookmarks.setVisibility(View.INVISIBLE);

        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setVisibility(View.INVISIBLE);

        ListView listViewOutlines = (ListView) findViewById(R.id.listView_outlines);
            listViewOutlines.setVisibility(View.INVISIBLE);

        ListView listViewNotes = (ListView) findViewById(R.id.listView_notes);
        listViewNotes.setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.tvTitle);
        textView.setText(R.string.notes);
    }

    private void showOutlines()
    {
        ListView listViewBookmarks = (ListView) findViewById(R.id.listView_bookmarks);
        listViewBookmarks.setVisibility(View.INVISIBLE);

        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setVisibility(View.VISIBLE);

        ListView listViewOutlines = (ListView) findViewById(R.id.listView_outlines);
        listViewOutlines.setVisibility(View.VISIBLE);

        ListView listViewNotes = (ListView) findViewById(R.id.listView_notes);
        listViewNotes.setVisibility(View.INVISIBLE);

        TextView textView = (TextView) findViewById(R.id.tvTitle);
        textView.setText(R.string.outlines);
    }

    @Override
    public void onClick(View v)
    {
        // Tab and previous buttons are matched by id first; any other view is handled by its type,
        // and each handled branch returns.
        int id = v.getId();

        if( id == R.id.btnBookmarks) {

            showBookmarks();
            return;
        }

        if( id == R.id.btnOutline)
        {
            showOutlines();
            return;
        }

        if( id == R.id.btnNotes)
        {
            showNotes();
            return;
        }

        if( id == R.id.imageButton_previous || id == R.id.btnPrevOutline)
        {
            JavelinApp app = (JavelinApp) getApplication();

            OutlineNode tree = app.getAnnotationTree();
            // With no current tree, or at its root, there is nothing to step back from.
            if( tree == null || tree.getParent() == null )
                return;

            // showOutline lists the parent's children and enables previous only if the parent
            // itself has a parent.
            showOutline(tree.getParent());

            return;
        }

        if( v instanceof OutlineTextView )
        {
            OutlineTextView tv = (OutlineTextView)v;

           int destination = tv.getOutline().getDestination();
            Log.d("OUT", "JUMP to: " + tv.getOutline().getTitle() + " --> " + destination);


           // A destination of -1 marks an entry without a page target, so the click descends into
           // that entry's children instead of finishing.
           if( destination != -1 ) {

               Intent intent = new Intent();

               intent.putExtra("page_number", tv.getOutline().getDestination());

               setResult(RESULT_OK, intent);

               finish();
           }
           else {

               OutlineNode tree   = tv.getOutline();

               if( tree != null )
                   showOutline(tree);
           }
            return;
        }

        // The image button beside an outline entry always descends, even when the entry has a
        // page.
        if( v instanceof OutlineImageButton ) {

            OutlineImageButton tv = (OutlineImageButton) v;

            OutlineNode tree = tv.getOutline();
            showOutline(tree);
            return;
        }

        if( v instanceof BookmarkTextView ) {

            Intent intent = new Intent();

            // A bookmark text view returns its page and finishes without any edit extra.
            intent.putExtra("page_number", ((BookmarkTextView) v).getBookmark().getPage());

            setResult(RESULT_OK, intent);

            finish();
            return;
        }

        if( v instanceof BookmarkImageButton ) {

            Intent intent = new Intent();

            BookmarkImageButton bmb = (BookmarkImageButton) v;

            intent.putExtra("page_number",   bmb.getBookmark().getPage());
            // Both extras carry the bookmark's page, so the image button returns the same page as
            // the text view plus an "edit_bookmark" extra.
            intent.putExtra("edit_bookmark", bmb.getBookmark().getPage());

            setResult(RESULT_OK, intent);

            finish();
            return;
        }

        if( v instanceof NoteTextView ) {

            Intent intent = new Intent();

            intent.putExtra("page_number", ((NoteTextView) v).getNote().getPage());

            setResult(RESULT_OK, intent);

            finish();
            return;
        }

        if( v instanceof NoteImageButton ) {

            Intent intent = new Intent();

            NoteImageButton noteButton = (NoteImageButton) v;

            intent.putExtra("page_number", noteButton.getNote().getPage());
            // Notes pass their name under "edit_note" rather than the page used for bookmarks.
            intent.putExtra("edit_note"  , noteButton.getNote().getName());

            setResult(RESULT_OK, intent);

            finish();
            return;
        }
    }

}
