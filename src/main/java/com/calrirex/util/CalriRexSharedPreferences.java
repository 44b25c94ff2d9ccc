/*
 * Reads string values from the app's private preferences file, named by PREFS_NAME, with a
 * caller-supplied default for keys that are missing.
 */
package com.calrirex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A abstract base class that contains Shared Preferences manipulation methods
 */
public abstract class CalriRexSharedPreferences {
	
	public static final String PREFS_NAME = "com.calrirex.main.CalriRexPrefs";

	public static final String EXPORT_FOLDER_PATH = "export_folder_path";
	
	public static String getPrefString(Context ctx, String key, String defaultValue) {
		 
		// Each call opens the same named file, so values written under PREFS_NAME anywhere in the
		// app are visible here.
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		 
		String value = settings.getString(key, defaultValue);
		
		return value;
	}
	
}
