/*
 * Builds an object tree of Folder, Project and DataPoint values from database cursors as the
 * FetchService callbacks are called, instead of producing text. It keeps one current folder and
 * one current project. getNewProject replaces the project, initNewProject and addDatapoint2Project
 * fill it, and addProject2Folder attaches it to the folder, so a project has to be started before
 * its data points and added after them. Folder rows are copied onto the same folder by initNew and
 * initNewFolder, while addNew2parent nests a given Folder under it. The layout callbacks do
 * nothing, and getCurrentProject, closeHead and getAsAFile return null.
 */
package com.calrirex.service;

import android.content.Context;
import android.database.Cursor;

import com.calrirex.data.DataPoint;
import com.calrirex.data.Folder;
import com.calrirex.data.Project;
import com.calrirex.main.TrafficDbAdapter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XmlFetchService implements FetchService{

	
	/**
	 * The object returned by initHead and getCurrentFolder; folder rows, child folders and
	 * finished projects all go into this one instance.
	 */
	Folder folder;
	/**
	 * Project being filled; getNewProject replaces it, so a project has to be added to the folder
	 * before the next one is started.
	 */
	Project project;	
	private TrafficDbAdapter mDbHelper;

	
	

	@Override
	public FetchService getInstance() {
		// The new service shares the adapter but starts with its own empty folder and project, so
		// work done through it does not change this tree.
		return new XmlFetchService(this.mDbHelper);
	}
	
	public XmlFetchService(TrafficDbAdapter mDbHelper){
		
		this.mDbHelper = mDbHelper;
		folder = new Folder();
		project = new Project();
		
	}

	@Override
	public void initNewProject(Cursor projects, int level, String pretitle) {
		
		// Columns are looked up by name, and getColumnIndexOrThrow throws IllegalArgumentException
		// if one is missing; level and pretitle are not used.
		this.project.setDescription(projects.getString(projects.
				getColumnIndexOrThrow("description")));
		
		// Creation time is stored as "yyyy-MM-dd HH:mm:ss" text. The start time is kept as the
		// raw long.
		this.project.setCreateDate(getCreateDate(projects));
		
		this.project.setStartDate(projects.getLong(projects.
				getColumnIndexOrThrow("startdatetime")));
		
		this.project.setTitle(projects.getString(projects.
				getColumnIndexOrThrow("title")));
		
		this.project.setType(projects.getString(projects.
				getColumnIndexOrThrow("type")));
		
		this.project.setRank(projects.getInt(projects.
				getColumnIndexOrThrow("ranking")));
		
		this.project.setDuration(projects.getInt(projects.
				getColumnIndexOrThrow("duration")));
		
	}

	@Override
	public void insertTitle(int level, String title) {
		//do nothing
		
	}

	@Override
	public void addTitle(int level, String title) {
		//do nothing
		
	}

	@Override
	public void indentFolder() {
		//do nothing 
		
	}

	@Override
	public Object initHead(String title) {
		
		// A null title leaves the folder's current title in place.
		if(title != null)
			this.folder.setTitle(title);
		
		
		return this.folder;
	}

	@Override
	public Object getNewFolder() {

		// The new folder is not attached to anything until it is passed to addNew2parent.
		return new Folder();
	}

	@Override
	public Object getCurrentProject() {
		return null;
	}

	@Override
	public Object getCurrentFolder() {

		return this.folder;
	}

	@Override
	public Object getNewProject(int level) {

		this.project = new Project();
		return this.project;
	}

	@Override
	public void initDataPointsEntry(int level, String pretitle) {
		//do nothing
		
	}

	@Override
	public Object getNewDataPoint(int level) {
		
		return new DataPoint();
	}

	@Override
	public void initNewDataPoint(Object dataPoint, Cursor dataCursor, int level) {
		
		DataPoint current = (DataPoint) dataPoint;
		
		current.setClickedButton(dataCursor.getString(dataCursor
				.getColumnIndexOrThrow("button")));
		
		// Data point times are read as epoch milliseconds, unlike the text creation time of folder
		// and project rows.
		current.setCreateDate(new Date(dataCursor.getLong(dataCursor.getColumnIndexOrThrow(
				"createdatetime"))));
		
	}

	@Override
	public void addDatapoint2Project(Object dataPoint) {
		DataPoint current = (DataPoint) dataPoint;
		// Goes to whichever project getNewProject created last, so data points have to follow the
		// call that starts their project.
		this.project.addDataPoint(current);
		
	}

	@Override
	public Object closeHead(String productName, String url) {
		return null;
	}

	@Override
	public void initNew(long id, int level) {
		
		// An empty or null cursor leaves the folder unchanged, and the finally block closes the
		// cursor even if a column read throws.
		Cursor project = this.mDbHelper.fetchProjectCompact(id);
		
		try{
			if(project != null){
			
				if(project.getCount() > 0){
					project.moveToFirst();
					setupFromCursor(project, this.folder);
				}
			}		
		}
		finally{
			if(project != null)
				project.close();
		}
	}

	@Override
	public void initNewFolder(Cursor item, int level) {
		// Unlike initNew, this reads the caller's cursor at its current position and leaves
		// closing it to the caller.
		setupFromCursor(item, this.folder);
		
	}

	@Override
	public void addNew2parent(Object current) {
		Folder newFolder = (Folder) current;
		this.folder.addFolder(newFolder);
	}
	
	@Override
	public void closeFolder() {
		//do nothing
	}

	@Override
	public void addProject2Folder() {
		// Adds whichever project is current; calling this twice adds the same object twice.
		this.folder.addProject(this.project);
		
	}
	
	
	/**
	 * The row's description is stored as the folder's body.
	 */
	private void setupFromCursor(Cursor item, Folder current){
		
		current.setBody(item.getString(item
				.getColumnIndexOrThrow("description")));
		
		current.setCreateDate(getCreateDate(item));
		
		current.setTitle(item.getString(item
				.getColumnIndexOrThrow("title")));
		
		current.setType(
				item.getString(item.getColumnIndexOrThrow("type")));
		
		current.setRank(item.getInt(item.
				getColumnIndexOrThrow("ranking")));
				
	}

	/**
	 * Reads a project row's creation time, which the database keeps as local-time text.
	 */
	private static Date getCreateDate(Cursor item) {
		try {
			// A new formatter is made on each call, using the default locale and time zone; text
			// that cannot be parsed gives null.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.getString(item
					.getColumnIndexOrThrow("createdatetime")));
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public void addAttachment2Project(Object attachment) {
		
		// The attachment has to be a Folder, or the cast throws ClassCastException.
		Folder attached = (Folder) attachment;
		this.project.setAttachmentsFolder(attached);
	}

	@Override
	public File getAsAFile(Context ctx) {
		return null;
	}

	@Override
	public void closeDataPoint() {
		//do nothing
	}

}
