/*
 * Collects error string resource ids in one static list shared by all callers, and can show each
 * one as a long toast.
 */
package com.calrirex.util;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class ErrorHandler {

	/**
	 * Stays null until the first addError call, so getErrors returns null before that point and an
	 * empty list after reset.
	 */
	private static ArrayList<Integer> errorsResIds;

	public static void addError(int errorResId) {
		if (errorsResIds == null) {
			errorsResIds = new ArrayList<Integer>();
		}
		errorsResIds.add(errorResId);
	}
	
	public static void reset() {
		if (errorsResIds != null)
			errorsResIds.clear();
	}
	
	public static ArrayList<Integer> getErrors() {
		return errorsResIds;
	}
	
	public static void displayErrorsToast(Context ctx) {
		if (errorsResIds != null && errorsResIds.size() > 0) {
			Iterator<Integer> ite = errorsResIds.iterator();
			while (ite.hasNext()) {
				// Shows one toast per error in the order the errors were added. The list is not
				// cleared afterwards, so reset must be called to stop repeats.
				Toast.makeText(ctx, ctx.getString(ite.next()), Toast.LENGTH_LONG).show();
			}
		}
	}
}
