/*
 * Base class whose default hooks accept every packet, ignore disconnect and completion, and store
 * nothing.
 */
package com.solberia;

import org.jivesoftware.smack.packet.Packet;

public abstract class AbstractChat {
  protected boolean onPacket(String action, Packet packet) { return true; }
  protected void onDisconnect() {}
  protected void onComplete() {}

  protected AbstractChat(String account, String bareAddress) {}
}
