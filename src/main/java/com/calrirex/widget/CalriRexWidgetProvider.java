package com.calrirex.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The list widget. Each update draws the widget's folder through WidgetUtil; the reload and
 * move-down broadcasts redraw it from the first item or one page further.
 */
public class CalriRexWidgetProvider extends AppWidgetProvider {

	public static String MY_WIDGET_UPDATE = "MY_OWN_WIDGET_UPDATE";
	public static String MY_WIDGET_MOVE_DOWN = "MY_OWN_WIDGET_MOVE_DOWN";

	// list layout
	protected int widgetLayout = WidgetUtil.LIST_LAYOUT;

	/**
	 * The preferences file of these widgets, named after their configuring activity.
	 */
	protected String getPrefsName() {
		return "com.calrirex.widget.CalriRexWidgetConfigure";
	}

	public int getWidgetLayout() {
		return widgetLayout;
	}

	public void setWidgetLayout(int layout) {
		widgetLayout = layout;
	}

	public String getWidgetUpdateValue() {
		return MY_WIDGET_UPDATE;
	}

	public String getWidgetMoveDownValue() {
		return MY_WIDGET_MOVE_DOWN;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			WidgetUtil.forceUpdateWidget(context, appWidgetId, null, getWidgetLayout(), getPrefsName(), false);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
				&& (getWidgetUpdateValue().equals(action) || getWidgetMoveDownValue().equals(action))) {
			WidgetUtil.forceUpdateWidget(context, appWidgetId, null, getWidgetLayout(), getPrefsName(),
					getWidgetMoveDownValue().equals(action));
		} else {
			super.onReceive(context, intent);
		}
	}
}
