/*
 * Records one button press: which button and when, both written as XML attributes by the Simple
 * XML framework.
 */
package com.calrirex.data;

import java.util.Date;

import org.simpleframework.xml.Attribute;

public class DataPoint {
	
	@Attribute
	String clickedButton;
	
	@Attribute
	private Date createDate;
	
	public String getClickedButton() {
		return clickedButton;
	}
	public void setClickedButton(String b) {
		clickedButton = b;
	}
	
	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date date) {
		createDate = date;
	}

}
