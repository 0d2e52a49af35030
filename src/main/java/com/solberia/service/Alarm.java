package com.solberia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solberia.chat.IMControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * Keeps the XMPP connection of the public rooms up: a repeating alarm broadcasts to this receiver,
 * which connects again when there is no live connection. Room messages go to the app as the
 * broadcast "gettingChatMessage".
 */
public class Alarm extends BroadcastReceiver {
	private static final long INTERVAL = 60 * 1000;
	// Application context the room messages are broadcast with; set by SetAlarm and onReceive.
	private static Context context;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx.getApplicationContext();
		if (!isConnected()) {
			// onReceive runs on the main thread, which must not touch the network.
			new Thread(new Runnable() {
				public void run() {
					connect();
				}
			}).start();
		}
	}

	public void SetAlarm(Context ctx) {
		context = ctx.getApplicationContext();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				INTERVAL, getPendingIntent(ctx));
	}

	public void CancelAlarm(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getPendingIntent(ctx));
	}

	private static PendingIntent getPendingIntent(Context ctx) {
		return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, Alarm.class),
				PendingIntent.FLAG_IMMUTABLE);
	}

	private static boolean isConnected() {
		XMPPConnection connection = IMControl.getInstance().getConnection();
		return connection != null && connection.isConnected();
	}

	/**
	 * Connects and logs in anonymously on the calling thread, unless a live connection exists.
	 * Synchronized, so the alarm's thread and a screen never open two connections.
	 */
	public static synchronized void connect() {
		if (isConnected())
			return;
		ConnectionConfiguration config = new ConnectionConfiguration(
				"mediahost.example", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// The alarm reconnects; Smack reconnecting the old connection as well would open a second one.
		config.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.addPacketListener(roomListener, new MessageTypeFilter(
				Message.Type.groupchat));
		try {
			connection.connect();
			connection.loginAnonymously();
			IMControl.getInstance().setConnection(connection);
		} catch (XMPPException e) {
			e.printStackTrace();
			if (connection.isConnected())
				connection.disconnect();
		}
	}

	/**
	 * Broadcasts each room message: "from" is room@conference.mediahost.example/nick with nick
	 * uid-channelid-name-pic, "dt" the time it was sent (history carries it) or now.
	 */
	private static final PacketListener roomListener = new PacketListener() {
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			// Subject changes carry no body.
			if (message.getBody() == null)
				return;
			String from = message.getFrom();
			String[] parts = StringUtils.parseResource(from).split("-");
			// The room echoes the user's own messages, which the screen has shown already.
			if (parts[0].equals(String.valueOf(context.getSharedPreferences(
					"MyPref", Context.MODE_PRIVATE).getInt("uid", 0))))
				return;
			DelayInformation delay = (DelayInformation) message.getExtension(
					"delay", "urn:xmpp:delay");
			if (delay == null)
				delay = (DelayInformation) message.getExtension("x",
						"jabber:x:delay");
			DateFormat originalFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			Intent i = new Intent("gettingChatMessage");
			i.putExtra("from", from);
			i.putExtra("message", message.getBody());
			i.putExtra("dt", originalFormat.format(delay != null ? delay
					.getStamp() : new Date()));
			i.putExtra("tvname", getTvname(StringUtils.parseName(from), parts[1]));
			context.sendBroadcast(i);
		}
	};

	/**
	 * The room's name as MessagingPublic stored it in "MyChannels" (name -> channel id) on joining;
	 * else the room part of the JID.
	 */
	private static String getTvname(String room, String channelid) {
		Map<String, ?> channels = context.getSharedPreferences("MyChannels",
				Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> e : channels.entrySet()) {
			if (channelid.equals(e.getValue()))
				return e.getKey();
		}
		return room;
	}
}
