/*
 * Loads the sc_ns layout and maps twelve keys to its buttons, with a grid size of 12 fixed to
 * width only.
 */
package com.calrirex.type;

import android.app.Activity;
import android.widget.Button;

import com.calrirex.main.R;

import java.util.Hashtable;

public class NSSection extends CalriRexType{


	@Override
	public void setContentView(Activity host) {
		
		// Has to run before getDataEntryButtons so that the sc_s and sc_n button ids can be found.
		host.setContentView(R.layout.sc_ns);	
	}

	@Override
	public Hashtable<String, Button> getDataEntryButtons(Activity host) {
		
		Hashtable<String, Button> entryButtons = new Hashtable<String, Button>();
		
		// Keys and ids match one to one here: sc_s_1 through sc_s_6 map to the sc_s buttons and
		// the sc_n keys to the sc_n buttons.
		entryButtons.put("sc_s_1", (Button) host.findViewById(R.id.sc_s_l1_button));
		entryButtons.put("sc_s_2", (Button) host.findViewById(R.id.sc_s_l2_button));
		entryButtons.put("sc_s_3", (Button) host.findViewById(R.id.sc_s_l3_button));
		entryButtons.put("sc_s_4", (Button) host.findViewById(R.id.sc_s_l4_button));
		entryButtons.put("sc_s_5", (Button) host.findViewById(R.id.sc_s_l5_button));
		entryButtons.put("sc_s_6", (Button) host.findViewById(R.id.sc_s_l6_button));
		
		entryButtons.put("sc_n_1", (Button) host.findViewById(R.id.sc_n_l1_button));
		entryButtons.put("sc_n_2", (Button) host.findViewById(R.id.sc_n_l2_button));
		entryButtons.put("sc_n_3", (Button) host.findViewById(R.id.sc_n_l3_button));
		entryButtons.put("sc_n_4", (Button) host.findViewById(R.id.sc_n_l4_button));
		entryButtons.put("sc_n_5", (Button) host.findViewById(R.id.sc_n_l5_button));
		entryButtons.put("sc_n_6", (Button) host.findViewById(R.id.sc_n_l6_button));
		
		return entryButtons;
	}

	@Override
	public int getGridSize() {
		return 12;
	}

	@Override
	public boolean getFix2Width() {
		// Width is fixed and height is not, the reverse of EWSection.
		return true;
	}

	@Override
	public boolean getFix2Height() {
		return false;
	}
}
