package com.calrirex.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.calrirex.main.FolderSelector;

/**
 * Configures a new list widget: the user picks its folder in FolderSelector, then the widget is
 * drawn and the widget host gets RESULT_OK with the widget id.
 */
public class CalriRexWidgetConfigure extends Activity {

	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Backing out of the folder choice leaves the widget unplaced.
		setResult(RESULT_CANCELED);
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		Intent i = new Intent(this, FolderSelector.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		i.putExtra(FolderSelector.PREFS_NAME_VAL, getPrefsName());
		startActivityForResult(i, FolderSelector.ACTIVITY_SELECTOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			WidgetUtil.forceUpdateWidget(this, mAppWidgetId, this, getLayout(), getPrefsName(), false);
		}
		finish();
	}

	protected int getLayout() {
		return WidgetUtil.LIST_LAYOUT;
	}

	/**
	 * The providers' getPrefsName names the configuring class, so its name is the file.
	 */
	protected String getPrefsName() {
		return getClass().getName();
	}
}
