/*
 * Holds one folder of a backup tree for Simple XML: title, type, creation date and rank as
 * attributes, the body as an element, and two child lists that nest further Folder and Project
 * objects, so one Folder can carry a whole subtree. Every field is optional, and the getters hand
 * out the stored values and the live lists themselves.
 */
package com.calrirex.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One folder of a backup, with its subfolders and projects. Simple XML writes it as an element.
 */
@Root(name = "folder")
public class Folder {

	@Attribute(required = false)
	private String title;

	@Attribute(required = false)
	private String type;

	@Attribute(required = false)
	private Date createDate;

	@Attribute(required = false)
	private int rank;

	@Element(required = false)
	private String body;

	/**
	 * Starts empty so addFolder works on a new instance; getFolders returns this same list, so
	 * changes made through it change this folder.
	 */
	@ElementList(required = false)
	private List<Folder> folders = new ArrayList<Folder>();

	/**
	 * Starts empty for the same reason as folders, and holds the projects directly in this folder.
	 */
	@ElementList(required = false)
	private List<Project> projects = new ArrayList<Project>();

	/**
	 * System folders are never saved, so the stored title is the folder's own title.
	 */
	public String getTitle(Context context) {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public List<Folder> getFolders() {
		return folders;
	}

	public List<Project> getProjects() {
		return projects;
	}

	public void addFolder(Folder folder) {
		folders.add(folder);
	}

	public void addProject(Project project) {
		projects.add(project);
	}
}
