/*
 * Loads the sc_ew layout and maps twelve keys to its buttons, with a grid size of 12 fixed to
 * height only.
 */
package com.calrirex.type;

import android.app.Activity;
import android.widget.Button;

import com.calrirex.main.R;

import java.util.Hashtable;

public class EWSection extends CalriRexType{
	
	
	@Override
	public void setContentView(Activity host) {
		
		// Has to run before getDataEntryButtons so that the sc_w and sc_e button ids can be found.
		host.setContentView(R.layout.sc_ew);
	}

	
	@Override
	public Hashtable<String, Button> getDataEntryButtons(Activity host) {
		
		Hashtable<String, Button> entryButtons = new Hashtable<String, Button>();
		
		// The sc_s keys map to the sc_w buttons and the sc_n keys to the sc_e buttons, so this
		// table uses the same twelve keys as NSSection's.
		entryButtons.put("sc_s_1", (Button) host.findViewById(R.id.sc_w_l1_button));
		entryButtons.put("sc_s_2", (Button) host.findViewById(R.id.sc_w_l2_button));
		entryButtons.put("sc_s_3", (Button) host.findViewById(R.id.sc_w_l3_button));
		entryButtons.put("sc_s_4", (Button) host.findViewById(R.id.sc_w_l4_button));
		entryButtons.put("sc_s_5", (Button) host.findViewById(R.id.sc_w_l5_button));
		entryButtons.put("sc_s_6", (Button) host.findViewById(R.id.sc_w_l6_button));
		
		entryButtons.put("sc_n_1", (Button) host.findViewById(R.id.sc_e_l1_button));
		entryButtons.put("sc_n_2", (Button) host.findViewById(R.id.sc_e_l2_button));
		entryButtons.put("sc_n_3", (Button) host.findViewById(R.id.sc_e_l3_button));
		entryButtons.put("sc_n_4", (Button) host.findViewById(R.id.sc_e_l4_button));
		entryButtons.put("sc_n_5", (Button) host.findViewById(R.id.sc_e_l5_button));
		entryButtons.put("sc_n_6", (Button) host.findViewById(R.id.sc_e_l6_button));
		
		return entryButtons;
	}

	@Override
	public int getGridSize() {
		// Same grid size as NSSection; the two differ only in layout, button ids and which side is
		// fixed.
		return 12;
	}

	@Override
	public boolean getFix2Width() {
		return false;
	}

	@Override
	public boolean getFix2Height() {
		// Height is fixed and width is not, the reverse of NSSection.
		return true;
	}
}
