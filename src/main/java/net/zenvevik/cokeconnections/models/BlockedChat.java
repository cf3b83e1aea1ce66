/*
 * Plain data holder for one blocked chat: the other user's id and that user's profile.
 */
package net.zenvevik.cokeconnections.models;

public class BlockedChat {

	private String userId;
	private User user;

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
}
