package com.calrirex.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher does (Robolectric plays the phone), accepts the EULA as a
 * user does, prints the root screen and writes a picture of it to target/screen.png.
 * Run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Activity main = Phone.start();
		String folder = ((TextView) main.findViewById(R.id.foldertitle)).getText().toString();
		System.out.println("Screen: " + main.getTitle() + (folder.isEmpty() ? "" : " - " + folder));
		AdapterView<?> list = Phone.list(main);
		for (View row : Phone.rows(list)) {
			System.out.println("  " + Phone.texts(row).get(0) + " | " + Phone.texts(row).get(1).trim());
		}
		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
