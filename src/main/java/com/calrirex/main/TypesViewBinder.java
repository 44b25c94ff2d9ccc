/*
 * Binds cursor rows to list item views for a SimpleCursorAdapter, choosing an image or text for
 * each view by its id or by the column being bound. Returning false hands a view back to the
 * adapter's default binding. Static helpers cut URLs down to scheme and host, trim them for
 * display, map ranks to star drawables and read cached site images through one shared
 * ExternalImageFile. A private background task downloads a site's favicon.ico and stores it under
 * the same scheme-and-host key that getSiteImageFile reads. Clicks on note icons go to
 * SelectorTools in selector mode and to the holder otherwise.
 */
package com.calrirex.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calrirex.files.ExternalImageFile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TypesViewBinder implements SimpleCursorAdapter.ViewBinder {
	private Activity host;
	private MainActivityHolder holder;
	private boolean isAttachmentFolder = false;
	private boolean isSelector = false;
	private SelectorTools selectorTools;
	/**
	 * Overwritten for every row bound, so it holds only the last row's id; the click listener
	 * reads the id from the view's tag instead.
	 */
	private long rowId = 0;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int.
	 */
	public static final int MILLIS_IN_DAY = 1000 * 60 * 60 * 24; 

	public TypesViewBinder(Activity activity, MainActivityHolder holder, boolean isAttachmentFolder) {
		this.host = activity;
		this.holder = holder;
		this.isAttachmentFolder=isAttachmentFolder;
	}
	
	public TypesViewBinder(Activity activity, MainActivityHolder holder, boolean isAttachmentFolder, boolean isSelector, SelectorTools selectorTools) {
		this(activity, holder, isAttachmentFolder);
		this.isSelector=isSelector;
		this.selectorTools=selectorTools;
	}

	/**
	 * Shared by all instances and created lazily on the first getSiteImageFile call, using the
	 * context passed in that call.
	 */
	public static ExternalImageFile imageFile = null;
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		try {
			// Folder rows get their count text cleared. For other rows, returning false lets the
			// adapter write the column value itself.
			if (view.getId() == R.id.attachcount || view.getId() == R.id.attachcountvert) {
				int isFolder = cursor.getInt(cursor.getColumnIndexOrThrow("isfolder"));
				if (isFolder != 1) {
					return false;
				} else {
					((TextView)view).setText("");
				}
				return true;
			}

			if (view.getId() == R.id.attachnote || view.getId() == R.id.attachnotevert || view.getId() == R.id.attachnoterec || view.getId() == R.id.attachnotevertrec) {
				int isFolder = cursor.getInt(cursor.getColumnIndexOrThrow("isfolder"));
				cursor.getString(cursor.getColumnIndexOrThrow("type"));
				if (isFolder != 1) {
					((ImageView)view).setImageResource(R.drawable.attachnote);
					rowId= cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					// List item views are recycled, so the row id and selector state are stored on
					// the view and read when the click happens; this way the listener acts on the
					// row the view shows now.
					view.setTag(R.integer.rowid, rowId);
					view.setTag(R.integer.isselector, isSelector);
					view.setTag(R.integer.selectortools, selectorTools);
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							if ((Boolean)view.getTag(R.integer.isselector)) {
								SelectorTools innerSelectorTools = (SelectorTools) view.getTag(R.integer.selectortools);
								if (innerSelectorTools != null) {
									innerSelectorTools.applyFolderClick((Long) view.getTag(R.integer.rowid), true);
								}
							} else {
								holder.applyItemClick((Long) view.getTag(R.integer.rowid), true);
							}
							
						}
					});
				} else {
					return false;
				}
				return true;
			}
			
			// A stored rank of 0 shows norank. Other values go through getRankImage, which gives 0
			// for anything outside 1 to 5.
			if (!isSelector && (view.getId() == R.id.rank || view.getId() == R.id.rankrec || view.getId() == R.id.rankvert
						|| view.getId() == R.id.rankvertrec || view.getId() == R.id.ranks)) {
	
				int rankImage = R.drawable.norank;
				int rank = cursor.getInt(columnIndex);
				if (rank != 0) {
					rankImage = getRankImage(rank);
				}
				((ImageView)view).setImageResource(rankImage);
				return true;
			}
			
			if (!isSelector && (view.getId() == R.id.projectinforec || view.getId() == R.id.projectinforecg)) {
				
				int projectImage = R.drawable.three;
				
				try {
					String creationDateString = cursor.getString(columnIndex);
					
					Calendar now = Calendar.getInstance();
					Calendar creationDate = Calendar.getInstance();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					creationDate.setTime(format.parse(creationDateString));
					
					// Seven minus the whole days since creation. For example, 5.5 days old gives 7
					// - 5 = 2 and the image two; six or more days gives 1 or less and the image
					// one; under five days gives 3 or more and keeps three. A date that fails to
					// parse also keeps three.
					int daysDiff = 7 - (int) ((now.getTimeInMillis()-creationDate.getTimeInMillis()) / MILLIS_IN_DAY);
					if (daysDiff > 1 && daysDiff < 3) {
						projectImage = R.drawable.two;
					} else if (daysDiff <= 1) {
						projectImage = R.drawable.one;
					}
				} catch (Exception e) {}
				
				
				((ImageView)view).setImageResource(projectImage);
				return true;
			}
			
			
			if (!isSelector && (view.getId() == R.id.textinforec || view.getId() == R.id.textinforecg || view.getId() == R.id.textinfoparent)) {
				
				long parent = cursor.getLong(cursor.getColumnIndexOrThrow("parent"));
				String parentTitle = "";
				if (parent == 0) {
					parentTitle = host.getString(R.string.rootfolder);
					((TextView)view).setText(parentTitle);
				} else {
					// A database adapter is opened for each bound view and closed after the title
					// lookup. A parent of 0 means the root folder, which gets its label from
					// resources.
					TrafficDbAdapter trafficDbAdapter = new TrafficDbAdapter(host.getApplicationContext());
					trafficDbAdapter.open();
					parentTitle = trafficDbAdapter.getItemTitle(cursor.getLong(cursor.getColumnIndex("parent")), null);
					((TextView)view).setText(parentTitle);
					trafficDbAdapter.close();
				}
				return true;
			}
			
			if (cursor.getColumnIndexOrThrow("type") == columnIndex && view instanceof ImageView) {
				String type = cursor.getString(columnIndex);
				int isFolder = cursor.getInt(cursor.getColumnIndexOrThrow("isfolder"));
				if (isFolder == 1) {
					type = "folder"+type;
				}
				// the drawable resource is looked up by the type name
				Field idField = R.drawable.class.getField(type);
				int image = idField.getInt(null);
				((ImageView)view).setImageResource(image);
				return true;
			}

			if (cursor.getColumnIndexOrThrow("title") == columnIndex && view instanceof TextView) {
				// For system types the title column holds a string resource id written as text; it
				// is parsed and resolved through the host. If parsing or lookup fails, returning
				// false makes the adapter show the raw title.
				if (TrafficDbAdapter.systemTypes.containsKey(cursor.getString(cursor.getColumnIndexOrThrow("type")))) {
					try {
						((TextView)view).setText(host.getString(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("title")))));
						return true;
					} catch (Exception e) {
						return false;
					}
				} else {
					return false;
				}
			}
			
			// Folders show their item count with a singular or plural word. Other rows show the
			// description column shortened by getUrlBody.
			if (!isSelector && cursor.getColumnIndexOrThrow("description") == columnIndex && view instanceof TextView) {
				int isFolder = cursor.getInt(cursor.getColumnIndexOrThrow("isfolder"));
				if (isFolder == 1) {
					int totalitems = cursor.getInt(cursor.getColumnIndexOrThrow("totalitems"));
					if (totalitems == 1) {
						((TextView)view).setText(totalitems + " " + host.getString(R.string.project) + "\t\t");
					} else {
						((TextView)view).setText(totalitems + " " + host.getString(R.string.projects) + "\t\t");
					}
				} else {
					String pureUrl = cursor.getString(columnIndex);
					String urlBodiedOnly = getUrlBody(pureUrl);
					((TextView)view).setText(urlBodiedOnly);
				}
				return true;
			}
		} catch (NoSuchFieldException e) {
			Log.e("CalriRex.setViewValue", e.getMessage());
			return false;
		} catch (IllegalAccessException e) {
			Log.e("CalriRex.setViewValue", e.getMessage());
			return false;
		}
		
		return false;
	}

	public static String extractPureUrl(final String srcUrl) {
		String url = srcUrl;
		url = url.toLowerCase();
		boolean isHttps = false;
		if (url.startsWith("https://")) {
			url = url.substring("https://".length());
			isHttps = true;
		} else if (url.startsWith("http://")) {
			url = url.substring("http://".length());
		}
		int indexOfSlash = url.indexOf('/');
		if (indexOfSlash == -1) {
			if (isHttps) {
				url = "https://"+url;
			} else {
				url = "http://"+url;
			}
		} else {
			if (isHttps) {
				url = "https://"+url.substring(0,indexOfSlash);
			} else {
				url = "http://"+url.substring(0,indexOfSlash);
			}
		}
	
		return url;
	}
	
	public static String getUrlBody(String url) {
		if (url.contains("www.")) {
			url = url.substring(url.indexOf(".")+1);
		} else if (url.contains("://")) {
			int index = url.indexOf("://");
			url = url.substring(index+3);
		}
		return url;
	}

	/**
	 * An inner class rather than a static one, so it can use host to get the application context
	 * for the image store.
	 */
	private class WebsiteSnapshot extends AsyncTask<Object, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Object... url) {
			
			Bitmap bitmap = null;
			// A null or blank URL returns null without any network request.
			if (url[0] == null || ((String)url[0]).trim().equals("")) {
				return bitmap;
			}
			
			String prefix = TypesViewBinder.extractPureUrl((String)url[0]);
			// The icon is requested from the root of the scheme and host, whatever path the
			// original URL had.
			String sendUrl = prefix + "/"+"favicon.ico";
			InputStream in = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpGet request = null;
			try {
				request = new HttpGet(sendUrl);
			} catch (IllegalArgumentException e) {
				Log.e("CalriRex.doInBackground", e.getMessage());
				return null;
			}
			try {
				response = httpclient.execute(request);
			} catch (ClientProtocolException e) {
				Log.e("CalriRex.doInBackground", e.getMessage());
				return null;
			} catch (IOException e) {
				Log.e("CalriRex.doInBackground", e.getMessage());
				return null;
			} catch (Exception e) {
				Log.e("CalriRex.doInBackground", e.getMessage());
				return null;
			}
			

			try {
				in = response.getEntity().getContent();
				
				if (in != null) {
					// The decoded drawable is cast to BitmapDrawable. The bitmap is stored under
					// prefix so that getSiteImageFile, which applies the same extractPureUrl
					// reduction, can find it later.
					Drawable d = Drawable.createFromStream(in, "src");
					if (d != null) {
						bitmap = ((BitmapDrawable) d).getBitmap();
						ExternalImageFile imageFile = new ExternalImageFile(host.getApplicationContext());
						imageFile.writeImage(bitmap, prefix);
					}
				}
			} catch (IllegalStateException e) {
				Log.e("CalriRex.doInBackground", e.getMessage());
				return null;
			} catch (IOException e) {
				Log.e("CalriRex.doInBackground", e.getMessage());
				return null;
			} finally {
				// The response stream is closed whether or not decoding succeeded; a failure while
				// closing is only logged.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					Log.e("CalriRex.doInBackground", e.getMessage());
				}
			}
			return bitmap;
		} 
		 
		}
	/**
	 * Any rank outside 0 to 5 returns 0 instead of a drawable id.
	 */
	public static int getRankImage(int rank) {
		int rankImage=0; 

		if (rank == 0) {
			rankImage = R.drawable.norank;
		}
		
		if (rank == 1) {
			rankImage = R.drawable.onestarrank;
		} else if (rank == 2) {
			rankImage = R.drawable.twostarrank;
		} else if (rank == 3) {
			rankImage = R.drawable.threestarrank;
		} else if (rank == 4) {
			rankImage = R.drawable.fourstarrank;
		} else if (rank == 5) {
			rankImage = R.drawable.fivestarrank;
		}
		
		return rankImage;
	}

	/**
	 * Reducing the URL to scheme and host first means every page of a site maps to the same stored
	 * image.
	 */
	public static Bitmap getSiteImageFile(Context ctxt, String srcUrl) {
		String url = TypesViewBinder.extractPureUrl(srcUrl);
		if (imageFile == null) {
			imageFile = new ExternalImageFile(ctxt);
		}
		Bitmap image = imageFile.getImage(url);
		return image;
	}

}
