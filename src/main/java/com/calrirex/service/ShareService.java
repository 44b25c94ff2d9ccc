/*
 * Shares the checked items through an Android send intent in one of three formats chosen by the
 * dialog type. execute reads each selected row through the database adapter and has a single
 * ExportService render it, while building one subject from all the titles. Plain and html bodies
 * are built item by item. For xml, folder and project ids are collected and exported together
 * after the loop. Plain text goes out as message text; html and xml are written to a file and sent
 * as a stream through a chooser, and html falls back to plain text if building the file throws.
 */
package com.calrirex.service;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.calrirex.main.R;
import com.calrirex.main.TrafficDbAdapter;
import com.calrirex.util.HtmlUtils;

import java.io.File;
import java.util.ArrayList;

public class ShareService {

	
	  /**
	   * determines the format of the shared data
	   * 
	   * dialogType = 0, plain text
	   * dialogType = 1, html format
	   * dialogType = 2, xml format
	   * 
	   */
		private int selectedDialogType = 0;
		/**
		 * Handed to the exporter together with the "generated by" string when an html body is
		 * wrapped.
		 */
		private final static String marketUrl = "http://market.android.com/details?id=com.calrirex.main";
		
		
		/**
		 * Row ids of the checked items; a null or empty array makes execute return without doing
		 * anything.
		 */
		private long[] items2share;


		private TrafficDbAdapter mDbHelper;


		private Activity host;
		
		/**
		 * Only stores the arguments; nothing is read from the database until execute runs.
		 */
		public ShareService(Activity host, long[] checkedRowIds, 
				TrafficDbAdapter mDbHelper, int selectedDialog){
			
			this.host = host;
			this.selectedDialogType = selectedDialog;
			this.items2share = checkedRowIds;
			this.mDbHelper = mDbHelper;
			
		}
		
		/**
		 * One exporter is reused for the whole loop, so folder text from earlier items stays in
		 * its buffer and the folder branch has to cut it off.
		 */
		public void execute(){
			if(this.mDbHelper != null && 
				this.items2share != null && this.items2share.length != 0){
				
				// Created only for type 2; for types 0 and 1 the loop never reaches the branches
				// that add to them.
				ArrayList<Long> exportFolders = null;
				ArrayList<Long> exportProjects = null;
				
				// Type 1 selects html and type 2 xml; any other value keeps the plain format.
				String format = "plain";
				if(this.selectedDialogType == 1){
					format = "html";
				}
				else if(this.selectedDialogType == 2){
					format = "xml";
					exportFolders = new ArrayList<Long>();
					exportProjects = new ArrayList<Long>();
					
				}
				
				// The subject is each title followed by a space, so titles "A" and "B" give "A B
				// ".
				String bodyForAll = "";
				String titleForAll = "";
				ExportService exporter = new ExportService(this.host, this.mDbHelper, format);
				for (long itemId : this.items2share) {
					Cursor item = mDbHelper.fetchProject(itemId);
					// A value of 1 in this column marks a folder; any other value is handled as a
					// project.
					long isFolder = item.getInt(item.getColumnIndexOrThrow("isfolder"));
					String title = mDbHelper.getItemTitle(itemId, item);
					
					if(this.selectedDialogType == 0 ||
							this.selectedDialogType == 1){
						
						String description = "";
						if(isFolder == 1){
							// The exporter's folder text already holds the items shared before, so
							// only the part this folder adds is taken.
							int before = ((StringBuffer) exporter.getCurrentFolder()).length();
							description = ((StringBuffer) exporter.fetchFolder(itemId, false)).substring(before);
									
						}
						else{
							
							exporter.fetchProject(item, 1, false, null);
							description = exporter.getCurrentProject().toString();
						}
						// Each description is passed through HtmlUtils.insertLineBreak with the
						// chosen format before it is appended, so plain and html bodies are joined
						// differently.
						bodyForAll = bodyForAll + HtmlUtils.insertLineBreak(description, format);
					}
					else if(isFolder == 1){
						
						exportFolders.add(itemId);
					}
					else{
						exportProjects.add(itemId);						
					}
					
					titleForAll = titleForAll + title + " ";			
					// Each item's cursor is closed within its own pass, after its title and text
					// have been read.
					item.close();
					
				}
				
				//send in plain text or html
				if(this.selectedDialogType == 0 ||
						this.selectedDialogType == 1){
					
					if(format.equals("html")){

						try{
							// The html page is wrapped with the combined titles and the trailer,
							// then written to a file that is shared as text/html.
							exporter.wrapBody(titleForAll, this.host.getString(R.string.generatedby), 
								ShareService.marketUrl);
							File html = exporter.getAsAFile(this.host.getApplicationContext());
							this.startFileActivity(titleForAll, html, "text/html");
						}
						catch(Exception e){
							
							//fall back to sending in plain text
							bodyForAll = bodyForAll + "\n" + this.host.getString(R.string.generatedby) + "\n";
							this.startPlainActivity(titleForAll, bodyForAll);
						}
					}
					else{

						// The plain body ends with a blank line, the "generated by" string and a
						// newline.
						bodyForAll = bodyForAll + "\n\n" + this.host.getString(R.string.generatedby) + "\n";
						this.startPlainActivity(titleForAll, bodyForAll);
						
					}
				}
				
				//send in xml
				if(this.selectedDialogType == 2){
					
					// The id lists become Object arrays of Long values, and one file holds every
					// selected folder and project.
					File projectsInXml = exporter.exportXmlFoldersProjects(
							exportFolders.toArray(),
							exportProjects.toArray());
					
					this.startFileActivity(titleForAll, projectsInXml, "text/xml");
				}
			}
		}
		
		
		/**
		 * Sends ACTION_SEND straight to startActivity, without a chooser, carrying subject and
		 * body as extras.
		 */
		private void startPlainActivity(String subject, String text) {

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			this.host.startActivity(emailIntent);
		}

		
		private void startFileActivity(String subject, File attachment, 
				String contentType){
			
			// A null file starts nothing and shows nothing, so the share ends with no message.
			if(attachment != null){
				
				Uri uri = Uri.fromFile(attachment);
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType(contentType);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// The chooser is titled "Email:" and the file travels as EXTRA_STREAM with the
				// given MIME type.
				this.host.startActivity(Intent.createChooser(shareIntent, "Email:"));	
			}
		}
}
