/*
 * Mutable record of a friend's name, address, port, key, expiry and presence status, plus string
 * key constants for those fields and for message and friend-list entries.
 */
package com.solberia.types;

public class FriendInfo {
	public String userName;
	public String ip;
	public String port;
	public String userKey;
	public String expire;
	public STATUS status;

	public static final String USERNAME = "username";
	public static final String IP = "IP";
	public static final String PORT = "port";
	public static final String USER_KEY = "userKey";
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	public static final String FRIEND_LIST = "friendList";
}
