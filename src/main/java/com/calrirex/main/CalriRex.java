/*
 * Runs the main list screen of folder items and hands almost all behaviour to a MainActivityHolder
 * built in list mode, with a false flag. At launch it checks two widget extras; a nonzero one
 * makes the holder act on that item, and the activity closes without showing anything. Otherwise
 * it starts at folder 0, and only when setData returns zero or less does it build the buttons,
 * list, context menu and EULA check. Menu, context-menu, dialog and click callbacks all go to the
 * holder, and every returned activity result rebuilds the list.
 */
package com.calrirex.main;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class CalriRex extends ListActivity {	
	
	/**
	 * Built during field initialization, before onCreate, so the holder gets this activity but no
	 * layout yet; CalriRexG passes true instead.
	 */
	private MainActivityHolder holder = new MainActivityHolder(this,false);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
        
		// getLongExtra falls back to 0, so 0 means no widget item was sent; the value is autoboxed
		// and unboxed again by the != 0 tests.
		Long widgetItemId = getIntent().getLongExtra("com.calrirex.widget.ITEM", 0);
		Long widgetItemfolderId = getIntent().getLongExtra("com.calrirex.widget.ITEMFOLDER", 0);					

		// When both extras are set, the item extra wins and the folder extra is ignored.
		if (widgetItemId != 0){		
			// Both widget paths call openConnector themselves before applyItemClick; the normal
			// path below never calls it.
			holder.openConnector();
			holder.applyItemClick(widgetItemId,false);	    	
			// Closing right after the click keeps this screen from staying behind whatever the
			// click opened.
			finish();
		}else if(widgetItemfolderId != 0){					
			holder.openConnector();
			holder.applyItemClick(widgetItemfolderId, false);	    	
			finish();				
		}else{        
	    	holder.setFolderId(0);	    						
	        
	        setContentView(R.layout.list);
	        // A positive result skips all the setup below and leaves the layout with no list
	        // adapter.
	        if (this.holder.setData() <= 0){
	        	holder.setTopButtons();
	            fillData(holder.isSystemFolder());	
	            registerForContextMenu(getListView());	        
		        holder.checkEula();	        	
	        	if (holder.isAttachmentsFolder()){
	        		findViewById(R.id.listarea).setBackgroundResource(R.drawable.attach);
	        	}	            
	        }
		}
    }	 
    
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	this.holder.setMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The holder gets the first chance; when it returns false, the framework's default
        // handling runs.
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
     	// Runs for every request and result code, including cancels, so the list always reflects
     	// the database after any child screen.
     	fillData(holder.isSystemFolder());
    }

    public void onDestroy(){
    	holder.onDestroy();
    	super.onDestroy();
    }	
    
	/**
	 * Gets a fresh cursor from the holder and registers it with startManagingCursor so the
	 * activity's lifecycle governs it. It then binds columns to views by position through a
	 * SimpleCursorAdapter with a TypesViewBinder.
	 */
	public void fillData(boolean isSystemFolder) {
			  
		Cursor projectsCursor = this.holder.getMainViewCursor();
		startManagingCursor(projectsCursor);						
		
		String[] from;
		int[] to;
		if(isSystemFolder){ 
			// from and to pair by index and must keep the same length: eight pairs for the
			// system-folder row, seven for the normal row. "title" and "createdatetime" each fill
			// two views.
			from = new String[]{"title","type", "createdatetime", "description"
					, "title","createdatetime","ranking","isfolder"};
			to = new int[]{R.id.sitenamerec, R.id.typeimagerec, R.id.datetimerec,R.id.text1rec
	        		, R.id.textinforec, R.id.projectinforec, R.id.rankrec,R.id.attachnoterec };
		} else {
			from = new String[]{"title","type", "createdatetime", "description"
			, "ranking","isfolder","totalitems"};
			to = new int[]{R.id.sitename, R.id.typeimage, R.id.datetime,R.id.text1
	        		, R.id.rank,R.id.attachnote,R.id.attachcount };
		}
		
		CursorAdapter projects;
		
		if(isSystemFolder){ 
			projects = new SimpleCursorAdapter(this,R.layout.row_rec, projectsCursor, from, to);
		} else {
			projects = new SimpleCursorAdapter(this,R.layout.row, projectsCursor, from, to);
		}
		((SimpleCursorAdapter) projects).setViewBinder(new TypesViewBinder(this,this.holder,false));
		setListAdapter(projects);
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // For a cursor adapter, id is the clicked row's _id value, so the holder gets a database
        // id rather than a list position.
        holder.applyItemClick(id,false);
    }    	
    
    @Override
    protected Dialog onCreateDialog(int id) {

    	return holder.getDialog(id);	    	
    }            
}
