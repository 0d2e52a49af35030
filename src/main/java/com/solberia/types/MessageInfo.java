/*
 * Public fields for one message plus string key constants; USERID maps to "from" and MESSAGETEXT
 * to "text", not to the field names.
 */
package com.solberia.types;

public class MessageInfo {

	public String sendt;
	public String userid;
	public String messagetext;

	public static final String SENDT = "sendt";
	public static final String USERID = "from";
	public static final String MESSAGETEXT = "text";

	public static final String MESSAGE_LIST = "messageList";

}
