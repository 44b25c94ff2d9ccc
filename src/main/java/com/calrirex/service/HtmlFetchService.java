/*
 * Renders the export walk as an HTML page held in two StringBuffers. result builds the current
 * project as a list item with an optional data table. folder gathers folder headings, nested lists
 * and finished projects. Nesting comes from ul tags opened in initNewFolder or indentFolder and
 * closed in closeFolder; the level is only passed on to HtmlUtils.getHtmlHeader. initHead and
 * closeHead wrap the folder text into a full page, and getAsAFile writes it to a file titled with
 * the head title.
 */
package com.calrirex.service;

import android.content.Context;
import android.database.Cursor;

import com.calrirex.files.ExternalProjectsFile;
import com.calrirex.main.TrafficDbAdapter;
import com.calrirex.util.HtmlUtils;
import com.calrirex.util.StringUtils;

import java.io.File;

public class HtmlFetchService implements FetchService{
	String mTitle;
	StringBuffer result ;
	StringBuffer folder;
	private TrafficDbAdapter mDbHelper;

	@Override
	public FetchService getInstance(){
		return new HtmlFetchService(mDbHelper);
	}
	
	
	public HtmlFetchService(TrafficDbAdapter dbHelper){
		mDbHelper=dbHelper;
		result= new StringBuffer();
		folder= new StringBuffer();
	}
	
	@Override
	public Object getNewFolder(){
		return folder;	
	}

	@Override
	public Object getNewProject(int level){		
		result=new StringBuffer();
		return result;
	}
	
	@Override	
	public void initDataPointsEntry(int level, String pretitle){
		
		if (pretitle!=null){
			result.append(pretitle);
		}
		// Opens the table that closeDataPoint closes; data rows are written between the two.
		result.append("<table border=\"1\">");
	}
	
@Override	
public Object getNewDataPoint(int level){return result;}

@Override	
public void initNewDataPoint(Object dataInfo, Cursor dataCursor, int level){
				((StringBuffer) dataInfo).append("<tr><td>");
				((StringBuffer) dataInfo).append(dataCursor.getString(dataCursor.getColumnIndexOrThrow("button")));
				((StringBuffer) dataInfo).append(" </td><td>");
				((StringBuffer) dataInfo).append(StringUtils.getFormatedDate(dataCursor.getLong(dataCursor.getColumnIndexOrThrow("createdatetime"))));			
				((StringBuffer) dataInfo).append("</td></tr>");
	}

@Override	
public void initNewProject(Cursor projectsCursor,int level, String pretitle){
		result.append("<li>");
		
		result.append(pretitle);
		
		result.append(HtmlUtils.getHtmlHeader(projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("title"))+"/"+
				projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("description")),
				level));
		
		result.append("</li><br>");
	}
	
	@Override	
	public void insertTitle(int level, String title){
		folder.insert(0, HtmlUtils.getHtmlHeader(title+" : ", level));
	}
	
	@Override	
	 public void addTitle(int level,String title){
		folder.append(HtmlUtils.getHtmlHeader(title+" : ", level));
	}
	
@Override	
public void indentFolder(){
		// Wraps everything gathered so far in one list. The attachment walk calls this before
		// insertTitle, so the heading lands outside the list.
		folder.insert(0, "<ul>");
		folder.append("</ul>");
}
	
@Override	
public Object initHead(String title){
	mTitle=title;
	// Each insert goes to position 0, so the three run in reverse. The page then starts with the
	// opening tags, then the title, then the closing h1 tag, then the existing body. A null title
	// is inserted as the text null.
	folder.insert(0, "</h1>");
	folder.insert(0, title);
	
		
	folder.insert(0, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"></head><body><ul><h1>"); 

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
public Object closeHead(String prodTitle, String marketUrl){
	
	folder.append("<br><br>"+HtmlUtils.getHtmlRef(prodTitle, marketUrl));

	folder.append("</ul></body></html>");
    return folder;
}


@Override
public void initNew(long id, int level){
	// There is no per-level state here, because nesting is carried by the ul tags.
	return;
}

@Override
public void initNewFolder(Cursor cursor, int level){
	folder.append("<ul>");
	folder.append(HtmlUtils.getHtmlHeader(cursor.getString(cursor.getColumnIndexOrThrow("title")), level));
}


@Override	
public void addNew2parent(Object newItem){		
	folder.append(((StringBuffer)newItem).toString());
} 



@Override
public void addProject2Folder(){
	if ((folder!=null)&&(result!=null) )  {
		folder.append(result.toString());
	}
	
}

@Override
public void addAttachment2Project(Object attachment){
	result.append(((StringBuffer)attachment).toString());
}

@Override
public void addDatapoint2Project(Object attachment){
}

@Override	
public void closeFolder(){folder.append("</ul>");}

@Override
public void closeDataPoint()
{result.append("</table><br>");}

@Override
public File getAsAFile(Context ctx) {
	// mTitle is set only by initHead, so without that call the subject passed on is null.
	String subject=mTitle;
	String body=folder.toString();


	ExternalProjectsFile htmlFileGen=new ExternalProjectsFile(ctx);
	File htmlFile=htmlFileGen.generateProjectsOnSD(ctx, subject, body);

	return htmlFile;
}
	
}
