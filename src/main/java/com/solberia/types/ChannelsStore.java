/*
 * Plain holder for one channel's name, logo, numeric id, and last message text and date, all set
 * by the constructor.
 */
package com.solberia.types;

public class ChannelsStore {
	public String name;
	public String logo;

	public int cid;
	public String lasgmsg;
	public String lasgmsgdate;

	public ChannelsStore(String name, int cid, String logo, String lasgmsg , String lasgmsgdate) {
		this.name = name;
		this.logo = logo;
		this.cid = cid;
		this.lasgmsg = lasgmsg;
		this.lasgmsgdate = lasgmsgdate;

	}
}
