/*
 * Record of nine strings for one list entry; its toString yields item, so any view that renders
 * toString shows that field.
 */
package com.solberia.types;

/**
 * A list item.
 */
public class SectionListItem {
	public String item;
	public String channel;
	public String desc;
	public String logo;
	public String points;
	public String section;
	public String logoh;
	public String typeid;
	public String allowattach;

	public SectionListItem(String item, String channel, String desc, String logo, String points, String section,
			String logoh, String typeid, String allowattach) {
		this.item = item;
		this.channel = channel;
		this.desc = desc;
		this.logo = logo;
		this.points = points;
		this.section = section;
		this.logoh = logoh;
		this.typeid = typeid;
		this.allowattach = allowattach;
	}

	/**
	 * item must be non-null, since a null item makes this call throw NullPointerException.
	 */
	public String toString() {
		return item.toString();
	}
}
