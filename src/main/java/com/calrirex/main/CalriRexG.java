/*
 * Runs the grid form of the main screen with the same holder delegation, but its holder gets a
 * true flag. It always starts at folder 0, reads no widget extras, and builds the grid whatever
 * setData returns. fillData sets the grid's adapter and item-click listener again on every call,
 * including after each activity result.
 */
package com.calrirex.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

public class CalriRexG extends Activity {	
	
	private MainActivityHolder holder = new MainActivityHolder(this,true);
	/**
	 * Stays null until the first fillData call assigns it.
	 */
	private GridView gridview;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	holder.setFolderId(0);	    						
        setContentView(R.layout.grid);
        
    	// The return value is ignored here, unlike in the list screen.
    	holder.setData();        
    	holder.setTopButtons();
        fillData(holder.isSystemFolder(), holder.isAttachmentsFolder());	
        // This must come after fillData, because getGridView returns the field that fillData
        // assigns; called earlier it would pass null.
        registerForContextMenu(getGridView());	        
        holder.checkEula();	        	
    	if (holder.isAttachmentsFolder()){
    		findViewById(R.id.gridarea).setBackgroundResource(R.drawable.attach);
    	}	            
    }
    
	private GridView getGridView() {
		return gridview;
	}
    
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	this.holder.setMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.holder.onMenuItemSelected(featureId, item)?true:super.onMenuItemSelected(featureId,item);               
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        this.holder.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return this.holder.onContextItemSelected(item)?true:super.onContextItemSelected(item);
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        this.holder.performActivityResult(requestCode, resultCode, intent);
        fillData(holder.isSystemFolder(), holder.isAttachmentsFolder());	
    }

    public void onDestroy(){
    	holder.onDestroy();
    	super.onDestroy();
    }	
    
	private void fillData(boolean isSystemFolder, boolean isAttachmentFolder) {
			  
		Cursor projectsCursor;
		if (isAttachmentFolder){
			projectsCursor = this.holder.getMainViewCursor();
		}else{
			projectsCursor = this.holder.getMainViewCursor();
		}
		// Cursor handling is the same as in the list screen: the activity manages the cursor's
		// lifecycle.
		startManagingCursor(projectsCursor);						
		
		String[] from;
		int[] to;
		// Grid rows show no date in the normal layout; in the system layout "title" fills two
		// views. Each from entry pairs with the to entry at the same index.
		if(isSystemFolder){ 
			from = new String[]{"title","type", "description"
					, "title","createdatetime","ranking","isfolder"};
			to = new int[]{R.id.sitenamevertrec, R.id.typeimagevertrec, R.id.text2rec, R.id.textinforecg, R.id.projectinforecg, R.id.rankvertrec, R.id.attachnotevertrec };
		} else {
			from = new String[]{"title","type", "description"
			, "ranking","isfolder","totalitems"};
			to = new int[]{R.id.sitenamevert, R.id.typeimagevert, R.id.text2, R.id.rankvert, R.id.attachnotevert ,R.id.attachcountvert };
		}		
		
		CursorAdapter projects;
		
		if(isSystemFolder){ 
			projects = new SimpleCursorAdapter(this,R.layout.rowvert_rec, projectsCursor, from, to);
		} else {
			projects = new SimpleCursorAdapter(this,R.layout.rowvert, projectsCursor, from, to);
		}
		((SimpleCursorAdapter) projects).setViewBinder(new TypesViewBinder(this,this.holder,false));
		// The view is looked up on every call, and setAdapter replaces the previous adapter with
		// the one built from the new cursor.
		gridview = (GridView) findViewById(R.id.gridview);
	    gridview.setAdapter(projects);
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            // id is the cell's _id from the cursor, so a click acts on the database row, as in
	            // the list screen.
	            holder.applyItemClick(id,false);	        	
	        }
	    });
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {

    	return holder.getDialog(id);	    	
    }            
}
