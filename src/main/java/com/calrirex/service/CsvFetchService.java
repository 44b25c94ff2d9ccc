/*
 * Renders the export walk as indented plain text held in two StringBuffers. result collects the
 * current project's lines and data points. folder collects folder headings plus each finished
 * project, which addProject2Folder copies in. Nesting is shown only by the shared indent string,
 * which initNew, getNewProject and initDataPointsEntry rebuild from the level, so later appends
 * use whatever indent the last of those calls set. getAsAFile yields null, so the text is read
 * back through getCurrentFolder or the head methods.
 */
package com.calrirex.service;

import android.content.Context;
import android.database.Cursor;

import com.calrirex.main.TrafficDbAdapter;
import com.calrirex.util.StringUtils;

import java.io.File;

public class CsvFetchService implements FetchService{
	StringBuffer result;
	String indent=" ";
	StringBuffer folder;
	private TrafficDbAdapter mDbHelper;


	
	public CsvFetchService(TrafficDbAdapter dbHelper){
		mDbHelper=dbHelper;
		result= new StringBuffer();
		folder= new StringBuffer();
	}
	
	@Override
	public FetchService getInstance(){
		return new CsvFetchService(mDbHelper);
	}
	
	@Override
	public Object getNewFolder(){
		 
		return result;	}

	@Override
	public  Object getNewProject(int level){
		 // Indent becomes one space plus one per level, so level 2 gives three spaces. The new
		 // result buffer then drops any earlier project's text, which survives only if
		 // addProject2Folder already copied it.
		 indent=" ";
			for (int i=0;i<level;i++){
				indent=indent+" ";
			}
		result= new StringBuffer();
		return result;	}

	@Override
	public  Object getNewDataPoint(int level){
		// Data points are written straight into the project buffer rather than a separate object,
		// and addDatapoint2Project has nothing to do.
		return result;}
	
	@Override
		public void initDataPointsEntry(int level, String pretitle){
		indent=" ";
		for (int i=0;i<level;i++){
			indent=indent+" ";
		}
		result.append(pretitle);
		result.append("\n");
	}

	@Override
	public void initNewDataPoint(Object project, Cursor dataCursor,int level){
				((StringBuffer) project).append(indent+dataCursor.getString(dataCursor.getColumnIndexOrThrow("button")));

				((StringBuffer) project).append(" ");
				((StringBuffer) project).append(StringUtils.getFormatedDate(dataCursor.getLong(dataCursor.getColumnIndexOrThrow("createdatetime"))));
				((StringBuffer) project).append("\n");
	}

	@Override
	public void initNewProject(Cursor projectsCursor,int level,String pretitle){
		result.append(indent);
		result.append(pretitle);
		result.append(projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("title")));
		result.append("/");
		result.append(projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("description")));
		result.append("\n");
	}

	@Override
	 public void addTitle(int level,String title){
		folder.append("\n"+indent+title+" : \n");
	}
	
	@Override
	 public void insertTitle(int level,String title){
		folder.insert(0,"\n"+indent+title+" : \n");
	}
	@Override
	public void indentFolder(){
			
	}
	
	@Override
	public Object initHead(String title){
		if (title != null){
			folder.append(title);
		}
		folder.append(":\n");
		return folder;
	}
	
@Override
public Object closeHead(String prodTitle, String marketUrl){
	return folder;
}
@Override
public Object getCurrentProject(){
	return result;
}
@Override
public Object getCurrentFolder(){
	return folder;
}
@Override
public void initNew(long id,int level){
	// Unlike the other indent resets this one has no leading space, so level 2 gives two spaces.
	indent="";
	for (int i=0;i<level;i++){
		indent=indent+" ";
	}
}

@Override
public void initNewFolder(Cursor cursor,int level){
	folder.append(indent);
	folder.append(cursor.getString(cursor.getColumnIndexOrThrow("title")));
	folder.append(":\n");
}
@Override
public void addNew2parent(Object newItem){
	folder.append(((StringBuffer)newItem).toString());
}

@Override
public void addProject2Folder(){
	// Copies the project's text as it is at this moment; lines appended to result afterwards are
	// not carried into folder.
	folder.append(result.toString());
}

@Override
public void addAttachment2Project(Object attachment){
	result.append(((StringBuffer)attachment).toString());
}
@Override
public void addDatapoint2Project(Object datapoint){
}


@Override
public void closeFolder(){return;}

@Override
public void closeDataPoint(){return;}

@Override
public File getAsAFile(Context context) {
	return null;
}
}
