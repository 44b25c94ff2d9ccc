/*
 * Edits the title, file path and rating of an existing row whose type is a local-file kind (photo,
 * video, music or document); onCreate finishes at once for any other type. The body holds a file
 * path and is disabled, so it changes only through the GarriVel picker, whose result in
 * onActivityResult sets the path, a title from the file name and a type derived from the file.
 * saveState only updates the row given by _id and succeeds when exactly one row changed, after
 * which postSave returns the id to the caller in the result intent and finishes. Nothing is
 * written on pause, only through the confirm button or the save choice of the back dialog.
 */
package com.calrirex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivel.GarriVel;
import com.calrirex.util.StringUtils;

import java.io.File;

public class EditLocalFile extends Activity {
	
    /**
     * Extra keys for text sent in as body and title; a nonblank sent body takes precedence over
     * the stored row in populateFields.
     */
    public static final String SENT_LINK_TITLE = "sentLinkTitle";
	public static final String SENT_LINK_BODY = "sentLinkBody";
	public static final String SENT_LINK_TYPE = "sentLinkType";
	public static final String ISFOLDER = "isfolder";
	/**
	 * Request code for the file picker, matched in onActivityResult.
	 */
	public static final int ACTIVITY_LINK_FILE = 1;
	
	private EditText mTitleText;
    private EditText mBodyText;
    private RatingBar mRank;
    private Long mRowId;
    private TrafficDbAdapter mDbHelper;
    private String mBodySentData = null;
    private String mTitleSentData = null;
    private Boolean isFolder = false;
    private String selectedType = null;
    //To pick attachment file
    private Button mLocalFileButton;
    private TextView mLocalFileButtonTitle;
    /**
     * Set in onCreate from the incoming type; the activity stays open only for the four local-file
     * types.
     */
    private boolean isLocalFile = false;
    
    private boolean mIsNewFromPanel = false; //If this is an external new.
    
    private long lastBackPressedTime = 0;
    private static final int DIALOG_NOT_SAVED_ID = 1;
    
    /**
     * Hides the file button, its label and the rating; ViewBackFromKeyBoard shows the same three
     * views again.
     */
    public void clearForKeyBoard(){
    	mLocalFileButton.setVisibility(View.GONE);
        mLocalFileButtonTitle.setVisibility(View.GONE);
        mRank.setVisibility(View.GONE);
    }
    
    public void ViewBackFromKeyBoard(){
    	mLocalFileButton.setVisibility(View.VISIBLE);
        mLocalFileButtonTitle.setVisibility(View.VISIBLE);
        mRank.setVisibility(View.VISIBLE);
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDbHelper = new TrafficDbAdapter(this);
        mDbHelper.open();
        
        // Get parameters from previous activity (if any).       
        Bundle extras = getIntent().getExtras();
        mRowId = null;
        if (extras != null) {
            // getLong returns 0 when _id is absent, so mRowId stays null only when there are no
            // extras at all.
            mRowId = extras.getLong("_id");
            selectedType = extras.getString("selectedType");
            // isLocalFile needs a non-null type; it trims it and compares against the four file
            // types.
            isLocalFile = isLocalFile(selectedType);
        	if(!isLocalFile) {
        		// Returning stops onCreate from setting up views for a type this screen does not
        		// handle.
        		finish();
        		return;
        	}
        }

        if (extras != null) {    
            mBodySentData = extras.getString(SENT_LINK_BODY);
            mTitleSentData = extras.getString(SENT_LINK_TITLE);
        }
        setContentView(R.layout.localfile_edit);
        setTitle(R.string.menu_edit);
        mTitleText = (EditText) findViewById(R.id.title);
        mBodyText = (EditText) findViewById(R.id.body);
        if( mBodyText != null) {
        	mBodyText.setHint(getString(R.string.body_prompt));
        }
        mRank = (RatingBar) findViewById(R.id.editratingbar);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.types_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLocalFileButton = (Button) findViewById(R.id.localfilelink);
        mLocalFileButtonTitle = (TextView) findViewById(R.id.localfilelinktitle);
        
        if( !mIsNewFromPanel ){
	        // The body is disabled so the path can only be changed through the picker button.
	        if( isLocalFile ||(!isFolder && (mBodySentData == null || mBodySentData.trim().equals("")))){
	        	mLocalFileButton.setVisibility(View.VISIBLE);
	        	mLocalFileButtonTitle.setTextColor(Color.RED);
	        	mBodyText.setEnabled(false);
	        	mLocalFileButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	mLocalFileButtonTitle.setTextColor(Color.RED);
	                	mBodyText.setEnabled(false);
	                	// Opens the picker with the current path; the chosen file comes back in
	                	// onActivityResult under ACTIVITY_LINK_FILE.
	                	isLocalFile = true;
	                	Intent fileExplorerIntent = new Intent(EditLocalFile.this, GarriVel.class);
	                	fileExplorerIntent.putExtra("localfilePath", mBodyText.getText().toString());
	                	startActivityForResult(fileExplorerIntent, ACTIVITY_LINK_FILE);
	                }
	        	});
	        }
        }
        
        Button confirmButton = (Button) findViewById(R.id.confirm);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        // Only reached without extras, when the saved instance may still hold an id.
        if(mRowId == null) {
        	mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("_id");
        }
        
        populateFields();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	setResult(RESULT_OK);
            	long saveId = saveState();
            	postSave(saveId);
            }

        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Cancel returns RESULT_CANCELED and writes nothing, since onPause here does not
            	// save.
            	setResult(RESULT_CANCELED);
            	finish();
            }

        });
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is read back in onCreate only when the intent carried no extras.
        outState.putSerializable("_id", mRowId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Returns mRowId only when exactly one row was updated. More than one row, or none, shows a
     * warning and returns -1; a taken title returns -2 and a blank one 0. Entries are stored as
     * non-folders with a duration of 0.
     */
    private long saveState() {
    	String title = mTitleText.getText().toString();
    	String description = "";
    	if(!isFolder) {
    		description = mBodyText.getText().toString();
    	}
        int rank = (int) mRank.getRating();
        if (title != null && title.trim().length() != 0) {
            // selectedType may have been replaced by the picked file's type, so saving can change
            // the row's type.
            int updateId = mDbHelper.updateProject(mRowId, title, description, selectedType, false, rank, 0);
            if (updateId == 1) {
            	return mRowId;
            } else if(updateId > 1) {
				 Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.updateupnormal),Toast.LENGTH_LONG).show();
			} else if(updateId == 0) {
				 Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.noupdate),Toast.LENGTH_LONG).show();
			}
            return updateId == -2 ? -2 : -1;
        } 
        return 0;
    }

    @Override
    public void onDestroy() {
        if(mDbHelper != null) {
            mDbHelper.close();
        }
        super.onDestroy();
    }
    
    /**
     * A nonblank sent body fills body and title; otherwise the row with a nonzero mRowId fills
     * title, body and rating.
     */
    private void populateFields() {
        if (mBodyText != null && mBodySentData != null && !mBodySentData.equals("")) {
        	mBodyText.setText(mBodySentData);
        	mTitleText.setText(mTitleSentData);
        } else {
			if (mRowId != null && mRowId !=0) {
				Cursor link = mDbHelper.fetchProject(mRowId);
				if (link != null) {
					// The cursor is handed to the activity to manage and is not closed here.
					startManagingCursor(link);
					mTitleText.setText(link.getString(link
							.getColumnIndexOrThrow("title")));
					if (!isFolder) {
						mBodyText.setText(link.getString(link
								.getColumnIndexOrThrow("description")));
					}
					mRank.setRating(link.getInt(link
							.getColumnIndexOrThrow("ranking")));
				}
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
                    	        long saveId = saveState();
        		    			postSave(saveId);
        		    			// A failed save keeps the screen open, so the title can be fixed.
        		    			if (saveId > 0) {
        		    				finish();
        		    			}
                       	}
                   })
                   .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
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
	  * Success replaces the plain OK result with an intent carrying the saved id under "folderId"
	  * before finishing; a failure keeps the screen open and reports through
	  * generateSaveMsgAndFocus.
	  */
	 private void postSave(long saveId, boolean attachNote) {
		setResult(RESULT_OK);
		if(saveId > 0) {
			Intent intent = new Intent();
			intent.putExtra("folderId",	saveId);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			generateSaveMsgAndFocus(saveId);
		}
	}
    
    private void postSave(long saveId) {
    	postSave(saveId, false);
    }
    
	private void generateSaveMsgAndFocus(long saveId) {
		// -1 has had its warning already.
		String message = generateSaveMsg(this, saveId);
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		// Only the title-related codes 0 and -2 move focus to the title; -3 just shows its
		// message.
		if (saveId == 0 || saveId == -2) {
			mTitleText.requestFocus();
		}
	}
	
	/**
	 * Maps a failure code to its message text: 0, -2 and -3 each have one, and any other value,
	 * such as -1 or a positive id, returns null so no toast is shown.
	 */
	public static String generateSaveMsg(Context context, long saveId) {
		String toastmsg = null;
		if(saveId==0) {
			toastmsg = context.getString(R.string.missingtitle);
		} else if(saveId==-2) {
			toastmsg = context.getString(R.string.pickanothertitle);
		} else if(saveId==-3){
			toastmsg =context.getString(R.string.cannotcreateinsystemfolder);
		}			
		return toastmsg;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_LINK_FILE:
			// Only an OK result with data changes the fields; a cancelled picker leaves them as
			// they were.
			if (intent != null) {
				if (resultCode == RESULT_OK) {
					String selectFilePath = intent.getStringExtra("selectedfile");
					File selectedFile = new File(selectFilePath);
					// The type is recomputed from the picked file by StringUtils and is saved with
					// the row.
					selectedType = StringUtils.getTypeFromFile(this, selectedFile);
					mBodyText.setText(selectFilePath);
					// The title is replaced by the file name passed through nameRemoveExtension.
					mTitleText.setText(StringUtils.nameRemoveExtension(selectedFile.getName()));
				}
			}
			break;
		}
	}
	
	/**
	 * Trims before comparing, so " photo " counts; "note" is not a local-file type here but is
	 * accepted by isLocalFileOrNote.
	 */
	public static boolean isLocalFile(String type) {
		return type.trim().equals("photo") || type.trim().equals("video") || type.trim().equals("music") || type.trim().equals("document"); 
	}
	
	public static boolean isLocalFileOrNote(String type) {
		return type.trim().equals("note") || type.trim().equals("photo") || type.trim().equals("video") || type.trim().equals("music") || type.trim().equals("document"); 
	}
}
