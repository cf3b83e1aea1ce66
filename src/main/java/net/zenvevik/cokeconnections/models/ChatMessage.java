/*
 * Plain data holder for one chat message: who sent it, the text and when it was sent. Each private
 * field is read and written only through its getter and setter.
 */
package net.zenvevik.cokeconnections.models;

public class ChatMessage {

	private String fromUserId;
	private String message;
	private long timestamp;

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Milliseconds since the epoch.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
