/*
 * Stores a tree of projects and folders in SQLite, together with per-project button records and
 * per-folder display options, and offers the queries and updates the screens need on them. A
 * tcproject row points at its parent row by id, with 0 or NULL meaning the root; tcdata rows point
 * at a tcproject row through prjid, and tcoptions rows point at a folder through folderid. open()
 * must run before any other method, because all of them use the mDb handle it sets. Creating,
 * deleting and moving items recount the totalitems column of the folders involved through
 * updateFolderItemCount. One special folder of type mostrecent is inserted at creation, and
 * create, update, delete and move refuse to act on it.
 */
package com.calrirex.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TrafficDbAdapter {

	/**
	 * Values written to the type column. DEFAULT_TYPE and TRAFFIC_TYPE hold the same string, so
	 * rows stored with either cannot be told apart.
	 */
	public static final String DEFAULT_TYPE = "tr";
	public static final String MUSIC_TYPE = "music";
	public static final String VIDEO_TYPE = "video";
	public static final String PHOTO_TYPE = "photo";
	public static final String NOTE_TYPE = "note";
	public static final String DOCUMENT_TYPE = "document";
	public static final String VEHICLE_CLASS_TYPE = "vh";
	public static final String TRAFFIC_TYPE = "tr";
	public static final String TRAFFIC_PEDESTRIAN_TYPE = "trpd";
	public static final String TRAFFIC_ROUNDABOUT_TYPE = "trra";
	public static final String TRAFFIC_PEDESTRIAN_ROUNDABOUT_TYPE = "trpdra";
	public static final String SECTION_EW_TYPE = "sc_ew";
	public static final String SECTION_NS_TYPE = "sc_ns";
	/**
	 * Column names used across the three tables; _id and createdatetime exist in all of them.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_ISFOLDER = "isfolder";
	public static final String KEY_PARENT = "parent";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TOTAL_ITEMS = "totalitems";
	public static final String KEY_START_DT = "startdatetime";
	public static final String KEY_CREATE_DT = "createdatetime";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_RANK = "ranking";
	public static final String KEY_BUTTON = "button";
	public static final String KEY_PROJECT_ID = "prjid";
	public static final String KEY_FOLDER_ID = "folderid";
	public static final String KEY_OPTION = "option";
	public static final String KEY_VALUE = "value";
	/**
	 * Type value that marks the special folder; isMostRecentFolder and mostRecentFolder both find
	 * it by this value.
	 */
	public static final String MOST_RECENT_FOLDER = "mostrecent";
	/**
	 * Option names stored in tcoptions.option, each with an integer value. FOLDER_ALPHA_SORT and
	 * FOLDER_GRID_DISPLAY are both 1, but each is compared only against rows of its own option
	 * name.
	 */
	public static final String SORT_OPTION = "s";
	public static final int FOLDER_DEFAULT_SORT = 0;
	public static final int FOLDER_ALPHA_SORT = 1;
	public static final int FOLDER_GRID_DISPLAY = 1;
	public static final int FOLDER_LIST_DISPLAY = 0;
	public static final String DISPLAY_OPTION = "d";
	/**
	 * Number of days back that counts as recent. Both the recent listing in fetchProjectsInFolder
	 * and getMostRecentItemsCount use it, so the count matches the listing.
	 */
	public static final int MOST_RECENT_RANGE_DEFAULT = 7;	

	private static final String TAG = "TrafficDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * Holds the single system type, mostrecent, mapped to itself.
	 */
	public static final HashMap<String, String> systemTypes = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("mostrecent", "mostrecent");
		}
	};

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE_1_a = "create table tcproject (_id integer primary key autoincrement, " + "title text not null, description text not null, type text not null, isfolder boolean default 0, parent integer default 0, totalitems integer default 0, ranking integer default 0, duration integer default 0, startdatetime datetime default null, createdatetime datetime default (datetime('now','localtime')), constraint fktc1 foreign key (parent) references tcproject ON DELETE CASCADE ON UPDATE CASCADE);";
	/**
	 * The tcproject table links each row to its parent through a self-referencing foreign key.
	 * This index serves the parent lookups that every folder listing and count runs.
	 */
	private static final String DATABASE_CREATE_1_b = "CREATE INDEX fktc1Index ON tcproject(parent);";
	/**
	 * Each tcdata row records one button string for a project. createDataItem writes epoch
	 * milliseconds into its createdatetime instead of the text default.
	 */
	private static final String DATABASE_CREATE_1_c = "create table tcdata(_id integer primary key autoincrement, prjid integer default 0," + "button text not null, createdatetime datetime default (datetime('now','localtime')), constraint fktc1data foreign key (prjid) references tcproject ON DELETE CASCADE ON UPDATE CASCADE);";
	private static final String DATABASE_CREATE_1_d = "CREATE INDEX dataidx ON tcdata (prjid);";
	/**
	 * Each tcoptions row holds one integer value for a folder and option name pair; fetchOption
	 * reads only the first match.
	 */
	private static final String DATABASE_CREATE_1_e = "create table tcoptions(_id integer primary key autoincrement, folderid integer default 0," + "option text not null, value integer default 0,createdatetime datetime default (datetime('now','localtime')), constraint fktc1opt foreign key (folderid) references tcproject ON DELETE CASCADE ON UPDATE CASCADE);";
	private static final String DATABASE_CREATE_1_f = "CREATE INDEX optidx ON tcoptions (folderid);";
	/**
	 * Table Names
	 */
	private static final String DATABASE_PROJECT_TABLE = "tcproject";
	private static final String DATABASE_DATA_TABLE = "tcdata";
	private static final String DATABASE_OPTION_TABLE = "tcoptions";
	private static final String DATABASE_NAME = "trafficabacusdb";
	/**
	 * Database version
	 */
	private static final int DATABASE_VERSION = 1;
	private final Context mCtx;
	/**
	 * Cached id of the special folder, where 0 means not yet found. Because it is static, all
	 * adapter instances share it, and it stays set after close() and a later open().
	 */
	private static long mostRecentFolderId = 0;

	/**
	 * Creates the schema on first use of the database file and seeds the special folder.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are dropped child first, because tcdata and tcoptions reference tcproject.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_DATA_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_OPTION_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_PROJECT_TABLE);
			db.execSQL(DATABASE_CREATE_1_a);
			db.execSQL(DATABASE_CREATE_1_b);
			db.execSQL(DATABASE_CREATE_1_c);
			db.execSQL(DATABASE_CREATE_1_d);
			db.execSQL(DATABASE_CREATE_1_e);
			db.execSQL(DATABASE_CREATE_1_f);

			// create most recent folder:
			ContentValues initialValues = new ContentValues();
			// The title holds the string resource id as a number, not the text. getItemTitle turns
			// it back into text through Context.getString, so the shown name follows the current
			// locale.
			initialValues.put(KEY_TITLE, R.string.mostrecent);
			initialValues.put(KEY_DESCRIPTION, "");
			initialValues.put(KEY_TYPE, "mostrecent");
			initialValues.put(KEY_ISFOLDER, Integer.valueOf(1));
			initialValues.put(KEY_PARENT, Integer.valueOf(0));
			initialValues.put(KEY_TOTAL_ITEMS, Integer.valueOf(0));
			// Its autoincrement _id becomes the special folder id that mostRecentFolder later
			// finds by type.
			db.insert(DATABASE_PROJECT_TABLE, null, initialValues);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will ...");
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public TrafficDbAdapter(Context ctx) {
		// Only keeps the context; no database is opened until open() is called.
		this.mCtx = ctx;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public TrafficDbAdapter open() throws SQLException {
		// A new helper is built on every call, and getWritableDatabase runs onCreate when the
		// database file does not exist yet.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Rewrites the special folder's title with the resource id. It returns the number of rows
	 * updated, which is 0 when the folder cannot be found, because mostRecentFolder then returns 0
	 * and autoincrement ids start at 1.
	 */
	public int updateMostRecentFolderTitle() {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, R.string.mostrecent);
		return mDb.update(DATABASE_PROJECT_TABLE, args, KEY_ROWID + "=" + mostRecentFolder(), null);
	}
	
	/**
	 * Returns -3 when the parent is the special folder, -2 when the trimmed title already exists
	 * in that parent, and otherwise the new row id from insert, which is -1 on failure. A negative
	 * parentFolder leaves parent at its column default of 0, the root.
	 */
	public long createProject(String isoTitle, String description, String type, Boolean isFolder, long parentFolder, Date date, long startDate, int ranking, int duration) {
		long result = -1;
		if (isMostRecentFolder(parentFolder)) {
			result = -3;
		} else {
			// Trimming happens before both the duplicate check and the insert, so "Plan " and
			// "Plan" collide.
			String title = isoTitle.trim();
			int titleCount = this.getTitleCountInFolder(parentFolder, title);
			if (titleCount > 0) {
				result = -2;
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_TITLE, title);
				initialValues.put(KEY_DESCRIPTION, (description == null) ? "" : description);
				initialValues.put(KEY_TYPE, type);
				if (parentFolder >= 0) {
					initialValues.put(KEY_PARENT, parentFolder);
				}
				initialValues.put(KEY_ISFOLDER, isFolder);
				if (date != null) {
					// This text form compares greater than the bare "yyyy-MM-dd" day string of the
					// same day, so the recent cutoff comparison counts items created on the cutoff
					// day. With no date given, the column default stores the local time in the
					// same form.
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String tmpTime = formater.format(date);
					initialValues.put(KEY_CREATE_DT, tmpTime);
				}
				// A startDate of 0 leaves startdatetime NULL, and updateProject then still allows
				// type and duration to change.
				if (startDate != 0) {
					initialValues.put(KEY_START_DT, startDate);
				}
				initialValues.put(KEY_RANK, ranking);
				initialValues.put(KEY_DURATION, duration);
				result = mDb.insert(DATABASE_PROJECT_TABLE, null, initialValues);
				// The recount runs after the insert so the new row is included. For parent 0 the
				// update matches no row.
				updateFolderItemCount(parentFolder, false);
			}
		}
		return result;
	}

	/**
	 * Returns false for the special folder. Otherwise rowId must name an existing row, because its
	 * parent is read from the cursor's first row before anything is deleted.
	 */
	public boolean deleteProject(long rowId) {
		boolean result = false;
		if (isMostRecentFolder(rowId)) {
			result = false;
		} else {
			Cursor mCursor = fetchProject(rowId);
			int columnIndex = mCursor.getColumnIndexOrThrow(KEY_PARENT);
			long parentFolderId = mCursor.getLong(columnIndex);
			mCursor.close();
			// The subtree is removed before the row itself, and the parent is recounted afterwards
			// so the deleted row is no longer counted.
			deleteFolderContent(rowId);
			result = mDb.delete(DATABASE_PROJECT_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
			if (parentFolderId != 0) {
				updateFolderItemCount(parentFolderId, false);
			}
		}
		return result;
	}
	
	/**
	 * Returns true when rowId is a folder whose parent row is not a folder. A folder directly
	 * under the root also gives true, because isFolder(0) finds no row and returns false.
	 */
	public boolean isAttachmentFolder(long rowId) {
		Cursor mCursor = fetchProject(rowId);
		int columnIndex = mCursor.getColumnIndexOrThrow(KEY_PARENT);
		// The parent is read only for a folder row: root (0) has no row to read it from.
		boolean result = isFolder(rowId) && !isFolder(mCursor.getLong(columnIndex));
		mCursor.close();
		return result;
	}

	/**
	 * Stores createdatetime as epoch milliseconds, using the current time when date is null. It
	 * returns the insert row id, or -1 on failure.
	 */
	public long createDataItem(Long prjId, String button, Date date) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PROJECT_ID, prjId);
		initialValues.put(KEY_BUTTON, button);
		if (date != null) {
			initialValues.put(KEY_CREATE_DT, date.getTime());
		} else {
			initialValues.put(KEY_CREATE_DT, Calendar.getInstance().getTimeInMillis());
		}
		long result = mDb.insert(DATABASE_DATA_TABLE, null, initialValues);
		return result;
	}

	/**
	 * Depth first: it removes this item's data rows, then for each direct child it recurses before
	 * deleting that child row, so every descendant row and its data go. The result reflects only
	 * the child row deletions.
	 */
	private boolean deleteFolderContent(long fRowId) {
		boolean result = true;
		deleteDataEntries(fRowId);
		// A position of -1 adds no LIMIT, and the three false flags select every direct child
		// unsorted.
		Cursor inFolderCursor = fetchProjectsInFolder(fRowId, -1, false, false, false);
		if ((inFolderCursor != null) && (inFolderCursor.getCount() > 0)) {
			result = true;
			inFolderCursor.moveToFirst();
			while (!inFolderCursor.isAfterLast()) {
				int columnIndex = inFolderCursor.getColumnIndexOrThrow(KEY_ROWID);				
				int rowId = inFolderCursor.getInt(columnIndex);
				deleteFolderContent(rowId); 
				boolean local_result = mDb.delete(DATABASE_PROJECT_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
				result = result && local_result;
				inFolderCursor.moveToNext();
			}
		}
		if (inFolderCursor != null) {
			inFolderCursor.close();
		}
		return result;
	}

	/**
	 * Deletes the project's tcdata rows one by one by id. It returns true when there are none, and
	 * otherwise only if each delete removed a row.
	 */
	private boolean deleteDataEntries(long fRowId) {
		boolean result = true;
		Cursor inDataCursor = fetchDataInProject(fRowId);
		if ((inDataCursor != null) && (inDataCursor.getCount() > 0)) {			
			inDataCursor.moveToFirst();
			while (!inDataCursor.isAfterLast()) {
				int columnIndex = inDataCursor.getColumnIndexOrThrow(KEY_ROWID);
				int rowId = inDataCursor.getInt(columnIndex);				
				boolean local_result = mDb.delete(DATABASE_DATA_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
				result = result && local_result;
				inDataCursor.moveToNext();
			}
		}
		if (inDataCursor != null) {
			inDataCursor.close();
		}
		return result;
	}

	/**
	 * Builds one of three selections: recent non-folder items from anywhere when recent is set and
	 * fRowId is the special folder; rows with parent 0 or NULL for the root; or rows whose parent
	 * equals fRowId. ORDER BY and LIMIT text is appended to the WHERE string, because query()
	 * inserts that string as is and gets null for orderBy and limit. Returns a cursor moved to its
	 * first row.
	 */
	public Cursor fetchProjectsInFolder(long fRowId, int position, boolean sort, boolean recent, boolean foldersOnly) {
		String[] selectionArgs = null;
		String selection;
		String limitOffset = "";
		// A positive position fetches the single row at that offset, so 3 gives " LIMIT 1 OFFSET
		// 3", the fourth row. A position of 0 or below returns all rows.
		if (position > 0) {
			limitOffset = " LIMIT 1 OFFSET " + position;
		}
		if (recent && isMostRecentFolder(fRowId)) {
			Calendar simpleDate = Calendar.getInstance();
			// The cutoff is today minus 7 days, formatted as a day only. createdatetime text is
			// compared to it as a string.
			simpleDate.add(Calendar.DAY_OF_YEAR, -MOST_RECENT_RANGE_DEFAULT);
			String fromdate = DateFormat.format("yyyy-MM-dd", simpleDate).toString();
			selectionArgs = new String[] {fromdate};

            if (sort) {
            	selection = KEY_ISFOLDER + "=0 AND " + KEY_CREATE_DT + " > ? order by " + KEY_TITLE + limitOffset;
            } else {
            	selection = KEY_ISFOLDER + "=0 AND " + KEY_CREATE_DT + " > ? " + limitOffset;
            }
		} else {
			// The id is compared after a cast to int.
			if ((int) fRowId == 0) {
				if (sort) {
					selection = KEY_PARENT + "=0 OR " + KEY_PARENT + " IS NULL order by " + KEY_TITLE+limitOffset;
				} else {
					selection = KEY_PARENT + "=0 OR " + KEY_PARENT + " IS NULL"+limitOffset;
				}
			} else {
				selectionArgs = new String[] { Long.toString(fRowId) };
				if (sort) {
					selection = KEY_PARENT + "=? order by " + KEY_TITLE+limitOffset;
				} else {
					selection = KEY_PARENT + "=?"+limitOffset;
				}
			}
		}
		if (foldersOnly) {
			// ORDER BY and LIMIT stay after the parentheses.
			selection = selection.replaceFirst("^(.*?)((?: order by | +LIMIT ).*)?$", KEY_ISFOLDER + "=1 AND ($1)$2");
		}
		Cursor mCursor = mDb.query(DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_TYPE, KEY_ISFOLDER, KEY_PARENT, KEY_TOTAL_ITEMS, KEY_START_DT, KEY_CREATE_DT, KEY_RANK, KEY_DURATION }, selection, selectionArgs, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Same single-row lookup as fetchProject but without the isfolder, parent and totalitems
	 * columns.
	 */
	public Cursor fetchProjectCompact(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_TYPE, KEY_START_DT, KEY_CREATE_DT, KEY_RANK, KEY_DURATION }, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	
	/**
	 * Returns a cursor at its first row, which is empty when the id does not exist. Callers in
	 * this class read it without checking the count, so they need an existing id.
	 */
	public Cursor fetchProject(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_TYPE, KEY_ISFOLDER, KEY_PARENT, KEY_TOTAL_ITEMS, KEY_START_DT, KEY_CREATE_DT, KEY_RANK, KEY_DURATION }, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * All tcdata rows recorded for the given project.
	 */
	public Cursor fetchDataInProject(long folder_id) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_DATA_TABLE, new String[] { KEY_ROWID, KEY_PROJECT_ID, KEY_BUTTON, KEY_CREATE_DT }, KEY_PROJECT_ID + "=" + folder_id, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Substring search over non-folder titles across all folders. Because text is bound as an
	 * argument no quoting is needed, but % and _ inside it still act as LIKE wildcards.
	 */
	public Cursor fetchProjectsByName(String text) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_TYPE, KEY_ISFOLDER, KEY_PARENT, KEY_TOTAL_ITEMS, KEY_START_DT, KEY_CREATE_DT, KEY_RANK, KEY_DURATION }, KEY_ISFOLDER + "=0 AND " + KEY_TITLE + " LIKE ?", new String[] { "%" + text + "%" }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Same substring search as fetchProjectsByName, but folders are included too.
	 */
	public Cursor fetchItemByName(String text) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_TYPE, KEY_ISFOLDER, KEY_PARENT, KEY_TOTAL_ITEMS, KEY_START_DT, KEY_CREATE_DT, KEY_RANK, KEY_DURATION }, KEY_TITLE + " LIKE ?", new String[] { "%" + text + "%" }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Exact match on the trimmed title within one folder, where the root matches parent 0 or NULL.
	 * Quotes are doubled because the title is placed inside the SQL text, so "it's" becomes
	 * 'it''s'.
	 */
	public Cursor fetchTitle(long fRowId, String text) throws SQLException {
		String selTitle = text.trim().replace("'", "''");
		Cursor mCursor;
		if (fRowId == 0) {
			mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_TYPE, KEY_ISFOLDER, KEY_PARENT, KEY_TOTAL_ITEMS, KEY_START_DT, KEY_CREATE_DT, KEY_RANK }, "(" + KEY_PARENT + "=0 OR " + KEY_PARENT + " isnull)" + " AND " + KEY_TITLE + "='" + selTitle + "'", null, null, null, null, null);
		} else {
			mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_TYPE, KEY_ISFOLDER, KEY_PARENT, KEY_TOTAL_ITEMS, KEY_START_DT, KEY_CREATE_DT, KEY_RANK }, KEY_PARENT + "=" + fRowId + " AND " + KEY_TITLE + "='" + selTitle + "'", null, null, null, null, null);
		}
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns -1 for the special folder, -2 when a changed title already exists in the item's
	 * parent, and otherwise the number of rows updated.
	 */
	public int updateProject(long fRowId, String title, String description, String type, Boolean isFolder, int rank, int duration) {
		int result = -1;
		if (isMostRecentFolder(fRowId)) {
			result = -1;
		} else {
			Cursor mCursor = fetchProject(fRowId);
			int columnIndex = mCursor.getColumnIndexOrThrow(KEY_PARENT);
			long parentFolderId = mCursor.getLong(columnIndex);
			
			String selTitle = title.trim();
			int titleColumn = mCursor.getColumnIndexOrThrow(KEY_TITLE);
			// The duplicate check runs only when the title changes, so saving an item under its
			// own title does not collide with itself.
			if (!mCursor.getString(titleColumn).equals(selTitle)) {
				int titleCount = getTitleCountInFolder(parentFolderId, selTitle);
				if (titleCount > 0) {
					mCursor.close();
					return -2;
				}
			}
			int startColumn = mCursor.getColumnIndexOrThrow(KEY_START_DT);
			int start = mCursor.getInt(startColumn);
			mCursor.close();

			ContentValues args = new ContentValues();
			args.put(KEY_TITLE, selTitle.trim());
			args.put(KEY_DESCRIPTION, description);
			args.put(KEY_ISFOLDER, isFolder);
			args.put(KEY_RANK, rank);			
			// Type and duration change only while the start value reads as 0, that is, until
			// setStartTime has recorded a start.
			if (start == 0) {
				args.put(KEY_TYPE, type);
				args.put(KEY_DURATION, duration);
			}
			result = mDb.update(DATABASE_PROJECT_TABLE, args, KEY_ROWID + "=" + fRowId, null);
		}
		return result;
	}

	/**
	 * Refuses the move, returning false, when either end is the special folder, when moving an
	 * item onto itself, when the target lies inside the item, or when the item is already in that
	 * folder.
	 */
	public boolean moveProject(long fRowId, long newFolderId) {
		boolean result = false;
		if (isMostRecentFolder(fRowId) || isMostRecentFolder(newFolderId)) {
			return false;
		}
		if (fRowId == newFolderId) {
			return false;
		}
		// Moving a folder into one of its own descendants would close a loop of parent links cut
		// off from the root.
		if (isChild(newFolderId, fRowId)) {
			return false;
		}
		Cursor mCursor = fetchProject(fRowId);
		int columnIndex = mCursor.getColumnIndexOrThrow(KEY_PARENT);
		long parentFolderId = mCursor.getLong(columnIndex);
		if (parentFolderId == newFolderId) {
			mCursor.close();
			return false;
		}

		int titleColumn = mCursor.getColumnIndexOrThrow(KEY_TITLE);
		String title = mCursor.getString(titleColumn);
		mCursor.close();
		int titleCount = getTitleCountInFolder(newFolderId, title);
		int i = 1;
		String myTitle = title;
		// Resolves title clashes by adding a counter: if "Plan" exists in the target it tries
		// "Plan(1)", then "Plan(2)", and so on until one is free.
		while (titleCount > 0) {
			myTitle = title + "(" + i + ")";
			titleCount = getTitleCountInFolder(newFolderId, myTitle);
			i++;
		}
		
		ContentValues args = new ContentValues();
		args.put(KEY_PARENT, newFolderId);
		args.put(KEY_TITLE, myTitle);
		result = mDb.update(DATABASE_PROJECT_TABLE, args, KEY_ROWID + "=" + fRowId, null) > 0;
		// Both the new and the old parent are recounted; root (0) is skipped because it has no
		// row.
		if (newFolderId != 0) {
			updateFolderItemCount(newFolderId, false);
		}
		if (parentFolderId != 0) {
			updateFolderItemCount(parentFolderId, false);
		}
		return result;
	}

	/**
	 * Reads the title from the first row of the given cursor, or queries by id when the cursor is
	 * null and closes only the cursor it opened. For the special folder the stored resource id is
	 * resolved to text, giving "" if that fails. A missing row also gives "".
	 */
	public String getItemTitle(long fRowId, Cursor mCursor) {
		boolean closeCursor = false;
		if (mCursor == null) {
			mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TITLE }, KEY_ROWID + "=" + fRowId, null, null, null, null, null);
			closeCursor = true;
		}
		String name;
		if ((mCursor != null) && (mCursor.getCount() > 0)) {
			mCursor.moveToFirst();
			int columnIndex = mCursor.getColumnIndexOrThrow(KEY_TITLE);
			name = mCursor.getString(columnIndex);
			if (closeCursor) {
				mCursor.close();
				mCursor = null;
			}
			if (isMostRecentFolder(fRowId)) {
				try {
					name = mCtx.getString(Integer.parseInt(name));
				} catch (Exception ex) {
					name = "";
				}
			}
		} else
			name = "";
		return name;
	}

	/**
	 * Counts the rows directly under a parent whose title equals the trimmed title, where the root
	 * matches parent 0 or NULL. Create, update and move use it to keep titles unique within a
	 * folder.
	 */
	public int getTitleCountInFolder(long fRowId, String title) {
		SQLiteStatement s;
		String selTitle = title.trim().replace("'", "''");
		if (fRowId == 0) {
			s = mDb.compileStatement("select count(*) from " + DATABASE_PROJECT_TABLE + " where (" + KEY_PARENT + "=0 OR " + KEY_PARENT + " isnull)" + " AND " + KEY_TITLE + "='" + selTitle + "'");
		} else {
			s = mDb.compileStatement("select count(*) from " + DATABASE_PROJECT_TABLE + " where " + KEY_PARENT + "=" + fRowId + " AND " + KEY_TITLE + "='" + selTitle + "'");
		}
		int count = (int) s.simpleQueryForLong();
		s.close();
		return count;
	}

	/**
	 * Counts the project's tcdata rows whose button equals title exactly.
	 */
	public int getProjectButtonCount(long projectId, String title) {
		SQLiteStatement s = mDb.compileStatement("select count(*) from " + DATABASE_DATA_TABLE + " where " + KEY_PROJECT_ID + "=" + projectId + " AND " + KEY_BUTTON + "='" + title + "'");
		int count = (int) s.simpleQueryForLong();
		s.close();
		return count;
	}

	/**
	 * Counts only direct children, folders and items alike. For 0 it counts rows whose parent is 0
	 * but not those whose parent is NULL.
	 */
	public int getFolderItemsCount(long fRowId) {
		SQLiteStatement s = mDb.compileStatement("select count(*) from " + DATABASE_PROJECT_TABLE + " where " + KEY_PARENT + "=" + fRowId);
		int count = (int) s.simpleQueryForLong();
		s.close();
		return count;
	}

	/**
	 * Uses the same cutoff and non-folder rule as the recent listing in fetchProjectsInFolder.
	 */
	public int getMostRecentItemsCount() {
		Calendar simpleDate = Calendar.getInstance();
		simpleDate.add(Calendar.DAY_OF_YEAR, -MOST_RECENT_RANGE_DEFAULT);
		String fromdate = DateFormat.format("yyyy-MM-dd", simpleDate).toString();
		
		SQLiteStatement s = mDb.compileStatement("select count(*) from " + DATABASE_PROJECT_TABLE + " where " + KEY_ISFOLDER + "=0" + " AND " + KEY_CREATE_DT + ">'" + fromdate + "'");
		int count = (int) s.simpleQueryForLong();
		s.close();
		return count;
	}

	/**
	 * Stores either the recent count or the direct child count in the folder's totalitems. It
	 * returns false when no row has that id, as with 0.
	 */
	public boolean updateFolderItemCount(long fRowId, boolean bMostRecent) {
		ContentValues args = new ContentValues();
		if (bMostRecent) {
			args.put(KEY_TOTAL_ITEMS, getMostRecentItemsCount());
		} else {
			args.put(KEY_TOTAL_ITEMS, getFolderItemsCount(fRowId));
		}
		return mDb.update(DATABASE_PROJECT_TABLE, args, KEY_ROWID + "=" + fRowId, null) > 0;
	}

	/**
	 * Once the id is cached this is a plain comparison. Before that it reads the row's type and
	 * caches the id on a match; a missing id returns false and caches nothing.
	 */
	public boolean isMostRecentFolder(long folderId) {
		boolean result = false;
		if (mostRecentFolderId != 0) {
			result = mostRecentFolderId == folderId;
		} else {
			final Cursor mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TYPE }, KEY_ROWID + "=" + folderId, null, null, null, null, null);
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
				int columnIndex = mCursor.getColumnIndexOrThrow(KEY_TYPE);
				String type = mCursor.getString(columnIndex);
				mCursor.close();
				result = type.equals(MOST_RECENT_FOLDER);
				if (result) {
					mostRecentFolderId = folderId;
				}
			} else if (mCursor != null) {
				mCursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the cached id, or searches by type and caches the first match. It returns 0 when no
	 * such folder exists.
	 */
	public long mostRecentFolder() {
		long result = 0;
		if (mostRecentFolderId != 0) {
			result = mostRecentFolderId;
		} else {
			final Cursor mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_TYPE }, KEY_TYPE + "='" + MOST_RECENT_FOLDER + "'", null, null, null, null, null);
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
				int columnIndex = mCursor.getColumnIndexOrThrow(KEY_ROWID);
				result = mCursor.getLong(columnIndex);
				mCursor.close();
				mostRecentFolderId = result;
			}
		}
		return result;
	}

	/**
	 * Returns null when the folder has no such option, and otherwise a cursor at the first
	 * matching row, which the caller must close.
	 */
	private Cursor fetchOption(long folderId, String option) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_OPTION_TABLE, new String[] { KEY_ROWID, KEY_FOLDER_ID, KEY_OPTION, KEY_VALUE }, KEY_FOLDER_ID + "=" + folderId + " AND " + KEY_OPTION + "='" + option + "'", null, null, null, null, null);
		if ((mCursor != null) && (mCursor.getCount() > 0)) {
			mCursor.moveToFirst();
		} else {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}
		return mCursor;
	}

	/**
	 * A stored value of 1 means alphabetical and yields true, and any other stored value yields
	 * false. With no option row, defaultOpt is returned unchanged.
	 */
	public boolean fetchSortOption(long folderId, boolean defaultOpt) {
		Cursor oCursor = fetchOption(folderId, SORT_OPTION);
		if (oCursor != null) {
			defaultOpt = oCursor.getInt(oCursor.getColumnIndexOrThrow(KEY_VALUE)) == FOLDER_ALPHA_SORT;
			oCursor.close();
		}
		return defaultOpt;
	}

	/**
	 * A stored value of 1 means grid, and with no option row defaultOpt is returned.
	 */
	public boolean fetchIsGridDisplayOption(long folderId, boolean defaultOpt) {
		Cursor oCursor = fetchOption(folderId, DISPLAY_OPTION);
		if (oCursor != null) {
			defaultOpt = oCursor.getInt(oCursor.getColumnIndexOrThrow(KEY_VALUE)) == FOLDER_GRID_DISPLAY;
			oCursor.close();
		}
		return defaultOpt;
	}

	/**
	 * Writes the new value and stamps createdatetime with the current local time as text.
	 */
	private boolean updateFolderOption(long optId, int value) {
		ContentValues args = new ContentValues();
		args.put(KEY_VALUE, value);
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String tmpTime = formater.format(Calendar.getInstance().getTime());
		args.put(KEY_CREATE_DT, tmpTime);
		return mDb.update(DATABASE_OPTION_TABLE, args, KEY_ROWID + "=" + optId, null) > 0;
	}

	/**
	 * Stores the start as epoch milliseconds. Once it is nonzero, updateProject stops changing
	 * type and duration.
	 */
	public boolean setStartTime(long prjId, long datetimeInMillis) {
		ContentValues args = new ContentValues();
		args.put(KEY_START_DT, datetimeInMillis);
		return mDb.update(DATABASE_PROJECT_TABLE, args, KEY_ROWID + "=" + prjId, null) > 0;
	}

	/**
	 * True only when the row exists and its isfolder column reads 1.
	 */
	public boolean isFolder(long itemId) {
		final Cursor mCursor = mDb.query(true, DATABASE_PROJECT_TABLE, new String[] { KEY_ROWID, KEY_ISFOLDER }, KEY_ROWID + "=" + itemId, null, null, null, null, null);
		boolean result = false;
		if ((mCursor != null) && (mCursor.getCount() > 0)) {
			mCursor.moveToFirst();
			int isFolderColumn = mCursor.getColumnIndexOrThrow(KEY_ISFOLDER);
			int isFolderValue = mCursor.getInt(isFolderColumn);
			mCursor.close();
			result = (isFolderValue == 1);
		}
		return result;
	}

	/**
	 * Updates the folder's existing sort row or inserts one. It returns that option row's id, or
	 * -1 if the insert fails.
	 */
	public long createSortOption(long folderId, boolean isAlphaOrder) {
		long result = -1;
		Cursor oCursor = fetchOption(folderId, SORT_OPTION);
		if (oCursor != null) {
			if (isAlphaOrder) {
				updateFolderOption(oCursor.getLong(oCursor.getColumnIndexOrThrow(KEY_ROWID)), FOLDER_ALPHA_SORT);
			} else {
				updateFolderOption(oCursor.getLong(oCursor.getColumnIndexOrThrow(KEY_ROWID)), FOLDER_DEFAULT_SORT);
			}
			result = oCursor.getLong(oCursor.getColumnIndexOrThrow(KEY_ROWID));
			oCursor.close();
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_FOLDER_ID, folderId);
			initialValues.put(KEY_OPTION, SORT_OPTION);
			if (isAlphaOrder) {
				initialValues.put(KEY_VALUE, FOLDER_ALPHA_SORT);
			} else {
				initialValues.put(KEY_VALUE, FOLDER_DEFAULT_SORT);
			}
			result = mDb.insert(DATABASE_OPTION_TABLE, null, initialValues);
		}
		return result;
	}

	/**
	 * Same update-or-insert pattern as createSortOption, for the display option.
	 */
	public long createDisplayOption(long folderId, boolean isGrid) {
		long result = -1;
		Cursor oCursor = fetchOption(folderId, DISPLAY_OPTION);
		if (oCursor != null) {
			if (isGrid) {
				updateFolderOption(oCursor.getLong(oCursor.getColumnIndexOrThrow(KEY_ROWID)), FOLDER_GRID_DISPLAY);
			} else {
				updateFolderOption(oCursor.getLong(oCursor.getColumnIndexOrThrow(KEY_ROWID)), FOLDER_LIST_DISPLAY);
			}
			result = oCursor.getLong(oCursor.getColumnIndexOrThrow(KEY_ROWID));
			oCursor.close();
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_FOLDER_ID, folderId);
			initialValues.put(KEY_OPTION, DISPLAY_OPTION);
			if (isGrid) {
				initialValues.put(KEY_VALUE, FOLDER_GRID_DISPLAY);
			} else {
				initialValues.put(KEY_VALUE, FOLDER_LIST_DISPLAY);
			}
			result = mDb.insert(DATABASE_OPTION_TABLE, null, initialValues);
		}
		return result;
	}
	
	/**
	 * Collects the title of every row from the first one onward and always closes the cursor, even
	 * when reading fails. A null cursor gives an empty list.
	 */
	public ArrayList loadCursorToList(Cursor projectsCursor) {
		ArrayList result = new ArrayList();
		try {
			if (projectsCursor != null) {
				projectsCursor.moveToFirst();
			}
			while (projectsCursor != null && !projectsCursor.isAfterLast()) {
				int columnIndex = projectsCursor.getColumnIndexOrThrow(KEY_TITLE);
				result.add(projectsCursor.getString(columnIndex));
				projectsCursor.moveToNext();
			}
		} finally {
			if (projectsCursor != null) {
				projectsCursor.close();
			}
		}
		return result;
	}

	/**
	 * Counts the direct children of a folder that have the given type, where the root matches
	 * parent 0 or NULL.
	 */
	public int getTypeCountInFolder(long fRowId, String type) {
		SQLiteStatement s;
		if (fRowId == 0) {
			s = mDb.compileStatement("select count(*) from " + DATABASE_PROJECT_TABLE + " where (" + KEY_PARENT + "=0 OR " + KEY_PARENT + " isnull)" + " AND " + KEY_TYPE + "='" + type + "'");
		} else {
			s = mDb.compileStatement("select count(*) from " + DATABASE_PROJECT_TABLE + " where " + KEY_PARENT + "=" + fRowId + " AND " + KEY_TYPE + "='" + type + "'");
		}
		int count = (int) s.simpleQueryForLong();
		s.close();
		return count;
	}

	/**
	 * Walks parent links upward from selFolderId until reaching root (0). Returns true if
	 * myFolderId appears on the way, meaning selFolderId lies inside myFolderId.
	 */
	private boolean isChild(long selFolderId, long myFolderId) {
		boolean result = false;
		// The root has no parent, so it never lies inside another folder.
		if (selFolderId == 0) {
			// selected folder is root folder
			result = false;
		} else {
			Cursor projectsCursor = fetchProject(selFolderId);
			int index = projectsCursor.getColumnIndexOrThrow(KEY_PARENT);
			long parentId = projectsCursor.getLong(index);
			projectsCursor.close();
			// Each step loads one ancestor. For a chain C under B under A under root, isChild(C,
			// A) reads B, then finds A and returns true. The walk ends only if the chain reaches
			// 0, which the check in moveProject preserves.
			while (parentId != 0) {
				if (parentId == myFolderId) {
					result = true;
					break;
				}
				Cursor parentCursor = fetchProject(parentId);
				index = parentCursor.getColumnIndexOrThrow(KEY_PARENT);
				parentId = parentCursor.getLong(index);
				parentCursor.close();
			}
		}
		return result;
	}
}
