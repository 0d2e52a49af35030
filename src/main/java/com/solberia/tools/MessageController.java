package com.solberia.tools;

import com.solberia.types.MessageInfo;

/**
 * All state is one static array shared across the whole process.
 */
public class MessageController{
	// Known message info entries
	private static MessageInfo[] messagesInfo = null;
	
	// Save the info on the array
	public static void setMessagesInfo(MessageInfo[] messagesInfo_){
		// This keeps the caller's array itself, so later changes to its elements are seen here.
		messagesInfo = messagesInfo_;
	}
	
	// Returns the first stored entry; the username is not compared
	public static MessageInfo checkMessage(String username){
		// Assume message is not found
		MessageInfo messageInfo = null;
		
		// Check it the array whether or not it is set
		if(messagesInfo != null){
			// Returns null when no array is set or when it is empty.
			if(messagesInfo.length > 0){
				messageInfo = messagesInfo[0];
			}
		}		
		
		return messageInfo;
	}
	
	// Returns the first stored entry; the username is not compared
		public static MessageInfo getMessageInfo(String username){
			// Assume message is not found
			MessageInfo messageInfo = null;
			
			// Check it the array whether or not it is set
			if(messagesInfo != null){
				if(messagesInfo.length > 0){
					messageInfo = messagesInfo[0];
				}
			}		
			
			return messageInfo;
		}
		
		
	// return all messages info set
	public static MessageInfo[] getMessagesInfo(){
		return messagesInfo;
	}
	
}
