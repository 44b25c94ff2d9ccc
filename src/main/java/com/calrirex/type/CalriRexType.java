/*
 * Base for the counting screens. Each subclass sets the activity's layout, maps fixed string keys
 * to that layout's Buttons, and reports a grid size and whether the grid is fixed to width or to
 * height. The protected helpers fill shared button groups, so a subclass builds its map by calling
 * the ones it needs. Because they use findViewById, they only work after setContentView has loaded
 * the matching layout. getRotation lets subclasses choose a rotated layout.
 */
package com.calrirex.type;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;

import com.calrirex.main.R;

import java.util.Hashtable;

/**
 * abstract base class
 */
public abstract class CalriRexType {

	/**
	 * Has to be called before getDataEntryButtons, whose lookups search the layout set here.
	 */
	public abstract void setContentView(Activity activity);
	/**
	 * Returns a new table each call, keyed by fixed button names that the types share.
	 */
	public abstract Hashtable<String, Button> getDataEntryButtons(Activity activity);
	public abstract int getGridSize();
	public abstract boolean getFix2Width();
	public abstract boolean getFix2Height();	
	
	/**
	 * Subclasses that do not override this get a weight of 1.0.
	 */
	public double getCornerWeight(){
		return 1.0;
	}

	/**
	 * which screen orientation
	 */
	protected int getRotation(Context ctx){
		
		// Returns a Surface rotation constant from 0 to 3 (0, 90, 180 or 270 degrees). Subclasses
		// check ROTATION_90 and ROTATION_270 to pick their rotated layouts.
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// The default display of the window manager gives the current screen rotation.
		Display display = wm.getDefaultDisplay();
		return display.getRotation();
	}
	
	/**
	 * all intersection buttons have a suffix of _t
	 * 
	 * @param host activity
	 */
	protected void addIntersectionButtons(Activity host, Hashtable<String, Button> entryButtons){
		
		// Twelve keys in four groups of three; Hashtable rejects null values, so put throws
		// NullPointerException if the current layout lacks any of these ids.
		entryButtons.put("sbr_t", (Button) host.findViewById(R.id.sbr_t_button));
		entryButtons.put("sbt_t", (Button) host.findViewById(R.id.sbt_t_button));
		entryButtons.put("sbl_t", (Button) host.findViewById(R.id.sbl_t_button));
		
		entryButtons.put("nbr_t", (Button) host.findViewById(R.id.nbr_t_button));
		entryButtons.put("nbt_t", (Button) host.findViewById(R.id.nbt_t_button));
		entryButtons.put("nbl_t", (Button) host.findViewById(R.id.nbl_t_button));
		
		entryButtons.put("ebr_t", (Button) host.findViewById(R.id.ebr_t_button));
		entryButtons.put("ebt_t", (Button) host.findViewById(R.id.ebt_t_button));
		entryButtons.put("ebl_t", (Button) host.findViewById(R.id.ebl_t_button));
		
		entryButtons.put("wbr_t", (Button) host.findViewById(R.id.wbr_t_button));
		entryButtons.put("wbt_t", (Button) host.findViewById(R.id.wbt_t_button));
		entryButtons.put("wbl_t", (Button) host.findViewById(R.id.wbl_t_button));
	}
	
	protected void addRoundAboutButtons(Activity host, Hashtable<String, Button> entryButtons){
		
		// Four more keys; like the other helpers, every id has to exist in the current layout, or
		// put throws NullPointerException.
		entryButtons.put("ebu_t", (Button) host.findViewById(R.id.ebu_t_button));
		entryButtons.put("wbu_t", (Button) host.findViewById(R.id.wbu_t_button));
		entryButtons.put("nbu_t", (Button) host.findViewById(R.id.nbu_t_button));
		entryButtons.put("sbu_t", (Button) host.findViewById(R.id.sbu_t_button));
	}
	
	protected void addPedestrianButtons(Activity host, Hashtable<String, Button> entryButtons){
		
		// Eight keys ending in _p; each id has to be present in the current layout for the put to
		// succeed.
		entryButtons.put("nw_e_p", (Button) host.findViewById(R.id.nw_e_p_button));
		entryButtons.put("nw_s_p", (Button) host.findViewById(R.id.nw_s_p_button));
		entryButtons.put("ne_w_p", (Button) host.findViewById(R.id.ne_w_p_button));
		entryButtons.put("ne_s_p", (Button) host.findViewById(R.id.ne_s_p_button));
		entryButtons.put("sw_e_p", (Button) host.findViewById(R.id.sw_e_p_button));
		entryButtons.put("sw_n_p", (Button) host.findViewById(R.id.sw_n_p_button));
		entryButtons.put("se_w_p", (Button) host.findViewById(R.id.se_w_p_button));
		entryButtons.put("se_n_p", (Button) host.findViewById(R.id.se_n_p_button));
	}
}
