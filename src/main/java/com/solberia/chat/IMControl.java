package com.solberia.chat;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Holds the one XMPP connection of the public rooms; null until service.Alarm has connected.
 */
public class IMControl {
	private static IMControl instance;
	private XMPPConnection connection;

	private IMControl() {
	}

	public static synchronized IMControl getInstance() {
		if (instance == null)
			instance = new IMControl();
		return instance;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}
}
