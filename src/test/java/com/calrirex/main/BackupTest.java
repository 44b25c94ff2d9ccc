/*
 * Robolectric tests of backup, restore, export and share, driven through the app's own screens.
 * Each test builds its data with counted(), which reuses FoldersTest.mainStreet and adds four taps
 * to Morning. It then works the menus and dialogs through the Phone helpers and checks both the
 * files written under the external CalriRex folder and the rows read back through
 * TrafficDbAdapter. restore() and tick() wrap the picker screens that several tests share, and the
 * file checks count substrings by splitting the text.
 */
package com.calrirex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Runs before every test, since the backups are written to and read from external storage.
	 */
	@Before
	public void mountStorage() throws Exception {
		Phone.mountStorage();
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "CalriRex");
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** The files of the CalriRex folder whose names hold the text. */
	static List<File> files(String part) {
		List<File> found = new ArrayList<File>();
		// listFiles gives null when the folder does not exist yet, which is read as no files.
		File[] all = folder().listFiles();
		for (File f : all == null ? new File[0] : all) {
			if (f.getName().contains(part)) {
				found.add(f);
			}
		}
		return found;
	}

	/** Root with "Main St" holding "Morning" (tr, 90 min, rank 3, four taps) and "Note_1". */
	static Activity[] counted() {
		Activity[] screens = FoldersTest.mainStreet();
		Activity mainSt = screens[1];
		// Opens Morning's counting screen, starts it and records three nbt_t taps and one wbl_t
		// tap, the data points that the backup checks count later.
		Phone.tap(Phone.list(mainSt), "Morning");
		Activity pad = Phone.open(mainSt);
		Phone.click(pad, R.id.startbutton);
		for (int id : new int[] { R.id.nbt_t_button, R.id.nbt_t_button, R.id.nbt_t_button, R.id.wbl_t_button }) {
			pad.findViewById(id).performClick();
		}
		// Closes the pad and walks back to the root, so callers start from the root screen.
		pad.finish();
		Phone.back(mainSt, pad);
		mainSt.onBackPressed();
		Phone.back(screens[0], mainSt);
		return screens;
	}

	/** Taps the file in the GarriVel that the caller started; the caller restarts itself. */
	static Activity restore(Activity caller, String file) {
		Activity browser = Phone.open(caller);
		Phone.tap(Phone.list(browser), file);
		Phone.back(caller, browser);
		assertTrue(caller.isFinishing());
		return Phone.open(caller);
	}

	@Test
	public void backupAllThenRestoreBringsEverythingBackOnce() throws Exception {
		Activity root = counted()[0];
		Cursor before = FoldersTest.item(root, "Morning");
		// Kept to prove that the restore brings back the original creation and start times rather
		// than new ones.
		String created = before.getString(before.getColumnIndexOrThrow("createdatetime"));
		long start = before.getLong(before.getColumnIndexOrThrow("startdatetime"));

		Phone.menu(root, "Back up all");
		assertTrue(ShadowToast.showedToast("Saving file..."));
		assertTrue(ShadowToast.showedToast("File saved."));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The file name starts with the root's name and today's date, so exactly one file must
		// match.
		List<File> backups = files("calriRex_Root_" + today);
		assertEquals(1, backups.size());
		String xml = read(backups.get(0));
		assertTrue(xml.contains("title=\"Main St\""));
		assertTrue(xml.contains("title=\"Morning\""));
		assertTrue(xml.contains("cones on lane 2"));
		// Counting by split: four clickedButton attributes split the text into five pieces, and 5
		// - 1 = 4; the same count gives three for the nbt_t taps.
		assertEquals(4, xml.split("clickedButton=").length - 1);
		assertEquals(3, xml.split("clickedButton=\"nbt_t\"").length - 1);

		// delete Main St, then restore the file from the menu
		Phone.longPress(Phone.list(root), "Main St", "Delete folder");
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		root = Phone.open(root);
		assertFalse(Phone.titles(Phone.list(root)).contains("Main St"));
		Phone.menu(root, "Restore");
		Activity browser = Phone.open(root);
		List<String> rows = Phone.titles(Phone.list(browser));
		assertEquals("Location: " + folder().getPath(), ((android.widget.TextView) browser.findViewById(R.id.path)).getText().toString());
		// The browser's rows in order: the root entry, the padded parent entry, the backup, then
		// the two subfolders, so any other file in the folder would change this list.
		assertEquals(Arrays.asList("/", "../                 ", backups.get(0).getName(), "localfiles/", "sharedarchives/"), rows);
		Phone.tap(Phone.list(browser), backups.get(0).getName());
		Phone.back(root, browser);
		root = Phone.open(root);

		Cursor after = FoldersTest.item(root, "Morning");
		assertEquals("tr", after.getString(after.getColumnIndexOrThrow("type")));
		assertEquals(90, after.getInt(after.getColumnIndexOrThrow("duration")));
		assertEquals(3, after.getInt(after.getColumnIndexOrThrow("ranking")));
		// Both times equal those read before the delete, so the restore keeps the stored dates.
		assertEquals(created, after.getString(after.getColumnIndexOrThrow("createdatetime")));
		assertEquals(start, after.getLong(after.getColumnIndexOrThrow("startdatetime")));
		TrafficDbAdapter db = new TrafficDbAdapter(root).open();
		long morning = after.getLong(0);
		assertEquals(3, db.getProjectButtonCount(morning, "nbt_t"));
		assertEquals(1, db.getProjectButtonCount(morning, "wbl_t"));
		Cursor note = FoldersTest.item(root, "Note_1");
		assertEquals("cones on lane 2", note.getString(note.getColumnIndexOrThrow("description")));
		// Main St counts its two items again, Morning and Note_1.
		assertEquals("2 projects", FoldersTest.row(root, "Main St").get(1).trim());

		// the same file again: duplicate messages, nothing doubled
		root = restore(menu(root, "Restore"), backups.get(0).getName());
		assertTrue(ShadowToast.showedToast("A folder of that name exists: the contents were merged into it."));
		assertTrue(ShadowToast.showedToast("Items whose title already exists were skipped."));
		assertEquals("2 projects", FoldersTest.row(root, "Main St").get(1).trim());
		assertEquals(4, db.fetchDataInProject(morning).getCount());
		assertEquals(0, db.fetchDataInProject(-2).getCount());
		assertEquals(1, db.fetchItemByName("Morning").getCount());
	}

	static Activity menu(Activity a, String title) {
		Phone.menu(a, title);
		return a;
	}

	@Test
	public void aFileThatIsNoBackupChangesNothing() throws Exception {
		Activity root = counted()[0];
		// No backup was written in this test, so the folder is created before the text file goes
		// in.
		folder().mkdirs();
		FileWriter text = new FileWriter(new File(folder(), "notes.txt"));
		text.write("not a backup");
		text.close();
		root = restore(menu(root, "Restore"), "notes.txt");
		assertTrue(ShadowToast.showedToast("The file could not be read as a backup."));
		// The root still lists the system folder and both folders, so the failed read added
		// nothing.
		assertEquals(Arrays.asList("Most recent", "Main St", "Side Rd"), Phone.titles(Phone.list(root)));
	}

	@Test
	public void backupOneFolderOrProjectAndRestoreIntoAFolder() throws Exception {
		Activity[] screens = counted();
		Activity root = screens[0];
		Phone.longPress(Phone.list(root), "Main St", "Back up folder");
		// The space in Main St becomes an underscore in the file name.
		File mainSt = files("calriRex_Main_St_").get(0);
		assertTrue(read(mainSt).contains("title=\"Morning\""));

		Activity folder = FoldersTest.openFolder(root, "Main St");
		Phone.longPress(Phone.list(folder), "Morning", "Back up project");
		File morning = files("calriRex_Morning_").get(0);
		assertTrue(read(morning).contains("title=\"Morning\""));
		// A project backup holds only that project, not the note beside it.
		assertFalse(read(morning).contains("Note_1"));
		folder.onBackPressed();
		Phone.back(root, folder);

		Phone.longPress(Phone.list(root), "Side Rd", "Restore into folder");
		// Restoring into Side Rd puts a second Morning there, next to the one in Main St.
		root = restore(root, morning.getName());
		Activity side = FoldersTest.openFolder(root, "Side Rd");
		assertEquals(Arrays.asList("Morning"), Phone.titles(Phone.list(side)));
		Cursor copy = new TrafficDbAdapter(side).open().fetchItemByName("Morning");
		// fetchItemByName now finds both Morning rows; the last one is taken as the copy, which
		// must carry the four data points.
		copy.moveToLast();
		assertEquals(4, new TrafficDbAdapter(side).open().fetchDataInProject(copy.getLong(0)).getCount());

		// the system folder is never backed up
		Phone.longPress(Phone.list(root), "Most recent", "Back up folder");
		assertTrue(ShadowToast.showedToast("The Most recent folder can't be backed up."));
	}

	/** Ticks the rows in the MultiSelect that the top button started, and confirms. */
	static void tick(Activity caller, int topButton, String... titles) {
		Phone.click(caller, topButton);
		Activity multi = Phone.open(caller);
		for (String title : titles) {
			Phone.tap(Phone.list(multi), title);
		}
		Phone.click(multi, R.id.multiconfirm);
		Phone.back(caller, multi);
	}

	@Test
	public void exportSeveralWritesOneFileWithBoth() throws Exception {
		Activity root = counted()[0];
		// Evening sits at the root, outside Main St, so the export must gather a folder and a
		// loose project together.
		FoldersTest.addItem(root, R.id.tr_cr_button, "Evening", "south leg", 0, 30, 1);
		tick(root, R.id.export, "Main St", "Evening");
		// Both ticked items go into a single file, found by the Main St name.
		List<File> exported = files("calriRex_Main_St_");
		assertEquals(1, exported.size());
		String xml = read(exported.get(0));
		assertTrue(xml.contains("title=\"Main St\""));
		assertTrue(xml.contains("title=\"Evening\""));
		// A split into two pieces means one occurrence: Morning is written once, inside Main St.
		assertEquals(2, xml.split("title=\"Morning\"").length);
		// Side Rd was not ticked, so it is left out.
		assertFalse(xml.contains("Side Rd"));
	}

	@Test
	public void shareAsPlainTextHtmlOrXml() throws Exception {
		Activity root = counted()[0];
		Activity mainSt = FoldersTest.openFolder(root, "Main St");

		// two ticked items as plain text: the subject names both, the text holds both
		tick(mainSt, R.id.share, "Morning", "Note_1");
		// Accepts the dialog that follows the tick without changing it, which gives the plain text
		// asserted below.
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		Intent plain = shadowOf(mainSt).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, plain.getAction());
		assertEquals("text/plain", plain.getType());
		// The subject lists each ticked title followed by a space.
		assertTrue(plain.getStringExtra(Intent.EXTRA_SUBJECT).contains("Morning "));
		assertTrue(plain.getStringExtra(Intent.EXTRA_SUBJECT).contains("Note_1 "));
		String text = plain.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Morning/north leg"));
		assertTrue(text.contains("Note_1/cones on lane 2"));
		// split finds three nbt_t entries, one for each tap recorded in counted().
		assertEquals(3, text.split("nbt_t").length - 1);
		assertTrue(text.contains("Generated by CalriRex"));

		// two folders and a project as plain text: each item once
		mainSt.onBackPressed();
		Phone.back(root, mainSt);
		Activity sideRd = FoldersTest.openFolder(root, "Side Rd");
		FoldersTest.addItem(sideRd, R.id.note_cr_button, "Memo", "memo body", 0, 0, 1);
		sideRd.onBackPressed();
		Phone.back(root, sideRd);
		FoldersTest.addItem(root, R.id.tr_cr_button, "Evening", "south leg", 0, 30, 1);
		tick(root, R.id.share, "Main St", "Side Rd", "Evening");
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		text = shadowOf(root).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// Each check expects two pieces, one occurrence: no item and no footer is written twice,
		// although two folders and a loose project were ticked.
		for (String item : new String[] { "Morning/north leg", "Note_1/cones", "Memo/memo body", "Evening/south leg", "Generated by" }) {
			assertEquals(item, 2, text.split(item).length);
		}
		assertEquals(3, text.split("nbt_t").length - 1);
		mainSt = FoldersTest.openFolder(root, "Main St");

		// one item as HTML: an attached file with the same content
		Phone.longPress(Phone.list(mainSt), "Morning", "Share project");
		// The share asks for a format first: row 1 gives HTML here, and row 2 gives XML below.
		AlertDialog formats = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		formats.getListView().performItemClick(null, 1, 1);
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		// The started intent carries the send intent in EXTRA_INTENT; its stream Uri points to the
		// written page, which is read back from its path.
		Intent html = shadowOf(mainSt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", html.getType());
		assertEquals("Morning ", html.getStringExtra(Intent.EXTRA_SUBJECT));
		String page = read(new File(((Uri) html.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertTrue(page.contains("Morning/north leg"));
		assertEquals(3, page.split("nbt_t").length - 1);
		assertTrue(page.contains("Generated by CalriRex"));

		// as XML: the exported backup file
		Phone.longPress(Phone.list(mainSt), "Note_1", "Share note");
		formats = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		formats.getListView().performItemClick(null, 2, 2);
		Phone.answer(AlertDialog.BUTTON_POSITIVE);
		Intent xml = shadowOf(mainSt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/xml", xml.getType());
		// The XML share attaches the backup file, so the note's body is in it.
		assertTrue(read(new File(((Uri) xml.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())).contains("cones on lane 2"));
	}
}
