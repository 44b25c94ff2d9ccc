package com.calrirex.files;

import android.content.Context;
import android.os.Environment;

import com.calrirex.main.R;
import com.calrirex.util.ErrorHandler;
import com.calrirex.util.StringUtils;
import com.calrirex.util.CalriRexSharedPreferences;

import java.io.File;

/**
 * Base class for app files on external storage. The default root is "CalriRex" with
 * "sharedarchives" and "localfiles" inside it. A user-chosen root from the "export_folder_path"
 * preference gets the same subfolders. Folder references are static and shared by all instances.
 */
public class ExternalFile {
	
	protected Context mContext;
	
	private boolean isReady = false;
	
	// Paths
	private String mCurrentPath;
		
	// SDcard availability/writable methods/members/constants
	private static boolean mExternalStorageAvailable;
	private static boolean mExternalStorageWriteable;
	private static File root = null;
	public static final String TRAFFIC_SHARE_ARCHIVES_FOLDER = "sharedarchives";
	private static File shareArchiveFolder = null;
	public static final String TRAFFIC_LOCALFILES_FOLDER = "localfiles";
	private static File localfiles = null;
	private static File mUserSetRoot = null;
	private static File mUserSetShareFolder = null;
	private static File mUserSetLocalFiles = null;
	
	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";
	
	// constructor
	public ExternalFile(Context context) {
		// With a null context nothing is initialised and isReady stays false.
		if (context != null) {
			mContext = context;
        	updateExternalStorageState();
            if (mExternalStorageAvailable && mExternalStorageWriteable) {
            	initDefaultFolders();
            	initUserSetFolders(mContext);
            	isReady = true;
	   		 } else {
	   			 isReady = false;
	   		 }
		}
	}
	
	/**
	 * A user-set root that exists takes priority. Otherwise the default root is returned, which is
	 * null when storage is not writable.
	 */
	public static File getCurrentRoot(Context appContext) {
		initUserSetFolders(appContext);
		File result = mUserSetRoot;
		if (result == null) {
			result = getRoot();
		}
		return result;
	}
	
	public static File getCurrentShareArchive(Context appContext) {
		initUserSetFolders(appContext);
		File result = mUserSetShareFolder;
		if (result == null) {
			result = getShareArchiveFolder();
		}
		return result;
	}
	
	public static File getCurrentLocalFiles(Context appContext) {
		initUserSetFolders(appContext);
		File result = mUserSetLocalFiles;
		if (result == null) {
			result = getLocalfiles();
		}
		return result;
	}
	
	/**
	 * Read again on every call. A user root that no longer exists clears all three user-set
	 * folders. A subfolder that cannot be created becomes null on its own, and the getCurrent
	 * methods then use the default folder instead.
	 */
	public static void initUserSetFolders(Context appContext) {
		String mRootString = CalriRexSharedPreferences.getPrefString(appContext, "export_folder_path", null);
		mUserSetRoot = (mRootString != null) ? new File(mRootString) : null;
		if (mUserSetRoot != null && !mUserSetRoot.exists()) mUserSetRoot = null;
		if (mUserSetRoot == null) {
			mUserSetShareFolder = null;
			mUserSetLocalFiles = null;
		} else {
			// Create the subfolders inside the user-set root if they are missing
			mUserSetShareFolder = new File(mUserSetRoot, TRAFFIC_SHARE_ARCHIVES_FOLDER);
			if (mUserSetShareFolder != null && !mUserSetShareFolder.exists()) {
				try {
					// mkdir is enough here because the root was just checked to exist.
					if (mUserSetShareFolder.mkdir() == false) mUserSetShareFolder = null;
				} catch (Exception e) {
					mUserSetShareFolder = null;
				}
			}
			mUserSetLocalFiles = new File(mUserSetRoot, TRAFFIC_LOCALFILES_FOLDER);
			if (mUserSetLocalFiles != null && !mUserSetLocalFiles.exists()) {
				try {
					if (mUserSetLocalFiles.mkdir() == false) mUserSetLocalFiles = null;
				} catch (Exception e) {
					mUserSetLocalFiles = null;
				}
			}
		}
	}
	
	public void initDefaultFolders() {
		// Get all folders in advance of being used elsewhere
		getRoot();
		getShareArchiveFolder();
		getLocalfiles();
	}
	
	/**
	 * Builds the default root lazily and creates it with mkdirs. On failure it records an error
	 * and resets to null, so the next call tries again. When storage is not mounted writable, the
	 * cached value is returned as is, possibly null.
	 */
	public static File getRoot() {
		updateExternalStorageState();
		if (mExternalStorageAvailable && mExternalStorageWriteable) { 
			if (root == null)
				root = new File(Environment.getExternalStorageDirectory(), "CalriRex");
	
			if (!root.exists()) {
				if (!root.mkdirs()) {
					ErrorHandler.addError(R.string.issuecreatingroot);
					root = null;
				}
			}
		}
		return root;
	}
	
	/** Return the shared ShareArchive folder. */
	private static File getShareArchiveFolder() {
		// Once built the folder is cached. A null root returns null without caching anything.
		updateExternalStorageState();
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			if (shareArchiveFolder == null) {
				File tempRoot = getRoot();
				if (tempRoot == null) return null;
				shareArchiveFolder = new File(tempRoot.getAbsolutePath(), TRAFFIC_SHARE_ARCHIVES_FOLDER);
			}

			if (!shareArchiveFolder.exists()) {
				if (!shareArchiveFolder.mkdirs()) {
					ErrorHandler.addError(R.string.issuecreatingroot);
					shareArchiveFolder = null;
				}
			}
		}
		return shareArchiveFolder;
	}

	/** Return the shared LocalFiles folder. */
	private static File getLocalfiles() {
		updateExternalStorageState();
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			File tempRoot = getRoot();
			if (tempRoot == null) return null;
			if (localfiles == null)
				localfiles = new File(tempRoot.getAbsolutePath(), TRAFFIC_LOCALFILES_FOLDER);
	
			if (!localfiles.exists()) {
				if (!localfiles.mkdirs()) {
					ErrorHandler.addError(R.string.issuecreatingroot);
					localfiles = null;
				}
			}
		}
		return localfiles;
	}
	
	public boolean isReady() {
		return isReady;
	}

	// Refresh the availability/writability flags from the current storage state
	private static void updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	}
	
	public static Boolean isSDCardReadyForReading(Context mContext) {
		return isSDCardReady(mContext, true);
	}
	
	public static Boolean isSDCardReadyForWriting(Context mContext) {
		return isSDCardReady(mContext, false);
	}
	
	/*
	 * Function accepts a Context, basic file name string, and basic file extension (don't include .)
	 * and return a File object with that particular extension.
	 */
	protected File createBackupFile(Context context, String name, String fileExtension) {
		return createBackupFile(context, ExternalFile.getRoot(), name, fileExtension);
	}
	
	/*
	 * Function accepts a Context, basic file name string, and basic file extension (don't include .)
	 * and return a File object with that particular extension.
	 */
	protected File createBackupFile(Context context, File locDir, String name, String fileExtension) {
		// Returns null when storage cannot be written. Only a path is built here; no file is
		// created.
		Boolean hasAccess = isSDCardReadyForWriting(context);
		if (hasAccess == false) return null;
		
		String localFileName = StringUtils.getCleanDatedFilesName(name) + "." + fileExtension;
		return new File(locDir, localFileName);
	}
	
	/**
	 * readOnly true means the caller needs only read access, so a read-only mount counts as ready.
	 * Each failing state records an error through ErrorHandler. A state not listed leaves the
	 * result true.
	 */
	private static Boolean isSDCardReady(Context mContext, boolean readOnly) {
		Boolean auxSDCardAccess = true;
		String auxSDCardStatus = Environment.getExternalStorageState();
	    if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED)) {
	    	// SD Card Ready
	    	auxSDCardAccess = true;
	    } else if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
	    	// SD Card readonly
	    	ErrorHandler.addError(R.string.readonly);
	    	auxSDCardAccess = readOnly;					
	    } else if (auxSDCardStatus.equals(Environment.MEDIA_NOFS)) {
	        // SD Card error
	    	ErrorHandler.addError(R.string.filesystemerror);
	    	auxSDCardAccess = false;
	    } else if (auxSDCardStatus.equals(Environment.MEDIA_REMOVED)) {
	            // SD card not present
	    	ErrorHandler.addError(R.string.sdnotpresenterror);
	    	auxSDCardAccess = false;
	    } else if (auxSDCardStatus.equals(Environment.MEDIA_SHARED)) {
	            // SD card connected by USB to another computer
	    	ErrorHandler.addError(R.string.sharederror);
	    	auxSDCardAccess = false;
	    } else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTABLE)) {
	            // Corrupt SD
	    	ErrorHandler.addError(R.string.corrupterror);
	    	auxSDCardAccess = false;
	    } else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTED)) {
	            // Not in SD card reader?
	    	ErrorHandler.addError(R.string.notmountederror);
	    	auxSDCardAccess = false;
	    }
	    return auxSDCardAccess;
	}
	
    public String getmCurrentPath() {
		return mCurrentPath;
	}

	public void setmCurrentPath(String mCurrentPath) {
		this.mCurrentPath = mCurrentPath;
	}

}
