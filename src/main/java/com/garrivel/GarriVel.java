/*
 * Lets the user browse external storage and pick a file or, when the FOLDER_SELECTION extra is
 * true, a folder, returning its path in the SELECTED_FILE extra with RESULT_OK. onCreate picks the
 * starting folder from the LOCALFILE_PATH extra or falls back to the app's default folder. getDir
 * fills the list for a folder, and onListItemClick either descends into a folder through getDir or
 * returns a file. item and path are parallel lists, rebuilt together on each getDir call.
 */
package com.garrivel;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GarriVel extends ListActivity {
	
	public static final String FOLDER_SELECTION = "folderSelection";
	public static final String LOCALFILE_PATH = "localfilePath";
	public static final String SELECTED_FILE = "selectedfile";
	private String mCurrentDir;
	private TextView myPath;
	/**
	 * Display labels; the full path for row i is path.get(i).
	 */
	private List<String> item = null;
	private List<String> path = null;
	private String root = "/";
	private boolean mFolderSelection = false;
	
	// Name of the app's default folder on external storage
	public static final String trafficcounterRootFolder = "CalriRex";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer_main);
		myPath = (TextView) findViewById(R.id.path);
		
		String localPath = null;
		
		// Try to get the path that was selected from the previous activity
		Bundle extras = getIntent().getExtras();
		// Example: in file mode, "/sdcard/a/b.txt" starts in "/sdcard/a" if that folder exists. In
		// folder mode, an existing "/sdcard/a" is kept as given. A file path with no parent falls
		// back to the default.
		if (extras != null) {
			localPath = extras.getString(LOCALFILE_PATH);
			mFolderSelection = extras.getBoolean(FOLDER_SELECTION, false);
			if (localPath != null && localPath.trim().length()!=0) {
				File localFile = new File(localPath);
				if (!mFolderSelection && localFile.getParent() != null && localFile.getParent().trim().length()!=0) {
					// Selecting a file rather than a folder: start in the file's parent folder
					File parent = new File(localFile.getParent());
					if (!parent.exists()) {
						localPath = null;
					} else {
						localPath = localFile.getParent();
					}
				} else if (mFolderSelection) {
					if (localFile.exists()) {
						localPath = localFile.getPath();
					}
				} else {
					localPath = null;
				}
			}
		}
		
		if (localPath == null) {
			// Start from the traffic abacus default folder
			localPath = Environment.getExternalStorageDirectory().getPath() + "/" + trafficcounterRootFolder;
		}
		// If the start folder is missing, the top folder of external storage is tried before
		// giving up.
		File f = new File(localPath);
		if(f.exists()) {
			getDir(localPath);
			mCurrentDir = localPath;
		} else
		{
			String temp = Environment.getExternalStorageDirectory().getPath();
			f = new File(temp);
			if (f.exists()) {
				getDir(temp);
				mCurrentDir = temp;
			}
			else
			{
				// finish() does not end onCreate, so the button setup below still runs with
				// mCurrentDir left null.
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.loadingfile), Toast.LENGTH_SHORT).show();
				finish();	
			}
		}
		Button okButton = (Button) findViewById(R.id.explorerfolderselect);
		if (mFolderSelection) {
			okButton.setEnabled(true);
			okButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					File selected = new File(mCurrentDir);
					// Only a writable current folder is returned; otherwise the activity stays
					// open.
					if (! selected.canWrite()) {
						Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.mustwritable), Toast.LENGTH_SHORT).show();
					} else {
						Intent resultIntent = new Intent();
						resultIntent.putExtra(SELECTED_FILE, mCurrentDir);
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
				
			});
		} else {
			okButton.setVisibility(View.GONE);
			okButton.setEnabled(false);
		}
		
	} // end onCreate(...)
	
	
	
	private void getDir(String dirPath) {
		File f = new File(dirPath);
		myPath.setText("Location: " + dirPath);
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		File files[] = f.listFiles();

		if (files!=null) {
			// Sort these alphabetically
			Arrays.sort(files, new PathComparator());
		}
		
		// Away from "/", rows 0 and 1 are "/" and the parent folder, so listed entries start at
		// row 2; at "/" they start at row 0.
		if(!dirPath.equals(root)) {
			item.add(root);
			path.add(root);
			f.getParent();
			item.add("../                 ");
			path.add(f.getParent());
		}

		if (files!=null) {
			for(int i=0; i < files.length; i++) {
				File file = files[i];
				path.add(file.getPath());
				// A trailing slash marks folders in the label only; path keeps the plain path.
				if(file.isDirectory()) {
					item.add(file.getName() + "/");
				} else {
					item.add(file.getName());
				}
			}
		}

		ArrayAdapter<String> fileList =
				new ArrayAdapter<String>(this, R.layout.explorer_row, item);
		setListAdapter(fileList);
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// position indexes path directly because item and path were filled in the same order.
		File file = new File(path.get(position));

		// Unreadable folders are not entered, so the current listing and mCurrentDir stay as they
		// were.
		if (file.isDirectory()) {
			if(file.canRead()) {
				mCurrentDir = path.get(position);
				getDir(mCurrentDir);
			} else {
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle("[" + file.getName() + "] folder can't be read!")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				    })
				    .show();
			}
		} else if (mFolderSelection) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.mustselectdir), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.loadingfile), Toast.LENGTH_SHORT).show();
			Intent resultIntent = new Intent();
			resultIntent.putExtra(SELECTED_FILE, path.get(position));
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	
}
