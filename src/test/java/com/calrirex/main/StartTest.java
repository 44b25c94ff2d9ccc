/*
 * Robolectric tests of what the launcher activity does on start. A fresh launch opens the licence
 * screen before anything else. Accepting it leaves the root list showing one "Most recent" row,
 * and later launches start no other screen. Declining finishes the main activity, and the next
 * launch asks again. Choosing the grid layout finishes the list activity and makes later launches
 * hand over to the grid activity at once.
 */
package com.calrirex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.calrirex.contentdisplayactivities.EulaAcceptActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Builds the main activity from the same MAIN/LAUNCHER intent the home screen sends; setup()
	 * drives it through create, start and resume, so any screen it starts on first run is already
	 * queued.
	 */
	private static CalriRex launch() {
		return Robolectric.buildActivity(CalriRex.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	@Test
	public void eulaComesFirstAndAcceptShowsTheRootList() {
		CalriRex main = launch();
		// On first run the activity the main screen starts is expected to be the licence screen,
		// not the root list.
		Activity eula = Phone.open(main);
		assertTrue(eula instanceof EulaAcceptActivity);
		Phone.click(eula, R.id.accept);
		assertTrue(eula.isFinishing());
		Phone.back(main, eula);

		assertFalse(main.isFinishing());
		// A fresh install's root holds only the built-in "Most recent" folder, so the list has
		// exactly one row.
		assertEquals(1, Phone.list(main).getAdapter().getCount());
		// Only the first two texts of the row are compared; the trailing tabs belong to the count
		// text the row shows.
		assertEquals(Arrays.asList("Most recent", "0 projects\t\t"),
				Phone.texts(Phone.rows(Phone.list(main)).get(0)).subList(0, 2));
		ImageView type = (ImageView) Phone.rows(Phone.list(main)).get(0).findViewById(R.id.typeimage);
		assertEquals(R.drawable.foldermostrecent, shadowOf(type.getDrawable()).getCreatedFromResId());

		// accepted once: the next start goes straight to the list
		CalriRex again = launch();
		// peekNextStartedActivity returns null here because the accepted licence is remembered and
		// the second launch starts nothing.
		assertEquals(null, shadowOf(again).peekNextStartedActivity());
	}

	@Test
	public void declineClosesTheAppAndTheEulaComesBack() {
		CalriRex main = launch();
		Activity eula = Phone.open(main);
		Phone.click(eula, R.id.decline);
		Phone.back(main, eula);
		assertTrue(main.isFinishing());

		CalriRex again = launch();
		// A decline is not remembered, so the second launch again queues the licence screen.
		assertEquals(EulaAcceptActivity.class.getName(),
				shadowOf(again).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gridButtonSwitchesToTheGridAndIsKept() {
		CalriRex main = Phone.start();
		Phone.click(main, R.id.gridview);
		assertTrue(main.isFinishing());
		CalriRexG grid = Phone.open(main);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(Arrays.asList("Most recent"), Phone.titles(cells));

		// the next start hands over to the grid at once
		CalriRex next = launch();
		// The grid choice persists: the list activity finishes straight away and its only started
		// activity is the grid one.
		assertTrue(next.isFinishing());
		assertEquals(CalriRexG.class.getName(), shadowOf(next).peekNextStartedActivity().getComponent().getClassName());
	}
}
