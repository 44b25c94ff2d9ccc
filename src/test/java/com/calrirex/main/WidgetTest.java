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

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private Application app;
	private ShadowAppWidgetManager home;

	@Before
	public void setUp() throws Exception {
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
		FoldersTest.addItem(mainSt, R.id.tr_cr_button, "Item 1", "north leg", 1, 0, 3);
		for (int i = 2; i <= 6; i++) {
			FoldersTest.addItem(mainSt, R.id.note_cr_button, "Item " + i, "note " + i, 0, 0, 0);
		}
		return new Activity[] { root, mainSt };
	}

	/** The home screen places the widget and runs its configuring activity, which picks the folder. */
	private int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout,
			Class<? extends Activity> configure, String... path) {
		int id = home.createWidget(provider, layout);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity config = Robolectric.buildActivity(configure, intent).setup().get();
		List<Activity> levels = new ArrayList<Activity>(Arrays.asList(config, Phone.open(config)));
		for (String folder : path) {
			Activity level = levels.get(levels.size() - 1);
			Phone.tap(Phone.list(level), folder);
			levels.add(Phone.open(level));
		}
		Phone.click(levels.get(levels.size() - 1), R.id.addhere);
		for (int i = levels.size() - 1; i > 0; i--) {
			Phone.back(levels.get(i - 1), levels.get(i));
		}
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	private String text(int widget, int id) {
		return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private List<String> texts(int widget, int[] ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(text(widget, id));
		}
		return texts;
	}

	private void tap(int widget, int id) {
		home.getViewFor(widget).findViewById(id).performClick();
		Phone.idle();
	}

	private static final int[] LIST_TITLES = { R.id.sitenamew_1_2_1, R.id.sitenamew_1_2_2, R.id.sitenamew_1_2_3, R.id.sitenamew_1_2_4 };
	private static final int[] GRID_TITLES = { R.id.sitenamewg_1_2_1, R.id.sitenamewg_1_2_2, R.id.sitenamewg_1_2_3,
			R.id.sitenamewg_1_2_4, R.id.sitenamewg_1_2_5, R.id.sitenamewg_1_2_6, R.id.sitenamewg_1_2_7,
			R.id.sitenamewg_1_2_8, R.id.sitenamewg_1_2_9 };

	@Test
	public void listWidgetShowsTheChosenFolderAndPages() {
		Activity[] screens = sixItems();
		int widget = place(CalriRexWidgetProvider.class, R.layout.appwidget, CalriRexWidgetConfigure.class, "Main St");
		assertEquals("Main St", text(widget, R.id.view_title1));
		assertEquals(Arrays.asList("Item 1", "Item 2", "Item 3", "Item 4"), texts(widget, LIST_TITLES));
		assertEquals("north leg", text(widget, R.id.text1w_1_2_1));
		assertTrue(text(widget, R.id.datetimew_1_2_1).startsWith("20"));
		ImageView type = (ImageView) home.getViewFor(widget).findViewById(R.id.typeimagew_1_2_1);
		assertEquals(R.drawable.tr, shadowOf(type.getDrawable()).getCreatedFromResId());
		ImageView rank = (ImageView) home.getViewFor(widget).findViewById(R.id.rankw_1_2_1);
		assertEquals(R.drawable.threestarrank, shadowOf(rank.getDrawable()).getCreatedFromResId());

		tap(widget, R.id.moveDownImageView1);
		assertEquals(Arrays.asList("Item 2", "Item 3", "Item 4", "Item 5"), texts(widget, LIST_TITLES));
		tap(widget, R.id.reloadImageView1);
		assertEquals(Arrays.asList("Item 1", "Item 2", "Item 3", "Item 4"), texts(widget, LIST_TITLES));

		// an empty folder inside Main St
		FoldersTest.addFolder(screens[1], "Sub");
		int empty = place(CalriRexWidgetProvider.class, R.layout.appwidget, CalriRexWidgetConfigure.class, "Main St", "Sub");
		assertEquals("Sub", text(empty, R.id.view_title1));
		assertEquals("No projects", text(empty, R.id.text1w_1_2_1));
	}

	@Test
	public void gridWidgetShowsNineCellsAndPagesByTwo() {
		sixItems();
		int widget = place(CalriRexGridWidgetProvider.class, R.layout.gridwidget, CalriRexGridWidgetConfigure.class, "Main St");
		assertEquals("Main St", text(widget, R.id.view_titleg1));
		assertEquals(Arrays.asList("Item 1", "Item 2", "Item 3", "Item 4", "Item 5", "Item 6", "", "", ""), texts(widget, GRID_TITLES));
		tap(widget, R.id.moveDownImageView2);
		assertEquals(Arrays.asList("Item 3", "Item 4", "Item 5", "Item 6", "", "", "", "", ""), texts(widget, GRID_TITLES));
		tap(widget, R.id.reloadImageView2);
		assertEquals("Item 1", text(widget, R.id.sitenamewg_1_2_1));
	}

	@Test
	public void tappingTheWidgetOpensTheFolderOrTheItem() {
		Activity[] screens = sixItems();
		int widget = place(CalriRexWidgetProvider.class, R.layout.appwidget, CalriRexWidgetConfigure.class, "Main St");
		long mainSt = FoldersTest.item(screens[0], "Main St").getLong(0);

		for (int view : new int[] { R.id.view_title1, R.id.sitenamew_1_2_2 }) {
			tap(widget, view);
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(CalriRex.class.getName(), open.getComponent().getClassName());
			assertEquals(mainSt, open.getLongExtra(WidgetUtil.ITEMFOLDER_ID, 0));
			CalriRex launched = Robolectric.buildActivity(CalriRex.class, open).setup().get();
			assertTrue(launched.isFinishing());
			Activity folder = Phone.open(launched);
			assertEquals("Main St", ((TextView) folder.findViewById(R.id.foldertitle)).getText().toString());
		}

		long item1 = FoldersTest.item(screens[0], "Item 1").getLong(0);
		Intent row = new Intent(app, CalriRex.class).putExtra(WidgetUtil.ITEM_ID, item1);
		Activity pad = Phone.open(Robolectric.buildActivity(CalriRex.class, row).setup().get());
		assertTrue(pad instanceof CounterPad);
		long item2 = FoldersTest.item(screens[0], "Item 2").getLong(0);
		row = new Intent(app, CalriRex.class).putExtra(WidgetUtil.ITEM_ID, item2);
		assertTrue(Phone.open(Robolectric.buildActivity(CalriRex.class, row).setup().get()) instanceof NoteDisplayActivity);
	}

	@Test
	public void collectionServiceGivesTheFolderRows() {
		Activity[] screens = sixItems();
		long mainSt = FoldersTest.item(screens[0], "Main St").getLong(0);
		Intent bind = new Intent(app, CalriRexWidgetService.class).putExtra(WidgetUtil.FOLDER_ID, mainSt)
				.putExtra(WidgetUtil.LAYOUT_ID, WidgetUtil.LIST_LAYOUT);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(CalriRexWidgetService.class).onGetViewFactory(bind);
		rows.onCreate();
		assertEquals(6, rows.getCount());
		for (int i = 0; i < 6; i++) {
			View row = rows.getViewAt(i).apply(app, null);
			assertEquals("Item " + (i + 1), ((TextView) row.findViewById(R.id.sitenamew)).getText().toString());
			assertEquals(FoldersTest.item(screens[0], "Item " + (i + 1)).getLong(0), rows.getItemId(i));
		}
		rows.onDestroy();
	}
}
