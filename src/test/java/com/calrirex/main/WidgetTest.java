/*
 * Robolectric tests of the list and grid home-screen widgets. sixItems builds a folder tree
 * through the app's own screens. place adds a widget through the shadow widget manager, runs its
 * configuring activity down a folder path and checks the result it returns. The header texts are
 * read from the widget's current views. Rows are rebuilt by binding CalriRexWidgetService with the
 * adapter intent found in the widget's last RemoteViews, so each read reflects the latest paging
 * or reload tap. The tests also check that tapping the widget title or icon opens the chosen
 * folder, and that a launch intent carrying an item id opens that item's screen.
 */
package com.calrirex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.calrirex.widget.CalriRexGridWidgetConfigure;
import com.calrirex.widget.CalriRexGridWidgetProvider;
import com.calrirex.widget.CalriRexWidgetConfigure;
import com.calrirex.widget.CalriRexWidgetProvider;
import com.calrirex.widget.CalriRexWidgetService;
import com.calrirex.widget.WidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Application context used to inflate the rows and to catch the activities that widget taps
	 * start.
	 */
	private Application app;
	/**
	 * Shadow of the widget manager; place, text, tap and rows all go through it, so setUp must
	 * fill it before any of them runs.
	 */
	private ShadowAppWidgetManager home;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted before any activity of the app is built in the test.
		Phone.mountStorage();
		app = RuntimeEnvironment.getApplication();
		home = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Root with "Main St" holding six notes, "Item 1".."Item 6", and an empty "Side Rd". */
	static Activity[] sixItems() {
		CalriRex root = Phone.start();
		FoldersTest.addFolder(root, "Main St");
		FoldersTest.addFolder(root, "Side Rd");
		Activity mainSt = FoldersTest.openFolder(root, "Main St");
		// Item 1 is the only traffic-counter item and the only one added with non-zero trailing
		// arguments; the list widget test checks its type and rank icons on row 0.
		FoldersTest.addItem(mainSt, R.id.tr_cr_button, "Item 1", "north leg", 1, 0, 3);
		for (int i = 2; i <= 6; i++) {
			FoldersTest.addItem(mainSt, R.id.note_cr_button, "Item " + i, "note " + i, 0, 0, 0);
		}
		// Callers use index 0 to look up ids by name and index 1 to add folders inside Main St.
		return new Activity[] { root, mainSt };
	}

	/** The home screen places the widget and runs its configuring activity, which picks the folder. */
	private int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout,
			Class<? extends Activity> configure, String... path) {
		// createWidget returns the new widget id, which the configure intent must carry back in
		// its result.
		int id = home.createWidget(provider, layout);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity config = Robolectric.buildActivity(configure, intent).setup().get();
		// levels holds the configure activity, then the picker it opens, then one more activity
		// per folder tapped; for the path "Main St", "Sub" it ends with four entries.
		List<Activity> levels = new ArrayList<Activity>(Arrays.asList(config, Phone.open(config)));
		for (String folder : path) {
			Activity level = levels.get(levels.size() - 1);
			Phone.tap(Phone.list(level), folder);
			levels.add(Phone.open(level));
		}
		// The folder is chosen on the deepest level, the one showing the folder's contents.
		Phone.click(levels.get(levels.size() - 1), R.id.addhere);
		// Unwinds from the innermost screen outwards, each back going to its parent, so the choice
		// travels up to the configure activity before it is checked.
		for (int i = levels.size() - 1; i > 0; i--) {
			Phone.back(levels.get(i - 1), levels.get(i));
		}
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The configure activity must return RESULT_OK with the same widget id, or the home screen
		// would discard the widget.
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	private String text(int widget, int id) {
		return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Idling after the click lets the update it triggers run before the next read of the widget's
	 * views.
	 */
	private void tap(int widget, int id) {
		home.getViewFor(widget).findViewById(id).performClick();
		Phone.idle();
	}

	/** The rows the home screen shows: it binds the service that the widget's last views name. */
	private List<View> rows(int widget) {
		// widgetInfos is a private map in the shadow, keyed by widget id; its lastRemoteViews are
		// the views most recently pushed for that widget.
		Object info = ((java.util.Map<?, ?>) ReflectionHelpers.getField(home, "widgetInfos")).get(widget);
		Intent bind = null;
		// The loop keeps overwriting bind, so the last adapter intent in the action list is the
		// one used.
		for (Object action : (List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(info, "lastRemoteViews"), "mActions")) {
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				bind = ReflectionHelpers.getField(action, "mIntent");
			}
		}
		// A fresh factory is built from that intent on each call, so the rows follow any paging
		// state the intent names.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(CalriRexWidgetService.class).onGetViewFactory(bind);
		factory.onCreate();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < factory.getCount(); i++) {
			// Each RemoteViews row is applied to get a real View whose texts and images can be
			// read.
			rows.add(factory.getViewAt(i).apply(app, null));
		}
		factory.onDestroy();
		return rows;
	}

	private static List<String> texts(List<View> rows, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows) {
			texts.add(text(row, id));
		}
		return texts;
	}

	@Test
	public void listWidgetShowsTheChosenFolderAndPages() {
		Activity[] screens = sixItems();
		int widget = place(CalriRexWidgetProvider.class, R.layout.appwidget, CalriRexWidgetConfigure.class, "Main St");
		assertEquals("Main St", text(widget, R.id.view_title));
		List<View> rows = rows(widget);
		// Rows follow the order in which the items were added.
		assertEquals(Arrays.asList("Item 1", "Item 2", "Item 3", "Item 4", "Item 5", "Item 6"), texts(rows, R.id.sitenamew));
		assertEquals("north leg", text(rows.get(0), R.id.text1w));
		// Only the leading "20" is checked, so the exact timestamp does not matter.
		assertTrue(text(rows.get(0), R.id.datetimew).startsWith("20"));
		ImageView type = (ImageView) rows.get(0).findViewById(R.id.typeimagew);
		assertEquals(R.drawable.tr, shadowOf(type.getDrawable()).getCreatedFromResId());
		ImageView rank = (ImageView) rows.get(0).findViewById(R.id.rankw);
		assertEquals(R.drawable.threestarrank, shadowOf(rank.getDrawable()).getCreatedFromResId());

		// The list widget's down arrow drops one row: six rows become five, starting at Item 2.
		tap(widget, R.id.moveDownImageView3);
		assertEquals(Arrays.asList("Item 2", "Item 3", "Item 4", "Item 5", "Item 6"), texts(rows(widget), R.id.sitenamew));
		// Reload returns to the top of the folder.
		tap(widget, R.id.reloadImageView3);
		assertEquals("Item 1", texts(rows(widget), R.id.sitenamew).get(0));

		// an empty folder inside Main St
		FoldersTest.addFolder(screens[1], "Sub");
		int empty = place(CalriRexWidgetProvider.class, R.layout.appwidget, CalriRexWidgetConfigure.class, "Main St", "Sub");
		assertEquals("Sub", text(empty, R.id.view_title));
		// An empty folder yields no rows, and the widget's empty view shows its own text instead.
		assertEquals(0, rows(empty).size());
		assertEquals("No projects", text(empty, R.id.empty_view));
	}

	@Test
	public void gridWidgetShowsItsCellsAndPagesByTwo() {
		sixItems();
		int widget = place(CalriRexGridWidgetProvider.class, R.layout.gridwidget, CalriRexGridWidgetConfigure.class, "Main St");
		assertEquals("Main St", text(widget, R.id.view_titleg));
		assertEquals(Arrays.asList("Item 1", "Item 2", "Item 3", "Item 4", "Item 5", "Item 6"), texts(rows(widget), R.id.text1wg));
		tap(widget, R.id.moveDownImageView4);
		// The grid's down arrow drops two cells: six become four, starting at Item 3.
		assertEquals(Arrays.asList("Item 3", "Item 4", "Item 5", "Item 6"), texts(rows(widget), R.id.text1wg));
		tap(widget, R.id.reloadImageView4);
		assertEquals("Item 1", texts(rows(widget), R.id.text1wg).get(0));
	}

	@Test
	public void tappingTheWidgetOpensTheFolderOrTheItem() {
		Activity[] screens = sixItems();
		int widget = place(CalriRexWidgetProvider.class, R.layout.appwidget, CalriRexWidgetConfigure.class, "Main St");
		// Column 0 of the row FoldersTest.item returns is used as the folder's id.
		long mainSt = FoldersTest.item(screens[0], "Main St").getLong(0);

		// Both the title and the icon are expected to open the same folder through the main
		// activity.
		for (int view : new int[] { R.id.view_title, R.id.trafficcountericon3 }) {
			tap(widget, view);
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(CalriRex.class.getName(), open.getComponent().getClassName());
			assertEquals(mainSt, open.getLongExtra(WidgetUtil.ITEMFOLDER_ID, 0));
			CalriRex launched = Robolectric.buildActivity(CalriRex.class, open).setup().get();
			// Started with a folder id, the main activity finishes and hands over to the folder
			// screen.
			assertTrue(launched.isFinishing());
			Activity folder = Phone.open(launched);
			assertEquals("Main St", ((TextView) folder.findViewById(R.id.foldertitle)).getText().toString());
		}

		long item1 = FoldersTest.item(screens[0], "Item 1").getLong(0);
		// The item intent is built directly, carrying only ITEM_ID, rather than taken from a
		// widget row.
		Intent row = new Intent(app, CalriRex.class).putExtra(WidgetUtil.ITEM_ID, item1);
		Activity pad = Phone.open(Robolectric.buildActivity(CalriRex.class, row).setup().get());
		// The traffic-counter item opens CounterPad, while the note item opens
		// NoteDisplayActivity.
		assertTrue(pad instanceof CounterPad);
		long item2 = FoldersTest.item(screens[0], "Item 2").getLong(0);
		row = new Intent(app, CalriRex.class).putExtra(WidgetUtil.ITEM_ID, item2);
		assertTrue(Phone.open(Robolectric.buildActivity(CalriRex.class, row).setup().get()) instanceof NoteDisplayActivity);
	}
}
