/*
 * Holds one chat message's username, body and time. These are set only by the three-argument
 * constructor; the empty constructor leaves all three null, and no setters exist.
 */
package com.solberia.chat.data;

public class IMessage {
    private String messageBody;
    private String time;
    private String username;
  
    public IMessage() {
    }

    public IMessage(String userName, String messageBody, String time) {
        this.username = userName;
        this.messageBody=messageBody;
        this.time=time;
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
