/*
 * Plain data holder for one song: its id, title, performer, lyrics, audio and thumbnail links, an
 * owner id and a selection flag, reached through getters and setters.
 */
package net.zenvevik.cokeconnections.models;

public class Track {

	private int id;
	private String name;
	private String author;
	private String lyrics;
	private String songUrl;
	private String thumbUrl;
	private long ownerId;
	private boolean selected;

	/**
	 * Leaves every field at its default: id and ownerId 0, every string null, selected false.
	 */
	public Track() {
	}

	/**
	 * Sets only the name, author and thumbUrl; id and ownerId stay 0 and the other strings stay
	 * null.
	 */
	public Track(String name, String author, String thumbUrl) {
		this.name = name;
		this.author = author;
		this.thumbUrl = thumbUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	public void setSongUrl(String songUrl) {
		this.songUrl = songUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
