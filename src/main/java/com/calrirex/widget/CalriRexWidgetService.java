/*
 * Creates a new views factory for each widget request, passing the request intent so the factory
 * reads its folder, layout and offset.
 */
package com.calrirex.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CalriRexWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		
		return new CalriRexViewsFactory(this.getApplicationContext(), intent);
	}

}
