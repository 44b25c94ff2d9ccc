/*
 * Robolectric tests of CounterPad, the counting pad a project opens: which keys each project type
 * shows, a timed count that records taps, the confirm dialog on back, resuming after the pad is
 * rebuilt, a countdown that stops while the pad is paused, zero duration, landscape layout and an
 * unknown type. The keys helper gathers every button on the key panel except the corner, and
 * openPad starts the app fresh, makes a Main St folder with one project of the given type and
 * duration, and opens that project's pad. The tests read the stored counts back through a
 * TrafficDbAdapter opened on the pad.
 */
package com.calrirex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PadTest {

	/** The pad's counting keys: every button on the key panel but the corner. */
	static List<Button> keys(Activity pad) {
		// Walks the key panel's view tree depth first, so the buttons come back in layout order.
		List<Button> keys = new ArrayList<Button>();
		collect(pad.findViewById(R.id.padkeys), keys);
		return keys;
	}

	private static void collect(View view, List<Button> keys) {
		// Buttons are leaves here; a ViewGroup that isn't a Button is searched child by child.
		if (view instanceof Button && view.getId() != R.id.nw_corner) {
			keys.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), keys);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A folder holding a project of that type and duration; the project's row is tapped. */
	static Activity openPad(int typeButton, String title, int minutes) {
		// Every call starts a new app, so each pad comes from its own folder and project.
		CalriRex root = Phone.start();
		FoldersTest.addFolder(root, "Main St");
		Activity mainSt = FoldersTest.openFolder(root, "Main St");
		FoldersTest.addItem(mainSt, typeButton, title, "", 0, minutes, 0);
		Phone.tap(Phone.list(mainSt), title);
		return Phone.open(mainSt);
	}

	@Test
	public void eachTypeOpensItsPadWithItsKeysDisabled() {
		int[] buttons = { R.id.tr_cr_button, R.id.trpd_cr_button, R.id.trra_cr_button, R.id.trpdra_cr_button,
				R.id.scns_cr_button, R.id.scew_cr_button, R.id.vh_cr_button };
		// Key counts paired by index with the type buttons above, e.g. the first type shows 12
		// keys and the last shows 13.
		int[] keys = { 12, 20, 16, 24, 12, 12, 13 };
		CalriRex root = Phone.start();
		FoldersTest.addFolder(root, "Main St");
		Activity mainSt = FoldersTest.openFolder(root, "Main St");
		Activity pad = null;
		for (int i = 0; i < buttons.length; i++) {
			FoldersTest.addItem(mainSt, buttons[i], "Count " + i, "", 0, 1, 0);
			Phone.tap(Phone.list(mainSt), "Count " + i);
			pad = Phone.open(mainSt);
			assertTrue(pad instanceof CounterPad);
			assertEquals(keys[i], keys(pad).size());
			for (Button key : keys(pad)) {
				assertFalse(key.isEnabled());
				assertEquals("0", key.getText().toString());
			}
			assertEquals("Count " + i, text(pad, R.id.projecttitle));
			// A one-minute duration is shown as 00:01:00 before the count starts.
			assertEquals("00:01:00", text(pad, R.id.countDowntimer));
			assertTrue(pad.findViewById(R.id.startbutton).isEnabled());
		}
		// After the loop, pad is the last type's pad, whose panel shows the labels Class 1 to
		// Class 13.
		for (int c = 1; c <= 13; c++) {
			assertTrue(Phone.texts(pad.findViewById(R.id.padkeys)).contains("Class " + c));
		}
	}

	@Test
	public void startCountsTapsUntilTheDurationHasPassed() {
		Activity pad = openPad(R.id.tr_cr_button, "Morning", 1);
		TrafficDbAdapter db = new TrafficDbAdapter(pad).open();
		Phone.click(pad, R.id.startbutton);
		// Start can be pressed only once, and it stores a start time greater than zero.
		assertFalse(pad.findViewById(R.id.startbutton).isEnabled());
		Cursor project = db.fetchItemByName("Morning");
		long id = project.getLong(0);
		assertTrue(project.getLong(project.getColumnIndexOrThrow("startdatetime")) > 0);

		Button north = (Button) pad.findViewById(R.id.nbt_t_button);
		Button south = (Button) pad.findViewById(R.id.sbl_t_button);
		assertTrue(north.isEnabled());
		north.performClick();
		north.performClick();
		north.performClick();
		south.performClick();
		assertEquals("3", north.getText().toString());
		assertEquals("1", south.getText().toString());
		// Counts are looked up by the key's id without its "_button" suffix; each tap adds one
		// data row, four in all.
		assertEquals(3, db.getProjectButtonCount(id, "nbt_t"));
		assertEquals(1, db.getProjectButtonCount(id, "sbl_t"));
		assertEquals(4, db.fetchDataInProject(id).getCount());

		// back while counting asks first
		pad.onBackPressed();
		assertFalse(pad.isFinishing());
		// Choosing the negative button keeps the count running and the pad open.
		Phone.answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(pad.isFinishing());

		// 61 seconds passes the one-minute duration: the timer reads zero and the keys are
		// disabled.
		ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("00:00:00", text(pad, R.id.countDowntimer));
		assertFalse(north.isEnabled());

		pad.onBackPressed();
		// Back after the count is over still asks first; the positive answer closes the pad.
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(pad.isFinishing());
	}

	@Test
	public void reopeningResumesARunningCountAndKeepsAFinishedOneClosed() {
		Activity pad = openPad(R.id.scns_cr_button, "Section", 1);
		Intent sent = pad.getIntent();
		Phone.click(pad, R.id.startbutton);
		pad.findViewById(R.id.sc_n_l2_button).performClick();
		pad.findViewById(R.id.sc_n_l2_button).performClick();

		// A second pad built from the same intent picks up the running count from what has been
		// stored.
		org.robolectric.android.controller.ActivityController<CounterPad> shown = Robolectric.buildActivity(CounterPad.class, sent).setup();
		Activity again = shown.get();
		assertFalse(again.findViewById(R.id.startbutton).isEnabled());
		assertEquals("2", ((Button) again.findViewById(R.id.sc_n_l2_button)).getText().toString());
		assertTrue(again.findViewById(R.id.sc_s_l1_button).isEnabled());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		// Two seconds into a one-minute count leaves about 58 seconds, so the text starts with
		// 00:00:5.
		assertTrue(text(again, R.id.countDowntimer).startsWith("00:00:5"));

		// away from the pad no countdown runs; back on it, the count goes on
		shown.pause();
		String left = text(again, R.id.countDowntimer);
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		// While paused the timer text stays the same through five seconds.
		assertEquals(left, text(again, R.id.countDowntimer));
		shown.resume();
		// After resume, queued work runs first, so the reading below is taken from the restarted
		// countdown.
		Phone.idle();
		left = text(again, R.id.countDowntimer);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(left.equals(text(again, R.id.countDowntimer)));

		// two minutes after the start the count is over
		TrafficDbAdapter db = new TrafficDbAdapter(pad).open();
		// A start two minutes back (120000 ms) lies beyond the one-minute duration, so a pad
		// opened now treats the count as over.
		db.setStartTime(sent.getLongExtra("_id", 0), System.currentTimeMillis() - 120000);
		Activity over = Robolectric.buildActivity(CounterPad.class, sent).setup().get();
		assertFalse(over.findViewById(R.id.startbutton).isEnabled());
		assertFalse(over.findViewById(R.id.sc_n_l2_button).isEnabled());
	}

	@Test
	public void zeroDurationBackBeforeStartLandscapeAndUnknownType() {
		Activity pad = openPad(R.id.vh_cr_button, "Classes", 0);
		// With zero minutes the count can't start, and back closes the pad without a dialog.
		assertFalse(pad.findViewById(R.id.startbutton).isEnabled());
		pad.onBackPressed();
		assertTrue(pad.isFinishing());

		Intent sent = pad.getIntent();
		WindowManager wm = (WindowManager) pad.getSystemService(Context.WINDOW_SERVICE);
		// Turning the display 90 degrees makes the pad lay out its content horizontally, still
		// with 13 keys for this type.
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Activity landscape = Robolectric.buildActivity(CounterPad.class, sent).setup().get();
		LinearLayout content = (LinearLayout) ((ViewGroup) landscape.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(LinearLayout.HORIZONTAL, content.getOrientation());
		assertEquals(13, keys(landscape).size());

		// A selectedType that has no pad gives a toast instead of keys.
		Intent note = new Intent(pad, CounterPad.class).putExtra("_id", 1L).putExtra("selectedType", "note");
		Robolectric.buildActivity(CounterPad.class, note).setup();
		assertEquals("This type has no counting pad.", ShadowToast.getTextOfLatestToast());
	}
}
