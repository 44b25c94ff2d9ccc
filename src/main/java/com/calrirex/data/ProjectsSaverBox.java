package com.calrirex.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The root of a backup file: the saved folders and the projects saved outside any folder.
 */
@Root(name = "calrirex")
public class ProjectsSaverBox {

	@ElementList(required = false)
	private List<Folder> folders = new ArrayList<Folder>();

	@ElementList(required = false)
	private List<Project> projects = new ArrayList<Project>();

	public List<Folder> getFolders() {
		return folders;
	}

	public List<Project> getProjects() {
		return projects;
	}

	public void setProjects(List<Project> projects) {
		this.projects = projects;
	}

	public void addFolder(Folder folder) {
		folders.add(folder);
	}

	public void addProject(Project project) {
		projects.add(project);
	}
}
