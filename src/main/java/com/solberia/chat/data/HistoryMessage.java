package com.solberia.chat.data;

public class HistoryMessage {
    /* Key of history message */
    private String chatWith;
    private String time;
    private String message;
    private String speaker;
    /**
     * ID
     */
    private int ID;
     
    
    /**
     * Constructs a default HistoryMessage
     */
    public HistoryMessage(){}
    
    /**
     * Constructs a HistoryMessage containing chatWith, time, message and
     * speaker.
     * 
     * @param chatWith
     *            Account name which you are chatting with.
     * @param time
     *            The time of this message sent. 
     * @param speaker
     *            Who send this message
     * @param message
     *            Message to send
     */
    public HistoryMessage(String chatWith, String time, String message, String speaker){
    	  this.chatWith = chatWith;
          this.time = time;
          this.message = message;
          this.speaker = speaker;
    }
    
    /**
	 * @return ID
	 */
	public int getID() {
		return ID;
	}

	/**
	 * @param ID
	 */
	public void setID(int ID) {
		this.ID = ID;
	}
    
    /**
	 * @return chatWith
	 */
	public String getChatWith() {
		return chatWith;
	}

	/**
	 * @param chatWith
	 */
	public void setChatWith(String chatWith) {
		this.chatWith = chatWith;
	}

	/**
	 * @return time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @param time
	 */
	public void setTime(String time) {
		this.time = time;
	}
    
    /**
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getSpeaker() {
		return speaker;
	}

	public void setSpeaker(String speaker) {
		this.speaker = speaker;
	}
	
	@Override
    public String toString(){
    	if(time == null || message == null || speaker == null)
    		return "";
    	return "[" + time + "] " + speaker + ": " + message;
    }
}
