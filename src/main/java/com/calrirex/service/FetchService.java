/*
 * Defines the builder contract the export walk drives: folder calls (initNew, initNewFolder,
 * closeFolder, addNew2parent), project calls, data-point calls, and head and file calls on the
 * finished result. Results are typed Object so each format chooses its own form: the text builders
 * use StringBuffer, and the XML export casts folders to Folder.
 */
package com.calrirex.service;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public interface FetchService {
	
	public Object getNewFolder();
	public Object getNewProject(int level);
	public Object getNewDataPoint(int level);
	public FetchService getInstance();

	public void initDataPointsEntry(int level, String pretitle);
	public void initNewDataPoint(Object project, Cursor dataCursor,int level);
	public void initNewProject(Cursor projectsCursor,int level,String pretitle);
	public void addTitle(int level,String title);
	public void insertTitle(int level,String title);
	public void indentFolder();
	public void closeFolder();
	public void closeDataPoint();

	public Object initHead(String title);
	public Object closeHead(String prodTitle, String marketUrl);
	public File getAsAFile(Context context);		

	public Object getCurrentProject();
	public Object getCurrentFolder();
	public void initNew(long id, int level);
	public void initNewFolder(Cursor cursor, int level);
	public void addNew2parent(Object newItem);
	public void addProject2Folder();
	public void addAttachment2Project(Object attachment);
	public void addDatapoint2Project(Object datapoint);
	
}
