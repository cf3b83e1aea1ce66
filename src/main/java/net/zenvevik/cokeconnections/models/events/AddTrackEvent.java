/*
 * Carries one Track as the payload of an add-track event, read back through getTrack.
 */
package net.zenvevik.cokeconnections.models.events;

import net.zenvevik.cokeconnections.models.Track;

public class AddTrackEvent {

	private Track track;

	public AddTrackEvent(Track track) {
		this.track = track;
	}

	public Track getTrack() {
		return track;
	}
}
