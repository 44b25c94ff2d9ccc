/*
 * Robolectric tests of folders and items, driven through the app's screens with the Phone helpers:
 * create, read, edit, move, delete, browse, sort, grid view, Most recent, attached notes and
 * search. The static helpers add folders and items through the real Edit flow and are shared with
 * BackupTest, whose fixtures start from mainStreet(). Results are checked on the list rows, on
 * toasts and finishing screens, and on the rows TrafficDbAdapter reads back.
 */
package com.calrirex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

	/**
	 * Sets the text directly, as if typed, without any key events.
	 */
	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** "Add folder" from the menu, title typed, confirmed. */
	static Activity addFolder(Activity list, String title) {
		Phone.menu(list, "Add folder");
		Activity edit = Phone.open(list);
		type(edit, R.id.title, title);
		Phone.click(edit, R.id.confirm);
		Phone.back(list, edit);
		// The edit screen is returned so callers can see whether it finished: a refused title
		// keeps it open.
		return edit;
	}

	/** "Add", the type's button, then the fields of Edit, confirmed. */
	static Activity addItem(Activity list, int typeButton, String title, String body, int hours, int minutes, int rank) {
		Phone.click(list, R.id.addproject);
		Activity picker = Phone.open(list);
		Phone.click(picker, typeButton);
		Phone.back(list, picker);
		Activity edit = Phone.open(list);
		// A null title keeps whatever the Edit screen pre-filled, as with Note_1.
		if (title != null) {
			type(edit, R.id.title, title);
		}
		type(edit, R.id.body, body);
		// The duration pickers are set only when their section shows; a note hides it, so hours
		// and minutes are ignored there.
		if (edit.findViewById(R.id.durationhoursec).getVisibility() == android.view.View.VISIBLE) {
			((NumberPicker) edit.findViewById(R.id.durationpickerhour)).setValue(hours);
			((NumberPicker) edit.findViewById(R.id.durationpickerminute)).setValue(minutes);
		}
		((RatingBar) edit.findViewById(R.id.editratingbar)).setRating(rank);
		Phone.click(edit, R.id.confirm);
		Phone.back(list, edit);
		return edit;
	}

	/** Taps a folder row and returns the folder's screen. */
	static Activity openFolder(Activity list, String title) {
		Phone.tap(Phone.list(list), title);
		return Phone.open(list);
	}

	static List<String> row(Activity list, String title) {
		// The texts of the row that shows the title; index 1 holds the item count for a folder and
		// the body for an item.
		return Phone.texts(Phone.rows(Phone.list(list)).get(Phone.find(Phone.list(list), title)));
	}

	static Cursor item(Activity activity, String title) {
		TrafficDbAdapter db = new TrafficDbAdapter(activity).open();
		// Finds every item with this title; the assert fails at once on a missing one, and callers
		// read column 0 as its id.
		Cursor c = db.fetchItemByName(title);
		assertTrue("no item " + title, c.getCount() > 0);
		return c;
	}

	@Test
	public void createFolderRefusesEmptyAndDuplicateTitles() {
		CalriRex root = Phone.start();
		Activity edit = addFolder(root, "Main St");
		assertTrue(edit.isFinishing());
		// A new folder counts zero items.
		assertEquals("0 projects", row(root, "Main St").get(1).trim());

		// An empty title and a taken title both leave the edit screen open with a toast.
		edit = addFolder(root, "");
		assertFalse(edit.isFinishing());
		assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());

		edit = addFolder(root, "Main St");
		assertFalse(edit.isFinishing());
		assertEquals("That title exists here: please pick another title.", ShadowToast.getTextOfLatestToast());
		// Two rows, the Most recent system folder and Main St, so neither refusal added a row.
		assertEquals(2, Phone.list(root).getAdapter().getCount());
	}

	@Test
	public void createProjectOfEachTypeAndANote() {
		CalriRex root = Phone.start();
		addFolder(root, "Main St");
		Activity mainSt = openFolder(root, "Main St");
		assertEquals("Main St", ((TextView) mainSt.findViewById(R.id.foldertitle)).getText().toString());

		Activity edit = addItem(mainSt, R.id.tr_cr_button, "Morning", "north leg", 1, 30, 3);
		// A type chosen by its button hides the type spinner.
		assertEquals(android.view.View.GONE, edit.findViewById(R.id.typespinner).getVisibility());
		List<String> morning = row(mainSt, "Morning");
		assertEquals("north leg", morning.get(1));
		android.view.View view = Phone.rows(Phone.list(mainSt)).get(Phone.find(Phone.list(mainSt), "Morning"));
		// Checks the row's icon and rank image by the resource each drawable was made from; rank 3
		// shows three stars.
		assertEquals(R.drawable.tr, shadowOf(((ImageView) view.findViewById(R.id.typeimage)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.threestarrank, shadowOf(((ImageView) view.findViewById(R.id.rank)).getDrawable()).getCreatedFromResId());
		Cursor c = item(mainSt, "Morning");
		// One hour and thirty minutes are stored as 90 minutes.
		assertEquals(90, c.getInt(c.getColumnIndexOrThrow("duration")));
		assertEquals("tr", c.getString(c.getColumnIndexOrThrow("type")));

		// Buttons and type codes are paired by index; each item gets 0 h 15 min, stored as 15.
		int[] buttons = { R.id.trpd_cr_button, R.id.trra_cr_button, R.id.trpdra_cr_button, R.id.scns_cr_button,
				R.id.scew_cr_button, R.id.vh_cr_button };
		String[] types = { "trpd", "trra", "trpdra", "sc_ns", "sc_ew", "vh" };
		for (int i = 0; i < types.length; i++) {
			addItem(mainSt, buttons[i], "Count " + types[i], "", 0, 15, 1);
			c = item(mainSt, "Count " + types[i]);
			assertEquals(types[i], c.getString(c.getColumnIndexOrThrow("type")));
			assertEquals(15, c.getInt(c.getColumnIndexOrThrow("duration")));
		}

		// a note: its title is pre-filled and the body has the notepad look
		Phone.click(mainSt, R.id.addproject);
		Activity picker = Phone.open(mainSt);
		Phone.click(picker, R.id.note_cr_button);
		Phone.back(mainSt, picker);
		edit = Phone.open(mainSt);
		assertEquals("Note_1", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		assertEquals(R.drawable.notepad, shadowOf(edit.findViewById(R.id.body).getBackground()).getCreatedFromResId());
		// Notes have no duration section.
		assertEquals(android.view.View.GONE, edit.findViewById(R.id.durationhoursec).getVisibility());
		type(edit, R.id.body, "cones on lane 2");
		Phone.click(edit, R.id.confirm);
		Phone.back(mainSt, edit);
		assertEquals("cones on lane 2", row(mainSt, "Note_1").get(1));

		// back at the root the folder counts its eight items
		mainSt.onBackPressed();
		Phone.back(root, mainSt);
		// Eight: Morning, the six counts and Note_1.
		assertEquals("8 projects", row(root, "Main St").get(1).trim());
	}

	/** Root with "Main St" holding project "Morning" and the note "Note_1", and an empty "Side Rd". */
	static Activity[] mainStreet() {
		CalriRex root = Phone.start();
		addFolder(root, "Main St");
		addFolder(root, "Side Rd");
		Activity mainSt = openFolder(root, "Main St");
		addItem(mainSt, R.id.tr_cr_button, "Morning", "north leg", 1, 30, 3);
		// A null title keeps the pre-filled Note_1; its rank 2 is read back as two stars later.
		addItem(mainSt, R.id.note_cr_button, null, "cones on lane 2", 0, 0, 2);
		return new Activity[] { root, mainSt };
	}

	@Test
	public void readNoteShowsTitleBodyAndRank() {
		Activity mainSt = mainStreet()[1];
		Phone.tap(Phone.list(mainSt), "Note_1");
		Activity note = Phone.open(mainSt);
		assertTrue(note instanceof NoteDisplayActivity);
		assertEquals("Note_1", ((TextView) note.findViewById(R.id.titledisplay)).getText().toString());
		assertEquals("cones on lane 2", ((TextView) note.findViewById(R.id.bodydisplay)).getText().toString());
		// Rank 2 from mainStreet shows the two-star image.
		assertEquals(R.drawable.twostarrank, shadowOf(((ImageView) note.findViewById(R.id.ratingbardisplay)).getDrawable()).getCreatedFromResId());
		Phone.click(note, R.id.okdisplay);
		assertTrue(note.isFinishing());
	}

	@Test
	public void editRenamesAndRefusesATakenTitle() {
		Activity mainSt = mainStreet()[1];
		Phone.longPress(Phone.list(mainSt), "Morning", "Edit project");
		Activity edit = Phone.open(mainSt);
		assertEquals("north leg", ((EditText) edit.findViewById(R.id.body)).getText().toString());
		// Morning's 90 minutes load back as 1 hour.
		assertEquals(1, ((NumberPicker) edit.findViewById(R.id.durationpickerhour)).getValue());
		// Note_1 is taken in this folder, so the rename is refused.
		type(edit, R.id.title, "Note_1");
		Phone.click(edit, R.id.confirm);
		assertFalse(edit.isFinishing());
		assertEquals("That title exists here: please pick another title.", ShadowToast.getTextOfLatestToast());
		// back, then save: a refused title keeps the screen open
		edit.onBackPressed();
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(edit.isFinishing());
		type(edit, R.id.title, "Morning peak");
		Phone.click(edit, R.id.confirm);
		assertTrue(edit.isFinishing());
		Phone.back(mainSt, edit);
		assertTrue(Phone.titles(Phone.list(mainSt)).contains("Morning peak"));
		assertFalse(Phone.titles(Phone.list(mainSt)).contains("Morning"));

		// coming back to the screen requeries the cursors it manages, so none may be closed
		for (Cursor managed : shadowOf(edit).getManagedCursors()) {
			assertFalse(managed.isClosed());
		}

		// a blank type from the caller, and an item opened as an attachment with no type
		Intent blank = new Intent().putExtra("folderId", item(mainSt, "Main St").getLong(0)).putExtra(MainActivityHolder.SELECTED_TYPE, "");
		assertEquals(0, ((android.widget.Spinner) Robolectric.buildActivity(Edit.class, blank).setup().get().findViewById(R.id.typespinner)).getSelectedItemPosition());
		// An item opened with the attachment flag still loads its own title.
		Intent attached = new Intent().putExtra("_id", item(mainSt, "Note_1").getLong(0)).putExtra("isattachedments", true);
		assertEquals("Note_1", ((EditText) Robolectric.buildActivity(Edit.class, attached).setup().get().findViewById(R.id.title)).getText().toString());
	}

	/** Picks the folder in the FolderSelector that the caller started, and confirms "add here". */
	static void pickFolder(Activity caller, String folder) {
		Activity selector = Phone.open(caller);
		Phone.tap(Phone.list(selector), folder);
		Activity inside = Phone.open(selector);
		Phone.click(inside, R.id.addhere);
		Phone.back(selector, inside);
		// Confirming in the inner folder screen finishes the selector as well.
		assertTrue(selector.isFinishing());
		Phone.back(caller, selector);
	}

	@Test
	public void moveOneOrSeveralItemsAndNeverIntoItself() {
		Activity[] screens = mainStreet();
		Activity root = screens[0], mainSt = screens[1];
		Phone.longPress(Phone.list(mainSt), "Morning", "Move project");
		pickFolder(mainSt, "Side Rd");
		// Only Note_1 stays; Morning now lists in Side Rd.
		assertEquals(Arrays.asList("Note_1"), Phone.titles(Phone.list(mainSt)));

		mainSt.onBackPressed();
		Phone.back(root, mainSt);
		// Each folder counts one item after the move.
		assertEquals("1 project", row(root, "Main St").get(1).trim());
		assertEquals("1 project", row(root, "Side Rd").get(1).trim());

		// several at once: tick two rows in MultiSelect, then pick the folder
		addFolder(root, "Bridge");
		Phone.click(root, R.id.move);
		Activity multi = Phone.open(root);
		Phone.tap(Phone.list(multi), "Side Rd");
		Phone.tap(Phone.list(multi), "Bridge");
		Phone.click(multi, R.id.multiconfirm);
		Phone.back(root, multi);
		// The selector for the destination opens once the multi-select is confirmed.
		Activity selector = Phone.open(root);
		Phone.tap(Phone.list(selector), "Bridge");
		// Bridge is one of the ticked folders, so picking it is refused with a toast and the
		// selector stays open for another choice.
		assertEquals("A folder can't be moved into itself.", ShadowToast.getTextOfLatestToast());
		Phone.tap(Phone.list(selector), "Main St");
		Activity inside = Phone.open(selector);
		Phone.click(inside, R.id.addhere);
		Phone.back(selector, inside);
		Phone.back(root, selector);
		assertEquals("3 projects", row(root, "Main St").get(1).trim());
		// Bridge now lives inside Main St, so the root no longer lists it.
		assertFalse(Phone.titles(Phone.list(root)).contains("Bridge"));
	}

	@Test
	public void deleteAsksFirstAndRemovesDataPoints() {
		Activity[] screens = mainStreet();
		Activity root = screens[0], mainSt = screens[1];
		Cursor morning = item(mainSt, "Morning");
		long id = morning.getLong(0);
		TrafficDbAdapter db = new TrafficDbAdapter(mainSt).open();
		// One data point for Morning, to check that deleting the project deletes it too.
		db.createDataItem(id, "nbt_t", null);

		Phone.longPress(Phone.list(mainSt), "Morning", "Delete project");
		// The negative answer cancels, so Morning is still listed.
		Phone.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Phone.titles(Phone.list(mainSt)).contains("Morning"));

		Phone.longPress(Phone.list(mainSt), "Morning", "Delete project");
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		// After the confirmed delete, the test expects the folder screen to be finishing.
		assertTrue(mainSt.isFinishing());
		assertEquals(0, db.fetchDataInProject(id).getCount());
		assertEquals(0, db.fetchItemByName("Morning").getCount());

		// several at once through the top Delete button and its confirm dialog
		Phone.click(root, R.id.delete);
		Activity multi = Phone.open(root);
		Phone.tap(Phone.list(multi), "Main St");
		Phone.tap(Phone.list(multi), "Side Rd");
		Phone.click(multi, R.id.multiconfirm);
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		Phone.back(root, multi);
		// Only the system folder is left, and Note_1 went with Main St.
		assertEquals(Arrays.asList("Most recent"), Phone.titles(Phone.list(root)));
		assertEquals(0, db.fetchItemByName("Note_1").getCount());
	}

	@Test
	public void browseSortGridAndMostRecent() {
		Activity[] screens = mainStreet();
		Activity root = screens[0], mainSt = screens[1];
		addFolder(mainSt, "Sub");
		Activity sub = openFolder(mainSt, "Sub");
		// A subfolder's header shows the path from the root.
		assertEquals("Main St/Sub", ((TextView) sub.findViewById(R.id.foldertitle)).getText().toString());

		// Up closes one level; Home closes every level down to the root
		Phone.click(sub, R.id.up);
		assertTrue(sub.isFinishing());
		sub = openFolder(mainSt, "Sub");
		Phone.click(sub, R.id.home);
		Phone.back(mainSt, sub);
		assertTrue(mainSt.isFinishing());
		Phone.back(root, mainSt);
		assertFalse(root.isFinishing());

		// the sort button lists the folder alphabetically, and the folder keeps it
		mainSt = openFolder(root, "Main St");
		// Before sorting, items list in the order they were added, so the new Alpha lands last at
		// index 3.
		assertEquals(Arrays.asList("Morning", "Note_1", "Sub"), Phone.titles(Phone.list(mainSt)));
		addItem(mainSt, R.id.note_cr_button, "Alpha", "", 0, 0, 0);
		assertEquals("Alpha", Phone.titles(Phone.list(mainSt)).get(3));
		Phone.click(mainSt, R.id.sortitems);
		Activity sorted = Phone.open(mainSt);
		assertEquals("Main St", ((TextView) sorted.findViewById(R.id.foldertitle)).getText().toString());
		assertEquals(Arrays.asList("Alpha", "Morning", "Note_1", "Sub"), Phone.titles(Phone.list(sorted)));
		Cursor folders = new TrafficDbAdapter(root).open().fetchProjectsInFolder(item(root, "Main St").getLong(0), -1, true, false, true);
		assertEquals(1, folders.getCount());
		// The sort button switches to its sorted background.
		assertEquals(R.drawable.sortbk_button, shadowOf(sorted.findViewById(R.id.sortitems).getBackground()).getCreatedFromResId());
		Activity again = openFolder(root, "Main St");
		// Opening Main St again from the root keeps the sorted order.
		assertEquals("Alpha", Phone.titles(Phone.list(again)).get(0));

		// the grid is kept for this folder only
		Phone.click(again, R.id.gridview);
		assertTrue(Phone.open(again) instanceof CalriRexG);
		Phone.tap(Phone.list(root), "Main St");
		// Main St now opens in the grid screen from the root as well, while Side Rd still opens
		// the list.
		assertTrue(Phone.open(root) instanceof CalriRexG);
		Phone.tap(Phone.list(root), "Side Rd");
		assertTrue(Phone.open(root) instanceof CalriRex);

		// "Most recent" lists the items of the last 7 days and counts them; adding is disabled there
		root = Phone.start();
		// A fresh root counts the three items made in this test under Most recent: Morning, Note_1
		// and Alpha.
		assertEquals("3 projects", row(root, "Most recent").get(1).trim());
		Activity recent = openFolder(root, "Most recent");
		assertEquals(Arrays.asList("Morning", "Note_1", "Alpha"), Phone.titles(Phone.list(recent)));
		// Move and delete are disabled there as well as add.
		assertFalse(recent.findViewById(R.id.addproject).isEnabled());
		assertFalse(recent.findViewById(R.id.move).isEnabled());
		assertFalse(recent.findViewById(R.id.delete).isEnabled());
	}

	@Test
	public void attachedNotesOpenAsAFolderOfTheItem() {
		Activity mainSt = mainStreet()[1];
		Phone.longPress(Phone.list(mainSt), "Morning", "Attached notes");
		Activity attachments = Phone.open(mainSt);
		// The header names the owner folder and then the item in angle brackets.
		assertEquals("Attachments of Main St/<Morning>", ((TextView) attachments.findViewById(R.id.foldertitle)).getText().toString());
		assertEquals("Attachment", ((TextView) attachments.findViewById(R.id.addprojecttitle)).getText().toString());
		Phone.click(attachments, R.id.addproject);
		Activity picker = Phone.open(attachments);
		// Only notes can be attached here: the tr counting button is disabled.
		assertFalse(picker.findViewById(R.id.tr_cr_button).isEnabled());
		Phone.click(picker, R.id.note_cr_button);
		Phone.back(attachments, picker);
		Activity edit = Phone.open(attachments);
		type(edit, R.id.body, "bus stop moved");
		Phone.click(edit, R.id.confirm);
		Phone.back(attachments, edit);
		// The new attachment is titled Note_1 within the attachments, apart from Main St's own
		// Note_1.
		assertEquals(Arrays.asList("Note_1"), Phone.titles(Phone.list(attachments)));

		attachments.onBackPressed();
		Phone.back(mainSt, attachments);
		// Main St is unchanged, and Morning's row shows one attachment.
		assertEquals(Arrays.asList("Morning", "Note_1"), Phone.titles(Phone.list(mainSt)));
		android.view.View morning = Phone.rows(Phone.list(mainSt)).get(0);
		assertEquals("1", ((TextView) morning.findViewById(R.id.attachcount)).getText().toString());

		// in Most recent, the note under Morning opens as an attachment, the one in Main St not
		Activity recent = openFolder(Phone.start(), "Most recent");
		android.widget.ListView rows = Phone.list(recent);
		// For row 1, Main St's Note_1, the flag must be false; for row 2, the attached note, it
		// must be true.
		for (int at = 1; at <= 2; at++) {
			rows.performItemClick(Phone.rows(rows).get(at), at, rows.getAdapter().getItemId(at));
			assertEquals(at == 2, shadowOf(recent).getNextStartedActivity().getBooleanExtra("isattachedments", false));
		}
	}

	@Test
	public void searchListsMatchesOpensThemAndClosesOnEmptyQuery() {
		Activity[] screens = mainStreet();
		addFolder(screens[0], "Morningside");
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "morn");
		SearchableActivity results = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
		// The query matches titles regardless of case, a project and a folder alike.
		assertEquals(Arrays.asList("Morning", "Morningside"), Phone.titles(Phone.list(results)));
		// The third text of a result row is the item's folder.
		assertEquals("Main St", Phone.texts(Phone.rows(Phone.list(results)).get(0)).get(2));
		Phone.tap(Phone.list(results), "Morning");
		// Tapping a counting project opens CounterPad.
		assertEquals(CounterPad.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());

		// A blank query finishes the search screen at once.
		search.putExtra(SearchManager.QUERY, " ");
		assertTrue(Robolectric.buildActivity(SearchableActivity.class, search).setup().get().isFinishing());
	}
}
