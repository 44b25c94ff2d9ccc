/*
 * Robolectric tests that drive the app through Phone as a user would: capturing photos, videos and
 * sounds from the add picker, opening and editing stored local files, keeping an image under its
 * web address, and turning text shared from another app into an item. Before each test external
 * storage is mounted at an emptied folder, the camera feature is switched on and a DCIM folder is
 * made there, so every test starts from the same empty storage. The capture helper plays both the
 * user and the capture app, and the tests then check the stored rows through cursors from
 * FoldersTest.item, reading their type, description, ranking and parent columns.
 */
package com.calrirex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.calrirex.files.ExternalImageFile;
import com.garrivel.GarriVel;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * DCIM folder under the mounted storage; it is recreated before each test because mountStorage
	 * empties the whole storage folder first.
	 */
	private File camera;

	@Before
	public void phoneWithCamera() throws Exception {
		// Must run before the DCIM folder is made, so that getExternalStorageDirectory already
		// points at the emptied folder.
		Phone.mountStorage();
		// Reports a camera so the capture buttons start a capture app; the first test switches it
		// off again to check that the buttons then do nothing.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		camera = new File(Environment.getExternalStorageDirectory(), "DCIM");
		camera.mkdirs();
	}

	/** "Add", the capture button, and the capture app's answer: a file Uri, or a cancel. */
	static Intent capture(Activity folder, int button, File made) throws Exception {
		// Opens the picker from the folder's add button and presses the chosen capture button
		// there.
		Phone.click(folder, R.id.addproject);
		Activity picker = Phone.open(folder);
		Phone.click(picker, button);
		// The start is recorded twice, once among started activities and once among starts for a
		// result; the second record supplies the request code so the answer arrives under the
		// picker's own code.
		Intent asked = shadowOf(picker).getNextStartedActivity();
		int code = shadowOf(picker).getNextStartedActivityForResult().requestCode;
		if (made == null) {
			// Cancel answer: no data and RESULT_CANCELED; the assertion below expects the picker
			// to close itself.
			Phone.result(picker, code, Activity.RESULT_CANCELED, null);
		} else {
			// The capture app's file is made on disk first, then its file Uri is handed back as
			// the result data.
			made.createNewFile();
			Phone.result(picker, code, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(made)));
			// After a successful answer the picker is left with back; in either branch it must end
			// up finishing.
			picker.onBackPressed();
		}
		assertTrue(picker.isFinishing());
		// Gives the picker's result to the folder if it was opened for a result, then runs pending
		// main-thread work.
		Phone.back(folder, picker);
		return asked;
	}

	@Test
	public void captureStoresPhotoVideoAndSound() throws Exception {
		Activity mainSt = FoldersTest.mainStreet()[1];
		Intent asked = capture(mainSt, R.id.photo_cr_button, new File(camera, "IMG_0001.jpg"));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		// The new item's title is the file name, and its description is the file's full path.
		Cursor photo = FoldersTest.item(mainSt, "IMG_0001.jpg");
		assertEquals("photo", photo.getString(photo.getColumnIndexOrThrow("type")));
		assertEquals(new File(camera, "IMG_0001.jpg").getPath(), photo.getString(photo.getColumnIndexOrThrow("description")));
		android.view.View row = Phone.rows(Phone.list(mainSt)).get(Phone.find(Phone.list(mainSt), "IMG_0001.jpg"));
		// The row's type icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.photo, shadowOf(((ImageView) row.findViewById(R.id.typeimage)).getDrawable()).getCreatedFromResId());

		// a camera told where to store the photo hands back no intent
		Phone.click(mainSt, R.id.addproject);
		Activity camPicker = Phone.open(mainSt);
		Phone.click(camPicker, R.id.photo_cr_button);
		// When the camera intent names an output location, the answer below carries no data and is
		// sent straight under LOCAL_PHOTO_ACTIVITY.
		assertNotNull(shadowOf(camPicker).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Phone.result(camPicker, ProjectCreateActivity.LOCAL_PHOTO_ACTIVITY, Activity.RESULT_OK, null);
		camPicker.onBackPressed();
		Phone.back(mainSt, camPicker);
		// The stored name is chosen by the app, so this row is found by its list position rather
		// than by its title.
		Cursor stored = FoldersTest.item(mainSt, Phone.titles(Phone.list(mainSt)).get(3));
		assertEquals("photo", stored.getString(stored.getColumnIndexOrThrow("type")));
		assertTrue(stored.getString(stored.getColumnIndexOrThrow("description")).startsWith(Environment.getExternalStorageDirectory().getPath()));

		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture(mainSt, R.id.video_cr_button, new File(camera, "VID_0001.mp4")).getAction());
		// The microphone button asks for the sound-recording action, and its .mp3 file is stored
		// with type "music".
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, capture(mainSt, R.id.mic_cr_button, new File(camera, "REC_0001.mp3")).getAction());
		Cursor video = FoldersTest.item(mainSt, "VID_0001.mp4");
		assertEquals("video", video.getString(video.getColumnIndexOrThrow("type")));
		Cursor sound = FoldersTest.item(mainSt, "REC_0001.mp3");
		assertEquals("music", sound.getString(sound.getColumnIndexOrThrow("type")));

		// a cancelled capture closes the picker and stores nothing
		capture(mainSt, R.id.photo_cr_button, null);
		// The cancelled capture leaves the row count where the four captures above left it.
		assertEquals(6, Phone.list(mainSt).getAdapter().getCount());

		// without a camera the buttons do nothing
		shadowOf(mainSt.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		Phone.click(mainSt, R.id.addproject);
		Activity picker = Phone.open(mainSt);
		Phone.click(picker, R.id.photo_cr_button);
		Phone.click(picker, R.id.mic_cr_button);
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void openingALocalFileOffersAViewerForItsType() throws Exception {
		Activity mainSt = FoldersTest.mainStreet()[1];
		File jpg = new File(camera, "IMG_0001.jpg");
		capture(mainSt, R.id.photo_cr_button, jpg);
		// Tapping a local file's row starts a chooser that wraps a view intent for the file's Uri.
		Phone.tap(Phone.list(mainSt), "IMG_0001.jpg");
		Intent chooser = shadowOf(mainSt).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(jpg), view.getData());
		// The type comes from the file's extension: .jpg gives image/jpeg.
		assertEquals("image/jpeg", view.getType());

		for (String[] file : new String[][] { { "clip.mp4", "video/mp4" }, { "song.mp3", "audio/mpeg" }, { "plan.pdf", "application/pdf" } }) {
			// Called directly with paths whose files are never created, so the type here depends
			// on the name alone.
			Intent other = MainActivityHolder.getLocalChooserIntent(mainSt, new File(camera, file[0]).getPath());
			assertEquals(file[1], ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		}
	}

	@Test
	public void editALocalFileAndLinkAnotherFile() throws Exception {
		Activity mainSt = FoldersTest.mainStreet()[1];
		File jpg = new File(camera, "IMG_0001.jpg");
		capture(mainSt, R.id.photo_cr_button, jpg);
		new File(camera, "song.mp3").createNewFile();

		// The row's context menu offers "Edit project", which opens EditLocalFile filled with the
		// title and the path.
		Phone.longPress(Phone.list(mainSt), "IMG_0001.jpg", "Edit project");
		Activity edit = Phone.open(mainSt);
		assertTrue(edit instanceof EditLocalFile);
		assertEquals("IMG_0001.jpg", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		assertEquals(jpg.getPath(), ((EditText) edit.findViewById(R.id.body)).getText().toString());

		Phone.click(edit, R.id.localfilelink);
		Activity browser = Phone.open(edit);
		assertTrue(browser instanceof GarriVel);
		// The file browser lists "/" and a padded "../" entry first, then the folder's files; the
		// trailing spaces have to match exactly.
		assertEquals(Arrays.asList("/", "../                 ", "IMG_0001.jpg", "song.mp3"), Phone.titles(Phone.list(browser)));
		Phone.tap(Phone.list(browser), "song.mp3");
		Phone.back(edit, browser);
		// Picking a file sets the title to its name without the extension and the body to its full
		// path.
		assertEquals("song", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		assertEquals(new File(camera, "song.mp3").getPath(), ((EditText) edit.findViewById(R.id.body)).getText().toString());

		// A blank title is refused with a toast, and the screen stays open.
		FoldersTest.type(edit, R.id.title, " ");
		Phone.click(edit, R.id.confirm);
		assertFalse(edit.isFinishing());
		assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
		// back, then save: a refused title keeps the screen open
		edit.onBackPressed();
		// Back brings up a dialog; saving from it with the refused title still keeps the editor
		// open.
		Phone.answer(android.app.AlertDialog.BUTTON_POSITIVE);
		assertFalse(edit.isFinishing());
		FoldersTest.type(edit, R.id.title, "song");
		((RatingBar) edit.findViewById(R.id.editratingbar)).setRating(4);
		Phone.click(edit, R.id.confirm);
		assertTrue(edit.isFinishing());
		Phone.back(mainSt, edit);
		Cursor song = FoldersTest.item(mainSt, "song");
		assertEquals("music", song.getString(song.getColumnIndexOrThrow("type")));
		// The rating set on the bar is stored in the ranking column, and the .mp3 path gives type
		// "music".
		assertEquals(4, song.getInt(song.getColumnIndexOrThrow("ranking")));
		assertEquals(new File(camera, "song.mp3").getPath(), song.getString(song.getColumnIndexOrThrow("description")));
	}

	@Test
	public void anImageIsKeptUnderItsAddress() {
		ExternalImageFile images = new ExternalImageFile(org.robolectric.RuntimeEnvironment.getApplication());
		images.writeImage(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), "https://example.com/maps/junction.png");
		// A 4 by 4 bitmap written under a URL can be read back under the same URL.
		assertNotNull(images.getImage("https://example.com/maps/junction.png"));
	}

	@Test
	public void textSharedFromAnotherAppBecomesAnItem() {
		// Called only so that a Main St folder exists for the selector to list.
		FoldersTest.mainStreet();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Junction 4").putExtra(Intent.EXTRA_TEXT, "count at 7am");
		// The selector starts with an ACTION_SEND intent whose subject and text are both carried
		// into the new item.
		Activity selector = Robolectric.buildActivity(FolderSelector.class, send).setup().get();
		Phone.tap(Phone.list(selector), "Main St");
		Activity mainSt = Phone.open(selector);

		// a new folder made while sharing reopens the selector inside it, still sharing
		Phone.click(mainSt, R.id.addfolderselect);
		Activity folder = Phone.open(mainSt);
		FoldersTest.type(folder, R.id.title, "Bus stops");
		Phone.click(folder, R.id.confirm);
		Activity busStops = Phone.open(folder);
		// Making a folder while sharing opens a new screen for that folder, and its add button
		// still carries the shared text.
		assertEquals("Bus stops", Phone.texts(busStops.findViewById(R.id.foldertitle)).get(0));
		Phone.click(busStops, R.id.addhere);
		Activity inBusStops = Phone.open(busStops);
		assertEquals("count at 7am", ((EditText) inBusStops.findViewById(R.id.body)).getText().toString());

		Phone.click(mainSt, R.id.addhere);
		Activity edit = Phone.open(mainSt);
		// The subject becomes the title and the text becomes the body.
		assertEquals("Junction 4", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		assertEquals("count at 7am", ((EditText) edit.findViewById(R.id.body)).getText().toString());
		Phone.click(edit, R.id.confirm);
		Phone.back(mainSt, edit);
		// Saving the shared item closes the folder screen, and then the selector too.
		assertTrue(mainSt.isFinishing());
		Phone.back(selector, mainSt);
		assertTrue(selector.isFinishing());

		Cursor item = FoldersTest.item(selector, "Junction 4");
		assertEquals("count at 7am", item.getString(item.getColumnIndexOrThrow("description")));
		// The item's parent column holds the Main St row's id, which is read from column 0.
		assertEquals(FoldersTest.item(selector, "Main St").getLong(0), item.getLong(item.getColumnIndexOrThrow("parent")));
	}
}
