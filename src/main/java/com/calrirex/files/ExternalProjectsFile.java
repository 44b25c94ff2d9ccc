/*
 * Writes project data to external storage and reads it back. A ProjectsSaverBox is serialized to
 * XML, or ready-made text is written as HTML, into a dated file in the default app root that
 * createBackupFile names. A box is rebuilt from the most recently modified XML file whose name
 * ends with a given core name. Simple XML's Persister does both conversions, and Toasts report
 * progress. Failures are reported by Toast and return null rather than throwing.
 */
package com.calrirex.files;

import android.content.Context;
import android.widget.Toast;

import com.calrirex.data.ProjectsSaverBox;
import com.calrirex.main.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ExternalProjectsFile extends ExternalFile {

	public ExternalProjectsFile(Context context) {
		super(context);
		
	}
	
	public File generateProjectsOnSD(Context context,
    		 						   String sFileName, 
    		 						   ProjectsSaverBox projectsBox) {
		try {
			Toast.makeText(context, context.getString(R.string.savingfile), Toast.LENGTH_SHORT).show();
			// createBackupFile returns null when storage is not writable; the file is only named
			// here and is created by the write that follows.
			File file = createBackupFile(context, sFileName, "xml");
            if (file == null) return null;
			Serializer serializer = new Persister();
			serializer.write(projectsBox, file);
			Toast.makeText(context, context.getString(R.string.filesaved), Toast.LENGTH_SHORT).show();
			return file;
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return null;
   }
	
	public File generateProjectsOnSD(Context context,
    		 						   String sFileName, 
    		 						   String text) {
		try {
			Toast.makeText(context, context.getString(R.string.savingfile), Toast.LENGTH_SHORT).show();
			File file = createBackupFile(context, sFileName, "html");
            if (file == null) return null;
			BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file));
			// The inner finally closes the writer even when write fails, and the exception still
			// reaches the outer catch for the Toast.
			try {
				buffWriter.write(text);
			} finally {
				buffWriter.close();
			}
			Toast.makeText(context, context.getString(R.string.filesaved), Toast.LENGTH_SHORT).show();
			return file;
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return null;
   }
	
	// This function will find the backup on the SD card (if it exists)
	// and return a copy as a ProjectsSaverBox
	public ProjectsSaverBox generateProjectsFromSD(Context context, String core) {
		ProjectsSaverBox projectsSaverBox = null;
		
		// Find file
		File projectsBackup = findBackupFile(context, core);
		
		// A missing backup only shows a Toast and returns null; the overload taking a File is used
		// only once a match is found.
		if (projectsBackup == null) {		
			Toast.makeText(context, context.getString(R.string.backupnotfound), Toast.LENGTH_LONG).show();
		} else {
			// Found file, let's load it
			projectsSaverBox = generateProjectsFromSD(context, projectsBackup);				
		}
		
		return projectsSaverBox;
	}
	
	public ProjectsSaverBox generateProjectsFromSD(Context context, File projectsBackup) {
		Serializer serializer = new Persister();
		ProjectsSaverBox result = null;
		try {
			result = serializer.read(ProjectsSaverBox.class,
					projectsBackup);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.errorreadingbackupfile), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Accepts only files whose names end with the core name followed by ".xml"
	 */
	class BackupFileFilter implements FileFilter {
		
		long mostRecent = 0;
		String coreName = "";
		
		public BackupFileFilter(String name) {
			super();
			coreName = name;
		}
		
	    // accept determines whether or not to
	    // accept the specified abstract pathname.
	    public boolean accept(File pathname) {
	 
	        String fileName = pathname.getName();
	        // Matching is a plain suffix check, so core name "projects" accepts both
	        // "projects.xml" and "oldprojects.xml".
	        if (fileName.endsWith(coreName + ".xml")) {
	        	return true;
	        } else {
	        	return false;
	        }
	    }
 
	}
	
	/*
	 * Returns the most recently modified file in the root folder whose name
	 * ends with the given core name followed by ".xml", or null if there is none.
	 */
	private File findBackupFile(Context context, String name) {		
		File mostRecentFile = null;
		
		Boolean sdCardReady = isSDCardReadyForReading(context);

        // Only the default root is searched, not the user-set folder; getRoot() may create the
        // root, and a null root skips the search.
        if (sdCardReady && getRoot() != null && getRoot().exists()) {
        	File[] filterFiles = getRoot().listFiles(new BackupFileFilter(name));
        	if (filterFiles != null && filterFiles.length != 0) {
	        	long mostRecent = 0;
	        	for (int i = 0; i < filterFiles.length; i++) {
	        		// The strict comparison keeps the first file on a tie in lastModified, and a
	        		// file reporting 0 is never picked.
	        		if (filterFiles[i].lastModified() > mostRecent) {
	        			mostRecent = filterFiles[i].lastModified();
	        			mostRecentFile = filterFiles[i];
	        		}
	        	}
        	} 
        }
        return mostRecentFile;        
	}
	
}
