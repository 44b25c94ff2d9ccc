/*
 * Builds the rows of a collection widget from one folder's items in the database. The constructor
 * reads the folder id, the layout and a starting offset from the intent. onCreate opens the
 * database adapter and must run before getCount, getViewAt or getItemId, and onDestroy closes it.
 * Each view or id call fetches a single row at skip + position, turns it into list or grid
 * RemoteViews, and attaches a fill-in intent that carries the row id.
 */
package com.calrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calrirex.files.ExternalImageFile;
import com.calrirex.main.R;
import com.calrirex.main.TrafficDbAdapter;
import com.calrirex.main.TypesViewBinder;

import java.lang.reflect.Field;

public class CalriRexViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context ctxt = null;
	
	private TrafficDbAdapter mDbHelper;
	private long folderId = 0;
	private boolean isSystemFolder = false;
	/**
	 * Offset of the first item shown. getCount can lower it so that at least the last item stays
	 * visible.
	 */
	private int skip = 0;
	/**
	 * Expected to be WidgetUtil.LIST_LAYOUT or GRID_LAYOUT. getViewAt returns null for any other
	 * value.
	 */
	private int layout;

	/**
	 * Missing extras give folder 0, the list layout and offset 0.
	 */
	public CalriRexViewsFactory(Context ctxt, Intent intent) {
		this.ctxt = ctxt;
		folderId = intent.getLongExtra("com.calrirex.widget.FOLDER", 0);
		layout = intent.getIntExtra("com.calrirex.widget.LAYOUT", WidgetUtil.LIST_LAYOUT);
		skip = intent.getIntExtra("com.calrirex.widget.INCREMENT", 0);
	}

	@Override
	public void onCreate() {
		
		mDbHelper = new TrafficDbAdapter(ctxt);
		mDbHelper.open();
		// Decides which fetch flag getViewAt and getItemId pass for this folder.
		isSystemFolder = mDbHelper.isMostRecentFolder(folderId);
	}

	@Override
	public void onDestroy() {
		
		if (mDbHelper != null) mDbHelper.close();
	}

	@Override
	public int getCount() {
		
		final int count = mDbHelper.getFolderItemsCount(folderId);
		// With 10 items and skip 4 the count is 6. With 10 items and skip 12 the result is -2, so
		// the count becomes 1 and skip becomes 9, which shows only the last item. An empty folder
		// gives 0.
		int result = count - skip;
		if (result <= 0) {
			if (count == 0) { // empty
				result = 0;
			} else {
				result = 1;
				skip = count - 1;
			}
		}
		return result;
	}
	
	@TargetApi(11)
	public RemoteViews setListLayout(Cursor project) {
		
		RemoteViews row = new RemoteViews(ctxt.getPackageName(), R.layout.rowwidget);
		
		Long rowId = project.getLong(project.getColumnIndexOrThrow("_id"));
		
		// For system types, the title column holds a string resource id as text. Integer.parseInt
		// throws if that text is not numeric.
		if (TrafficDbAdapter.systemTypes.containsKey(project.getString(project.getColumnIndexOrThrow("type")))) {
			row.setTextViewText(R.id.sitenamew, ctxt.getString(Integer.parseInt(project.getString(project.getColumnIndexOrThrow("title")))));
		} else {
			row.setTextViewText(R.id.sitenamew, project.getString(project.getColumnIndexOrThrow("title")));
		}
		row.setTextViewText(R.id.text1w, getReference(project));
		row.setTextViewText(R.id.datetimew, project.getString(project.getColumnIndexOrThrow("createdatetime")));
		int typeResource = getTypeImageResource(project);
		// A 0 means no drawable matched, so the layout's default image stays in place.
		if (typeResource != 0) {
			row.setImageViewResource(R.id.typeimagew, getTypeImageResource(project));
		}
		row.setImageViewResource(R.id.rankw, TypesViewBinder.getRankImage(project.getInt(project.getColumnIndexOrThrow("ranking"))));
		
		// The platform merges this fill-in intent into the collection's pending intent template,
		// so a tap on any of the four views passes the row id under the ITEM key.
		final Intent fillInIntent = new Intent();
	    final Bundle extras = new Bundle();

	    extras.putLong("com.calrirex.widget.ITEM", rowId);
	    fillInIntent.putExtras(extras);
	    
	    row.setOnClickFillInIntent(R.id.widgetrow, fillInIntent);
	    row.setOnClickFillInIntent(R.id.text1w, fillInIntent);
	    row.setOnClickFillInIntent(R.id.typeimagew, fillInIntent);
	    row.setOnClickFillInIntent(R.id.datetimew, fillInIntent);
	    
	    return row;
	}
	
	@TargetApi(11)
	public RemoteViews setGridLayout(Cursor project) {
		
		// Puts the same data as the list row into different views: the title goes in text1wg and
		// the reference in sitenamewg, and no date is shown.
		RemoteViews row = new RemoteViews(ctxt.getPackageName(), R.layout.rowwidgetvert);
		
		Long rowId = project.getLong(project.getColumnIndexOrThrow("_id"));
		
		if (TrafficDbAdapter.systemTypes.containsKey(project.getString(project.getColumnIndexOrThrow("type")))) {
			row.setTextViewText(R.id.text1wg, ctxt.getString(Integer.parseInt(project.getString(project.getColumnIndexOrThrow("title")))));
		} else {
			row.setTextViewText(R.id.text1wg, project.getString(project.getColumnIndexOrThrow("title")));
		}
		
		row.setTextViewText(R.id.sitenamewg, getReference(project));
		
		int typeResource = getTypeImageResource(project);
		if (typeResource != 0) {
			row.setImageViewResource(R.id.typeimagewg, getTypeImageResource(project));
		}
		row.setImageViewResource(R.id.rankwg, TypesViewBinder.getRankImage(project.getInt(project.getColumnIndexOrThrow("ranking"))));
		
		final Intent fillInIntent = new Intent();
	    final Bundle extras = new Bundle();

	    extras.putLong("com.calrirex.widget.ITEM", rowId);
	    fillInIntent.putExtras(extras);
	    
	    row.setOnClickFillInIntent(R.id.widgetcell, fillInIntent);
	    row.setOnClickFillInIntent(R.id.text1wg, fillInIntent);
	    row.setOnClickFillInIntent(R.id.typeimagewg, fillInIntent);
	    
	    return row;
		
	}

	/**
	 * Reads the row at skip + position. A null cursor, or a layout other than list or grid, returns
	 * null.
	 */
	@Override
	public RemoteViews getViewAt(int position) {
		
		Cursor project = null;
		if (isSystemFolder)
			project = mDbHelper.fetchProjectsInFolder(folderId, skip+position,
					false, true, false);
		else
			project = mDbHelper.fetchProjectsInFolder(folderId, skip+position,
					false, false, false);
		
		RemoteViews views = null;
		if (project == null) return views;
		
		if (layout == WidgetUtil.LIST_LAYOUT) {			
			views = setListLayout(project);
		} else if (layout == WidgetUtil.GRID_LAYOUT) {		
			views = setGridLayout(project);
		}
		// Closed only after the row views are built, because the set methods read the cursor
		// directly.
		project.close();
		
		return views;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		
		Cursor project = null;
		if (isSystemFolder)
			project = mDbHelper.fetchProjectsInFolder(folderId, skip+position,
					false, true, false);
		else
			project = mDbHelper.fetchProjectsInFolder(folderId, skip+position,
					false, false, false);
		
		// The database _id is the item id, which keeps the ids stable as hasStableIds reports.
		Long rowId = project.getLong(project.getColumnIndexOrThrow("_id"));
		project.close();
		
		return (rowId);
	}

	@Override
	public boolean hasStableIds() {
		return (true);
	}

	@Override
	public void onDataSetChanged() {
		// nothing to do
	}
	
	// looks up the drawable named after the project type
	private int getTypeImageResource(Cursor cursor) {

		// A type named x resolves to the drawable field x, or to folderx for a folder row. If no
		// such field exists, the exceptions are printed and 0 is returned.
		String result = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		int isFolder = cursor.getInt(cursor.getColumnIndexOrThrow("isfolder"));
		if (isFolder == 1)
			result = "folder" + result;

		Field field = null;
		try {
			field = R.drawable.class.getField(result);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}

		int value = 0;
		try {
			if (field != null)
				value = field.getInt(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return (value);
	}
	
	/**
	 * Folder rows give null. Other rows extract a URL from the description and load its image
	 * through the shared TypesViewBinder.imageFile, which is created here on first use.
	 */
	private Bitmap getSiteBitmap(Cursor cursor) {
		
		String imgUrl = null;
		Bitmap bitmap = null;
		
		int isFolder = cursor.getInt(cursor.getColumnIndexOrThrow("isfolder"));
		if (isFolder == 1) {
			return bitmap;
		} else {			
			imgUrl = TypesViewBinder.extractPureUrl(cursor.getString(cursor.getColumnIndexOrThrow("description")));
			if (TypesViewBinder.imageFile == null) {
				TypesViewBinder.imageFile = new ExternalImageFile(ctxt);
			}
			bitmap = TypesViewBinder.imageFile.getImage(imgUrl);
		}
		return bitmap;
	}
	
	private String getReference(Cursor cursor) {

		String result = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		int isFolder = cursor.getInt(cursor.getColumnIndexOrThrow("isfolder"));
		if (isFolder == 1) {
			int count = cursor.getInt(cursor.getColumnIndexOrThrow("totalitems"));
			if (count == 1) {
				result = count + " " + ctxt.getString(R.string.project) +"\t\t";
			} else {
				result = count + " " + ctxt.getString(R.string.projects) +"\t\t";
			}
		} else {
			if (result.contains("www.")) {
				result = result.substring(result.indexOf(".")+1);
			} else if (result.contains("://")) {
				result = result.substring(result.indexOf("://")+3);
			}
		}
		return result;
	}
}
