/*
 * Presence states a friend can be in, stored in FriendInfo.status.
 */
package com.solberia.types;

public enum STATUS {
	ONLINE, OFFLINE, BUSY, INVISIBLE, AWAY, UNAPPROVED

}
