package com.fennotia.javelin3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class DownloadFileActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener {
	private Set<String> addressSet = null;
	private final String addressKey = "address_list_javelin";
	//----------------------------------------------------------------------------------------------
	// addAddress
	//----------------------------------------------------------------------------------------------
	private boolean addAddress(String s) {
		boolean stat = false;
		// Reports whether the address was new, so the list is saved only when it changes.
		if (addressSet.contains(s) != true) {
			addressSet.add(s);
			stat = true;
		}
		return(stat);
	}

	//----------------------------------------------------------------------------------------------
	// submitUrl
	//----------------------------------------------------------------------------------------------
	private void submitUrl() {
		String newUrl = "";
		EditText et = (EditText)findViewById(R.id.txUrl);
		String s = et.getText().toString().toLowerCase();
		if (s.startsWith("http") != true)
			newUrl = "http://" + et.getText().toString();
		else
			newUrl = et.getText().toString();

		// We also need to check if a dropbox destination needs to be patched
		// This is when the "?dl=0"
		String encodedUrl = Uri.encode(newUrl,":/=?%&;");		// Encode the entire URL, otherwise spaces in file names fail.
		// Dropbox share links need dl=1 to send the file itself. "?dl=0" is replaced; otherwise
		// "?dl=1" is appended, even when a query already exists.
		if (encodedUrl.contains("dropbox")) {
			if (encodedUrl.contains("?dl=0") == true)
				encodedUrl = encodedUrl.replace("?dl=0","?dl=1");
			else
				encodedUrl = encodedUrl + "?dl=1";
		}

		Uri uri = Uri.parse(encodedUrl);			// convert String to URI

		// Set and exit
		Intent data = new Intent(Intent.ACTION_PICK,uri);
		setResult(RESULT_OK, data);
		// The unencoded text is remembered, so the list shows what the user typed.
		if (addAddress(newUrl) == true) {
			saveAddresses(addressSet);				// Save the address list if required
		}
		finish();
	}


	//------------------------------------------------------------------
	// LoadAddresses
	//------------------------------------------------------------------------------------------------
	private Set<String> loadAddresses() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Copy the stored set, since the instance returned by the preferences must not be modified
		return new HashSet<String>(sp.getStringSet(addressKey,new HashSet<String>()));
	}

	//------------------------------------------------------------------
	// saveAddresses
	//------------------------------------------------------------------------------------------------
	private void saveAddresses(Set<String> addresses) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putStringSet(addressKey,addresses);
		// commit writes synchronously, so the list is stored before finish runs.
		editor.commit();
	}

	//----------------------------------------------------------------------------------------------
	// onClick
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		submitUrl();
	}

	//----------------------------------------------------------------------------------------------
	// onCreate
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_file);
		setTitle(R.string.download_activity_title);

		EditText edittext = (EditText) findViewById (R.id.txUrl);
		// 5451 is a custom action ID; onEditorAction treats it the same as Done.
		edittext.setImeActionLabel(getResources().getString(R.string.go), 5451);
		edittext.setOnEditorActionListener(this);

		Button downloadButton = (Button)findViewById(R.id.btnDownload);
		downloadButton.setOnClickListener(this);

		// Throws if the theme provides no action bar.
		getActionBar().hide();

		//----
		// Load the addresses saved in preferences
		addressSet = loadAddresses();
		String[] addressArray = addressSet.toArray(new String[0]);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_item,addressArray);
		ListView listView = (ListView)findViewById(R.id.listViewAddresses);
		try {
			listView.setAdapter(arrayAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Picking a saved address only fills the field; the user must still submit it.
					String val = (String) adapterView.getAdapter().getItem(position);
					EditText et = (EditText) findViewById(R.id.txUrl);
					et.setText(val);
				}
			});
		} catch (Exception e) {}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_download_file, menu);
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// onEditorAction
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Because && binds tighter than ||, the Enter-key test applies only to the last
		// branch: any of the three action IDs submits on its own, with or without a key event.
		if (actionId == EditorInfo.IME_ACTION_SEARCH ||
				actionId == EditorInfo.IME_ACTION_DONE ||
				actionId == 5451 ||
				event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			submitUrl();
			return true;
		}
		return false;
	}

}
