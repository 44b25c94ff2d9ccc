/*
 * Acts as a picker shown to the user inside a folder. Seven typed-item buttons send a short type
 * code back to the caller and close, and they are disabled when the folder is the attachments
 * folder. The note button is enabled in every case. Photo, video and sound buttons start a capture
 * app through takeMedia. onActivityResult maps the request code to a file type and stores the
 * captured file as a new row under mFolderId. After a successful capture the picker stays open for
 * another one, while a cancel closes it.
 */
package com.calrirex.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.calrirex.util.StringUtils;

import java.io.File;

/**
 * Lets the user pick what to create in folder mFolderId. Typed items are returned to the caller
 * as a "type" extra. Captured media are stored here directly.
 */
public class ProjectCreateActivity extends Activity {
	
	/**
	 * Request codes; onActivityResult maps 1 to 4 to "document", "photo", "video" and "music".
	 */
	public static final int LOCAL_FILE_ACTIVITY = 1;
	public static final int LOCAL_PHOTO_ACTIVITY = 2;
	public static final int LOCAL_VIDEO_ACTIVITY = 3;
	public static final int LOCAL_SOUND_ACTIVITY = 4;

	/**
	 * Opened in onCreate and closed in onDestroy; onActivityResult writes captured media through
	 * it.
	 */
	private TrafficDbAdapter mDbHelper;
	
	/**
	 * getLong leaves this at 0 when the extra is absent; when there are no extras at all, the
	 * field's default 0 stays.
	 */
	private long mFolderId;
	// Where the camera was asked to store the photo.
	private Uri mPhotoUri;
	/**
	 * Read from the "isattachedments" extra; getBoolean gives false when that key is missing.
	 */
	private boolean isAttachmentsFolder = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        mDbHelper = new TrafficDbAdapter(this);
        mDbHelper.open();
		
		setContentView(R.layout.activity_project_create);
		
		Bundle extras = getIntent().getExtras(); 
	    if (extras != null) {
	    	mFolderId = extras.getLong("folderId");
	    	isAttachmentsFolder = extras.getBoolean("isattachedments");
	    } 
	    
	    
        // Each typed button follows the same pattern: disabled in the attachments folder,
        // otherwise it returns RESULT_OK with a "type" code such as "tr" and finishes, leaving
        // creation to the caller.
        Button trButton = (Button)findViewById(R.id.tr_cr_button);	    
        if (this.isAttachmentsFolder == true){
        	trButton.setEnabled(false);
        }else{        
        	trButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent resultValue = new Intent(); 	   
        			resultValue.putExtra("type", "tr");
        			setResult(Activity.RESULT_OK, resultValue);
        			finish();
        		}
        	});        	
        }
        
        Button trpdButton = (Button)findViewById(R.id.trpd_cr_button);	    
        if (this.isAttachmentsFolder == true){
        	trpdButton.setEnabled(false);
        }else{        
        	trpdButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent resultValue = new Intent(); 	   
        			resultValue.putExtra("type", "trpd");
        			setResult(Activity.RESULT_OK, resultValue);
        			finish();
        		}
        	});        	
        }
   
        Button trraButton = (Button)findViewById(R.id.trra_cr_button);	    
        if (this.isAttachmentsFolder == true){
        	trraButton.setEnabled(false);
        }else{        
        	trraButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent resultValue = new Intent(); 	   
        			resultValue.putExtra("type", "trra");
        			setResult(Activity.RESULT_OK, resultValue);
        			finish();
        		}
        	});        	
        }
        
        Button trpdraButton = (Button)findViewById(R.id.trpdra_cr_button);	    
        if (this.isAttachmentsFolder == true){
        	trpdraButton.setEnabled(false);
        }else{        
        	trpdraButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent resultValue = new Intent(); 	   
        			resultValue.putExtra("type", "trpdra");
        			setResult(Activity.RESULT_OK, resultValue);
        			finish();
        		}
        	});        	
        }
              
        Button scnsButton = (Button)findViewById(R.id.scns_cr_button);	    
        if (this.isAttachmentsFolder == true){
        	scnsButton.setEnabled(false);
        }else{        
        	scnsButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent resultValue = new Intent(); 	   
        			resultValue.putExtra("type", "sc_ns");
        			setResult(Activity.RESULT_OK, resultValue);
        			finish();
        		}
        	});        	
        }
        
        Button scewButton = (Button)findViewById(R.id.scew_cr_button);	    
        if (this.isAttachmentsFolder == true){
        	scewButton.setEnabled(false);
        }else{        
        	scewButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent resultValue = new Intent(); 	   
        			resultValue.putExtra("type", "sc_ew");
        			setResult(Activity.RESULT_OK, resultValue);
        			finish();
        		}
        	});        	
        }
        
        Button vhButton = (Button)findViewById(R.id.vh_cr_button);	    
        if (this.isAttachmentsFolder == true){
        	vhButton.setEnabled(false);
        }else{        
        	vhButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Intent resultValue = new Intent(); 	   
        			resultValue.putExtra("type", "vh");
        			setResult(Activity.RESULT_OK, resultValue);
        			finish();
        		}
        	});        	
        }
        
        // Not disabled in the attachments folder, so a note can be created there.
        Button noteButton = (Button)findViewById(R.id.note_cr_button);	        
       	noteButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent resultValue = new Intent(); 	   
    			resultValue.putExtra("type", "note");
    			setResult(Activity.RESULT_OK, resultValue);
    			finish();
    		}
    	});        	
        
        // The media buttons stay enabled in every folder, because captures are stored here rather
        // than returned.
        Button photoButton = (Button)findViewById(R.id.photo_cr_button);	   
       	photoButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			
                takeMedia(MediaStore.ACTION_IMAGE_CAPTURE,LOCAL_PHOTO_ACTIVITY);
    		}
    	});    	
   	
        Button videoButton = (Button)findViewById(R.id.video_cr_button);	        
       	videoButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			
                takeMedia(MediaStore.ACTION_VIDEO_CAPTURE,LOCAL_VIDEO_ACTIVITY);
    		}
    	});    	

        Button soundButton = (Button)findViewById(R.id.mic_cr_button);	        
       	soundButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {    			
                takeMedia(MediaStore.Audio.Media.RECORD_SOUND_ACTION,LOCAL_SOUND_ACTIVITY);
    		}
    	});    	
	}	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // A cancelled capture or a missing result intent closes the whole picker, not just the
        // capture. A camera that stored the photo where it was asked may hand back no intent.
        if ((resultCode == RESULT_OK) && (intent!=null || requestCode == LOCAL_PHOTO_ACTIVITY)){
      		  Uri currFileURI;
      		  String fileType = "";  		  
      	
      		  // An unknown request code returns without storing anything and without closing the
      		  // picker.
      		  switch (requestCode){
      		  	case LOCAL_FILE_ACTIVITY:
      	            fileType = "document";
      	            break;
        		  case LOCAL_PHOTO_ACTIVITY:
        	            fileType = "photo";
  	                  break;
      		  	case LOCAL_VIDEO_ACTIVITY:
      	            fileType = "video";
      	            break;
      		  	case LOCAL_SOUND_ACTIVITY:
      	            fileType = "music";
      	            break;      	            
      	        default:
      	        	return;
      		  }	      		  
      		  // For example, a photo taken with EXTRA_OUTPUT set may come back with a null intent,
      		  // so currFileURI starts as null and then takes mPhotoUri; a video normally comes
      		  // back with its Uri in getData.
      		  currFileURI = (intent != null) ? intent.getData() : null;
      		  if (currFileURI == null && requestCode == LOCAL_PHOTO_ACTIVITY) {
      			  currFileURI = mPhotoUri;
      		  }
      	
      		  // With no Uri, nothing is stored and the picker stays open.
      		  if (currFileURI != null) {			    	    	   
      			  // The path comes from StringUtils, and only its last segment is used as the
      			  // title; for a path ending in IMG_1.jpg, the title is IMG_1.jpg and the full
      			  // path is stored alongside it.
      			  String filePath = StringUtils.getUriFilePath(this,currFileURI);
      			  File selectedFile = new File (filePath);	
      			  // The new row goes into mFolderId with the file type derived above; the
      			  // remaining arguments are fixed values.
      			  mDbHelper.createProject(selectedFile.getName(), filePath, fileType, false, mFolderId, null, 0L, 0, 0);
      		  }
        }else{
        	// This also closes the picker after a capture with RESULT_OK but a null intent, which
        	// can happen for video or sound.
        	finish();
        }
    }
    
    /**
     * The device check uses FEATURE_CAMERA for all three actions, sound recording included, and
     * nothing happens at all when the feature is absent.
     */
    public void takeMedia(String action,int actvityId) {  
    	PackageManager pm =  getPackageManager();
    	if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {        	
            Intent takeMediaIntent = new Intent(action);    
            // Without a place to store it, the camera hands back only a thumbnail and no Uri.
            if (actvityId == LOCAL_PHOTO_ACTIVITY) {
            	// Inserting empty ContentValues makes a new media-store row and returns its Uri;
            	// the field keeps it so onActivityResult can fall back to it.
            	mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            	takeMediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            }
            // The request code is the activity id passed in, which is how onActivityResult picks
            // the file type.
            startActivityForResult(takeMediaIntent, actvityId);
        }        
    }	             
	
    public void onDestroy(){
        if (mDbHelper != null){
            mDbHelper.close();
        }
        super.onDestroy();
    }		
}
