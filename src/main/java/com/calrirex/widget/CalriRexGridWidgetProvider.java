/*
 * Grid variant of the widget provider, supplying its own preferences file name, its own action
 * strings for update and move-down, and a layout that defaults to the grid.
 */
package com.calrirex.widget;

public class CalriRexGridWidgetProvider extends CalriRexWidgetProvider {
	
	public static String MY_WIDGET_UPDATE = "MY_OWN_GRID_WIDGET_UPDATE";
	public static String MY_WIDGET_MOVE_DOWN = "MY_OWN_GRID_WIDGET_MOVE_DOWN";
	
	/**
	 * Starts as the grid layout. setWidgetLayout can replace it for this instance.
	 */
	protected int widgetLayout = WidgetUtil.GRID_LAYOUT;
	
	@Override
	protected String getPrefsName() {
		// Kept separate from the app's main preferences file.
		return "com.calrirex.widget.CalriRexGridWidgetConfigure";
	}
	
	@Override
	public int getWidgetLayout() {
		return widgetLayout;
	}
	
	@Override
	public void setWidgetLayout(int layout) {
		widgetLayout = layout;
	}
	
	@Override
	public String getWidgetUpdateValue() {
		return MY_WIDGET_UPDATE;
	}
	
	@Override
	public String getWidgetMoveDownValue() {
		return MY_WIDGET_MOVE_DOWN;
	}
	
}
