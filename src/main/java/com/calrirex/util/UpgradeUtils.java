/*
 * Keeps the install's version code and end-user licence answer in the app's private preferences.
 * isUpgraded compares the version code of the installed package with the stored one and records
 * the new code, so it returns true once after each install or version change.
 */
package com.calrirex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class UpgradeUtils {
	
	/**
	 * Has the same value as CalriRexSharedPreferences.PREFS_NAME, so both classes read and write
	 * one shared file.
	 */
	private static final String PREFS_NAME = "com.calrirex.main.CalriRexPrefs";
	private static final String VERSION_CODE = "versionCode";
	
	private static final String EULA_STATUS = "eulaStatus";
	
	public static boolean isUpgraded(Activity activity) {
		
		boolean flag = false;
		PackageInfo pinfo = null;
		try {
			// If this package lookup fails, pinfo stays null and isUpgraded returns false without
			// storing anything.
			pinfo = activity.getPackageManager().getPackageInfo("com.calrirex.main", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pinfo != null) {
			int versionNumber = pinfo.versionCode;
			int storedVersionCode = getAppVersionCode(activity.getApplicationContext());
			// A stored 0 means no version code was saved yet. For example, a stored 5 with 6
			// installed saves 6 and returns true, and the next call returns false.
			if (storedVersionCode == 0 || storedVersionCode != versionNumber) {
				saveAppVersionCode(activity.getApplicationContext(), versionNumber);
				flag = true;
			}		
		}
		
		return flag;
	}
	
	private static void saveAppVersionCode(Context ctx, int appVersionCode) {
		
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(VERSION_CODE, appVersionCode);
		editor.commit();
	}

	private static int getAppVersionCode(Context ctx) {
		 
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		 
		int value = settings.getInt(VERSION_CODE, 0);
		
		return value;
	}
	
	public static void saveEulaAcceptStatus(Context ctx) {
		
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(EULA_STATUS, 1);
		editor.commit();
	}
	
	public static void saveEulaDeclineStatus(Context ctx) {
		
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(EULA_STATUS, 0);
		editor.commit();
	}
	
	/**
	 * Returns 1 only after an accept is saved. A null context, a decline and no saved answer all
	 * give 0.
	 */
	public static int getEulaAcceptStatus(Context ctx) {
		
		return ctx != null ? ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(EULA_STATUS, 0) : 0;
	}
}
