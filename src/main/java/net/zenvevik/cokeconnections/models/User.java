/*
 * Plain data holder for another user as the app shows them: id, first and last name, picture link,
 * coordinates, distance from the signed-in user and how closely their playlists match.
 */
package net.zenvevik.cokeconnections.models;

public class User {

	private String id;
	private String firstName;
	private String lastName;
	private String profilePictureUrl;
	/**
	 * Latitude and longitude are stored exactly as given, because nothing here checks their
	 * ranges.
	 */
	private double locationLat;
	private double locationLon;
	private long distance;
	/**
	 * Stored as a fraction per the getter's note, so 0.35 stands for 35 percent whatever the field
	 * name suggests; the setter does not clamp it.
	 */
	private float matchPercentage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public void setProfilePictureUrl(String profilePictureUrl) {
		this.profilePictureUrl = profilePictureUrl;
	}

	public void setLocationLat(double locationLat) {
		this.locationLat = locationLat;
	}

	public void setLocationLon(double locationLon) {
		this.locationLon = locationLon;
	}

	/**
	 * Distance from the signed-in user, in metres.
	 */
	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	/**
	 * Share of the signed-in user's playlist that this user has too, from 0 to 1.
	 */
	public float getMatchPercentage() {
		return matchPercentage;
	}

	public void setMatchPercentage(float matchPercentage) {
		this.matchPercentage = matchPercentage;
	}
}
