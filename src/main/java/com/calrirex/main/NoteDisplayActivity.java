/*
 * Shows one note read-only. It takes the item's _id from the intent and closes at once when that
 * is missing or 0. Otherwise it opens a TrafficDbAdapter, reads title, description and ranking
 * from fetchProject, puts them on screen and closes the cursor. The close button returns
 * RESULT_OK, and the adapter is closed in onDestroy.
 */
package com.calrirex.main;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NoteDisplayActivity extends Activity {

	/**
	 * Opened only on the path where an item id is present; it stays null otherwise.
	 */
	private TrafficDbAdapter mDbHelper;	
	private long mItemId;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_display);	
		
		// 0 is the sentinel for no item, and it also covers an intent without extras.
		mItemId = 0;
		
		Bundle extras = getIntent().getExtras(); 
	    if (extras != null) {
	    	mItemId = extras.getLong("_id");
	    } 
	    if (mItemId == 0){
	    	// finish does not return from onCreate; the else branch is what keeps the database
	    	// work from running.
	    	finish();
	    }else{        	
        	//Connect to Db
            mDbHelper = new TrafficDbAdapter(this);
            mDbHelper.open();

	        //Get selected item
	    	Cursor mCursor = mDbHelper.fetchProject(mItemId);
	    	
		    String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));		    
		    String note = mCursor.getString(mCursor.getColumnIndexOrThrow("description"));		    
		    
	        //Fill in data on the screen
	        TextView titleV = (TextView)findViewById(R.id.titledisplay);
	        TextView noteV = (TextView)findViewById(R.id.bodydisplay);
	        titleV.setText(title);
	        noteV.setText(note);
	        
	        ImageView ratingbar = (ImageView)findViewById(R.id.ratingbardisplay);
	        // getRankImage turns the stored integer ranking into a drawable resource id.
	        ratingbar.setImageResource(TypesViewBinder.getRankImage(mCursor.getInt(mCursor.getColumnIndexOrThrow("ranking"))));
	        // The cursor is closed by hand once all three values are read, since it is never given
	        // to startManagingCursor.
	        mCursor.close();
	        
	        //Close button action
	        Button okButton = (Button)findViewById(R.id.okdisplay);	    
	        okButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	        		setResult(RESULT_OK);      
	        		finish();        		
	        	}
	        });	
	    }
	}   	
	
    public void onDestroy(){
        // The null check covers the early-finish path, where the adapter was never created.
        if (mDbHelper != null){
            mDbHelper.close();
        }
        super.onDestroy();
    }			
}
