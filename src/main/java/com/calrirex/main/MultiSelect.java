/*
 * Shows one folder's items as a multi-choice list and returns the tapped ids as one delimited
 * string under SELECTED_ITEMS. The incoming "requestCode" extra chooses the help text and the
 * confirm action: 6, 8 and 9 return the selection at once, while 7 asks for delete confirmation
 * first. Taps toggle ids in selectedItems, and MySimpleCursorAdapter reads that same table so that
 * reused rows repaint their highlight.
 */
package com.calrirex.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class MultiSelect extends ListActivity {

	// Folder Id
	public static final String SELECTED_FOLDER_ID = "folderId";
	public static final String SELECTED_FOLDER_TITLE = "folderTitle";
	public static final String FOLDER_BREADCRUMB_ID = "folderBreadcrumb";
	public static final String IS_MOVING_ITEM = "isMovingItem";
	public static final String WIDGET_ID = "widgetId";
	public static final String PREFS_NAME_VAL = "prefsName";
	public static final String SELECTED_ITEMS = "selectedItems";
	/**
	 * setDataFinish joins ids with it, and FolderSelector splits on it.
	 */
	public static final String DELIMITER = ":";
	private static final int DIALOG_DELETE_ID = 1;
	public static final int ORANGE = 0xA0FF8000;
	/**
	 * Set in onCreate; onListItemClick and MySimpleCursorAdapter.bindView both paint rows with it.
	 */
	private static int mSelectionColor = 0;

	private long folderId = 0;
	private TrafficDbAdapter mDbHelper;
	/**
	 * Each key and its value are the same row id; whether a key is present is the whole selection
	 * state.
	 */
	private Hashtable<Long, Long> selectedItems;
	private int requestCode;
	private boolean foldersOnly = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelectionColor = OpposeColor(Color.BLACK);
		folderId = 0;
		selectedItems = new Hashtable<Long, Long>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			folderId = extras.getLong(SELECTED_FOLDER_ID);
			requestCode = extras.getInt("requestCode");
			if (requestCode == 9) {
				foldersOnly = false;
			}
		}
		setContentView(R.layout.multiselect);
		TextView helpTitle = (TextView) findViewById(R.id.addhereexplainmulti);
		helpTitle.setText(getHelpTitle(requestCode));
		mDbHelper = new TrafficDbAdapter(this);
		mDbHelper.open();
		fillData();
		registerForContextMenu(getListView());
		// The list's own checked state is not read; selection is tracked in selectedItems.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button confirmButton = (Button) findViewById(R.id.multiconfirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Any requestCode other than 6 to 9 leaves the confirm button with no effect.
				if (requestCode == 6
						|| requestCode == 9
						|| requestCode == 8
						) {
					setDataFinish();
				} else if (requestCode == 7) {
					showDialog(DIALOG_DELETE_ID);
				}
			}
		});
		Button cancelButton = (Button) findViewById(R.id.multicancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = getDialog(id);
		return dialog;
	}
	
	/**
	 * Replaces green with 255 minus green, converts to HSV and returns HSVToColor of that array.
	 * For black the input becomes RGB (0,255,0) with hue 120, so the result is opaque green
	 * 0xFF00FF00.
	 */
	public static int OpposeColor(int ColorToInvert) {
	    final int RGBMAX = 255;
	    float[] hsv = new float[3];
	    Color.RGBToHSV(Color.red(ColorToInvert), RGBMAX - Color.green(ColorToInvert),
	    		Color.blue(ColorToInvert), hsv);
	    float H = hsv[0];
	    H = (float) (H + 0.5);
	    if (H > 1.0F){
	    	H -= 1.0F;
	    }
	    return Color.HSVToColor(hsv);
	}

	/**
	 * Builds only the delete confirmation and returns null for any other id. It cannot be
	 * dismissed with back: Yes returns the selection and No just closes the dialog.
	 */
	private Dialog getDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DELETE_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.areyousuredelete)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									setDataFinish();
								}
							}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Appends every selected id followed by the delimiter. {12, 40} gives "12:40:" or "40:12:"
	 * because Hashtable order is unspecified, and an empty selection gives "". The URI data again
	 * makes the result intent distinct.
	 */
	private void setDataFinish() {
		Set<Long> keys = selectedItems.keySet();
		Iterator<Long> result = keys.iterator();
		StringBuffer ids = new StringBuffer();
		while (result.hasNext()) {
			long deleteId = result.next();
			ids.append(deleteId);
			ids.append(DELIMITER);
		}
		Intent resultValue = new Intent();
		resultValue.putExtra(SELECTED_ITEMS, ids.toString());
		resultValue.setData(Uri.parse(resultValue.toUri(Intent.URI_INTENT_SCHEME)));
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A tap toggles both the row background and membership in selectedItems.
		if (selectedItems.containsKey(id) == false) {
			v.setBackgroundColor(mSelectionColor);
			selectedItems.put(id, id);
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
			selectedItems.remove(id);
		}
	}

	@Override
	public void onDestroy() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		super.onDestroy();
	}

	/**
	 * Display the data...
	 */
	private void fillData() {
		// Get all of the projects in the folder from the database and create the item list
		Cursor projectsCursor = mDbHelper.fetchProjectsInFolder(folderId, -1,
				false, false, foldersOnly);
		// The adapter gets the live selectedItems table, so later taps are reflected whenever rows
		// are rebound.
		startManagingCursor(projectsCursor);
		if (projectsCursor != null) {
			String[] from = new String[] { "type",
					"title" };
			int[] to = new int[] { R.id.typeimage, R.id.text1 };			
			MySimpleCursorAdapter projects = 
					new MySimpleCursorAdapter(this, R.layout.row,
					projectsCursor, from, to, selectedItems);
			projects.setViewBinder(new TypesViewBinder(getApplicationContext()));
			setListAdapter(projects);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Unknown codes get an empty help text.
	 */
	private String getHelpTitle(int requestCode) {
		String helpTitle = "";
		if (requestCode == 6) {
			helpTitle = getString(R.string.selectmovingitems);
		} else if (requestCode == 7) {
			helpTitle = getString(R.string.selectdeletingitems);
		} else if (requestCode == 9) {
			helpTitle = getString(R.string.selectexportingitems);
		} else if (requestCode == 8) {
			helpTitle = getString(R.string.selectsharingitems);
		}
		return helpTitle;
	}

	/**
	 * Provides a ViewBinder for controlling the way project types are
	 * displayed. This assumes that the cursor includes the columns 'type',
	 * 'isfolder' and 'title'.
	 */
	private static class TypesViewBinder implements
			SimpleCursorAdapter.ViewBinder {

		/**
		 * Application context passed to the ViewBinder
		 */
		Context ctxt;

		/**
		 * Standard constructor.
		 * 
		 * @param ctxt
		 *            The application context in which the binder needs to
		 *            operate.
		 */
		public TypesViewBinder(Context ctxt) {
			this.ctxt = ctxt;
		}

		/**
		 * Binds data from the cursor to the view.
		 * 
		 * @param view
		 *            The view to work on
		 * @param cursor
		 *            The cursor positioned at the current row
		 * @param columnIndex
		 *            The index of the current column we are looking at
		 * @return Whether the binding was sucessful.
		 */
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			try {
				// The drawable is looked up by name through reflection: the type, prefixed with
				// "folder" for folder rows, e.g. "photo" becomes R.drawable.folderphoto. A missing
				// field ends in the final return false, which leaves the default binding in place.
				if (view instanceof ImageView) {
					String result = cursor.getString(cursor
							.getColumnIndexOrThrow("type"));
					int isFolder = cursor.getInt(cursor
							.getColumnIndexOrThrow("isfolder"));
					if (isFolder == 1) {
						result = "folder" + result;
					}
					Field field = R.drawable.class.getField(result);
					int image = field.getInt(null);
					((ImageView) view).setImageResource(image);
					return true;
				} else if (cursor
						.getColumnIndexOrThrow("title") == columnIndex) {
					if ((view instanceof TextView)) {
						String type = cursor.getString(cursor
								.getColumnIndexOrThrow("type"));
						// System types store a string resource id as their title, which is
						// resolved through the context; if that fails, false lets the adapter show
						// the stored text.
						if(TrafficDbAdapter.systemTypes.containsKey(type)){
							try{
								((TextView) view).setText(ctxt.getString(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("title")))));
								return true;
							}catch(Exception e){
								return false;
							}
						}
					}
				}
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}
			return false;
		}
	}
	
	/**
	 * List rows are reused, so bindView repaints each row's background from the shared table
	 * rather than trusting the view's previous color.
	 */
	private static class MySimpleCursorAdapter extends SimpleCursorAdapter {
		
		Hashtable<Long, Long> selectedItems;
	
		public MySimpleCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, Hashtable<Long, Long> selectItems) {
			super(context, layout, c, from, to);
			selectedItems =  selectItems;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// The cursor must have an "_id" column; getColumnIndexOrThrow fails otherwise.
			Long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			if (selectedItems.containsKey(rowId)) {
				view.setBackgroundColor(mSelectionColor);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	
	}

}
