/*
 * Holds a chat account's fields, which are set once in the constructor and only read afterwards.
 * id has no getter.
 */
package com.solberia.chat.data;

public class User {
	private int id;
	private String username;
	private String password;
	private String imtype;
	/**
	 * Both remember flags are booleans here, while DatabaseHelper stores those columns as TEXT.
	 */
	private boolean rememberName;
	private boolean rememberPass;

	public User(int id, String username, String password, String imtype, boolean rememberName, boolean rememberPass) {
		this.id = id;
		this.username = username;
		this.password = password;
		this.imtype = imtype;
		this.rememberName = rememberName;
		this.rememberPass = rememberPass;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getImtype() {
		return imtype;
	}

	public boolean isRememberName() {
		return rememberName;
	}

	public boolean isRememberPass() {
		return rememberPass;
	}
}
