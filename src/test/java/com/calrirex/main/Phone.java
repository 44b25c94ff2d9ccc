package com.calrirex.main;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrirex.contentdisplayactivities.EulaAcceptActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does what the user and the phone do: starts activities as Android would, taps views and menu
 * items, hands results back to the activity that asked for them, and reads the screen.
 */
public class Phone {

	/** The launcher's start of the app; the EULA screen, when it comes, is accepted. */
	public static CalriRex start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CalriRex main = Robolectric.buildActivity(CalriRex.class, launch).setup().get();
		ShadowActivity.IntentForResult eula = shadowOf(main).peekNextStartedActivityForResult();
		if (eula != null && eula.intent.getComponent().getClassName().equals(EulaAcceptActivity.class.getName())) {
			Activity screen = open(main);
			screen.findViewById(R.id.accept).performClick();
			back(main, screen);
		}
		return main;
	}

	/** Starts the activity that the caller started last, with the intent it sent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Activity caller) {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
		if (next != null && next.intent == intent) {
			shadowOf(caller).getNextStartedActivityForResult();
		} else {
			next = null;
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			lastIntents.put(activity, next);
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static final java.util.IdentityHashMap<Activity, ShadowActivity.IntentForResult> lastIntents =
			new java.util.IdentityHashMap<Activity, ShadowActivity.IntentForResult>();

	/** Hands the finished activity's result to the one that started it for a result. */
	public static void back(Activity caller, Activity finished) {
		ShadowActivity.IntentForResult sent = lastIntents.get(finished);
		if (sent != null) {
			result(caller, sent.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		idle();
	}

	/** Delivers a result as Android does, with the request code that the start used. */
	public static void result(Activity caller, int requestCode, int resultCode, Intent data) {
		try {
			java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult",
					int.class, int.class, Intent.class);
			result.setAccessible(true);
			result.invoke(caller, requestCode, resultCode, data);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/**
	 * Mounts the phone's external storage at one fixed, emptied folder, so that the app's cached
	 * storage paths stay valid from one test to the next, as on a phone.
	 */
	public static void mountStorage() throws java.io.IOException {
		java.nio.file.Path card = java.nio.file.Paths.get("target", "sdcard").toAbsolutePath();
		if (java.nio.file.Files.exists(card)) {
			try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(card)) {
				all.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(java.io.File::delete);
			}
		}
		java.nio.file.Files.createDirectories(card);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(card);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps the options-menu item with this title. */
	public static void menu(Activity activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				activity.onMenuItemSelected(0, item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The rows' views of a list or grid, in order. */
	public static List<View> rows(AdapterView<?> list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	public static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The position of the row whose view shows this text. */
	public static int find(AdapterView<?> list, String text) {
		List<View> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (texts(rows.get(i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text + " in " + titles(list));
	}

	public static void tap(AdapterView<?> list, String text) {
		int position = find(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		idle();
	}

	/** Long-presses the row and picks the context-menu item with this title. */
	public static void longPress(ListView list, String text, String item) {
		shadowOf(list).populateItems();
		int position = find(list, text);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull(row);
		row.performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no context menu", menu);
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (item.contentEquals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no context item " + item);
	}

	/** Presses a button of the dialog shown last. */
	public static void answer(int which) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(which).performClick();
		idle();
	}

	/** All texts under a view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first text of each row. */
	public static List<String> titles(AdapterView<?> list) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(list)) {
			List<String> texts = texts(row);
			titles.add(texts.isEmpty() ? "" : texts.get(0));
		}
		return titles;
	}
}
