/*
 * Read-only message of sender name, body and time; the no-argument constructor leaves all three
 * null, and no setters exist to fill them later.
 */
package com.solberia.types;

public class IMessage {
	private String username;
	private String messageBody;
	private String time;

	public IMessage() {
	}

	public IMessage(String username, String messageBody, String time) {
		this.username = username;
		this.messageBody = messageBody;
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public String getUserName() {
		return username;
	}

	public String getMessageBody() {
		return messageBody;
	}

}
