/*
 * Handles ACTION_SEARCH intents. A missing or blank query closes the screen at once. Otherwise it
 * sets up the result layout and a done button, opens the holder's connector, and lists the matches
 * from fetchItemByName, with clicks forwarded to the holder. Any other action, or an intent with
 * no action, leaves the activity with no content view.
 */
package com.calrirex.main;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class SearchableActivity extends ListActivity {	
	
	/**
	 * Built in list mode, with a false flag, like the main list screen's holder.
	 */
	private MainActivityHolder holder = new MainActivityHolder(this, false);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        if (intent != null){
	        String action = intent.getAction();
	        if(action != null){
		        if(Intent.ACTION_SEARCH.equals(action)){ 
		        	//Process search request
		        	String query = intent.getStringExtra(SearchManager.QUERY);
		        	/*check for empty string*/
		        	if(query == null || query.trim().length()== 0){
		        		finish();
		        		return;
		        	}
		        	setContentView(R.layout.search_result_list);
		        	Button done = (Button)findViewById(R.id.searchdone);
		        	done.setOnClickListener(new View.OnClickListener() {
		        	    public void onClick(View v) {
		        	    	finish();
		        	    	
		        	    }
		        	});	        	
		        	
		        	//	Show results of the search in list of found items
		        	this.holder.openConnector();
		            this.fillData(query);
		            registerForContextMenu(getListView());		            
		        }
	        }
	        
        }
    }	

    public void onDestroy(){
    	holder.onDestroy();
    	super.onDestroy();
    }		
    
	private void fillData(String query) {
		
	    Cursor projectsCursor = this.holder.getmDbHelper().fetchItemByName(query);	     			
	    startManagingCursor(projectsCursor);	
        
	    // A null cursor leaves the list without an adapter, so the screen shows the layout with no
	    // rows.
	    if (projectsCursor!=null){
			// Seven columns pair by index with seven views; "title" and "description" each fill
			// two views.
			String[] from = new String[]{"title","description"
					,"type","createdatetime","description"
					,"title","ranking"};
	
		    int[] to = new int[]{R.id.sitenames, R.id.siteimages, R.id.typeimages
		    		, R.id.datetimes, R.id.text1s, R.id.textinfoparent, R.id.ranks};
			CursorAdapter projects = new SimpleCursorAdapter(this,R.layout.search_row, projectsCursor, from, to);
			((SimpleCursorAdapter) projects).setViewBinder(new TypesViewBinder(this, this.holder, false));
			setListAdapter(projects);        
	    }
    }    

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // id is the matched row's _id, so the holder acts on that database item as it does on the
        // main screens.
        holder.applyItemClick(id, false);
    }    
}
