package com.calrirex.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calrirex.main.R;
import com.calrirex.util.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * This class saves/retrieves images without a database, simply using flat JPEG files.
 * Filename => URL with its http:// or https:// prefix stripped (see stripHttpPrefix)
 * Images are saved compressed with the configured JPEG quality.
 */
public class ExternalImageFile extends ExternalFile {
	
	// Public constants
	public static final String TRAFFIC_ROOT_IMAGE_FOLDER = "images";
	
	/**
	 * JPEG quality from 0 to 100 passed to compress. It is replaced only when storage is ready.
	 */
	private int quality = 40;
	
	// Image folder inside the app root, e.g. "/sdcard/CalriRex/images"
	private File imageroot = null;

	ExternalFile externalFile;
	
	/**
	 * imageroot stays null when storage is not ready or the images folder cannot be created.
	 */
	public ExternalImageFile(Context context, int compressQuality) {
		super(context);
     	if (context != null) {
	   		this.externalFile = new ExternalFile(context);
	        if (externalFile.isReady()) {
	            this.quality = compressQuality;
	        	imageroot = new File(ExternalFile.getRoot(), TRAFFIC_ROOT_IMAGE_FOLDER);
	            
	            if (!imageroot.exists()) {
	            	if (!imageroot.mkdirs()) {
	            		ErrorHandler.addError(R.string.issuecreatingimageroot);
	               		imageroot = null;
	               	}
	            }
	   		}
     	}
	}
	
	public ExternalImageFile(Context context) {
		this(context, 40);
	}
	
	public void writeImage(Bitmap image, String coreFileName) {
		String s = stripHttpPrefix(coreFileName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Compression goes to memory first. The file is written only if it can be opened.
		image.compress(Bitmap.CompressFormat.JPEG, this.quality, bytes);
		File f = new File(imageroot, s + ".jpg");
		try {
			// The address's path segments become subfolders of the images folder.
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			f.createNewFile();
		} catch(IOException e) {
			Log.e("ExternalImageFile.writeImage", e.getMessage());
		}
		FileOutputStream fo = null;
		try {
		     fo = new FileOutputStream(f);
		}
		catch(FileNotFoundException e) {
			Log.e("ExternalImageFile.writeImage", e.getMessage());
		    fo = null;
		}
		// Opening the stream failed, so there is nothing to write to.
		if (fo == null) return;

		try {
			fo.write(bytes.toByteArray());
		} catch (IOException e) {
			Log.e("ExternalImageFile.writeImage", e.getMessage());
		} finally {
			try {
				// close runs even when write throws.
				fo.close();
			} catch (IOException e) {
				Log.e("ExternalImageFile.writeImage", e.getMessage());
			}
		}
		
	}
	
	 public File createImageFile() throws IOException {
		 return createImageFile("JPEG_");
	 }
	 
	 public File createImageFile(String prefix) throws IOException {
		    // Create an image file name
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		    String imageFileName = prefix + timeStamp + "_";
		    File image = File.createTempFile(
		        imageFileName,  // prefix
		        ".jpg",         // suffix
		        imageroot      // directory
		    );

		    // Remember the file: path of the new image
		    setmCurrentPath("file:" + image.getAbsolutePath());
		    return image;
		}
	    
	// This method returns null if the file doesn't exist
	public Bitmap getImage(String coreFileName) {
		String s = stripHttpPrefix(coreFileName);
		File f = new File(imageroot, s + ".jpg");
		// A missing file gives null. decodeFile can also return null when the bytes cannot be
		// decoded.
		if (!f.exists()) return null;
		else {
			Bitmap bm = null;
		    bm = BitmapFactory.decodeFile(f.getPath());
		    return bm;
		}
	}
	
	/**
	 * Only one scheme is removed, and https is checked first.
	 */
	private String stripHttpPrefix(String url) {
		// Strip https:// or http:// from the URL
		if (url.startsWith(HTTPS_PREFIX)) {
			url = url.substring(HTTPS_PREFIX.length());
		} else if (url.startsWith(HTTP_PREFIX)) {
			url = url.substring(HTTP_PREFIX.length());
		}
		return url;
	}
    
}
