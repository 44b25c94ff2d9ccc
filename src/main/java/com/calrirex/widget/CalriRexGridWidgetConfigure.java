package com.calrirex.widget;

/**
 * Configures a new grid widget, as CalriRexWidgetConfigure does for the list widget.
 */
public class CalriRexGridWidgetConfigure extends CalriRexWidgetConfigure {

	@Override
	protected int getLayout() {
		return WidgetUtil.GRID_LAYOUT;
	}
}
