/*
 * Mutable record of a room: id, name, description, logo, type, cost, uid, last message and its
 * date, and read and unread counts.
 */
package com.solberia.types;

public class Room {
	public String name;
	public String desc;
	public String logo;

	public int cid;
	public int read;
	public int totalunread;
	public String typeid;
	public int cost;
	public int uid;
	public String lasgmsg;
	public String lastmsgdate;

	public Room() {
	}

	/**
	 * cid comes first in this parameter list even though it is declared after name, desc and logo.
	 */
	public Room(int cid, String name, String desc, String logo, String lasgmsg, String lastmsgdate, String typeid,
			int cost, int uid, int read, int totalunread) {
		this.name = name;
		this.desc = desc;
		this.cid = cid;
		this.logo = logo;
		this.lasgmsg = lasgmsg;
		this.lastmsgdate = lastmsgdate;
		this.typeid = typeid;
		this.cost = cost;
		this.uid = uid;
		this.read = read;
		this.totalunread = totalunread;

	}

	/**
	 * Sets only the id and the counts; the string fields stay null and cost and uid stay 0.
	 */
	public Room(int cid, int read, int totalunread) {
		this.cid = cid;
		this.read = read;
		this.totalunread = totalunread;

	}
}
