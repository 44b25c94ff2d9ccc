/*
 * Writes the contents of a ProjectsSaverBox back into the database below a chosen folder,
 * recreating folders, projects, their attachments and data points. restoreFolders and
 * restoreProjects call each other recursively, and each new row's id becomes the parent for its
 * children. createProject results steer the merge: -1 skips an item and -2 marks a duplicate
 * title. A duplicate folder merges into the existing folder, and a duplicate project is skipped.
 * Toasts report merged folders and skipped projects.
 */
package com.calrirex.service;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.calrirex.data.DataPoint;
import com.calrirex.data.Folder;
import com.calrirex.data.Project;
import com.calrirex.data.ProjectsSaverBox;
import com.calrirex.main.R;
import com.calrirex.main.TrafficDbAdapter;

import java.util.List;

public class ImportService {
	
	private Context mCtx;
	private TrafficDbAdapter mDbHelper;
	
	public ImportService(Activity h,TrafficDbAdapter mDb){
		if (h!=null){
			mCtx=h.getApplicationContext();
		}
		mDbHelper=mDb;
	}
	
	public void restoreFromBox(ProjectsSaverBox psbox, long restoreFolderId){
		boolean duplicateFolderFound=false;
		// Restoring into the recent/system folder is refused outright. Folders are restored before
		// top-level projects.
		if (mDbHelper.isMostRecentFolder(restoreFolderId)){
			return;
		}
		if (psbox == null) {
			return;
		}
		duplicateFolderFound=restoreFolders(restoreFolderId, psbox.getFolders());
		if (duplicateFolderFound){
			 Toast.makeText(mCtx, 
					                mCtx.getString(R.string.duplicatefoldermerge), 
 					                Toast.LENGTH_LONG).show();
		}
		restoreProjects(restoreFolderId, psbox.getProjects());		
	}

	private  boolean restoreFolders(long targetFolderId, List<Folder> folders){
		boolean duplicateFolderFound=false;
		boolean duplicateProjectFound=false;

		long insertedFolderId;
		 if (folders==null || folders.size()==0){
			 return duplicateFolderFound;
		 }
		 
	   
		for(int i=0;i<folders.size();i++) {	   		
			insertedFolderId= mDbHelper.createProject(
					folders.get(i).getTitle(mCtx), 
					folders.get(i).getBody(), 
					folders.get(i).getType(), 
					true, 
					targetFolderId, 
					folders.get(i).getCreateDate(), 
					0, 
					folders.get(i).getRank(),
					0
					);
			
			if (insertedFolderId==-1){
				continue;
			}
			//duplicate folder: merge into the existing one
			if (insertedFolderId==-2){
				// The existing folder is looked up by title under the same parent. Its id replaces
				// the -2, so the imported children merge into it.
				Cursor localCursor = mDbHelper.fetchTitle(targetFolderId, folders.get(i).getTitle(mCtx));
				insertedFolderId=localCursor.getLong(localCursor.getColumnIndexOrThrow("_id"));
				localCursor.close();
				
				duplicateFolderFound=true;
			}
			
			// A duplicate found at any depth is passed up to the caller's flag.
			if (restoreFolders(insertedFolderId, folders.get(i).getFolders())){
				duplicateFolderFound=true;
			}
			

			// Kept over the passes, so a skipped project in any of these folders is reported.
			duplicateProjectFound=restoreProjects(insertedFolderId, folders.get(i).getProjects()) || duplicateProjectFound;
		}		
		 // Each restoreFolders call that met a skipped project among its own folders raises its
		 // own toast, so nested levels can each show one.
		 if (duplicateProjectFound){
			 Toast.makeText(mCtx, mCtx.getString(R.string.duplicateprojectskipped), 
					              Toast.LENGTH_LONG).show();
		}	
		return duplicateFolderFound;
	}
	
	private boolean restoreProjects(long targetFolderId, List<Project> projects){
		boolean duplicateProjectFound=false;
		boolean duplicateTitleFound=false;
		long insertedProjectId;
		if (projects==null || projects.size()==0){
			return duplicateProjectFound;
		}

		for(int i=0;i<projects.size();i++) {

			// Projects keep their start date and duration, which the folder path passes as 0.
			insertedProjectId= mDbHelper.createProject(
					projects.get(i).getTitle(), 
					projects.get(i).getDescription(), 
					projects.get(i).getType(), 
					false, 
					targetFolderId, 
					projects.get(i).getCreateDate(), 
					projects.get(i).getStartDate(), 
					projects.get(i).getRank(),
					projects.get(i).getDuration()
					);
			
			
			// A -2 marks a duplicate title for the caller. A project that was not inserted is
			// skipped with its attachments and data.
			if (insertedProjectId==-2){
				duplicateTitleFound=true;
			}
			if (insertedProjectId<0){
				continue;
			}
			// Attachments are restored below the new project's id, and their duplicate results are
			// not reported upward.
			Folder attachedFolder=projects.get(i).getAttachmentsFolder();
			if (attachedFolder!=null){
				if ((attachedFolder.getFolders()!=null)&&(attachedFolder.getFolders().size()>0)){
					restoreFolders(insertedProjectId, attachedFolder.getFolders());
				}
				if ((attachedFolder.getProjects()!=null)&&(attachedFolder.getProjects().size()>0)){
					restoreProjects(insertedProjectId, attachedFolder.getProjects());
				}
			}
			
			 restoreProjectData(insertedProjectId, projects.get(i).getDataPoints() );
		}
		if (duplicateTitleFound ){
			duplicateProjectFound=true;
		}
		
		return duplicateProjectFound;
	}

	/**
	 * Stops at the first failing insert and returns false, while data points already written stay.
	 * An empty or null list also returns false.
	 */
	private boolean restoreProjectData(long childProjectId, List<DataPoint> datapoints){
		boolean dataRestored=true;
		if (datapoints==null || datapoints.size()==0){
			return false;
		}
		try {
			for(int j=0;j<datapoints.size();j++) {
				mDbHelper.createDataItem(
						childProjectId,
						datapoints.get(j).getClickedButton(),
						datapoints.get(j).getCreateDate());
			}
		} catch (Exception e){
			dataRestored=false;
		}
		return dataRestored;
	}
}
