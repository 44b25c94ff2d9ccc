/*
 * Loads the tr layout, or tr_90 when the screen is turned 90 or 270 degrees, and registers the
 * twelve shared intersection buttons, with a grid size of 5 and neither side fixed.
 */
package com.calrirex.type;

import android.app.Activity;
import android.view.Surface;
import android.widget.Button;

import com.calrirex.main.R;

import java.util.Hashtable;

public class TrafficIntersection extends CalriRexType{


	@Override
	public void setContentView(Activity host) {
		
		int rotation = getRotation(host.getApplicationContext());
		
		//rotated layout for 90 or 270 degrees
		if(rotation == Surface.ROTATION_90||
			rotation == Surface.ROTATION_270)
			host.setContentView(R.layout.tr_90);
		else
			host.setContentView(R.layout.tr);
	}

	@Override
	public Hashtable<String, Button> getDataEntryButtons(Activity host) {
		
		Hashtable<String, Button> entryButtons = new Hashtable<String, Button>();
		// Only the intersection group is added, giving twelve entries; the lookups depend on
		// setContentView having run first.
		addIntersectionButtons(host, entryButtons);
		return entryButtons;
	}

	@Override
	public int getGridSize() {
		return 5;
	}

	@Override
	public boolean getFix2Width() {
		return false;
	}

	@Override
	public boolean getFix2Height() {
		return false;
	}
	
}
