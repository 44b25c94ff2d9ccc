/*
 * Drives one folder screen of the item browser on behalf of a host Activity, in either the list
 * screen (CalriRex) or the grid screen (CalriRexG). setData must run first. It opens the database
 * adapter and reads the launch extras into folderId, folderBreadcrumb, sortItems and
 * isAttachmentsFolder, and the menu, button and cursor code then depends on those fields and on
 * isSystemFolder. Moving into a folder starts a new screen on top of this one. Changing the sort
 * or display mode, or refreshing after a delete or restore, starts a fresh copy of the screen and
 * finishes this one, with extras built by initRefreshedActivity. Work that needs a child screen or
 * a dialog is split in two steps. The first step stores its target in item2delete, items2share or
 * restoreFolderId. The second step reads it back in getDialog, restoreFromFile or
 * performActivityResult. Multi-item actions go through MultiSelect, which returns a
 * colon-separated id string under "selectedItems".
 */
package com.calrirex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivel.GarriVel;
import com.calrirex.contentdisplayactivities.EulaAcceptActivity;
import com.calrirex.data.ProjectsSaverBox;
import com.calrirex.files.ExternalProjectsFile;
import com.calrirex.service.ExportService;
import com.calrirex.service.ImportService;
import com.calrirex.service.ShareService;
import com.calrirex.util.ErrorHandler;
import com.calrirex.util.StringUtils;
import com.calrirex.util.UpgradeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivityHolder {
	/**
	 * Request codes passed to startActivityForResult; performActivityResult tells child results
	 * apart by comparing against these values.
	 */
	public static final int ACTIVITY_MAIN=0;
	private static final int ACTIVITY_CREATE=1;
	private static final int ACTIVITY_EDIT=2;
	private static final int ACTIVITY_MOVE=3;
	public static final int ACTIVITY_RESTORE_FILE=4;
	public static final int ACTIVITY_WIDGET_FOLDER=5;
	public static final int ACTIVITY_MULTI_MOVE=6;
	public static final int ACTIVITY_MULTI_DELETE=7;
	public static final int ACTIVITY_MULTI_EXPORT=9;
	public static final int ACTIVITY_MULTI_SHARE=8;
	public static final int ACTIVITY_PAD=10;
	public static final int ACTIVITY_CREATE_PROJECT=11;
	public static final int ACTIVITY_EULA=12;
	public static final int REQUEST_IMAGE_CAPTURE=13;
	
    /**
     * Item ids for the options menu and the item context menu, matched in onMenuItemSelected and
     * onContextItemSelected.
     */
    private static final int INSERT_ID = 1;
    private static final int INSERT_FOLDER_ID= 2;
    private static final int DELETE_ID = 3;
    private static final int EDIT_ID = 4;
	private static final int MOVE_ID= 5;
	private static final int SHARE_ID= 6;
    private static final int BACKUP_ID = 7;
    private static final int RESTORE_ID = 8;
    private static final int BACKUP_FOLDER_ID = 9;
    private static final int RESTORE_FOLDER_ID = 10;
    private static final int SEARCH_ID = 11;
    private static final int ATTACH_ID = 12;
    private static final int BACKUP_PROJECT_ID = 13;
	/**
	 * Ids passed to host.showDialog; the host is expected to route them to getDialog, which builds
	 * the matching dialog.
	 */
	private static final int DIALOG_DELETE_ID=1;
	private static final int DIALOG_SHARE_TYPE_ID=2;
	/**
	 * Extra key for the sort flag, written by initRefreshedActivity and the sort button and read
	 * back in setData.
	 */
	private static final String SORT_ITEMS_ID="sortItems";
	public static final String MY_AD_UNIT_ID ="YOUR_AD_UNIT_ID";
	/**
	 * Extra key for the reason a child screen finished; the only value set here is "home".
	 */
	public static final String MAIN_FINISH_CAUSE="mainCause";
	public static final String REQUEST_CODE="requestCode";
	public static final String SELECTED_TYPE="selectedType";
	
	
    /**
     * Static, so every holder in the process shares one map keyed by item id.
     */
    public static HashMap<Long,Picture> projectsPicture=new HashMap<Long,Picture>();

	
	/**
	 * Stays null until openConnector or setmDbHelper runs; onCreateContextMenu and onDestroy check
	 * for null, the other database users do not.
	 */
	private TrafficDbAdapter mDbHelper;
	/**
	 * Id 0 stands for the root; the home and up buttons do nothing there.
	 */
	protected long folderId=0;
	protected boolean isSystemFolder=false;
	/**
	 * Folder names from the root down to this folder, joined with "/"; setData appends the current
	 * folder's name to whatever it was given.
	 */
	protected String folderBreadcrumb=null;
	/**
	 * Carries the item picked for deletion from the context menu to the confirmation dialog, which
	 * is only built when this is above 0.
	 */
	private long item2delete=0;
	/**
	 * Ids that the share-type dialog hands to ShareService; filled by a single-item share or by
	 * performMultiShare.
	 */
	private long[] items2share;
	/**
	 * Import target for restoreFromFile: 0 when a full restore comes from the options menu, or the
	 * folder picked in the context menu.
	 */
	private long restoreFolderId=0;
	/**
	 * True when the host is the grid screen; restart and the toggle buttons use it to choose
	 * between CalriRexG and CalriRex.
	 */
	private boolean grid;
	/**
	 * Index of the chosen share type; because it outlives the dialog, the next share dialog opens
	 * with the last choice preselected.
	 */
	private int selectedDialogType=0;
	private boolean sortItems=false;
	private boolean isAttachmentsFolder=false;
	private Activity host;
	
	/**
	 * Only stores the host and mode; the database is not opened until setData or openConnector.
	 */
	public MainActivityHolder(Activity activity, boolean grid){
		this.host=activity;
		this.grid=grid;
	}
	
    public boolean isSystemFolder() {
		return isSystemFolder;
	}
	
	public TrafficDbAdapter getmDbHelper() {
		return mDbHelper;
	}
	public void setmDbHelper(TrafficDbAdapter mDbHelper) {
		this.mDbHelper = mDbHelper;
	}
	public long getFolderId() {
		return folderId;
	}
	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}
	public String getFolderBreadcrumb() {
		return folderBreadcrumb;
	}
	public void setFolderBreadcrumb(String folderBreadcrumb) {
		this.folderBreadcrumb = folderBreadcrumb;
	}
	public long getItem2delete() {
		return item2delete;
	}
	public void setItem2delete(long item2delete) {
		this.item2delete = item2delete;
	}

	public int getSelectedDialogType() {
		return selectedDialogType;
	}

	public void setSelectedDialogType(int selectedDialogType) {
		this.selectedDialogType = selectedDialogType;
	}

	public boolean isSortItems() {
		return sortItems;
	}

	public void setSortItems(boolean sortItems) {
		this.sortItems = sortItems;
	}
	
	public boolean isGrid() {
		return grid;
	}
	public void setGrid(boolean grid) {
		this.grid = grid;
	}
	
	public boolean isAttachmentsFolder() {
		return isAttachmentsFolder;
	}

	public void setAttachmentsFolder(boolean isAttachmentsFolder) {
		this.isAttachmentsFolder = isAttachmentsFolder;
	}


	/**
	 * Replaces mDbHelper with a newly opened adapter bound to the host, which every database call
	 * below then uses.
	 */
	public void openConnector() {
        mDbHelper = new TrafficDbAdapter(host);
        mDbHelper.open();
	}
	
	/**
	 * A status of 0 means the licence has not been accepted yet; after the EULA screen returns,
	 * the ACTIVITY_EULA case finishes the host if the status is still 0.
	 */
	public void checkEula(){
        int status=UpgradeUtils.getEulaAcceptStatus(host.getApplicationContext());
        
        if (status==0){
        	startEulaAccept();
        }
	}
	
	public void startEulaAccept(){
		Intent i = new Intent(host, EulaAcceptActivity.class);
        host.startActivityForResult(i, ACTIVITY_EULA);
	}

	
	// Returns 1 when the root view was handed over to the grid activity, 0 otherwise.
	public int setData(){
        // Resets the error state and opens the database before anything else, because the upgrade
        // check, the sort lookup and the folder title all query mDbHelper.
        int ret=0;
        ErrorHandler.reset();
    	openConnector();
        if (UpgradeUtils.isUpgraded(host)){
            mDbHelper.updateMostRecentFolderTitle();
            UpgradeUtils.saveEulaDeclineStatus(host.getApplicationContext());
        } 
        Bundle extras = host.getIntent().getExtras();
        // Cleared before the extras are read, so a launch with no extras starts unsorted rather
        // than keeping an earlier value.
        sortItems=false;
        if (extras != null){
            folderId = extras.getLong("folderId");
            folderBreadcrumb=extras.getString("folderBreadcrumb");
            sortItems=extras.getBoolean(SORT_ITEMS_ID);
            isAttachmentsFolder=extras.getBoolean("isattachedments");
        }
        if (isAttachmentsFolder){
            TextView mTitleText = (TextView) host.findViewById(R.id.addprojecttitle);
            mTitleText.setText(host.getApplicationContext().getString(R.string.attachment));
        }
        // The stored per-folder option replaces the flag, with the value from the extras passed as
        // the second argument of the lookup.
        sortItems = mDbHelper.fetchSortOption(folderId,sortItems);
        isSystemFolder=mDbHelper.isMostRecentFolder(folderId);
        if (folderId == 0){
        		// Only the list screen checks the stored root display option, so the grid screen
        		// it starts never redirects back, and the two cannot bounce between each other.
        		// The return value of 1 tells the caller that this host is already finishing.
        		if ((!grid)&&mDbHelper.fetchIsGridDisplayOption(0, false)){
        			grid = true;
        			Intent i = new Intent(host, CalriRexG.class);
    				// With isHomeClick true, the new screen gets folderId 0 and an empty
    				// breadcrumb.
    				initRefreshedActivity(i,true,true,isAttachmentsFolder,folderId);
    	        	host.startActivity(i);
    	        	host.finish();
    	        	ret=1;
        		}else{
        			// The root is shown in its stored mode, so the most-recent folder's item count
        			// is refreshed before the list is built.
        			refreshMostRecentFolderTotals();
        		}
        }else{
        	String folderName = mDbHelper.getItemTitle(folderId, null);
        	// A system folder stores a string resource id as its title. If parsing or the resource
        	// lookup throws, the raw stored title is shown instead.
        	if(isSystemFolder){
    			try {
    				folderName = host.getString(Integer.parseInt(folderName));		
    			}catch (Exception e){
    				folderName = mDbHelper.getItemTitle(folderId, null);
    			}
    		}
        	if (isAttachmentsFolder){
    			folderName="<"+folderName+">";
    		}
            TextView mTitleText = (TextView) host.findViewById(R.id.foldertitle);
            // The first level has no breadcrumb yet (none, or an empty one from a reopen) and
            // gets just its own name; deeper levels append "/name".
            if (folderBreadcrumb==null || folderBreadcrumb.length()==0){
            	folderBreadcrumb = folderName;
            }else{
            	// For example, a breadcrumb of "Work" and a folder named "Q1" give "Work/Q1".
            	folderBreadcrumb = folderBreadcrumb + "/" + folderName;
            }
            if (isAttachmentsFolder){
            	mTitleText.setText(host.getString(R.string.attachmentsof)+" "+folderBreadcrumb);
            }else{
            	mTitleText.setText(folderBreadcrumb);
            }
        }
        return ret;
	}
	
	/**
	 * Adds two folder/item creation entries in group 0, backup and restore in group 1 and search
	 * in group 2, with order values 0 to 4.
	 */
	public void setMenu(Menu menu){
        menu.add(0, INSERT_FOLDER_ID, 0, R.string.menu_insert_folder);
        menu.add(0, INSERT_ID, 1, R.string.menu_insert);
        menu.add(1, BACKUP_ID, 2, R.string.menu_backup_all);
        menu.add(1, RESTORE_ID, 3, R.string.menu_restore_all);
        menu.add(2, SEARCH_ID, 4, R.string.search);
	}
	
	/**
	 * Returns true only when an action was started. In a system folder, insert, new folder and
	 * restore return false. New folder also returns false inside an attachments view.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret=false;
        Intent i;
        switch(item.getItemId()) {
        // Opens the type picker first; its answer comes back through the ACTIVITY_CREATE_PROJECT
        // case, which then calls createProject with the chosen type.
        case INSERT_ID:
        	if (!isSystemFolder){
        		i = new Intent(host, ProjectCreateActivity.class);
        		i.putExtra("folderId", folderId);
        		i.putExtra("isattachedments", isAttachmentsFolder);
        		host.startActivityForResult(i, ACTIVITY_CREATE_PROJECT);
        		ret=true;
        	}
            break;
        case INSERT_FOLDER_ID:
        	if (!isSystemFolder && !isAttachmentsFolder){
        		createProject(true,null);
        		ret=true;
        	}
            break;
        case BACKUP_ID:
        	// Passes a folder list holding only id 0, the root, so the whole tree is exported.
        	Long[] data ={ (long) 0 };
        	ExportService fetchService = new ExportService(host, mDbHelper,"xml");
        	fetchService.exportXmlFoldersProjects(data, null);
        	ret=true;
        	break;
        case RESTORE_ID:
        	if (!isSystemFolder){
        		i = new Intent(host, GarriVel.class);
        		// Reset to 0 so this restore goes into the root rather than into a folder left
        		// over from an earlier folder-level restore.
        		restoreFolderId=0;
        		host.startActivityForResult(i, ACTIVITY_RESTORE_FILE);
        		ret=true;
        	}
        	break;
        case SEARCH_ID:
        	host.onSearchRequested();
        	ret=true;
        	break;
        }
        
        return ret;
		
	}
	
	/**
	 * Builds the menu from the pressed row's isfolder and type columns. Notes and other items get
	 * the same ids with different labels. Move and delete appear only outside system folders. A
	 * folder whose type is in systemTypes gets only share and backup.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String itemType=null;
    	boolean isMostRecent=false;
        
    	int isfolder=0;
        if (mDbHelper!=null){
        	Cursor projectsCursor=mDbHelper.fetchProject(info.id);
        	isfolder=projectsCursor.getInt(projectsCursor.getColumnIndexOrThrow("isfolder"));
            itemType=projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("type"));
            isMostRecent=TrafficDbAdapter.systemTypes.containsKey(itemType);
        	projectsCursor.close();
        }
        if (isfolder==0){
        	boolean isNote = itemType.equals("note");
        	if (isNote){
        		menu.add(0, EDIT_ID, 0, R.string.menu_edit_note);
        		if (!isSystemFolder){
        			menu.add(0, MOVE_ID, 1, R.string.menu_move_note);
        			menu.add(0, DELETE_ID, 2, R.string.menu_delete_note);
        		}
        		menu.add(0, ATTACH_ID, 3, R.string.attachnotedesc);
        		menu.add(0, SHARE_ID,4, R.string.menu_share_note);
        		menu.add(0, BACKUP_PROJECT_ID,5, R.string.menu_backup_note);
        	}else{
        		menu.add(0, EDIT_ID, 0, R.string.menu_edit);
        		if (!isSystemFolder){
        			menu.add(0, MOVE_ID, 1, R.string.menu_move);
        			menu.add(0, DELETE_ID, 2, R.string.menu_delete);
        		}
        		menu.add(0, ATTACH_ID, 3, R.string.attachnotedesc);
        		menu.add(0, SHARE_ID,4, R.string.menu_share);
        		menu.add(0, BACKUP_PROJECT_ID,5, R.string.menu_backup_project);
        	}
        }else{
        	if (!isMostRecent){
                    menu.add(0, EDIT_ID, 0, R.string.menu_edit_folder);
                    menu.add(0, MOVE_ID, 1, R.string.menu_move_folder);
                    menu.add(0, DELETE_ID, 2, R.string.menu_delete_folder);
                    menu.add(0, RESTORE_FOLDER_ID, 4, R.string.menu_restore_folder);
        	}
        	// Order 3 places share between delete (2) and restore (4) when those entries are
        	// present.
        	menu.add(0, SHARE_ID,3, R.string.menu_share_folder);		
        	menu.add(0, BACKUP_FOLDER_ID,5, R.string.menu_backup_folder);
        }
		
	}

	
	/**
	 * Each case reads the row id from the AdapterContextMenuInfo. Delete, share and folder restore
	 * only store that id and open a dialog or picker; the actual work happens when the dialog or
	 * child result comes back.
	 */
	public boolean onContextItemSelected(MenuItem item) {
        Cursor projectsCursor=null;
        boolean ret=false;
        boolean isItemFolder=false;
		int isFolder=0;
    	String itemType=null;

		switch(item.getItemId()) {
        case DELETE_ID:
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	// Stored rather than deleted at once; the yes button in getDialog performs the
        	// deletion.
        	this.item2delete=info.id;
    		this.host.showDialog(DIALOG_DELETE_ID);
    		ret=true;
            break;
        case EDIT_ID:
        	info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	projectsCursor=mDbHelper.fetchProject(info.id);
        	isFolder=projectsCursor.getInt(projectsCursor.getColumnIndexOrThrow("isfolder"));
    		itemType=projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("type"));
    		isItemFolder=false;
    		if (isFolder==1){
    			isItemFolder=true;
    		}
    		// Items whose type marks a local file are edited in EditLocalFile; everything else,
    		// folders included, goes to Edit with the folder flag.
    		if (EditLocalFile.isLocalFile(itemType)){
    			startEditLocalActivity(info.id,itemType,isAttachmentsFolder);
    		}else{
    			startEditActivity(info.id,isItemFolder,isAttachmentsFolder);
    		}
    		projectsCursor.close();
    		ret=true;
    	break;
    	case MOVE_ID:
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		Intent i = new Intent(host, FolderSelector.class);
    		i.putExtra("_id", info.id);
    		i.putExtra("isMovingItem", true);
    		host.startActivityForResult(i, ACTIVITY_MOVE);
    		ret=true;
    		break;    		
    	case SHARE_ID:
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	// Wrapped in a one-element array so single and multi shares pass through the same
        	// dialog and ShareService.
        	items2share=new long[1];
        	items2share[0]=info.id;
    		host.showDialog(DIALOG_SHARE_TYPE_ID);
    		ret=true;
    		break;
    	case RESTORE_FOLDER_ID:
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		i = new Intent(host, GarriVel.class);
    		// Remembers the folder so that restoreFromFile imports into it once the file picker
    		// returns through ACTIVITY_RESTORE_FILE.
    		restoreFolderId=info.id;
    		host.startActivityForResult(i, ACTIVITY_RESTORE_FILE);
    		ret=true;
    		break;
    	case ATTACH_ID:
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	// With isattachment true, applyItemClick skips the row lookup and opens the item
        	// itself as an attachments listing.
        	applyItemClick(info.id,true);
        	ret=true;
    		break;
    	case BACKUP_PROJECT_ID:
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	// The item goes in the project list and the folder list is null; BACKUP_FOLDER_ID
        	// below does the reverse.
        	Long[] dataProject ={ (long) info.id };
        	ExportService exportProjectService = new ExportService(host, mDbHelper,"xml");
        	exportProjectService.exportXmlFoldersProjects(null, dataProject);
        	ret=true;			
    		break;
    	case BACKUP_FOLDER_ID:
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	Long[] dataFolder ={ (long) info.id };
        	ExportService exportFolderService = new ExportService(host, mDbHelper,"xml");
        	exportFolderService.exportXmlFoldersProjects(dataFolder, null);
        	ret=true;			
    		break;
        }
        return ret;
		
	}

	/**
	 * The two calls differ only in the fourth argument, which is true exactly when the current
	 * folder is a system folder.
	 */
	protected Cursor getMainViewCursor(){
		return isSystemFolder ? mDbHelper.fetchProjectsInFolder(folderId, -1, sortItems,true,false) 
            : mDbHelper.fetchProjectsInFolder(folderId, -1, sortItems,false,false);				
	}
	
	/**
	 * Closes the adapter only if setData or setmDbHelper supplied one.
	 */
	public void onDestroy() {
        if (mDbHelper!=null){
        	mDbHelper.close();
        }
    }
	
	/**
	 * Must run after setData, because isSystemFolder, sortItems and grid decide which listeners
	 * are attached and how the sort button looks.
	 */
	public void setTopButtons(){
        Button homebutton = (Button) host.findViewById(R.id.home);
        homebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A nested screen finishes with cause "home". Each parent's ACTIVITY_MAIN case
            	// does the same, so the chain unwinds until the root, where folderId is 0 and
            	// nothing more happens.
            	if (folderId!=0){
            		Intent i=new Intent();
            		i.putExtra(MainActivityHolder.MAIN_FINISH_CAUSE, "home");
            		host.setResult(Activity.RESULT_OK, i);
            		host.finish();
            	}
            }
        });
        
        Button addbutton = (Button) host.findViewById(R.id.addproject);
        Button addfolderbutton = (Button) host.findViewById(R.id.addfolder);
        Button multiMove = (Button) host.findViewById(R.id.move);
        Button multiDelete = (Button) host.findViewById(R.id.delete);
        Button multiExport = (Button) host.findViewById(R.id.export);
        

        if (!isSystemFolder){
            addbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		Intent i = new Intent(host, ProjectCreateActivity.class);
            		i.putExtra("folderId", folderId);
            		i.putExtra("isattachedments", isAttachmentsFolder);
            		host.startActivityForResult(i, ACTIVITY_CREATE_PROJECT);
                }
            });
            addfolderbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	createProject(true,null);
                }
            });
            multiMove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	moveProjects(true);
                }
            });
            multiDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	deleteProjects(true);
                }
            });
            multiExport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	exportProjects();
                }
            });
        }else{
        	// In system folders only the creation, move, delete and export buttons are switched
        	// off; share, search, sort and view toggles stay active.
        	addbutton.setEnabled(false);
        	addbutton.setClickable(false);
        	addfolderbutton.setEnabled(false);
        	addfolderbutton.setClickable(false);
        	multiMove.setEnabled(false);
        	multiMove.setClickable(false);
        	multiDelete.setEnabled(false);
        	multiDelete.setClickable(false);
        	multiExport.setEnabled(false);
        	multiExport.setClickable(false);
        }
        
        Button upbutton = (Button) host.findViewById(R.id.up);
        upbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Finishing returns to the parent folder's screen, because applyItemClick starts
            	// each deeper level on top of its parent.
            	if (folderId!=0){
            		host.finish();
            	}
            }
        });        
        Button sortbutton = (Button) host.findViewById(R.id.sortitems);
        sortbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i;
            	if (grid){
            		i = new Intent(host, CalriRexG.class);
            	}else{
            		i = new Intent(host, CalriRex.class);
            	}
            	// initRefreshedActivity writes the current sort flag, and the putExtra below then
            	// overwrites the same key with the flipped value. goUpward trims the breadcrumb by
            	// one segment, for example "Work/Q1" to "Work", because the new screen's setData
            	// appends "Q1" again.
            	initRefreshedActivity(i, true,false,isAttachmentsFolder,folderId);
                if (sortItems){
                	i.putExtra(SORT_ITEMS_ID, false);
                	mDbHelper.createSortOption(folderId, false);
                }else{
                	i.putExtra(SORT_ITEMS_ID, true);
                	mDbHelper.createSortOption(folderId, true);
                }
                host.startActivityForResult(i, ACTIVITY_MAIN);
            	host.finish();
            }
        });
        Button gridListbutton;
        // The grid screen wires its list-view button and the list screen its grid-view button, so
        // the handler always switches to the other mode.
        if (grid){
        	gridListbutton = (Button) host.findViewById(R.id.listview);
        }else{
        	gridListbutton = (Button) host.findViewById(R.id.gridview);
        }
        gridListbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i;
            	if (grid){
            		i = new Intent(host, CalriRex.class);
            		// Stores the new mode for this folder before restarting, so later visits and
            		// applyItemClick open it the same way.
            		mDbHelper.createDisplayOption(folderId, false);
            	}else{
            		i = new Intent(host, CalriRexG.class);
            		mDbHelper.createDisplayOption(folderId, true);
            	}
                initRefreshedActivity(i, true,false,isAttachmentsFolder,folderId);
                host.startActivityForResult(i, ACTIVITY_MAIN);
            	host.finish();
            }
        });
        // The background shows the current sort state; it changes only when the screen is rebuilt.
        if (sortItems){
        	sortbutton.setBackgroundResource(R.drawable.sortbk_button);
        }else{
        	sortbutton.setBackgroundResource(R.drawable.sort_button);
        }
        Button multiShare = (Button) host.findViewById(R.id.share);
        multiShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareProjects(true);
            }
        });
        Button search = (Button) host.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                host.onSearchRequested();
            }
        });
	}
	
	
	/**
	 * Returns null for unknown ids, for a delete with no item stored (item2delete of 0 or less),
	 * and for a share with no ids, so the host shows no dialog in those cases.
	 */
	public Dialog getDialog(int id) {
    	Dialog dialog=null;
    	AlertDialog.Builder builder;
    	switch(id) {
    	case DIALOG_DELETE_ID:
    		if (item2delete>0){
        		builder= new AlertDialog.Builder(host);
            	builder.setMessage(R.string.areyousuredelete)
            	       .setCancelable(false)
            	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	                dialog.cancel();
                	            mDbHelper.deleteProject(item2delete);
                   				// The screen is restarted rather than refreshed in place, so the
                   				// new copy queries the list without the deleted item.
                   				restart();
            	           }
            	       })
            	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	                dialog.cancel();
            	           }
            	       });
            	dialog = builder.create();
        		
    		}
    		break;
    	case DIALOG_SHARE_TYPE_ID:
    		if ((items2share!=null)&&(items2share.length!=0)){
        		builder = new AlertDialog.Builder(host);
        		builder.setTitle(R.string.alert_dialog_type_choice_type)
     	        .setSingleChoiceItems(R.array.alert_dialog_type_single_choice, selectedDialogType, 
     	        		new DialogInterface.OnClickListener() {
     	            @Override
					public void onClick(DialogInterface dialog, int whichButton) {
     	            	// Only records the selection; nothing is shared until OK reads
     	            	// selectedDialogType.
     	            	selectedDialogType = whichButton;
     	            }
     	        })
     	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
     	            public void onClick(DialogInterface dialog, int whichButton) {
     	            	dialog.cancel();
     	            	ShareService shareService = new ShareService(host, items2share, mDbHelper,selectedDialogType);
     	            	shareService.execute();
     	            }
     	        });
     	        dialog = builder.create();
     	        
    		}
    		break;
    	default:
    		dialog=null; 
    	}
		return dialog;
    	
    }

	
	/**
	 * Reads the chosen file into a ProjectsSaverBox. When that yields null, nothing is imported,
	 * but the screen is still restarted.
	 */
	public void restoreFromFile(File selectedFile){
		ExternalProjectsFile reader= new ExternalProjectsFile(host.getApplicationContext());
		ProjectsSaverBox box=reader.generateProjectsFromSD(host.getApplicationContext(), selectedFile);
		if (box!=null){
			ImportService importService = new ImportService(host, mDbHelper);
			importService.restoreFromBox(box, restoreFolderId);
		}
		restart();
	}
	
	/**
	 * Folders and attachment views open another list or grid screen, chosen by the target's stored
	 * display option with the current mode as the default. Notes open in NoteDisplayActivity,
	 * local files in an app chooser, and other types in CounterPad. ret is never set to true, so
	 * every path returns false.
	 */
	protected boolean applyItemClick(long id, boolean isattachment) {
		boolean ret=false;
   		boolean isInAttachmentFolder;
   		Cursor projectsCursor=null;
   		if (!isattachment){
   			projectsCursor = mDbHelper.fetchProject(id);
   		}
   		if ((projectsCursor!=null)||(isattachment)){
			int isFolder=0;
			if (!isattachment){
	   			// The host activity now manages this cursor's lifecycle, so it is not closed here.
	   			host.startManagingCursor(projectsCursor);
				isFolder=projectsCursor.getInt(projectsCursor.getColumnIndexOrThrow("isfolder"));
			}
	   		Intent i;
			if ((isFolder==1)||(isattachment)){
				if (mDbHelper.fetchIsGridDisplayOption(id, grid)){
					i = new Intent(host, CalriRexG.class);
				}else{
					i = new Intent(host, CalriRex.class);
				}
			}else{
	    		String type=projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("type"));
	    		if (type.equals("note")){
	    			isInAttachmentFolder=isAttachmentsFolder;
	    			// Inside a system folder, a note whose parent row is a folder opens normally.
	    			// Any other parent makes it open as an attachment.
	    			if (isAttachmentsFolder==false && isSystemFolder){
	    				long parentFolder=projectsCursor.getLong(projectsCursor.getColumnIndexOrThrow("parent"));
	    				if (mDbHelper.isFolder(parentFolder)){
	    					isInAttachmentFolder=false;    					
	    				}else{
	    					isInAttachmentFolder=true;
	    				}
	    			}
					startNoteDisplayActivity(id,isInAttachmentFolder);
					return ret;
	    		}else if (EditLocalFile.isLocalFile(type)){
	                try {
	                	// For local-file items the description column holds the file path.
	                	String bodyUrl = projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("description"));
	    				i = getLocalChooserIntent(host, bodyUrl);
	    				if (i!=null){
	    					host.startActivity(i);
	    				}
	    			}catch (Exception e){
	                	Toast.makeText(host.getApplicationContext(), host.getApplicationContext().getString(R.string.noapplicationtohandlefile), Toast.LENGTH_LONG).show();
	                }
	    			return ret;
	    		}else{
    			
        			i = new Intent(host, CounterPad.class);
        			i.putExtra("_id", id);
	   	        	i.putExtra(SELECTED_TYPE, type);
	        		host.startActivityForResult(i, ACTIVITY_PAD);
	        		return ret;
	    		} 
			}
			// goUpward and isHomeClick are both false, so the breadcrumb is passed unchanged and
			// the child appends its own name in setData.
			initRefreshedActivity(i, false,false,isattachment,id);
			host.startActivityForResult(i, ACTIVITY_MAIN);
   		} 
		return ret;
	}

    /**
     * Returns null when the path cannot be turned into a Uri. Otherwise it builds an ACTION_VIEW
     * intent typed by the file extension's MIME type and wraps it in a chooser. Callers must
     * handle both the null result and the declared exception.
     */
    public static Intent getLocalChooserIntent(Context context, String bodyUrl) throws Exception {
		Intent ret=null;
		Intent editIntent = new Intent();
		editIntent.setAction(android.content.Intent.ACTION_VIEW);
		Uri fileUri = StringUtils.getFromFilePath(context, bodyUrl);
		if (fileUri==null){
			ret=null;
		}else{
	        String mimetype=StringUtils.getMimeFromExtension(StringUtils.cleanFileNameKeepExtension(bodyUrl));
			editIntent.setDataAndType(fileUri, mimetype);
			ret= Intent.createChooser(editIntent, context.getString(R.string.chooseapp));
		}
		return ret;
    }

	
    /**
     * The "isattachedments" extra comes from the field. The isShowAttachmentTypes parameter only
     * decides whether SELECTED_TYPE is forced to "note".
     */
    private void startEditActivity(long id, boolean isfolder, boolean isShowAttachmentTypes) {
    	Intent i = new Intent(host, Edit.class);
    	i.putExtra("_id", id);
    	i.putExtra("isfolder",isfolder);
    	i.putExtra("isattachedments", isAttachmentsFolder);
    	if (isShowAttachmentTypes){
    		i.putExtra(SELECTED_TYPE, "note");
    	}
    	host.startActivityForResult(i, ACTIVITY_EDIT);
    }

    /**
     * The type is forwarded so EditLocalFile knows which kind of local file it is editing.
     */
    private void startEditLocalActivity(long id, String type, boolean isAttachments) {
    	Intent i = new Intent(host, EditLocalFile.class);
    	i.putExtra("_id", id);
    	i.putExtra("isattachedments", isAttachmentsFolder);
    	i.putExtra(SELECTED_TYPE, type);
    	host.startActivityForResult(i, ACTIVITY_EDIT);
    }

    /**
     * Unlike startEditActivity, the attachment flag comes from the caller, as worked out per note
     * in applyItemClick.
     */
    private void startNoteDisplayActivity(long id, boolean isShowAttachmentTypes) {
    	Intent i = new Intent(host, NoteDisplayActivity.class);
    	i.putExtra("_id", id);
    	i.putExtra("isattachedments", isShowAttachmentTypes);
    	i.putExtra(SELECTED_TYPE, "note");
    	host.startActivityForResult(i, ACTIVITY_EDIT);
    }

    /**
     * Relaunches the same folder in the same mode and finishes this copy. The breadcrumb is
     * trimmed by one segment because the new setData appends the folder name again.
     */
    private void restart() {
    	Intent i;
    	if (grid){
    		i = new Intent(host, CalriRexG.class);
    	}else{
    		i = new Intent(host, CalriRex.class);
    	}
    	initRefreshedActivity(i, true,false,isAttachmentsFolder,folderId);
    	host.startActivity(i);
    	host.finish();
    }
    
    
    /**
     * Each multi-item action opens MultiSelect for this folder and passes its own request code as
     * an extra. The chosen ids come back in "selectedItems" and are handled in
     * performActivityResult.
     */
    private void moveProjects(boolean isfolder) {
    	if (!isSystemFolder){
            Intent i = new Intent(host, MultiSelect.class);
            i.putExtra("folderId", folderId);
            i.putExtra(REQUEST_CODE, ACTIVITY_MULTI_MOVE);
            host.startActivityForResult(i, ACTIVITY_MULTI_MOVE);
    	}
    }

    private void deleteProjects(boolean isfolder) {
    	if (!isSystemFolder){
            Intent i = new Intent(host, MultiSelect.class);
            i.putExtra("folderId", folderId);
            i.putExtra(REQUEST_CODE, ACTIVITY_MULTI_DELETE);
            host.startActivityForResult(i, ACTIVITY_MULTI_DELETE);
    	}
    }

    /**
     * Unlike move, delete and export, sharing is also allowed from system folders.
     */
    private void shareProjects(boolean isfolder) {
        Intent i = new Intent(host, MultiSelect.class);
        i.putExtra("folderId", folderId);
        i.putExtra(REQUEST_CODE, ACTIVITY_MULTI_SHARE);
        host.startActivityForResult(i, ACTIVITY_MULTI_SHARE);
    }

    
    private void exportProjects() {
    	if (!isSystemFolder){
            Intent i = new Intent(host, MultiSelect.class);
            i.putExtra("folderId", folderId);
            i.putExtra(REQUEST_CODE, ACTIVITY_MULTI_EXPORT);
            host.startActivityForResult(i, ACTIVITY_MULTI_EXPORT);
    	}
    }

	/**
	 * The whole colon-separated string is sent as "_id", and isMovingMultiItem tells
	 * FolderSelector to treat it as a list.
	 */
	public void performMultiMove(String items) {
        Intent i = new Intent(host, FolderSelector.class);
		i.putExtra("_id", items);
		i.putExtra("isMovingItem", true);
		i.putExtra("isMovingMultiItem", true);
		host.startActivityForResult(i, ACTIVITY_MOVE);
	}

	/**
	 * For "12:15:20", three ids are parsed and each one is deleted unless it is the most-recent
	 * system folder. A piece that is not a number makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public void performMultiDelete(String items){
		if ((items == null)||(items.trim().equals(""))){
			return;
		}
		String[] ids2delete=items.split(":");
		for (String idText : ids2delete) {
			long id2delete = Long.parseLong(idText);
			boolean isMostRecent=mDbHelper.isMostRecentFolder(id2delete);
			if (!isMostRecent){
				mDbHelper.deleteProject(id2delete);
			}
		}
	}

	/**
	 * Sorts the chosen ids into folders and projects for the exporter and drops the most-recent
	 * system folder. For "4:9", if 4 is a folder and 9 is not, the lists become [4] and [9].
	 */
	public void performMultiExport(String items){
		if ((items == null)||(items.trim().equals(""))){
			return;
		}
		String[] ids2export=items.split(":");
		ArrayList<Long> foldersList=new ArrayList<Long>();
		ArrayList<Long> projectsList=new ArrayList<Long>();
		for (String idText : ids2export) {
			long id2export = Long.parseLong(idText);
			boolean isMostRecent=mDbHelper.isMostRecentFolder(id2export);
			if (!isMostRecent){
				if (mDbHelper.isFolder(id2export)){
					foldersList.add(id2export);
				}else{
					projectsList.add(id2export);
				}
			}
		}
		ExportService fetchService = new ExportService(host, mDbHelper,"xml");
		fetchService.exportXmlFoldersProjects(foldersList.toArray(), projectsList.toArray());
	}
	
	/**
	 * Fills items2share in the order the ids arrive, then shows the same share-type dialog used
	 * for single items.
	 */
	public void performMultiShare(String items){
		if ((items == null)||(items.trim().equals(""))){
			return;
		}
		String[] ids2share=items.split(":");
		items2share=new long[ids2share.length];
		int i = 0;
		for (String idText : ids2share) {
			long id2share = Long.parseLong(idText);
			this.items2share[i++] = id2share;
		}
		this.host.showDialog(DIALOG_SHARE_TYPE_ID);
	}

	/**
	 * Routes each child result by request code. The multi-item cases ignore resultCode and act
	 * whenever "selectedItems" is present.
	 */
	public void performActivityResult(int requestCode, int resultCode,
			Intent intent) {
		int status;
        switch(requestCode) {
            case ACTIVITY_CREATE_PROJECT:
            	if (intent != null){
            		Bundle extras = intent.getExtras();
	            	if (extras != null){
	            		String type = extras.getString("type");
	            		// Local-file types are not sent on to Edit here. Every other chosen type
	            		// opens Edit in create mode with that type.
	            		if (!EditLocalFile.isLocalFile(type)){
	                		createProject(false,type);
	            		}
	            	}
            	}
            	break;
            case ACTIVITY_MAIN:
            	if ((intent!=null)&&(resultCode==Activity.RESULT_OK)){
            		String cause=intent.getStringExtra(MAIN_FINISH_CAUSE);
                    // Passes the home request on upward unless this screen is the root.
                    if ((folderId!=0)&&cause.equals("home")){
                		Intent i=new Intent();
                		i.putExtra(MainActivityHolder.MAIN_FINISH_CAUSE, "home");
                		host.setResult(Activity.RESULT_OK, i);
                		host.finish();
                    }
            	}
            	break;
            case ACTIVITY_RESTORE_FILE:
            	if ((intent!=null)&&(resultCode==Activity.RESULT_OK)){
	    			String selectFilePath=intent.getStringExtra("selectedfile");
	    			// The file picker returns the chosen path under "selectedfile"; the import
	    			// goes into restoreFolderId.
	    			this.restoreFromFile(new File(selectFilePath));
            	}
    			break;
            case ACTIVITY_MULTI_DELETE:
            	if (intent != null){
            		Bundle extras = intent.getExtras();
	            	if (extras != null){
	            		String items = extras.getString("selectedItems");
	            		performMultiDelete(items);
	            	}
            	}
            	break;
            case ACTIVITY_MULTI_MOVE:
            	if (intent != null){
            		Bundle extras = intent.getExtras();
	            	if (extras != null){
	            		String items = extras.getString("selectedItems");
	            		performMultiMove(items);
	            	}
            	}
            	break;
            case ACTIVITY_MULTI_EXPORT:
            	if (intent != null){
            		Bundle extras = intent.getExtras();
	            	if (extras != null){
	            		String items = extras.getString("selectedItems");
	            		performMultiExport(items);
	            	}
            	}
            	break;
            case ACTIVITY_EULA:
            	// If the licence is still not accepted when the EULA screen returns, the host
            	// closes.
            	status=UpgradeUtils.getEulaAcceptStatus(host.getApplicationContext());
            	if (status==0){
            		host.finish();
            	}
            	break;
            case ACTIVITY_MULTI_SHARE:
            	if (intent != null){
            		Bundle extras = intent.getExtras();
	            	if (extras != null){
	            		String items = extras.getString("selectedItems");
	            		performMultiShare(items);
	            	}
            	}
            	break;
        }
	}

	/**
	 * No "_id" is sent, so Edit is opened to create a new folder or item in folderId. In system
	 * folders nothing is started.
	 */
	private void createProject(boolean isfolder, String selectedType) {
		if (!isSystemFolder){
			Intent i = new Intent(host, Edit.class);
			i.putExtra("isfolder",isfolder);
			i.putExtra("folderId",folderId);
	    	i.putExtra("isattachedments", isAttachmentsFolder);
	    	if (selectedType!=null){
	    		i.putExtra(SELECTED_TYPE, selectedType);
	    	}
			host.startActivityForResult(i, ACTIVITY_EDIT);
		}
	}

	/**
	 * For a home click the target is always the root with an empty breadcrumb, whatever folderId
	 * is passed in. goUpward drops the last segment, so "A/B/C" becomes "A/B" and "A" becomes "".
	 * The attachments extra is added only when true; when it is missing, setData's getBoolean
	 * reads false.
	 */
	private void initRefreshedActivity(Intent i, boolean goUpward,boolean isHomeClick, boolean isAttachments, long folderId) {
		if (isAttachments){
			i.putExtra("isattachedments", isAttachments);
		}
		i.putExtra(SORT_ITEMS_ID,sortItems);
		if (isHomeClick){
			i.putExtra("folderBreadcrumb", "");
    		i.putExtra("folderId", 0);
		}else{
			i.putExtra("folderId", folderId);
			if (goUpward){
	    		int index = -1;
	    		if (folderBreadcrumb!=null){
	    			index=folderBreadcrumb.lastIndexOf("/");
	    		}
	    		if (index>=0){
	    			i.putExtra("folderBreadcrumb", folderBreadcrumb.substring(0,folderBreadcrumb.lastIndexOf("/")));
	    		}else{
	    			i.putExtra("folderBreadcrumb", "");
	    		}
			}else{
				i.putExtra("folderBreadcrumb", folderBreadcrumb);
			}
		}
	}

    /**
     * A result of 0 means there is no most-recent folder, so no count is updated.
     */
    private void refreshMostRecentFolderTotals(){
    	long mostRecentFolder=mDbHelper.mostRecentFolder();
    	if (mostRecentFolder!=0){
    		mDbHelper.updateFolderItemCount(mostRecentFolder,true);
    	}
    }

}
