/*
 * Supplies the vehicle type's screen layout and data-entry wiring. setContentView picks a
 * landscape or portrait layout from the current rotation and must run before getDataEntryButtons,
 * which looks up thirteen class buttons and title labels in that inflated layout. The remaining
 * overrides return fixed settings: a corner weight of 0.25, a grid size of 6, and neither width
 * nor height fixed.
 */
package com.calrirex.type;

import android.app.Activity;
import android.view.Surface;
import android.widget.Button;
import android.widget.TextView;

import com.calrirex.main.R;

import java.util.Hashtable;

public class VehicleClass extends CalriRexType {
	
	@Override
	public double getCornerWeight() {
		// A fixed value that does not depend on the activity or the layout.
		return 0.25;
	}

	@Override
	public void setContentView(Activity activity) {
		int rotation = this.getRotation(activity.getApplicationContext());
		// Rotations 90 and 270 use the vh_90 layout, and rotations 0 and 180 use vh.
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			activity.setContentView(R.layout.vh_90);
		} else {
			activity.setContentView(R.layout.vh);
		}		
	}

	@Override
	public Hashtable<String, Button> getDataEntryButtons(Activity activity) {
		// Hashtable.put throws NullPointerException on a null value, so every cl*_button id must
		// exist in the layout that is currently set.
		Hashtable<String, Button> entryButtons = new Hashtable<String, Button>();
		entryButtons.put("cl_1", (Button)activity.findViewById(R.id.cl1_button));
		entryButtons.put("cl_2", (Button)activity.findViewById(R.id.cl2_button));
		entryButtons.put("cl_3", (Button)activity.findViewById(R.id.cl3_button));
		entryButtons.put("cl_4", (Button)activity.findViewById(R.id.cl4_button));
		entryButtons.put("cl_5", (Button)activity.findViewById(R.id.cl5_button));
		entryButtons.put("cl_6", (Button)activity.findViewById(R.id.cl6_button));
		entryButtons.put("cl_7", (Button)activity.findViewById(R.id.cl7_button));
		entryButtons.put("cl_8", (Button)activity.findViewById(R.id.cl8_button));
		entryButtons.put("cl_9", (Button)activity.findViewById(R.id.cl9_button));
		entryButtons.put("cl_10", (Button)activity.findViewById(R.id.cl10_button));
		entryButtons.put("cl_11", (Button)activity.findViewById(R.id.cl11_button));
		entryButtons.put("cl_12", (Button)activity.findViewById(R.id.cl12_button));
		entryButtons.put("cl_13", (Button)activity.findViewById(R.id.cl13_button));
		
		((TextView)activity.findViewById(R.id.cl1_title)).setText(activity.getString(R.string.buttonclass)+" "+1);
		((TextView)activity.findViewById(R.id.cl2_title)).setText(activity.getString(R.string.buttonclass)+" "+2);
		((TextView)activity.findViewById(R.id.cl3_title)).setText(activity.getString(R.string.buttonclass)+" "+3);
		((TextView)activity.findViewById(R.id.cl4_title)).setText(activity.getString(R.string.buttonclass)+" "+4);
		((TextView)activity.findViewById(R.id.cl5_title)).setText(activity.getString(R.string.buttonclass)+" "+5);
		((TextView)activity.findViewById(R.id.cl6_title)).setText(activity.getString(R.string.buttonclass)+" "+6);
		((TextView)activity.findViewById(R.id.cl7_title)).setText(activity.getString(R.string.buttonclass)+" "+7);
		((TextView)activity.findViewById(R.id.cl8_title)).setText(activity.getString(R.string.buttonclass)+" "+8);
		((TextView)activity.findViewById(R.id.cl9_title)).setText(activity.getString(R.string.buttonclass)+" "+9);
		((TextView)activity.findViewById(R.id.cl10_title)).setText(activity.getString(R.string.buttonclass)+" "+10);
		((TextView)activity.findViewById(R.id.cl11_title)).setText(activity.getString(R.string.buttonclass)+" "+11);
		((TextView)activity.findViewById(R.id.cl12_title)).setText(activity.getString(R.string.buttonclass)+" "+12);
		((TextView)activity.findViewById(R.id.cl13_title)).setText(activity.getString(R.string.buttonclass)+" "+13);
		
		// As a side effect, each cl*_title view now reads the buttonclass string, a space and its
		// index, so cl7_title gets that string followed by " 7".
		return entryButtons;
	}	
	
	@Override
	public boolean getFix2Width() {
		return false;
	}
	
	@Override
	public boolean getFix2Height() {
		return false;
	}
	
	@Override
	public int getGridSize() {
		// A constant grid size that does not depend on rotation.
		return 6;
	}
}
