/*
 * Edits one project or folder row through TrafficDbAdapter, either creating it or updating the row
 * whose id arrives in the extras or the saved state. onCreate reads the extras to choose the
 * folder or item layout, sets up the type spinner and duration pickers unless the item is fixed as
 * a note, then resolves the row id and calls populateFields to fill the views. saveState writes
 * the views back, inserting when the id is null or 0 and keeping the new id. It runs from the
 * confirm button, the back dialog, onPause and onSaveInstanceState unless cancel or discard
 * cleared the save flag. getTypeMenuPosition and getPositionType translate between stored type
 * codes and spinner positions, and generateSaveMsg finishes on success or shows a message for a
 * failure code.
 */
package com.calrirex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class Edit extends Activity {
	
    /**
     * Extra keys shared with callers; the description and title keys are also used to pass sent
     * text on to FolderSelector after a folder is saved.
     */
    public static final String SENT_PROJECT_TITLE = "sentProjectTitle";
	public static final String SENT_PROJECT_DESCRIPTION = "sentProjectBody";
	public static final String SENT_PROJECT_TYPE = "sentProjectType";
	public static final String ISFOLDER = "isfolder";
	/**
	 * Lazily built lookups between stored type codes and spinner positions, shared by all
	 * instances; the two maps hold the same eight pairs in opposite directions.
	 */
	private static HashMap<String,Integer> typePosition = null;
	private static HashMap<Integer,String> positionType = null;
	
	private EditText mTitleText;
    private EditText mBodyText;
    private Spinner mType;
    private RatingBar mRank;
    private NumberPicker mDurationHour;
    private NumberPicker mDurationMinute;
    
    /**
     * Null or 0 means no row yet, so saveState inserts; any other value is updated in place.
     */
    private Long mRowId;
    /**
     * Start value read from the row by populateFields; when it is nonzero, onCreate locks the
     * duration pickers and the type spinner.
     */
    private int mStart = 0;
    private TrafficDbAdapter mDbHelper;
    
    /**
     * Text handed in through the extras: for items it prefills title and body, for folders a
     * nonblank description marks a folder made from FolderSelector.
     */
    private String mBodySentData = null;
    private String mTitleSentData = null;

    /**
     * isFolder selects the folder layout with no body, spinner or duration; isAttachmentsFolder
     * forces the type to note.
     */
    private Boolean isFolder = false;
    private Boolean isAttachmentsFolder = false;	
    /**
     * Folder a new row is created in; getLong gives 0 when the extra is absent.
     */
    private long parentFolderId = 0;
    private boolean folderFromSelector = false;
    /**
     * Cleared by cancel and discard so onPause and onSaveInstanceState stop writing to the
     * database while the activity finishes.
     */
    private boolean save = true;
    
    /**
     * Maps a type code to its spinner index, building the map on the first call; only the eight
     * codes below have an entry, so the argument has to be one of them. For example "sc_ew" gives
     * 5, and getPositionType(5) gives "sc_ew" back.
     */
    public static int getTypeMenuPosition(String type) {
    	
    	if( typePosition == null ) {
    		typePosition = new HashMap<String,Integer>();
    		typePosition.put("tr", 0);
    		typePosition.put("trpd", 1);
    		typePosition.put("trra", 2);
    		typePosition.put("trpdra", 3);
    		typePosition.put("sc_ns", 4);
    		typePosition.put("sc_ew", 5);
    		typePosition.put("vh", 6);
    		typePosition.put("note", 7);
    	}
		return typePosition.get(type);
    }
    
    /**
     * Inverse of getTypeMenuPosition; a position outside 0 to 7 has no entry and yields null.
     */
    public static String getPositionType(int pos) {
    	if( positionType == null ) {
    		positionType = new HashMap<Integer,String>();
    		positionType.put(0, "tr");
    		positionType.put(1, "trpd");
    		positionType.put(2, "trra");
    		positionType.put(3, "trpdra");
    		positionType.put(4, "sc_ns");
    		positionType.put(5, "sc_ew");
    		positionType.put(6, "vh");
    		positionType.put(7, "note");
    	}
    	return positionType.get(pos);
    }
    
    /**
     * Type code passed in by the caller; a nonblank value fixes the type and hides the spinner.
     */
    private String selectedType = null;
    /**
     * Number of notes already in the parent folder, used to number the default title of a new
     * note.
     */
    private int mNotecount = 0;
    
    private long lastBackPressedTime = 0;
    private static final int DIALOG_NOT_SAVED_ID = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        mDbHelper = new TrafficDbAdapter(this);
        mDbHelper.open();
        
        boolean isSent = true;
        int position = 0;
        
        // A blank or missing selectedType clears isSent, which keeps the spinner visible so the
        // user chooses the type.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {    
            isFolder = extras.getBoolean(ISFOLDER, false);
            isAttachmentsFolder = extras.getBoolean("isattachedments", false);
            parentFolderId = extras.getLong("folderId");
            position = extras.getInt(SENT_PROJECT_TYPE, 0);
            selectedType = extras.getString("selectedType");
            if( selectedType == null || selectedType.trim().length() == 0 ) {
            	isSent = false;
            }
			// Counted in parentFolderId, so the default note title continues that folder's
			// numbering.
			mNotecount = mDbHelper.getTypeCountInFolder(parentFolderId, "note");
        }
        
        if(isFolder) {
        	setContentView(R.layout.folder_edit);
        	setTitle(R.string.menu_edit_folder);
        } else {
			if (extras != null) {    
	            mBodySentData = extras.getString(SENT_PROJECT_DESCRIPTION);
	            mTitleSentData = extras.getString(SENT_PROJECT_TITLE);
	        }
            setContentView(R.layout.edit);
            setTitle(R.string.menu_edit);
        }
        
        if ( position == 0 && extras != null && !isFolder && mBodySentData != null && !mBodySentData.trim().equals("")) {
        	position = Edit.getTypeMenuPosition("tr");
        }

        mTitleText = (EditText) findViewById(R.id.title);
        if(!isFolder) {
        	mBodyText = (EditText) findViewById(R.id.body);
        	// Text shared from another app arrives as the new item's title and body.
        	mTitleText.setText(mTitleSentData);
        	mBodyText.setText(mBodySentData);
        }

         if (!isFolder) {
            mType = (Spinner) findViewById(R.id.typespinner);
            // The type list is only loaded when the item is not bound to be a note; an attachments
            // folder or a sent "note" type takes the else branch below.
            if( !isAttachmentsFolder && (!isSent || 
            		selectedType == null || !selectedType.equals("note")) ) {
            	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                        this, R.array.types_array, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mType.setAdapter(adapter);
                
                // A sent type is still selected in the hidden spinner so getType reads it when
                // saving.
                if(isSent) {
	            	mType.setSelection(getTypeMenuPosition(selectedType));
	            	findViewById(R.id.typeprompt).setVisibility(View.GONE);
	                mType.setVisibility(View.GONE);
		        } else {
			        if( mBodyText != null) {
			        	// The body view is carried on the spinner's tag so the listener can change
			        	// its background.
			        	mType.setTag(mBodyText);
			        }
		            mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				        
				        // if type is notepad, put notepad background.
				        @Override
				        public void onItemSelected(AdapterView<?> parent, View view, 
				                int pos, long id) {
				        	// Choosing the note position (7) gives the body the notepad background
				        	// and hides the duration and type rows; any other position restores a
				        	// black background and shows them again.
				        	if(pos == getTypeMenuPosition("note") && parent.getTag() != null) {
				            	((View) parent.getTag()).setBackgroundResource(R.drawable.notepad);
				            	findViewById(R.id.durationhoursec).setVisibility(View.GONE);
				                findViewById(R.id.durationminutesec).setVisibility(View.GONE);
				                findViewById(R.id.typeprompt).setVisibility(View.GONE);
				                findViewById(R.id.duration).setVisibility(View.GONE);
				            } else {
				            	if(parent.getTag() != null) {
				            		((View) parent.getTag()).setBackgroundColor(Color.BLACK);
					                findViewById(R.id.durationhoursec).setVisibility(View.VISIBLE);
					                findViewById(R.id.durationminutesec).setVisibility(View.VISIBLE);
					                findViewById(R.id.typeprompt).setVisibility(View.VISIBLE);
					                findViewById(R.id.duration).setVisibility(View.VISIBLE);
				            	}
				            }
				        }
	
				        @Override
				        public void onNothingSelected(AdapterView<?> parent) {
				            // Do nothing.
				        }
		            });
		            // The position from the extras, 0 when absent, sets the initial type and fires
		            // the listener above.
		            mType.setSelection(position);
		        	if(selectedType!= null && selectedType.trim().length() > 0 && (mBodySentData == null || mBodySentData.trim().equals(""))) {
		            	mType.setSelection(getTypeMenuPosition(selectedType));
		            }
		        }
		        
		        // Durations are stored in minutes as hours*60+minutes, so the pickers span 0 to 23
		        // hours and 0 to 59 minutes; 1 hour 30 is saved as 90.
		        mDurationHour = (NumberPicker) findViewById(R.id.durationpickerhour);
		        mDurationMinute = (NumberPicker) findViewById(R.id.durationpickerminute);
		        mDurationHour.setMaxValue(23);
		        mDurationHour.setMinValue(0);
		        mDurationMinute.setMaxValue(59);
		        mDurationMinute.setMinValue(0);
            } else {
	                // Note-only layout: type and duration rows are hidden and the duration pickers
	                // are never looked up, so they stay null, which saveState checks.
	                findViewById(R.id.durationhoursec).setVisibility(View.GONE);
	                findViewById(R.id.durationminutesec).setVisibility(View.GONE);
	                findViewById(R.id.typeprompt).setVisibility(View.GONE);
	                findViewById(R.id.duration).setVisibility(View.GONE);
	                mType.setVisibility(View.GONE);
	                mBodyText.setBackgroundResource(R.drawable.notepad);
            }
        }
        mRank = (RatingBar) findViewById(R.id.editratingbar);
        
        Button confirmButton = (Button) findViewById(R.id.confirm);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        // A saved row id is taken first, so a row created before a restart is updated rather than
        // inserted again.
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("_id");
        // Folders, and items with no sent body and no saved id, take _id from the extras, where a
        // missing _id reads as 0 and means a new row; items with sent text and no saved id keep a
        // null id and are created.
        if (isFolder || 
        		((mBodySentData == null || mBodySentData.equals("")) && mRowId == null)) {
            mRowId = extras != null ? Long.valueOf(extras.getLong("_id")) 
            							: null;
        }

        // populateFields runs before the check below because it sets mStart from the row.
        populateFields();
        if (mStart != 0) {
        	mDurationHour.setEnabled(false);
            mDurationMinute.setEnabled(false);
            ((TextView) findViewById(R.id.durationdisabled)).setText(R.string.durationdisabledwarn);
            mType.setEnabled(false);
        }
		// A folder opened with a nonblank sent description is marked as coming from
		// FolderSelector, so generateSaveMsg hands that text on together with the saved folder's
		// id.
		if (extras != null && isFolder) {
    		mBodySentData = extras.getString(Edit.SENT_PROJECT_DESCRIPTION);
	        mTitleSentData = extras.getString(Edit.SENT_PROJECT_TITLE);
	        folderFromSelector = false;
	        if( mBodySentData != null && mBodySentData.trim().length() > 0 ) {
	        	folderFromSelector = true;
	        }       	
        }
		
        // OnClick confirm button listener
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The result is set before saving; generateSaveMsg finishes only when saveState
            	// returned a positive id, otherwise the screen stays open with a message.
            	setResult(RESULT_OK);
            	long saveId = saveState();
            	generateSaveMsg(saveId);
            }

        });
        
        // OnClick cancel button listener
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	setResult(RESULT_OK);
            	// Clearing save keeps onPause from writing the edits while the activity finishes.
            	save = false;
            	finish();
            }

        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving here may insert the row and set mRowId, so the id is stored only after the save.
        if(save) {
        	saveState();
        }
        outState.putSerializable("_id", mRowId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen saves automatically unless cancel or discard cleared save.
        if(save) {
        	saveState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the row after onPause saved it; for a row not yet created only the default note
        // title can be filled.
        populateFields();
    }

    /**
     * Returns 0 without writing when the title is blank. A null or 0 mRowId inserts into
     * parentFolderId and keeps the returned id only when it is positive, so a failure code leaves
     * the next save inserting again; otherwise updateProject's result is returned. Notes and
     * folders are stored with a duration of 0.
     */
    private long saveState() {
    	long result = 0;
    	String title = mTitleText.getText().toString();
    	String description = "";
    	if(!isFolder) {
    		description = mBodyText.getText().toString();
    	}
        // The rating is truncated to a whole number, so 3.5 stars is stored as 3.
        int rank = (int) mRank.getRating();
        if (title != null && title.trim().length() != 0) {
            String type = "";
            String typemp = getType();
			type = typemp;
            int durationMinuteUnit = 0;
            if(!type.equals("note")) {
				if ( mDurationHour != null && mDurationMinute != null ) {
					if(!isFolder) {
						durationMinuteUnit = ((mDurationHour.getValue())*60) + (mDurationMinute.getValue());
					}
				}
            }
            if (mRowId == null || mRowId == 0) {
                long id = mDbHelper.createProject(title, description, type, isFolder, 
                						parentFolderId, null, 0, rank, durationMinuteUnit);
                if (id > 0) {
                    mRowId = id;
                } 
                result = id;
            } else {
                int updateId = mDbHelper.updateProject(mRowId, title, description, 
                										type, isFolder, rank, durationMinuteUnit);
                result = updateId;
            }
        } 
        return result;
    }
    
	/**
	 * An attachments folder or a sent note type gives "note", a folder gives the empty type, and
	 * otherwise the spinner's selected item id serves as the position, since ArrayAdapter ids
	 * equal positions; Long.MIN_VALUE, returned when nothing is selected, falls back to position
	 * 0.
	 */
	private String getType() {
		String type = "";
		if(isAttachmentsFolder || (selectedType!= null && selectedType.equals("note"))) {
			type = "note";
        } else {
			if (mType != null && !isFolder) {
	            long position = mType.getSelectedItemId();
	            if(position!=Long.MIN_VALUE) {
		            type = Edit.getPositionType((int) position);
	            } else {
	            	type = Edit.getPositionType(0);
	            }
	        }
        }
		return type;
    }

    @Override
    public void onDestroy() {
        if(mDbHelper != null) {
            mDbHelper.close();
        }
        super.onDestroy();
    }
    
    /**
     * Fills the views from the row when mRowId is set and nonzero; otherwise only a new note gets
     * a default title.
     */
    private void populateFields() {
    	String type = getType();
        if (mRowId != null && mRowId !=0) {
            // The row supplies title, body, rating and start value; the stored type and duration
            // are applied only where the spinner and pickers were set up.
            Cursor project = mDbHelper.fetchProject(mRowId);
            if(project != null) {
	            startManagingCursor(project);
	            mTitleText.setText(project.getString(
	                    project.getColumnIndexOrThrow("title")));
	            if(!isFolder){
	            	mBodyText.setText(project.getString(
		                    project.getColumnIndexOrThrow("description")));
	                // An attachments folder or a sent note type has no spinner adapter or duration
	                // pickers, so the stored type and duration are not applied.
	                if( !isAttachmentsFolder && (selectedType == null || !selectedType.equals("note")) ) {
		                int position = getTypeMenuPosition(project.getString(
		                		project.getColumnIndexOrThrow("type")));
		                mType.setSelection(position);
		                int duration = project.getInt(project.getColumnIndexOrThrow("duration"));
	            		// Minutes are split back for the pickers: 90 gives 1 hour and 30 minutes.
	            		mDurationHour.setValue(duration/60);
	            		mDurationMinute.setValue(duration%60);
	                }
	            }
	            mRank.setRating(project.getInt(project.getColumnIndexOrThrow("ranking")));
                // Read after the fields so onCreate can lock duration and type for a started item.
                mStart = project.getInt(project.getColumnIndexOrThrow("startdatetime"));
                // A managed cursor is requeried when the activity restarts, so it is released
                // before it is closed.
                stopManagingCursor(project);
                project.close();
            }
        } else {
        	// A new note without a sent title gets the note label plus the next count: with 3
        	// notes already in the folder the title ends in _4.
        	if((mTitleSentData == null ||
        			mTitleSentData.trim().length() == 0) &&  type.trim().equals("note")) {
        		int notetitle = mNotecount + 1;
        		mTitleText.setText(getString(R.string.note) + "_" + notetitle);
        	}
        }
    }
    
	/**
	 * Back opens the save-or-discard dialog instead of finishing the activity directly.
	 */
	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		if((currentTime - lastBackPressedTime)  >= 2000) {
			showDialog(DIALOG_NOT_SAVED_ID);
		}
	}
	
	/**
	 * Builds the dialog shown by onBackPressed; showDialog creates it through this method once and
	 * reuses that instance on later back presses.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_NOT_SAVED_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.savediscardcancel)
                   .setCancelable(true)
                   .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                    	    dialog.cancel();
                        	// A failed save keeps the screen open, so the title can be fixed.
                        	long saveId = saveState();
                        	generateSaveMsg(saveId);
                        	if (saveId > 0) {
                        		finish();
                        	}
                       	}
                   })
                   .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                           // Discard clears save so onPause does not write the edits while
                           // finishing.
                           save = false;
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
	 * A positive id finishes the activity, first opening FolderSelector with the saved folder id
	 * and the sent text when the folder came from there. Codes 0 and -2 show a message and focus
	 * the title, -3 only shows its message, and any other non-positive value shows nothing.
	 */
	private void generateSaveMsg(long saveId) {
		if (saveId > 0) {
			if (isFolder && folderFromSelector) {
			    Intent intent = new Intent(this, FolderSelector.class);
			    intent.putExtra("folderId",
			    		saveId);
			    intent.putExtra(Edit.SENT_PROJECT_DESCRIPTION,
			    		mBodySentData);
			    intent.putExtra(Edit.SENT_PROJECT_TITLE,
			    		mTitleSentData);
			    startActivityForResult(intent, 0);
			}
			finish();
		}
		else{
			if(saveId==0){
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.missingtitle),Toast.LENGTH_LONG).show();
				mTitleText.requestFocus();
			} else if(saveId==-2){
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.pickanothertitle),Toast.LENGTH_LONG).show();
				mTitleText.requestFocus();
			} else if(saveId==-3){
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.cannotcreateinsystemfolder),Toast.LENGTH_LONG).show();
			}
		}
	}
}
