package com.velbevik.model;

/**
 * One subject as a list, tab or picker row shows it.
 */
public class SubjectItem {
	public int id;
	public int subjectId;
	public String title;
	public String translation;
	public String name;
	public String label;
	public String symbol;
	public String icon;
	public int iconRes;
	public int color;
	public int iconColor;
	public int backgroundColor;
	public int textColor;
	public int sortOrder;
	public int position;
	public int count;
	public int categoryCount;
	public int viewId;
}
