/*
 * Holds one project or note of a backup for Simple XML: title, type, creation date, start time,
 * rank and duration as attributes, the description and an attachments Folder as elements, and a
 * list of DataPoint entries. Through attachmentsFolder a project can carry a nested Folder, which
 * may in turn hold further projects. Every field is optional, and the getters return the stored
 * values and the live list.
 */
package com.calrirex.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One counting project or note of a backup, with its data points and attached notes.
 */
@Root(name = "project")
public class Project {

	@Attribute(required = false)
	private String title;

	@Attribute(required = false)
	private String type;

	@Attribute(required = false)
	private Date createDate;

	/**
	 * Kept as a plain long, unlike createDate, so it is written as a number; it stays 0 when never
	 * set.
	 */
	@Attribute(required = false)
	private long startDate;

	@Attribute(required = false)
	private int rank;

	@Attribute(required = false)
	private int duration;

	@Element(required = false)
	private String description;

	/**
	 * Not initialised, so it is null until setAttachmentsFolder is called or a read sets it.
	 */
	@Element(required = false)
	private Folder attachmentsFolder;

	@ElementList(required = false)
	private List<DataPoint> dataPoints = new ArrayList<DataPoint>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Folder getAttachmentsFolder() {
		return attachmentsFolder;
	}

	public void setAttachmentsFolder(Folder attachmentsFolder) {
		this.attachmentsFolder = attachmentsFolder;
	}

	public List<DataPoint> getDataPoints() {
		return dataPoints;
	}

	public void addDataPoint(DataPoint dataPoint) {
		dataPoints.add(dataPoint);
	}
}
