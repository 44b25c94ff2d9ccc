/*
 * Exports stored folders and projects by walking the database tree and handing each item to a
 * format builder picked from the document type: plain text, HTML or XML. performFetchFolder
 * recurses through folders and gives each subfolder its own builder, whose output is appended to
 * the parent's. Projects go through fetchProject, which nests attachments with another builder and
 * adds data points for types other than note. wrapBody and getAsAFile act on the top builder after
 * a walk. exportXmlFoldersProjects gathers the selected folders and projects into a
 * ProjectsSaverBox and writes it to a file named after the first folder or project.
 */
package com.calrirex.service;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.calrirex.data.Folder;
import com.calrirex.data.Project;
import com.calrirex.data.ProjectsSaverBox;
import com.calrirex.files.ExternalProjectsFile;
import com.calrirex.main.R;
import com.calrirex.main.TrafficDbAdapter;
import com.calrirex.util.StringUtils;

import java.io.File;

public class ExportService {
	
	private static final String BACKUP_FILENAME = "calriRex";
    public static final String 	PLAIN_FILE_TYPE = "plain";
    public static final String 	XML_FILE_TYPE = "xml";
    public static final String 	HTML_FILE_TYPE = "html";

	
	private Activity host;
	private TrafficDbAdapter mDbHelper;
	private String mDocType;
	private FetchService fetchService;
	
	public ExportService(Activity h,TrafficDbAdapter mDb,String docType){
		host=h;
		fetchService=getFetchService(mDb, docType);
		mDbHelper=mDb;
		mDocType=docType;
	}
	
	/**
	 * Returns null for any type other than the three constants, and fetchFolder then returns an
	 * empty buffer.
	 */
	private FetchService getFetchService(TrafficDbAdapter mDb,String docType){
		FetchService fs=null;
		if (docType.equals(PLAIN_FILE_TYPE)){
			fs= new  CsvFetchService(mDb);
		} else if (docType.equals(HTML_FILE_TYPE)){
			fs= new  HtmlFetchService(mDb);
		}  else if (docType.equals(XML_FILE_TYPE)){
			fs= new XmlFetchService(mDb);
		}
		return fs;
	}
	
	public Object fetchFolder(long id,boolean skipSystem){
		Object result =new StringBuffer("");
		
		// When requested, recent/system folders are skipped, giving an empty buffer rather than
		// null.
		if ((skipSystem)&&( mDbHelper.isMostRecentFolder(id))){
			return result;
		}

		
		 if (fetchService==null) {
			 return result;
		 }

		// Starts the walk at level 1 on this exporter's own builder and returns that builder's
		// folder output.
		performFetchFolder(id, 1, skipSystem, fetchService);
		result=fetchService.getCurrentFolder();

		  
		  
		return result;
	}
	
	private void performFetchFolder(long id, Integer level, boolean skipSystem, FetchService fs){
		
		if ((skipSystem)&&( mDbHelper.isMostRecentFolder(id))){
			return ;
		}
		
		// Resets the builder's per-level state before any row is written; for plain text this sets
		// the indent.
		fs.initNew(id, level);
		
		Cursor folderCur=mDbHelper.fetchProjectsInFolder(id,-1,false,true,false);

		  try {
		    if (folderCur != null) {
		      folderCur.moveToFirst();
		    }
		    
			// Get all items in the source folder:
			while ((folderCur != null) && (!folderCur.isAfterLast())) {        
		        //isFolder=1 for folders
				if (folderCur.getInt(folderCur.getColumnIndexOrThrow("isfolder"))==1){
					// skip system folders when requested
					if ((skipSystem)&&( mDbHelper.isMostRecentFolder(folderCur.getInt(folderCur.getColumnIndexOrThrow("_id"))))){
						// Advancing before continue is needed; without it the loop would read the
						// same row forever.
						folderCur.moveToNext();
						continue;
					}					
					// A fresh builder of the same type keeps the subfolder's output separate until
					// it is walked and closed. Only then is the finished result appended to this
					// folder's builder.
					FetchService newFS= fs.getInstance();
					newFS.initNewFolder(folderCur, level+1);
					// Recurse into the folder
					long subfolderId=folderCur.getInt(folderCur.getColumnIndexOrThrow("_id"));
					
			          // fetch folder action
					performFetchFolder(subfolderId, level+1,  skipSystem, newFS);
							
					newFS.closeFolder();
					
					fs.addNew2parent(newFS.getCurrentFolder());
				
				} else {

					// Projects share the parent's builder and sit one level deeper than their
					// folder.
					fetchProject(folderCur,level+1,skipSystem,fs);

					
				}
				folderCur.moveToNext();
			}
		  } finally {
			    if (folderCur != null) {
			        folderCur.close();
			    }
			}
	}

	
	
	/**
	 * Builds one project on fs, or on this exporter's builder when fs is null, in a fixed order:
	 * start a new project, write its heading, nest attachments, add data unless the type is note,
	 * then add the project to the folder. The text builders copy the project text at that last
	 * call, so moving it earlier would drop what follows.
	 */
	public void fetchProject(Cursor projectsCursor,int level,boolean skipSystem,FetchService fs){
		if(fs==null){
			fs=fetchService;
		}
		long id=(long)projectsCursor.getInt(projectsCursor.getColumnIndexOrThrow("_id"));
	
		fs.getNewProject(level);
	
		fs.initNewProject(projectsCursor,level,
		                             host.getApplicationContext().getString(R.string.title)+
		                             "/"+ host.getApplicationContext().getString(R.string.body)+":");

		//recurse in attachments
		if (mDbHelper.getFolderItemsCount(id)>0){
			// Attachments are the project's own child items. They get a separate builder so the
			// walk's folder output lands in the project, not in the parent folder. Indenting
			// before inserting the title keeps the heading outside the HTML list wrapper.
			FetchService attchService= getFetchService(mDbHelper,mDocType );
			performFetchFolder(id, level+1, skipSystem, attchService);

			attchService.indentFolder();

			attchService.insertTitle(level+2, 
					host.getApplicationContext().getString(R.string.attachednotes));
			fs.addAttachment2Project(attchService.getCurrentFolder());
		}
		if (!projectsCursor.getString(projectsCursor.getColumnIndexOrThrow("type")).equals("note")) {
			fetchProjectData(id,level,fs);
		}
		
		fs.addProject2Folder();

	}


	/**
	 * Writes the data header once, then one entry per row, then the closing call. A null cursor
	 * writes nothing, but an empty cursor still produces the header and closing call, for example
	 * an empty HTML table.
	 */
	public void fetchProjectData(long projectId, int level, FetchService fs){
		Object dataPointInfo;
		Cursor dataCur= mDbHelper.fetchDataInProject(projectId);

		if (dataCur!=null){
	 
		  try{
		  
			  dataCur.moveToFirst();
			  
			  fs.initDataPointsEntry(level, 
					                 host.getApplicationContext().getString(R.string.data)+":");
					  
			  while ((dataCur != null) && (!dataCur.isAfterLast())) {

				  dataPointInfo=fs.getNewDataPoint(level);
				  fs.initNewDataPoint(dataPointInfo,dataCur,level);
				  fs.addDatapoint2Project(dataPointInfo);
				  dataCur.moveToNext();			  
			  }
	 
			  fs.closeDataPoint();

		  } finally{
			  if(dataCur!=null){
				  dataCur.close();
			  }
		  }
		} else 			  if(dataCur!=null){
			  dataCur.close();
		  }
	}
	
	public Object getCurrentProject(){
		return fetchService.getCurrentProject();
	}
	
	public Object getCurrentFolder(){
		return fetchService.getCurrentFolder();
	}

	/**
	 * initHead must come before closeHead. For HTML the head is inserted at the front and sets the
	 * title later used by getAsAFile, while closeHead appends the footer.
	 */
	public Object wrapBody(String title, String prodTitle, String marketUrl){
		fetchService.initHead(title);

        Object result = fetchService.closeHead(prodTitle, marketUrl);

		return result;
        
	}
	
	public File getAsAFile(Context ctx){
		
		return fetchService.getAsAFile(ctx);
				
	}
	
	/**
	 * Folder ids must be Long. The root folder (id 0), when it is the only one selected, is
	 * flattened: its subfolders and projects go straight into the box and the file is named
	 * calriRex_Root.
	 */
	public File  exportXmlFoldersProjects(Object[] selectedFolders,Object[] selectedProjects){
		ProjectsSaverBox psbox = new ProjectsSaverBox();
		String backupTitle=null;

		boolean exportFolder=false;
		
		if (selectedFolders!=null){
			for (Object folderId : selectedFolders) {
				if (mDbHelper.isMostRecentFolder((Long)folderId)){
					//if folder is system/recent, skip it with alert on top:
		            Toast.makeText(host.getApplicationContext(),
		            		host.getApplicationContext().getString(R.string.cannotexportsystem), 
				               Toast.LENGTH_LONG).show();
					
				}	else {
					// The cast needs the service's current folder to be a `Folder`, so this only
					// works for a type whose service builds `Folder` objects. Each folder is built
					// by its own exporter, so folders and the projects below stay apart.
					Folder folder=(Folder) new ExportService(host, mDbHelper, mDocType).fetchFolder((Long)folderId, true);	
					if (folder!=null){
						if ((backupTitle==null)&&(((Long)folderId).longValue()!=0)){ //saving first folder name, unless it is the root folder
							backupTitle=StringUtils.cutoffNTrim(folder.getTitle(host.getApplicationContext()));
						}
						//if it is export top folder
						if (((Long)folderId).longValue()==0 && selectedFolders.length==1){
							exportFolder=true;
						}
						
						if (exportFolder){
							if (folder.getFolders()!=null)	{
								for (Folder sfolder:folder.getFolders()){	
									psbox.addFolder(sfolder);
								}
							}
							if (folder.getProjects()!=null)	{
								for (Project prj:folder.getProjects()){
									psbox.addProject(prj);
								} 
							}
						} else {
								psbox.addFolder(folder);
						}
					}
				}
			}
			
		}
		if ((selectedProjects!=null)&&(selectedProjects.length>0)){
			for(Object idPrj:selectedProjects){
			
				// Selected projects go through this exporter's own builder at level 0, so they
				// accumulate in its current folder, which is read back below.
				Cursor	prCursor=mDbHelper.fetchProject((Long)idPrj);

				fetchProject(prCursor,0,true,null);	
				prCursor.close();
			 }
			Folder attchfolder=(Folder) this.getCurrentFolder();
			
			if ((attchfolder!=null)&&(attchfolder.getProjects().size()>0)){
				//if no folder added before, then take the first project as title for future xml file
				if (backupTitle==null) {
					backupTitle=StringUtils.cutoffNTrim(((Project) attchfolder.getProjects().get(0)).getTitle());
				}
			
				psbox.setProjects(attchfolder.getProjects());
			}
		}
		ExternalProjectsFile externalprj= new ExternalProjectsFile(host.getApplicationContext());
		
		File file;
		
		if (exportFolder){
			file=externalprj.generateProjectsOnSD(host.getApplicationContext(), BACKUP_FILENAME+"_Root", psbox);
		}else 	{
			// Named after the first exported folder, else the first project. If neither set it,
			// the concatenation gives "calriRex_null".
			file=externalprj.generateProjectsOnSD(host.getApplicationContext(), BACKUP_FILENAME+"_"+backupTitle, psbox);
		}
		
		return file;
	}
}
