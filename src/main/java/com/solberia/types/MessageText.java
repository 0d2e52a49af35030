/*
 * Holds one chat message with its bare JID, display name, text, timestamp, an error flag, an error
 * message and a running flag. The six-argument constructor sets running to false, while the
 * seven-argument one takes it from the caller. JID, name, text, error message and timestamp can be
 * replaced through setters, but mIsError and running keep the values given at construction.
 */
package com.solberia.types;

public class MessageText {
	private String mBareJid;
	private String mName;
	private String mMessage;
	private boolean mIsError;
	private boolean running;
	private String mTimestamp;
	private String error;

	/**
	 * Same as the seven-argument form called with runing set to false.
	 */
	public MessageText(String bareJid, String name, String message, boolean isErr, String date, String errormsg) {
		mBareJid = bareJid;
		mName = name;
		mMessage = message;
		mIsError = isErr;
		mTimestamp = date;
		error = errormsg;
		running = false;

	}

	public MessageText(String bareJid, String name, String message, boolean isErr, String date, String errormsg,
			boolean runing) {
		mBareJid = bareJid;
		mName = name;
		mMessage = message;
		mIsError = isErr;
		mTimestamp = date;
		error = errormsg;
		running = runing;

	}

	public String getBareJid() {
		return mBareJid;
	}

	public String getName() {
		return mName;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getError() {
		return error;
	}

	public boolean isRunning() {
		return running;
	}

	public void setBareJid(String bareJid) {
		mBareJid = bareJid;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setError(String errormsg) {
		error = errormsg;
	}

	public boolean isError() {
		return mIsError;
	}

	public void setTimestamp(String date) {
		mTimestamp = date;
	}

	public String getTimestamp() {
		return mTimestamp;
	}
}
