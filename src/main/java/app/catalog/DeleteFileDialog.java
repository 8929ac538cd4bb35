/*
 * Shows a one-button dialog that names a file and, on a button press, passes the path to a
 * FileChooserListener as a remove or delete request, depending on the mode. The caller sets the
 * mode and width before the dialog is shown, because onCreate reads both once, to pick the button
 * label and the window width.
 */
package app.catalog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fennotia.javelin3.JavelinFiles;
import com.fennotia.javelin3.R;

public class DeleteFileDialog extends Dialog implements View.OnClickListener
{
	public Activity activity;
	private boolean autoDismiss = true;
	private String filePath;
	private FileChooserListener callback;
	/**
	 * Zero or less keeps the layout's own width; only a positive value is applied in onCreate.
	 */
	private int width = 0;

	/**
	 * Stays -1 unless set, which leaves the button's layout text and makes a click only dismiss.
	 */
	int mode = -1;
	public Button button;

	public DeleteFileDialog(FileChooserListener callback, String filePath, Activity activity)
	{
		super(activity);
		this.activity = activity;
		this.callback = callback;
		this.filePath = filePath;
	}

	/**
	 * Call before show: onCreate picks the label from this value, so a later change alters what a
	 * click does but not the label.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	@Override
	public void onClick(View v)
	{
		// Mode 0 calls onRemoveRequested, mode 1 onDeleteRequested; any other mode only closes. Every
		// click dismisses.
		if (v.getId() == R.id.btn_btn)
		{
			if (mode == 0) // remove
				callback.onRemoveRequested(filePath);
			else if (mode == 1) // delete
				callback.onDeleteRequested(filePath);
		}
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the window rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_dlg);

		button = (Button)findViewById(R.id.btn_btn);
		button.setOnClickListener(this);
		if (mode == 0)
			button.setText(R.string.remove_file);
		else if (mode == 1)
			button.setText(com.radaee.viewlib.R.string.delete);
		// With a null path the label keeps its layout text; otherwise it shows only the file name
		// part.
		if (filePath != null)
		{
			TextView label = (TextView)findViewById(R.id.tx_file);
			label.setText(JavelinFiles.getFileName(filePath));
		}

		// Keeps the window's current height and replaces only the width, e.g. a width of 600 gives
		// a window 600 pixels wide.
		if (width > 0)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			getWindow().setLayout(width, lp.height);
		}
	}
}
