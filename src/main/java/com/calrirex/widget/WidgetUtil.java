/*
 * Builds and pushes the RemoteViews for the app's list and grid home-screen widgets, each showing
 * the items of one folder that is chosen per widget. forceUpdateWidget picks a drawing path from
 * Build.VERSION.RELEASE and calls updateAppWidget. updateAppWidget first updates the widget's
 * scroll offset. It then either draws rows straight into a fixed layout through setWidgetRows and
 * setWidgetItem, or binds CalriRexWidgetService as a collection adapter through setUpWidget.
 * Per-widget state lives in the SharedPreferences file named by the caller's prefName: the folder
 * id and the skip count are each stored under a key suffixed with the widget id. Title, icon and
 * rows open CalriRex, while the reload and move-down icons broadcast to the matching provider.
 */
package com.calrirex.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.calrirex.main.R;
import com.calrirex.main.CalriRex;
import com.calrirex.main.TrafficDbAdapter;
import com.calrirex.main.TypesViewBinder;

import java.util.ArrayList;

/**
 * Holds no instance state: every member is static, so anything that must outlive one update goes
 * through the SharedPreferences helpers below.
 */
public class WidgetUtil {
    
	/**
	 * Intent extra keys shared with the service, the providers and CalriRex. Their string
	 * values must stay stable.
	 */
	public static final String WIDGET_ID = "com.calrirex.widget.WIDGET";
	public static final String LAYOUT_ID = "com.calrirex.widget.LAYOUT";
	public static final String FOLDER_ID = "com.calrirex.widget.FOLDER";
	public static final String ITEM_ID = "com.calrirex.widget.ITEM";
	public static final String ITEMFOLDER_ID = "com.calrirex.widget.ITEMFOLDER";
	/**
	 * Carries the skip count after a move-down; updateAppWidget puts it on the service intent only
	 * when increment is true.
	 */
	public static final String INCREMENT = "com.calrirex.widget.INCREMENT";
	/**
	 * Layout codes passed through updateAppWidget and the LAYOUT_ID extra; the methods here branch
	 * on these two values.
	 */
	public static final int LIST_LAYOUT = 1;
	public static final int GRID_LAYOUT = 2;
	/**
	 * Preference keys get the widget id appended, so widget 42 keeps its folder under "folder_42"
	 * and its offset under "folderSkip_42".
	 */
	public static final String PREF_FOLDER_KEY = "folder_";
    public static final String PREF_FOLDER_SKIP = "folderSkip_";
	/**
	 * Number of row slots in the directly drawn list and grid layouts; setWidgetRows stops filling
	 * after this many rows past the skip.
	 */
	private static final int LIST_SIZE = 4;
	private static final int GRID_SIZE = 9;

	/**
	 * The activity may be null. When one is given, as a configuration screen would, it receives
	 * RESULT_OK with the widget id once the first update has been pushed.
	 */
	public static void forceUpdateWidget(Context context, 
			int appWidgetId, Activity activity, int layout, String prefName, boolean increment) { 
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);    
		
		// Here we setup the intent which points to the CalriRexWidgetService which will
		// provide the views for this collection.
		Intent svcIntent;
		// Release strings beginning with "3", "2" or "1." take the path that draws rows straight
		// into the RemoteViews, so the service intent gets no component. All other releases bind
		// CalriRexWidgetService as a collection adapter.
		if( Build.VERSION.RELEASE.startsWith("3") ||
			Build.VERSION.RELEASE.startsWith("2") ||
			Build.VERSION.RELEASE.startsWith("1.") ) {
		    // In this path the intent is never bound as an adapter; it only collects extras, and
		    // setWidgetRows reads the skip from preferences itself.
		    svcIntent = new Intent();
		} else {
		    svcIntent = new Intent(context, CalriRexWidgetService.class);
		}
		updateAppWidget(context, svcIntent, appWidgetManager, appWidgetId, layout, prefName, increment); 

		if( activity != null ) {
			Intent resultValue = new Intent();
	    	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        // The result intent gets a data URI built from its own contents, which embeds the
	        // widget id, as the other intents here do.
	        resultValue.setData(Uri.parse(resultValue.toUri(Intent.URI_INTENT_SCHEME)));    	
	        activity.setResult(Activity.RESULT_OK, resultValue);
		}		
	} 	
	
	public static void updateAppWidget(Context ctxt, Intent svcIntent, AppWidgetManager appWidgetManager, 
			int appWidgetId, int layout, String prefName, boolean increment) {
		
		RemoteViews widget = null;

		// A move-down advances the stored offset by one row for the list and by two for the grid,
		// so a grid at skip 4 becomes 6. Any other update resets the offset to 0, so a reload
		// returns to the top.
		if( increment ) {
			if( layout == LIST_LAYOUT ) {
				incrementFolderSkip( ctxt, appWidgetId, prefName, 1 );
			} else {
				incrementFolderSkip( ctxt, appWidgetId, prefName, 2 );
			}
			// Re-reads the committed value, so the extra always equals what is now stored.
			svcIntent.putExtra(INCREMENT, getSkip(ctxt, appWidgetId, prefName));
		} else {
			resetFolderSkip( ctxt, appWidgetId, prefName );
		}
		
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); 
		// Intent.filterEquals compares data but not extras, so putting the intent's URI form into
		// the data makes each widget's adapter intent distinct. The URI holds only the extras
		// added before this line (the widget id and INCREMENT); FOLDER_ID and LAYOUT_ID are added
		// after it.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
		// Get folder from preferences
		long folderId = loadFolderPref( ctxt, appWidgetId, prefName );
		svcIntent.putExtra(FOLDER_ID, folderId); 
		svcIntent.putExtra(LAYOUT_ID, layout); 
		
	    // Views of the list widget layout
		int layoutId = R.layout.appwidget;
		int widgetId = R.id.widget1;
		int emptyViewId = R.id.empty_view;
		int viewTitleId = R.id.view_title;
		int trafficcountericonId = R.id.trafficcountericon3;
		int reloadIconId = R.id.reloadImageView3;
		int moveDownIconId = R.id.moveDownImageView3;
		PendingIntent clickPI = null;
		
		//---------------------------------------------------
		// Set listener to open CalriRex at current folder
		//---------------------------------------------------
		Intent titleI = new Intent(ctxt, CalriRex.class);
		titleI.putExtra(WidgetUtil.ITEMFOLDER_ID, folderId);
		titleI.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		titleI.setData(Uri.parse(titleI.toUri(Intent.URI_INTENT_SCHEME)));
		// The widget id serves as the request code, and with FLAG_UPDATE_CURRENT a matching
		// existing PendingIntent keeps its token but takes the new extras.
		clickPI = PendingIntent.getActivity(ctxt, appWidgetId, titleI, 
	            PendingIntent.FLAG_UPDATE_CURRENT); 

		if( layout == LIST_LAYOUT ) {

		    if( Build.VERSION.RELEASE.startsWith("3") ||
                Build.VERSION.RELEASE.startsWith("2") ||
                Build.VERSION.RELEASE.startsWith("1.") ) {
		        titleI.putExtra(WidgetUtil.ITEM_ID, folderId);
		        // The skip passed in is read again from preferences, so it already reflects the
		        // increment or reset done above.
		        widget = setWidgetRows(ctxt, folderId, R.layout.appwidget_1_2, LIST_LAYOUT, clickPI, getSkip(ctxt, appWidgetId, prefName));
			    
	            //---------------------------------------------------
	            // Get text for title
	            //---------------------------------------------------
			    if( folderId != 0 ) {
			    	// The title lookup opens its own database adapter, and the finally block
			    	// closes it even if getItemTitle throws.
			    	TrafficDbAdapter mDbHelper = new TrafficDbAdapter(ctxt); 
			    	mDbHelper.open();
    	            try {
        	            String title = mDbHelper.getItemTitle(folderId, null);
        	            widget.setTextViewText(R.id.view_title1, title);
    	            } finally {
    	            	if( mDbHelper != null ) {
                            mDbHelper.close();
    	            	}
    	            }
			    }
				// Title and app icon open CalriRex at this folder. The reload and move-down
				// icons broadcast to the list provider.
				widget.setOnClickPendingIntent(R.id.view_title1, clickPI);
				widget.setOnClickPendingIntent(R.id.trafficcountericon1, clickPI);
                PendingIntent titlePIR = getReloadIntent( ctxt, layout, appWidgetId );
                widget.setOnClickPendingIntent(R.id.reloadImageView1, titlePIR);				
                PendingIntent titlePIM = getMoveDownIntent( ctxt, layout, appWidgetId );
                widget.setOnClickPendingIntent(R.id.moveDownImageView1, titlePIM);				
		    } else {
			    // Collection path: setUpWidget returns a layout whose list view is fed by
			    // CalriRexWidgetService through svcIntent.
			    widget = setUpWidget( ctxt, svcIntent, clickPI, appWidgetId, folderId, layoutId, widgetId, emptyViewId, 
                        viewTitleId, trafficcountericonId, reloadIconId, moveDownIconId, prefName, layout );
			    // Tells the host that the collection's data changed, so the service's factory
			    // reloads rows even when the adapter intent is the same as on the last update.
			    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget1);   		    
		    }
		} else if( layout == GRID_LAYOUT ) {
			
			// Grid view ids replace the list defaults so the shared setUpWidget call below wires
			// up the grid layout.
			layoutId = R.layout.gridwidget;
			widgetId = R.id.widget2;
			emptyViewId = R.id.empty_viewg;
			viewTitleId = R.id.view_titleg;
			trafficcountericonId = R.id.projectssavericon4;
			reloadIconId = R.id.reloadImageView4;
			moveDownIconId = R.id.moveDownImageView4;
			
            if( Build.VERSION.RELEASE.startsWith("3") ||
                Build.VERSION.RELEASE.startsWith("2") ||
                Build.VERSION.RELEASE.startsWith("1.") ) {
                //---------------------------------------------------------
                // Set up the item clicks on different platform
                //---------------------------------------------------------
                titleI.putExtra(WidgetUtil.ITEM_ID, folderId);
                // Same direct drawing as the list branch, but with the grid layout and its nine
                // slots.
                widget = setWidgetRows(ctxt, folderId, R.layout.gridwidget_1_2, GRID_LAYOUT, clickPI, getSkip(ctxt, appWidgetId, prefName));
                
                //---------------------------------------------------
                // Get text for title
                //---------------------------------------------------
                if( folderId != 0 ) {
                    TrafficDbAdapter mDbHelper = new TrafficDbAdapter(ctxt); 
                    mDbHelper.open();
                    String title = mDbHelper.getItemTitle(folderId, null);
                    widget.setTextViewText(R.id.view_titleg1, title);
                    mDbHelper.close();
                }
                
                widget.setOnClickPendingIntent(R.id.view_titleg1, clickPI);
                widget.setOnClickPendingIntent(R.id.trafficcountericon2, clickPI);
                PendingIntent titlePIR = getReloadIntent( ctxt, layout, appWidgetId );
                widget.setOnClickPendingIntent(R.id.reloadImageView2, titlePIR);               
                PendingIntent titlePIM = getMoveDownIntent( ctxt, layout, appWidgetId );
                widget.setOnClickPendingIntent(R.id.moveDownImageView2, titlePIM);             
            } else {
                widget = setUpWidget( ctxt, svcIntent, clickPI, appWidgetId, folderId, layoutId, widgetId, emptyViewId, 
                        viewTitleId, trafficcountericonId, reloadIconId, moveDownIconId, prefName, layout );            
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget2);   
            }
		}
		
		// Pushes the whole RemoteViews, replacing whatever the widget showed before.
		appWidgetManager.updateAppWidget(appWidgetId, widget);    
	}

	/**
	 * Builds a collection-backed layout: binds the adapter and empty view, sets the folder title,
	 * wires the header icons, and installs clickPI as the row template.
	 */
	private static RemoteViews setUpWidget(Context ctxt, Intent svcIntent, PendingIntent clickPI,
			int appWidgetId, long folderId,
			int layoutId, int widgetId, int emptyViewId,
			int viewTitleId, int trafficcountericonId, int reloadIconId, int moveDownIconId, String prefName, int layout) {
		// Instantiate the RemoteViews object for the App Widget layout.
		RemoteViews widget = new RemoteViews(ctxt.getPackageName(), layoutId);
		
		// Set up the RemoteViews object to use a RemoteViews adapter. 
		// This adapter connects
		// to a RemoteViewsService  through the specified intent.
		// This is how you populate the data.
		widget.setRemoteAdapter(widgetId, svcIntent);

		// The empty view is displayed when the collection has no items. 
		// It should be a view visible in the corresponding layout.
		widget.setEmptyView(widgetId, emptyViewId);
		
		//---------------------------------------------------
		// Get text for title
		//---------------------------------------------------
		if( folderId != 0 ) {
			TrafficDbAdapter mDbHelper = new TrafficDbAdapter(ctxt); 
			mDbHelper.open();
            String title = mDbHelper.getItemTitle(folderId, null);
            widget.setTextViewText(viewTitleId, title);
            mDbHelper.close();
		}

		//---------------------------------------------------
		// Set listener to open CalriRex at current folder
		//---------------------------------------------------
		Intent titleI = new Intent(ctxt, CalriRex.class);
		titleI.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		titleI.setData(Uri.parse(titleI.toUri(Intent.URI_INTENT_SCHEME)));
		titleI.putExtra(WidgetUtil.ITEMFOLDER_ID, folderId);
		// The widget id again serves as the request code, so each widget's header click stays
		// separate from other widgets'.
		PendingIntent titlePI = PendingIntent.getActivity(ctxt, appWidgetId, titleI, 
				PendingIntent.FLAG_UPDATE_CURRENT); 
		widget.setOnClickPendingIntent(viewTitleId, titlePI);
		widget.setOnClickPendingIntent(trafficcountericonId, titlePI);
		// Reload and move-down share the widget id as request code but use different actions, so
		// they remain separate PendingIntents.
		PendingIntent titlePIR = getReloadIntent( ctxt, layout, appWidgetId );
		widget.setOnClickPendingIntent(reloadIconId, titlePIR);				
        PendingIntent titlePIM = getMoveDownIntent( ctxt, layout, appWidgetId );
        widget.setOnClickPendingIntent(moveDownIconId, titlePIM);				
							
		// This section makes it possible for items to have individualized behavior.
		// It does this by setting up a pending intent template. Individuals items of a collection 
		// cannot set up their own pending intents, instead, the collection as a --- 
		// whole sets up a pending intent template, and the individual items set a ---
		// fillInIntent to create unique behavior on an item-by-item basis.
		widget.setPendingIntentTemplate(widgetId, clickPI);
		
		return widget;
	}

    /**
     * Chooses the provider by action string: LIST_LAYOUT goes to the list provider, and any other
     * layout value goes to the grid provider.
     */
    public static PendingIntent getReloadIntent( Context ctxt, int layout, int appWidgetId ) {
        Intent titleIR;
        if( layout == LIST_LAYOUT ) {
            titleIR = new Intent(CalriRexWidgetProvider.MY_WIDGET_UPDATE);
        } else {
            titleIR = new Intent(CalriRexGridWidgetProvider.MY_WIDGET_UPDATE);             
        }
        // The widget id extra tells the receiving provider which widget to refresh.
        titleIR.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent titlePIR = PendingIntent.getBroadcast(ctxt, appWidgetId, titleIR, 
                PendingIntent.FLAG_UPDATE_CURRENT); 
        return titlePIR;
    }

    /**
     * Built the same way as getReloadIntent but with the move-down action, which makes the
     * provider advance the skip before redrawing.
     */
    private static PendingIntent getMoveDownIntent( Context ctxt, int layout, int appWidgetId ) {
        Intent titleIM;
        if( layout == LIST_LAYOUT ) {
            titleIM = new Intent(CalriRexWidgetProvider.MY_WIDGET_MOVE_DOWN);
        } else {
            titleIM = new Intent(CalriRexGridWidgetProvider.MY_WIDGET_MOVE_DOWN);             
        }
        titleIM.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent titlePIM = PendingIntent.getBroadcast(ctxt, appWidgetId, titleIM, 
                PendingIntent.FLAG_UPDATE_CURRENT); 
        return titlePIM;
    }
	
    // Write the folder for the widget
    public static void saveFolderPref(Context context, int appWidgetId, long folderId, String prefName) {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so a load that follows sees
        // the new folder.
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                prefName, 0).edit();
        prefs.putLong(PREF_FOLDER_KEY + appWidgetId, folderId);
        prefs.commit();
    }
    
    // Increment the skip number for the widget items
    public static void incrementFolderSkip(Context context, int appWidgetId, String prefName, int increment) {
        // Read-modify-write with no upper bound here: skip 3 plus 2 stores 5. setWidgetRows clamps
        // the value only while drawing.
        int skip = getSkip(context, appWidgetId, prefName);
        skip += increment;
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                prefName, 0).edit();
        prefs.putInt(PREF_FOLDER_SKIP + appWidgetId, skip);
        prefs.commit();
    }

    public static int getSkip(Context context, int appWidgetId, String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        // Returns 0 when this widget has never stored a skip.
        int skip = prefs.getInt(PREF_FOLDER_SKIP + appWidgetId, 0);
        return skip;
    }

    // Reset the skip number for the widget items
    public static void resetFolderSkip(Context context, int appWidgetId, String prefName) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                prefName, 0).edit();
        // Stores 0 rather than removing the key; getSkip returns 0 in both cases.
        prefs.putInt(PREF_FOLDER_SKIP + appWidgetId, 0);
        prefs.commit();
    }

    public static Long loadFolderPref(Context context, int appWidgetId, String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        // Returns 0 when no folder is stored for this widget; the value is boxed into the Long
        // return type.
        Long folderId = prefs.getLong(PREF_FOLDER_KEY + appWidgetId, 0);
        return folderId;
    }

	public static void deleteTitlePref(Context context, int appWidgetId) {

		
	}
	
    public static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> texts) {

    }

    /**
     * Builds a fresh RemoteViews from layoutId, blanks every slot, then fills slots from the
     * folder's cursor starting after skip rows.
     */
    private static RemoteViews setWidgetRows( Context ctxt, long folderId, int layoutId, int layout, 
    		PendingIntent clickPI, int skip ) {
    
    	TrafficDbAdapter mDbHelper = new TrafficDbAdapter(ctxt); 
    	
        RemoteViews widget = new RemoteViews(ctxt.getPackageName(), layoutId);
		// Clears the slots first, so slots beyond the last available row end up empty and hidden
		// instead of showing leftover content.
		clearWidgetRows( ctxt, widget, layout );
		
		try {
			// Get the projects and populate the views
			mDbHelper.open();
			int count = 0;
			boolean isAttachment;
			Cursor mCursor;
			// Only a folder that isMostRecentFolder reports passes true as the fourth argument to
			// fetchProjectsInFolder; the other arguments are the same.
			if( mDbHelper.isMostRecentFolder(folderId) ) {
			    mCursor = mDbHelper.fetchProjectsInFolder(folderId, -1, false, true, false);
			} else {
				mCursor = mDbHelper.fetchProjectsInFolder(folderId, -1, false, false, false);
			}
			// Used only to pick the empty-folder message below.
			isAttachment = mDbHelper.isAttachmentFolder(folderId);
			
			int rownum = mCursor.getCount();
			if( mCursor != null && rownum > 0 ) {   	        	
				mCursor.moveToFirst();
				// If the skip reaches or passes the row count, it is lowered so that only the last
				// row shows. With 5 rows and skip 6, skip becomes 4: counts 1 to 4 are passed over
				// and count 5 fills slot 1. The stored preference is not changed.
				if( rownum - skip <= 0 ) {
                    skip = rownum - 1;
				}
				while (mCursor.isAfterLast() == false) {
					// count is the 1-based position of the current cursor row.
					count++;
					
					// Skip the items the widget has been moved past
                    if( count <= skip ) {
                        mCursor.moveToNext();
                        continue;
                    }
					
					// Draws rows skip+1 through skip+slot count. For the list with skip 2, counts
					// 3 to 6 fill slots 1 to 4 and count 7 ends the loop.
					if( layout == LIST_LAYOUT && count - skip > LIST_SIZE || 
						layout == GRID_LAYOUT && count - skip > GRID_SIZE) {
						break;
					}
					// The slot number is count minus skip, so count == skip + 1 goes to the first
					// slot.
					if( layout == LIST_LAYOUT ) {
	   					if( count == skip + 1 ) {
	   						
							// Get elements from row and set on widget
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   									R.id.sitenamew_1_2_1, 
	   									R.id.siteimagew_1_2_1, 
	   									R.id.typeimagew_1_2_1, 
	   									R.id.datetimew_1_2_1, 
	   									R.id.text1w_1_2_1, 
	   									R.id.rankw_1_2_1);
	   					}
	   					if( count == skip + 2 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   									R.id.sitenamew_1_2_2, 
	   									R.id.siteimagew_1_2_2, 
	   									R.id.typeimagew_1_2_2, 
	   									R.id.datetimew_1_2_2, 
	   									R.id.text1w_1_2_2, 
	   									R.id.rankw_1_2_2);
	   					}
	   					if( count == skip + 3 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   									R.id.sitenamew_1_2_3, 
	   									R.id.siteimagew_1_2_3, 
	   									R.id.typeimagew_1_2_3, 
	   									R.id.datetimew_1_2_3, 
	   									R.id.text1w_1_2_3, 
	   									R.id.rankw_1_2_3);
	   					}
	   					if( count == skip + 4 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   									R.id.sitenamew_1_2_4, 
	   									R.id.siteimagew_1_2_4, 
	   									R.id.typeimagew_1_2_4, 
	   									R.id.datetimew_1_2_4, 
	   									R.id.text1w_1_2_4, 
	   									R.id.rankw_1_2_4);
	   					}

					} else if( layout == GRID_LAYOUT ) {
	   					// Grid slots have no date view, so 0 is passed and setWidgetItem skips the
	   					// date text and its click.
	   					if( count == skip + 1 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_1, 
	   	   								R.id.siteimagewg_1_2_1, 
	   	   								R.id.typeimagewg_1_2_1, 
		   								0, 
	   	   								R.id.text1wg_1_2_1, 
	   	   								R.id.rankwg_1_2_1);
	   					}
	   					if( count == skip + 2 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_2, 
	   	   								R.id.siteimagewg_1_2_2, 
	   	   								R.id.typeimagewg_1_2_2, 
		   								0, 
	   	   								R.id.text1wg_1_2_2, 
	   	   								R.id.rankwg_1_2_2);
	   					}
	   					if( count == skip + 3 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_3, 
	   	   								R.id.siteimagewg_1_2_3, 
	   	   								R.id.typeimagewg_1_2_3, 
		   								0, 
	   	   								R.id.text1wg_1_2_3, 
	   	   								R.id.rankwg_1_2_3);
	   					}
	   					if( count == skip + 4 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_4, 
	   	   								R.id.siteimagewg_1_2_4, 
	   	   								R.id.typeimagewg_1_2_4, 
		   								0, 
	   	   								R.id.text1wg_1_2_4, 
	   	   								R.id.rankwg_1_2_4);
	   					}
	   					if( count == skip + 5 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_5, 
	   	   								R.id.siteimagewg_1_2_5, 
	   	   								R.id.typeimagewg_1_2_5, 
		   								0, 
	   	   								R.id.text1wg_1_2_5, 
	   	   								R.id.rankwg_1_2_5);
	   					}
	   					if( count == skip + 6 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_6, 
	   	   								R.id.siteimagewg_1_2_6, 
	   	   								R.id.typeimagewg_1_2_6, 
		   								0, 
	   	   								R.id.text1wg_1_2_6, 
	   	   								R.id.rankwg_1_2_6);
	   					}
	   					if( count == skip + 7 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_7, 
	   	   								R.id.siteimagewg_1_2_7, 
	   	   								R.id.typeimagewg_1_2_7, 
		   								0, 
	   	   								R.id.text1wg_1_2_7, 
	   	   								R.id.rankwg_1_2_7);
	   					}
	   					if( count == skip + 8 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_8, 
	   	   								R.id.siteimagewg_1_2_8, 
	   	   								R.id.typeimagewg_1_2_8, 
		   								0, 
	   	   								R.id.text1wg_1_2_8, 
	   	   								R.id.rankwg_1_2_8);
	   					}

	   					if( count == skip + 9 ) {
							setWidgetItem(ctxt, widget, mCursor, clickPI,
	   	   								R.id.sitenamewg_1_2_9, 
	   	   								R.id.siteimagewg_1_2_9, 
	   	   								R.id.typeimagewg_1_2_9, 
		   								0, 
	   	   								R.id.text1wg_1_2_9, 
	   	   								R.id.rankwg_1_2_9);
	   					}
					}

					mCursor.moveToNext();
				}
			} else {
				// An empty folder shows a message in the first slot's text1 view, which is also
				// made clickable; attachment folders get a different string.
				String value = ctxt.getString(R.string.no_projects);
    			if( isAttachment ) {
    				value = ctxt.getString(R.string.no_notes);
    			}
				if( layout == LIST_LAYOUT ) {
    				widget.setTextViewText(R.id.text1w_1_2_1, value);
    				widget.setOnClickPendingIntent(R.id.text1w_1_2_1, clickPI);
    			}
    			if( layout == GRID_LAYOUT ) {
    				widget.setTextViewText(R.id.text1wg_1_2_1, value);
    				widget.setOnClickPendingIntent(R.id.text1wg_1_2_1, clickPI);
    			}
			}
			mCursor.close();
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} finally {
			// Closes the adapter whether the rows were drawn or a reflection exception was caught.
			if( mDbHelper != null ) {
				mDbHelper.close();
			}
		}
		// After a caught reflection exception, the views come back with whatever slots were filled
		// before it.
		return widget;
    }
    
    /**
     * Callers pass the ids in the order sitename, siteimage, typeimage, datetime, text1, rank. The
     * title therefore goes to the sitename view, and the site name or item count goes to the text1
     * view. A type with no matching drawable field raises a reflection exception to the caller.
     */
    private static void setWidgetItem(Context ctxt, RemoteViews widget, Cursor mCursor, PendingIntent clickPI,
                        int titleId, 
                        int siteImageId, 
                        int typeImageId,
                        int dateTimeId,
                        int siteNameId,
                        int rankImage) 
    throws NoSuchFieldException, IllegalAccessException {

    	// Set the rank - color
    	if(rankImage >= 0) {
        	// Maps the integer ranking column to a drawable through TypesViewBinder and shows the
        	// rank view that clearWidgetItem hid.
        	widget.setImageViewResource(rankImage, TypesViewBinder.getRankImage
        			(mCursor.getInt(mCursor.getColumnIndexOrThrow("ranking"))));
        	widget.setViewVisibility(rankImage, View.VISIBLE);
    	}
    	
    	if( mCursor.getInt(mCursor.getColumnIndexOrThrow("isfolder")) == 1 ) {

        	//---------------------------------------------------------
        	// Setup icons for folder
        	//---------------------------------------------------------
    		widget.setTextViewText(siteNameId, mCursor.getInt(mCursor.getColumnIndexOrThrow("totalitems"))+ " " + ctxt.getString(R.string.projects));
			if( dateTimeId != 0 ) {
				widget.setTextViewText(dateTimeId, mCursor.getString(mCursor.getColumnIndexOrThrow("createdatetime")));
			}
        	
			String itemType = mCursor.getString(mCursor.getColumnIndexOrThrow("type"));
			
			//---------------------------------------------------------
        	// Set title to checkpoint/todo title (or type name for system type)
	    	//---------------------------------------------------------
			if( TrafficDbAdapter.systemTypes.containsKey(itemType) ) {
				// For system types, the title column holds a string resource id as decimal text,
				// which is parsed and resolved to the localized name.
				widget.setTextViewText(titleId, ctxt.getString
        				(Integer.parseInt(mCursor.getString(mCursor.getColumnIndexOrThrow("title")))));
			} else {
				widget.setTextViewText(titleId, mCursor.getString(mCursor.getColumnIndexOrThrow("title")));
			}
        	
			//---------------------------------------------------------
			// Add the icon for the type
			//---------------------------------------------------------
			widget.setImageViewResource(typeImageId, R.drawable.class.getField("folder"+itemType).getInt(null));
        	widget.setViewVisibility(typeImageId, View.VISIBLE);
        	
    	} else {

    		//---------------------------------------------------------
			// Add Site / Link / Todo
			//---------------------------------------------------------
			String siteUrl = mCursor.getString(mCursor.getColumnIndexOrThrow("description"));
			// The description column holds the site URL; TypesViewBinder.getUrlBody turns it into
			// the displayed text, and the same URL is used below to look up the site image.
			widget.setTextViewText(siteNameId, TypesViewBinder.getUrlBody(siteUrl));
			if( dateTimeId != 0 ) {
				widget.setTextViewText(dateTimeId, mCursor.getString(mCursor.getColumnIndexOrThrow("createdatetime")));
			}
        	
			//---------------------------------------------------------
        	// Set title to checkpoint/todo title
	    	//---------------------------------------------------------
			widget.setTextViewText(titleId, mCursor.getString(mCursor.getColumnIndexOrThrow("title")));
        	
			
			//---------------------------------------------------------
			// Add the icon for the type
			//---------------------------------------------------------
			widget.setImageViewResource(typeImageId, R.drawable.class.getField(mCursor.getString(mCursor.getColumnIndexOrThrow("type"))).getInt(null));
        	widget.setViewVisibility(typeImageId, View.VISIBLE);
	    	
	    	//---------------------------------------------------------
			// Set the site image
	    	//---------------------------------------------------------
    		Bitmap image = TypesViewBinder.getSiteImageFile(ctxt, siteUrl);
    		// Without a bitmap, the site image stays hidden from the earlier clear.
    		if( image != null ) {
    			widget.setImageViewBitmap(siteImageId, image);
    			widget.setViewVisibility(siteImageId, View.VISIBLE);
    		}  
    	}
		
		//---------------------------------------------------------
		// Setup intents on the different widget items
		//---------------------------------------------------------
    	widget.setOnClickPendingIntent(typeImageId, clickPI);
    	widget.setOnClickPendingIntent(siteImageId, clickPI);
    	widget.setOnClickPendingIntent(siteNameId, clickPI);
    	widget.setOnClickPendingIntent(titleId, clickPI);
		// The date view is skipped in grid rows, which pass 0.
		if( dateTimeId != 0 ) {
			widget.setOnClickPendingIntent(dateTimeId, clickPI);
		}
    }
    
    /**
     * Blanks each slot of the chosen layout: four for the list, nine for the grid, which has no
     * date views and so passes 0.
     */
    private static void clearWidgetRows( Context ctxt, RemoteViews widget, int layout ) {
    	if( layout == LIST_LAYOUT ) {
			clearWidgetItem(ctxt, widget, 
					   R.id.sitenamew_1_2_1, 
					   R.id.siteimagew_1_2_1, 
					   R.id.typeimagew_1_2_1, 
					   R.id.datetimew_1_2_1, 
					   R.id.text1w_1_2_1, 
					   R.id.rankw_1_2_1);

			clearWidgetItem(ctxt, widget, 
					   R.id.sitenamew_1_2_2, 
					   R.id.siteimagew_1_2_2, 
					   R.id.typeimagew_1_2_2, 
					   R.id.datetimew_1_2_2, 
					   R.id.text1w_1_2_2, 
					   R.id.rankw_1_2_2);
			
			clearWidgetItem(ctxt, widget, 
		   				   R.id.sitenamew_1_2_3, 
		   				   R.id.siteimagew_1_2_3, 
		   				   R.id.typeimagew_1_2_3, 
		   				   R.id.datetimew_1_2_3, 
		   				   R.id.text1w_1_2_3, 
		   				   R.id.rankw_1_2_3);
			
			clearWidgetItem(ctxt, widget, 
		   				   R.id.sitenamew_1_2_4, 
		   				   R.id.siteimagew_1_2_4, 
		   				   R.id.typeimagew_1_2_4, 
		   				   R.id.datetimew_1_2_4, 
		   				   R.id.text1w_1_2_4, 
		   				   R.id.rankw_1_2_4);
    	} else if( layout == GRID_LAYOUT ) {
   			clearWidgetItem(ctxt, widget, 
   	   				   R.id.sitenamewg_1_2_1, 
   	   				   R.id.siteimagewg_1_2_1, 
   	   				   R.id.typeimagewg_1_2_1, 
				   0, 
				   R.id.text1wg_1_2_1, 
				   R.id.rankwg_1_2_1);

   			clearWidgetItem(ctxt, widget, 
   	   					   R.id.sitenamewg_1_2_2, 
   	   					   R.id.siteimagewg_1_2_2, 
   	   					   R.id.typeimagewg_1_2_2, 
				   0, 
   	   					   R.id.text1wg_1_2_2, 
   	   					   R.id.rankwg_1_2_2);
   			
   			clearWidgetItem(ctxt, widget, 
   	   					   R.id.sitenamewg_1_2_3, 
   	   					   R.id.siteimagewg_1_2_3, 
   	   					   R.id.typeimagewg_1_2_3, 
				   0, 
   	   					   R.id.text1wg_1_2_3, 
   	   					   R.id.rankwg_1_2_3);
   			
   			clearWidgetItem(ctxt, widget, 
   	   					   R.id.sitenamewg_1_2_4, 
   	   					   R.id.siteimagewg_1_2_4, 
   	   					   R.id.typeimagewg_1_2_4, 
				   0, 
   	   					   R.id.text1wg_1_2_4, 
   	   					   R.id.rankwg_1_2_4);
   			
   			clearWidgetItem(ctxt, widget, 
   	   					   R.id.sitenamewg_1_2_5, 
   	   					   R.id.siteimagewg_1_2_5, 
   	   					   R.id.typeimagewg_1_2_5, 
				   0, 
   	   					   R.id.text1wg_1_2_5, 
   	   					   R.id.rankwg_1_2_5);
   			
   			clearWidgetItem(ctxt, widget, 
	   					   R.id.sitenamewg_1_2_6, 
	   					   R.id.siteimagewg_1_2_6, 
	   					   R.id.typeimagewg_1_2_6, 
			   0, 
	   					   R.id.text1wg_1_2_6, 
	   					   R.id.rankwg_1_2_6);
   			clearWidgetItem(ctxt, widget, 
		   				   R.id.sitenamewg_1_2_7, 
		   				   R.id.siteimagewg_1_2_7, 
		   				   R.id.typeimagewg_1_2_7, 
			   0, 
		   				   R.id.text1wg_1_2_7, 
		   				   R.id.rankwg_1_2_7);
    	
   			clearWidgetItem(ctxt, widget, 
	   				   R.id.sitenamewg_1_2_8, 
	   				   R.id.siteimagewg_1_2_8, 
	   				   R.id.typeimagewg_1_2_8, 
			   0, 
	   				   R.id.text1wg_1_2_8, 
	   				   R.id.rankwg_1_2_8);
    	
   			clearWidgetItem(ctxt, widget, 
	   				   R.id.sitenamewg_1_2_9, 
	   				   R.id.siteimagewg_1_2_9, 
	   				   R.id.typeimagewg_1_2_9, 
			   0, 
	   				   R.id.text1wg_1_2_9, 
	   				   R.id.rankwg_1_2_9);
    	}
    }
    
    /**
     * Empties the text views and makes the image and rank views INVISIBLE, which keeps their
     * layout space. A date id of 0 is skipped.
     */
    private static void clearWidgetItem(Context ctxt, RemoteViews widget,        
    	    int sitenamew_1_2_1, 
    	    int siteimagew_1_2_1, 
    	    int typeimagew_1_2_1,
    	    int datetimew_1_2_1,
    	    int text1w_1_2_1,
    	    int rankw_1_2_1) {
		widget.setTextViewText(sitenamew_1_2_1, "");
		if( datetimew_1_2_1 != 0 ) {
			widget.setTextViewText(datetimew_1_2_1, "");
		}
		widget.setTextViewText(text1w_1_2_1, "");
		widget.setViewVisibility(siteimagew_1_2_1, View.INVISIBLE);
		widget.setViewVisibility(typeimagew_1_2_1, View.INVISIBLE);
		widget.setViewVisibility(rankw_1_2_1, View.INVISIBLE);
    }
}
