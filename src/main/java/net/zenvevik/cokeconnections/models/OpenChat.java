/*
 * Plain data holder for one open conversation: the other user's id and profile, when its last
 * message came, and how many messages are still unread.
 */
package net.zenvevik.cokeconnections.models;

public class OpenChat {

	private String userId;
	private User user;
	private long lastMessageTimestamp;
	/**
	 * A plain count with no range check in its setter, so it holds whatever it is given.
	 */
	private int unreadMessages;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setLastMessageTimestamp(long lastMessageTimestamp) {
		this.lastMessageTimestamp = lastMessageTimestamp;
	}

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}
}
