/*
 * Loads tr_pd_ra, or tr_pd_ra_90 when the screen is turned 90 or 270 degrees, and registers the
 * intersection, pedestrian and roundabout buttons, with a grid size of 8 and neither side fixed.
 */
package com.calrirex.type;

import android.app.Activity;
import android.view.Surface;
import android.widget.Button;

import com.calrirex.main.R;

import java.util.Hashtable;

public class TrafficPedestrianRoundAboutIntersection extends CalriRexType{

	
	@Override
	public void setContentView(Activity host) {
		
		// Landscape rotations (90 and 270 degrees) load the rotated layout.
		int rotation = getRotation(host.getApplicationContext());
		
		//rotated layout for 90 or 270 degrees
		if(rotation == Surface.ROTATION_90||
			rotation == Surface.ROTATION_270)
			host.setContentView(R.layout.tr_pd_ra_90);
		else
			host.setContentView(R.layout.tr_pd_ra);
	}

	@Override
	public Hashtable<String, Button> getDataEntryButtons(Activity host) {
		
		// The three groups add 12, 8 and 4 keys, giving twenty-four entries with no keys shared
		// between groups.
		Hashtable<String, Button> entryButtons = new Hashtable<String, Button>();
		addIntersectionButtons(host, entryButtons);
		addPedestrianButtons(host, entryButtons);
		addRoundAboutButtons(host, entryButtons);
		return entryButtons;
	}

	@Override
	public int getGridSize() {
		return 8;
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
