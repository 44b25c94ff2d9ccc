/*
 * Runs a timed counting pad for one project: the pad layout and its keyed entry buttons come from
 * a type object built from the extra named selectedType, and each key press stores a data item and
 * shows that key's stored count. Pressing start records the start time in the database, starts a
 * countdown of the project's duration and enables the keys, and the keys are disabled again when
 * the countdown ends. populateFields reloads the project on create and on resume, so after a pause
 * the countdown goes on from the stored start time. The database adapter is opened in onCreate and
 * closed in onDestroy.
 */
package com.calrirex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.type.CalriRexType;
import com.calrirex.type.TypeFactory;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class CounterPad extends Activity {

	private String selectedType = null;
	
	/**
	 * Zero means no project id was passed, and populateFields then does nothing.
	 */
	private long mProjectId = 0;
	/**
	 * Project duration in milliseconds, read from the minutes stored in the project row; zero
	 * keeps the start button disabled.
	 */
	private long mDuration;
	/**
	 * Maps each entry key name to its button; the key is also set as the button's tag so one
	 * listener shape can serve every button.
	 */
	private Hashtable<String, Button> entryButtons;

	// Counter variables
	private CountDownTimer mTimer = null;
	private TextView mTimerText;
	private Button mStartButton;

	private TrafficDbAdapter mDbHelper;
	private CalriRexType mTrafficType;
	private static final int DIALOG_NOT_SAVED_ID = 1;
	private static final int MILLIS_IN_MINUTE = 60 * 1000;
	private long lastBackPressedTime = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new TrafficDbAdapter(this);

		mDbHelper.open();

		// Without extras no content view is set and nothing else is set up.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mProjectId = extras.getLong("_id");
			selectedType = extras.getString("selectedType");
			setTitle(R.string.entrypad);
			
			mTrafficType = TypeFactory.createType(selectedType);

			// A null type means the pad is not supported: only a toast is shown, and no layout or
			// buttons are set up.
			if (mTrafficType != null) {

				// The content view must be set first, because the findViewById calls below look up
				// views inside this layout.
				mTrafficType.setContentView(this);

				setDataEntryButtons();
				
				mStartButton = (Button) findViewById(R.id.startbutton);

				mStartButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setResult(RESULT_OK);
						// Storing the start time lets populateFields work out the remaining time
						// after the activity is paused or recreated.
						mDbHelper.setStartTime(mProjectId, Calendar.getInstance()
								.getTimeInMillis());
	
						startTimer(mDuration);
						mStartButton.setEnabled(false);
						enableAllEntryButtons();
					}
				});

				mTimerText = (TextView) findViewById(R.id.countDowntimer);
	
				// onResume follows onCreate and calls populateFields again, so the project row is
				// read twice on first start.
				populateFields();
			} else {
				Toast.makeText(
						getApplicationContext(),
						getApplicationContext().getString(R.string.padnotsupported),
						Toast.LENGTH_LONG).show();
			}

		}
	}
	
	private void setDataEntryButtons() {
		entryButtons = mTrafficType.getDataEntryButtons(this);

		// Iterate over buttons and add listeners etc.
		Enumeration<String> enumeration = entryButtons.keys();
		while (enumeration.hasMoreElements()) {
			String type = enumeration.nextElement();
			Button button = entryButtons.get(type);
			// Shows the stored count for this key before any click.
			setButton(mProjectId, button, type);

			button.setTag(type);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				setResult(RESULT_OK);
					// Each click stores a data item for the key, then the count is read back from
					// the database instead of adding one to the label, so the label matches what
					// is stored.
					mDbHelper.createDataItem(mProjectId, (String) v.getTag(), null);
					setButton(mProjectId, (Button) v, (String) v.getTag());
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume starts the countdown again from the stored start time.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateFields();
	}

	/**
	 * Shows the count the database holds for this project and key as the button text.
	 */
	private void setButton(long prjId, Button bt, String type) {
		bt.setText(Integer.toString(mDbHelper
				.getProjectButtonCount(prjId, type)));
		bt.setTextColor(Color.YELLOW);
	}

	public void onDestroy() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		super.onDestroy();
	}

	/**
	 * Resizes the pad, disables the keys and enables start, then decides from the stored row: with
	 * a start time and a duration it resumes the countdown or, once time has run out, leaves start
	 * and keys disabled; with zero duration start stays disabled; otherwise it shows the full
	 * duration.
	 */
	private void populateFields() {
		if (mProjectId != 0 && mTrafficType != null) {
			Cursor project = mDbHelper.fetchProject(mProjectId);
			int gridSize = mTrafficType.getGridSize();
			boolean fix2width = mTrafficType.getFix2Width();
			boolean fix2height = mTrafficType.getFix2Height();
			adjustSizeAll(getApplicationContext(), gridSize,fix2width, fix2height);
			disableAllEntryButtons();
			mStartButton.setEnabled(true);
			
			if (project != null) {
				try {
					((TextView) findViewById(R.id.projecttitle))
					.setText(project.getString(project
							.getColumnIndexOrThrow("title")));
					mDuration = project
					.getLong(project
							.getColumnIndexOrThrow("duration"))
							* MILLIS_IN_MINUTE;
					((TextView) findViewById(R.id.projectduration))
					.setText(getTimeDisplay(mDuration));

					Long start = project
					.getLong(project
							.getColumnIndexOrThrow("startdatetime"));
					// For example, a 30-minute project gives mDuration 1,800,000 ms; if it started
					// 600,000 ms ago, currentDuration is 600,000 and the countdown restarts at
					// 1,200,000 ms, shown as 00:20:00.
					if (start != null && start != 0 && mDuration != 0) {

						long currentDuration = Calendar.getInstance()
						.getTimeInMillis() - start;
						// Count down
						if (currentDuration < mDuration) {
							startTimer(mDuration - currentDuration);
							enableAllEntryButtons();
							mStartButton.setEnabled(false);
							// Finished
						} else {
							mStartButton.setEnabled(false);
						}
					} else if (mDuration == 0) {
						mStartButton.setEnabled(false);
					} else { // Not yet started
						mTimerText.setText(getTimeDisplay(mDuration));
					}
				} finally {
					// The cursor is closed even when getColumnIndexOrThrow throws for a missing
					// column.
					project.close();
				}
			}

		}
	}
	
	private void disableAllEntryButtons() {
		for (Button button : entryButtons.values()) {
			button.setEnabled(false);
		}
	}
	
	/**
	 * Sizes every key and the pad from one screen side: the width when fixed to width, the height
	 * when fixed to height, else the shorter of the two.
	 */
	private void adjustSizeAll(Context ctx, long gridNumber, boolean fix2width, boolean fix2height) {

		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    
	    int rotation = display.getRotation();
	    int screenDim;
	    
	    //Fix to one of the sides.
	    if (fix2width) {
	    	screenDim = display.getWidth();
	    } else if (fix2height) {
	    	screenDim = display.getHeight();
		} else {	
			if (display.getWidth() > display.getHeight()) {
				screenDim = display.getHeight();
			} else {
				screenDim = display.getWidth();
			}
		}
	    // Each key gets an equal share of the chosen screen side. For example, a 480 px side with
	    // a grid of 4 gives 120 px. A rotation of 90 or 270 degrees or a height-fixed pad shrinks
	    // this to 80%, giving 96 px.
	    int newSize = (int)(screenDim / gridNumber); 
	    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 || fix2height) {
	            newSize = (int) (newSize * 0.8);
	    }
	    // Only needed when not fixed to one of the sides.
		if (!fix2width && !fix2height) {
			// The corner button is scaled by the type's corner weight, and only when the pad is
			// not fixed to a side.
			resizeButton((Button) findViewById(R.id.nw_corner), 
					(int)(newSize * mTrafficType.getCornerWeight()), (int)(newSize * mTrafficType.getCornerWeight()));
		}
		Enumeration<String> enumeration = entryButtons.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			Button t = entryButtons.get(key);
			resizeButton(t, newSize, newSize);
		}
		// Resize panel size.	

		View pad = findViewById(R.id.padkeys);
		Drawable background = pad.getBackground();
		// The pad background is scaled to a square of grid times key size, so a grid of 4 with 96
		// px keys gives 384 px.
		int padSize = (int) (newSize * gridNumber);
		background = resize(background, padSize, padSize);
		pad.setBackgroundDrawable(background);

		ViewGroup.LayoutParams params = pad.getLayoutParams();
		// When fixed to one side, the pad's other dimension is four keys long whatever the grid
		// size.
		if (fix2width) {
			params.height = newSize * 4;
		} else {
			params.height = padSize;
		}
		if (fix2height) {
			params.width = newSize * 4;
		} else {
			params.width = padSize;
		}

	}

	/**
	 * Changes the width and height in the button's existing layout params.
	 */
	private void resizeButton(Button t, int width, int height) {
		Drawable background = t.getBackground();
		resizeAll(background, width, height);
		ViewGroup.LayoutParams params = t.getLayoutParams();
		params.width = width;
		params.height = height;
	}

	private void resizeAll(Drawable image, int width, int height) {
		if (image instanceof StateListDrawable) {
			StateListDrawable stateDrwbl = (StateListDrawable) image;
			// mutate keeps changes to this state list from reaching other views that share the
			// same drawable resource.
			stateDrwbl.mutate();
			Drawable.ConstantState constantState = stateDrwbl.getConstantState();
			if (constantState instanceof DrawableContainer.DrawableContainerState) {
				DrawableContainer.DrawableContainerState drwblContainerState = (DrawableContainer.DrawableContainerState) constantState;
				Drawable[] drawables = drwblContainerState.getChildren();

				for (Drawable drwbl : drawables) {
					if (drwbl instanceof BitmapDrawable) {
						new BitmapDrawable(Bitmap.createScaledBitmap(
								((BitmapDrawable) drwbl).getBitmap(), width, height, false));
					}
				}
			}
		}
	}

	private Drawable resize(Drawable image, int width, int height) {
		// The image must be a BitmapDrawable; any other background type fails this cast.
		Bitmap bitmapOrig = Bitmap.createScaledBitmap(
				((BitmapDrawable) image).getBitmap(), width, height, false);
		return new BitmapDrawable(bitmapOrig);
	}

	private void enableAllEntryButtons() {
		for (Button button : entryButtons.values()) {
			button.setEnabled(true);
		}
	}

	private void startTimer(long time2CountDown) {
		// Only one countdown runs: populateFields starts one in onCreate and again in onResume.
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Ticks every second: each tick shows the remaining time, and onFinish shows zero and
		// disables the keys.
		mTimer = new CountDownTimer(time2CountDown, 1000) {

			public void onTick(long millisUntilFinished) {
				mTimerText.setText(getTimeDisplay(millisUntilFinished));
			}

			public void onFinish() {
				mTimerText.setText("00:00:00");
				disableAllEntryButtons();
				
			}
		};
		mTimer.start();
	}

	/**
	 * Formats milliseconds as hours, minutes and seconds, dropping leftover milliseconds; for
	 * example 3,725,000 ms gives 3725 s and 62 minutes, which becomes 1 hour and 2 minutes, so
	 * 01:02:05.
	 */
	private String getTimeDisplay(long millis) {
		int seconds = (int) (millis / 1000);
		int minutes = seconds / 60;
		int hours = 0;
		if (minutes > 59) {
			hours = minutes / 60;

			minutes = minutes % 60;
		}

		seconds = seconds % 60;

		return String.format("%02d", hours) + ":"
				+ String.format("%02d", minutes) + ":"
				+ String.format("%02d", seconds);
	}

	@Override
	public void onBackPressed() {
		long pressTime = System.currentTimeMillis();
		
		// The confirm dialog is shown unless this press comes within two seconds of the time held
		// in lastBackPressedTime.
		if(pressTime - lastBackPressedTime >= 2000){
			showDialog(DIALOG_NOT_SAVED_ID);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_NOT_SAVED_ID:

			// If no countdown was ever started, the activity closes at once and no dialog is
			// returned.
			if (mTimer == null) {
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.padcancelok)
						.setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Leaving the pad this way ends the activity without
										// clearing the stored start time, so the countdown state
										// stays in the database.
										dialog.cancel();
										finish();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				dialog = builder.create();
			}

		}

		return dialog;

	}
}
