/*
 * Lets the user walk the folder tree kept by TrafficDbAdapter and confirm one folder as a
 * destination. Confirming moves one or several items there, saves the folder as a widget's
 * preference, or opens Edit to create an item in it. Each folder level is its own FolderSelector:
 * tapping a subfolder starts a child with the same extras and a longer breadcrumb.
 * onActivityResult finishes each parent when its child ends, so the whole stack unwinds. onCreate
 * fills the fields that the confirm button, createProject and applyFolderClick read later, and
 * FindMimeType may detect the type of shared text in the background.
 */
package com.calrirex.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.widget.WidgetUtil;

import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Set;

public class FolderSelector extends ListActivity implements SelectorTools{

	public static final String						SELECTED_FOLDER_ID		= "folderId";
	public static final String						SELECTED_FOLDER_TITLE	= "folderTitle";
	public static final String						FOLDER_BREADCRUMB_ID	= "folderBreadcrumb";
	public static final String						IS_MOVING_ITEM			= "isMovingItem";
	public static final String						IS_MOVING_MULTI_ITEM	= "isMovingMultiItem";
	public static final String						WIDGET_ID				= "widgetId";
	public static final String						ATTACHMENTS_FOLDER		= "isattachedments";

	private static final int							ACTIVITY_CREATE			= 1;

	public static final int							ACTIVITY_SELECTOR		= 0;
	private static final int						INSERT_FOLDER_ID		= Menu.FIRST + 3;

	public static final String						PREFS_NAME_VAL			= "prefsName";
	private static final int						DIALOG_MOVE_ID			= 1;

	/**
	 * 0 stands for the root level, and onCreate chooses its branches by it.
	 */
	private long									folderId				= 0;
	private String									folderTitle				= "";
	private String									mPrefName;
	private String									folderBreadcrumb		= null;

	private String									mBodySentData			= null;
	private String									mTitleSentData			= null;
	/**
	 * Static, so it is shared across instances; onCreate and FindMimeType's worker thread write
	 * it, and createProject reads whatever value it holds at the time.
	 */
	private static int								mBodySentDataMimeType	= 0;
	private TrafficDbAdapter						mDbHelper;

	private long									movingItemId			= 0;
	private Boolean									isMoving				= false;
	private Boolean									isMovingMulti			= false;
	private boolean									isAttachmentsFolder		= false;
	private String									movingItemIds;
	/**
	 * Only the keys are read (ids parsed from the "_id" extra); each value is the same id in its
	 * original text.
	 */
	private Hashtable<Long, String>					movingItems;
	private Boolean									isWidget				= false;
	/**
	 * Stays INVALID_APPWIDGET_ID when the extra is absent, which keeps isWidget false.
	 */
	private int										mAppWidgetId			= 0;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folderId = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			folderId = extras.getLong(SELECTED_FOLDER_ID);
			folderTitle = extras.getString(SELECTED_FOLDER_TITLE);
			mPrefName = extras.getString(PREFS_NAME_VAL);
			folderBreadcrumb = extras.getString(FOLDER_BREADCRUMB_ID);
			isAttachmentsFolder = extras.getBoolean(ATTACHMENTS_FOLDER);
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// At the root, the extras are treated as text shared in from outside: EXTRA_TEXT becomes
		// the body and EXTRA_SUBJECT the title. Deeper levels get the same data under the
		// sentProject keys that applyFolderClick forwards.
		if (extras != null && folderId == 0) {
			mBodySentData = extras.getString(Intent.EXTRA_TEXT);
			mTitleSentData = extras.getString(Intent.EXTRA_SUBJECT);
			mBodySentDataMimeType = 0;
			if (mBodySentData != null && !mBodySentData.trim().equals("")) {
				mBodySentDataMimeType = Edit.getTypeMenuPosition("tr");
				// A zero position starts the network probe in FindMimeType without waiting for it,
				// so createProject may still send 0 if the probe has not finished.
				if (mBodySentDataMimeType == 0) {
					new FindMimeType().execute(mBodySentData);
				}
			}
		} else if (extras != null && folderId != 0) {
			mBodySentData = extras.getString("sentProjectBody");
			mTitleSentData = extras.getString("sentProjectTitle");
		}
		if (extras != null) {
			isMoving = extras.getBoolean(IS_MOVING_ITEM);
			if (isMoving != null && isMoving) {
				isMovingMulti = extras.getBoolean(IS_MOVING_MULTI_ITEM);
				if (isMovingMulti != null && isMovingMulti) {
					movingItemIds = extras.getString("_id");
					if (movingItemIds != null && !movingItemIds.trim().equals("")) {
						// The ids are joined by MultiSelect.DELIMITER, e.g. "12:40:" splits into
						// "12" and "40" (String.split drops the trailing empty piece), giving keys
						// 12 and 40; a non-numeric piece throws NumberFormatException.
						String[] ids2move = movingItemIds.split(MultiSelect.DELIMITER);
						movingItems = new Hashtable<Long, String>();
						for(String item : ids2move){
							movingItems.put(Long.parseLong(item),item);
						}
					}
				} else {
					movingItemId = extras.getLong("_id");
				}
			}
		}
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			isWidget = true;
		}
		setContentView(R.layout.folder_select_list);
		Button addfolderbutton = (Button) findViewById(R.id.addfolderselect);
		// Attachment folders offer no way to add subfolders.
		if (isAttachmentsFolder) {
			addfolderbutton.setVisibility(View.GONE);
			findViewById(R.id.addfoldertitleselect).setVisibility(View.GONE);
		} else {
			addfolderbutton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					createProject(true);
				}

			});
		}
		mDbHelper = new TrafficDbAdapter(this);
		mDbHelper.open();
		// Below the root, the title is reloaded from the database. For the most-recent system
		// folder the stored title holds a string resource id, which is resolved through getString;
		// if parsing or the lookup fails, the stored text is kept.
		if(folderId != 0){
			folderTitle = mDbHelper.getItemTitle(folderId, null);
			boolean isSystemFolder = mDbHelper.isMostRecentFolder(folderId);
			if (isSystemFolder) {
				try {
					folderTitle = getString(Integer.parseInt(folderTitle));
				} catch (Exception e) {
					folderTitle = mDbHelper.getItemTitle(folderId, null);
				}
			}

			TextView mTitleText = (TextView) findViewById(R.id.foldertitle);
			// The breadcrumb gains one segment per level, e.g. "Work" at the first level, then
			// "Work/Reports" one level down.
			if (folderBreadcrumb == null) {
				folderBreadcrumb = folderTitle;
			} else {
				folderBreadcrumb = folderBreadcrumb + "/" + folderTitle;
			}
			mTitleText.setText(folderBreadcrumb);
		}
		fillData();
		registerForContextMenu(getListView());
		Button confirmButton = (Button) findViewById(R.id.addhere);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Set before branching, so the move path finishes with RESULT_OK even when no
				// extras are attached.
				setResult(RESULT_OK);
				if (isMoving) {
					if (isMovingMulti) {
						if (movingItems != null && movingItems.size() > 0) {
							Set<Long> ids2move = movingItems.keySet();
							// In an attachments folder only local files or notes are moved; other
							// items get a toast and are skipped. A failed moveProject shows
							// DIALOG_MOVE_ID, whose OK button finishes the activity.
							for (long itemId : ids2move) {
								if (!isAttachmentsFolder
										|| movingLocalOrNote2AttachmentFolder(itemId)) {
									if (!mDbHelper.moveProject(itemId, folderId)) {
										showDialog(DIALOG_MOVE_ID);
									}
								} else {
									Toast.makeText(FolderSelector.this, getString(R.string.skipmovingproject), Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					} else {
						if (!isAttachmentsFolder || movingLocalOrNote2AttachmentFolder(movingItemId)) {
							if (!mDbHelper.moveProject(movingItemId, folderId)) {
								showDialog(DIALOG_MOVE_ID);
							}
						} else {
							Toast.makeText(FolderSelector.this, getString(R.string.skipmovingproject), Toast.LENGTH_LONG)
									.show();
						}
					}
					finish();
				} else if (isWidget) {
					// Stores the chosen folder for the widget and returns its id. Setting the data
					// to the intent's own URI gives each result intent a distinct identity.
					WidgetUtil.saveFolderPref(getApplicationContext(), mAppWidgetId, folderId, mPrefName);
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							mAppWidgetId);
					resultValue.setData(Uri.parse(resultValue.toUri(Intent.URI_INTENT_SCHEME)));
					setResult(RESULT_OK, resultValue);
					finish();
				} else {
					// With neither a move nor a widget pending, confirming opens Edit to create a
					// non-folder item in this folder.
					createProject(false);
				}
			}
		});
	}

	/**
	 * True only when this level is an attachments folder and the item's "type" column passes
	 * EditLocalFile.isLocalFileOrNote. The cursor returned by fetchProject is read where it stands
	 * and is closed before the check.
	 */
	private boolean movingLocalOrNote2AttachmentFolder(long itemId) {
		boolean result = false;
		Cursor cursor = mDbHelper.fetchProject(itemId);
		String itemType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		cursor.close();
		
		if(isAttachmentsFolder && EditLocalFile.isLocalFileOrNote(itemType)){
			result = true;
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Offers the same action as the add-folder button.
		menu.add(0, INSERT_FOLDER_ID, 0, R.string.menu_insert_folder);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case INSERT_FOLDER_ID:
			createProject(true);
			return true;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Display the data...
	 */
	private void fillData() {
		// Get all of the projects in the folder from the database and create the item list
		Cursor projectsCursor = mDbHelper.fetchProjectsInFolder(folderId, -1,
				false, false, false);

		// The activity manages the cursor's lifecycle. The type, title and isfolder columns are
		// bound to the type image, the text and the attachnote view, and the binder receives this
		// activity as its SelectorTools argument.
		startManagingCursor(projectsCursor);

		if (projectsCursor != null) {
			String[] from = new String[] { "type",
					"title", "isfolder" };
			int[] to = new int[] { R.id.typeimage, R.id.text1, R.id.attachnote };
			SimpleCursorAdapter projects = new SimpleCursorAdapter(this,
					R.layout.row, projectsCursor, from, to);
			projects.setViewBinder(new TypesViewBinder(this, null,
					isAttachmentsFolder, true, this));
			setListAdapter(projects);
		}
	}

	/**
	 * Hands Edit the current folder, the prefs name, the shared body, title and type position, and
	 * the widget id. The result comes back to onActivityResult, which then finishes this level.
	 */
	private void createProject(boolean isFolder) {
		Intent i = new Intent(this, Edit.class);
		i.putExtra("isfolder", isFolder);
		i.putExtra(SELECTED_FOLDER_ID, folderId);
		i.putExtra(SELECTED_FOLDER_TITLE, folderTitle);
		i.putExtra(PREFS_NAME_VAL, mPrefName);
		i.putExtra("sentProjectBody", mBodySentData);
		i.putExtra("sentProjectTitle", mTitleSentData);
		i.putExtra("sentProjectType", mBodySentDataMimeType);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	@Override
	public void applyFolderClick(long id, boolean attachmentFolder) {
		// Blocks moving an item into itself, whether it is the single moving id or any id in a
		// multi move. The most-recent folder is never opened as a target.
		if ((isMoving && movingItemId == id)
				|| (isMovingMulti && movingItems != null
						&& movingItems.containsKey(id))) {
			Toast.makeText(FolderSelector.this,
					getString(R.string.cannotmovetoself), Toast.LENGTH_LONG)
					.show();
		} else {
			if (mDbHelper.isMostRecentFolder(id)) {
				Toast.makeText(FolderSelector.this,
						getString(R.string.cannotmove), Toast.LENGTH_LONG)
						.show();
			} else {
				Intent i = new Intent(this, FolderSelector.class);
				i.putExtra(SELECTED_FOLDER_ID, id);
				i.putExtra(SELECTED_FOLDER_TITLE, folderTitle);
				i.putExtra(PREFS_NAME_VAL, mPrefName);
				i.putExtra(FOLDER_BREADCRUMB_ID, folderBreadcrumb);
				i.putExtra("sentProjectBody", mBodySentData);
				i.putExtra("sentProjectTitle", mTitleSentData);
				i.putExtra(IS_MOVING_ITEM, isMoving);
				i.putExtra(IS_MOVING_MULTI_ITEM, isMovingMulti);
				i.putExtra(ATTACHMENTS_FOLDER, attachmentFolder);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// The "_id" extra is a delimited String for multi moves and a long otherwise,
				// matching how onCreate reads it.
				if (isMovingMulti) {
					i.putExtra("_id", movingItemIds);
				} else {
					i.putExtra("_id", movingItemId);
				}
				startActivityForResult(i, ACTIVITY_SELECTOR);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Cursor projectsCursor = mDbHelper.fetchProject(id);
		if (projectsCursor != null) {
			startManagingCursor(projectsCursor);
			// Only folder rows (isfolder == 1) navigate; taps on other rows do nothing.
			if (projectsCursor
					.getInt(projectsCursor
							.getColumnIndexOrThrow("isfolder")) == 1) {
				applyFolderClick(id,false);
			} 
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A child that returns OK passes RESULT_OK and the widget id upward. This level finishes
		// whatever the result, so cancelling a child also closes its parent.
		if (resultCode == RESULT_OK) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			resultValue.setData(Uri.parse(resultValue
					.toUri(Intent.URI_INTENT_SCHEME)));
			setResult(RESULT_OK, resultValue);
		}
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_MOVE_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.cannotmove)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Maps a URL's content type to a type-menu position. An "image/png" response becomes "photo",
	 * then Edit.getTypeMenuPosition("photo"). The result stays 0 for empty input, a failed
	 * connection or an unlisted prefix, and a Uri.parse failure counts as "note". getContentType
	 * opens a network connection, so this runs only through FindMimeType.
	 */
	private int getMimeType(String urlProject) {
		String mime = null;
		int position = 0;
		if (urlProject != null && !urlProject.trim().equals("")) {
			try {
				Uri uriUrl;
				try {
					uriUrl = Uri.parse(urlProject);
				} catch (Exception e1) {
					mime = "note";
					return Edit.getTypeMenuPosition(mime);
				}
				// The content type stays unknown when the connection fails
				String contentType = null;
				try {
					URL urls = new URL(uriUrl.toString());
					URLConnection urlConnection = urls.openConnection();
					contentType = urlConnection.getContentType();
				} catch (Exception e1) {
				}
				if (contentType != null && contentType.startsWith("image/")) {
					mime = "photo";
				} else if (contentType != null && contentType.startsWith("video/")) {
					mime = "video";
				} else if (contentType != null && contentType.startsWith("audio/")) {
					mime = "music";
				} else if (contentType != null && contentType.startsWith("text/")) {
					mime = "document";
				} else if (contentType != null && contentType.startsWith("model/")) {
					mime = "model";
				}
			} catch (Exception e) {
			}
			if (mime != null) {
				position = Edit.getTypeMenuPosition(mime);
			}
		}
		return position;
	}

	/**
	 * Runs getMimeType off the UI thread and stores the position in the static field; the returned
	 * String is always null and is not used.
	 */
	private class FindMimeType extends AsyncTask<Object, Void, String> {
		@Override
		protected String doInBackground(Object... params) {
			if (params[0] != null
					&& !((String) params[0]).trim().equals("")) {
				mBodySentDataMimeType = getMimeType((String) params[0]);
			}
			return null;
		}
	}

}
