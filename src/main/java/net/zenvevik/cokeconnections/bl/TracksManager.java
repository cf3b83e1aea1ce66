/*
 * Merges the server's track library with the user's saved playlist, and writes the selections
 * back, all through one TracksApi and its callbacks. loadTracks chains two requests, the library
 * first and the playlist second, and marks each library track whose id appears in the playlist
 * before handing the list on. savePlaylist works the other way and sends only the ids of tracks
 * flagged as selected. Results reach the caller asynchronously through BaseCokeApi.Callback, and a
 * failed request ends in the caller's onError.
 */
package net.zenvevik.cokeconnections.bl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.TracksApi;
import net.zenvevik.cokeconnections.models.Track;

public class TracksManager {

    private TracksApi tracksApi;
    private Context context;

    public TracksManager(Context context) {
        this.context = context;
        this.tracksApi = new TracksApi(context);
    }

    public void loadTracks(final BaseCokeApi.Callback<List<Track>> callback) {
        tracksApi.getLibrary(new BaseCokeApi.Callback<List<Track>>() {
            @Override
            public void onSuccess(final List<Track> tracks) {
                // The playlist is requested only after the library arrives, so both lists are at
                // hand when flags are set.
                tracksApi.getPlaylist(new BaseCokeApi.Callback<List<Integer>>() {
                    @Override
                    public void onSuccess(List<Integer> selected) {
                        // Flags are only set, never cleared: with library ids 1, 2 and 3 and
                        // playlist [2], only track 2 is marked, and the same list objects are
                        // passed on.
                        for(Track track : tracks) {
                            if(selected.contains(track.getId()))
                                track.setSelected(true);
                        }
                        callback.onSuccess(tracks);
                    }

                    @Override
                    public void onError() {
                        callback.onError();
                    }
                });
            }

            @Override
            public void onError() {
                super.onError();
                callback.onError();
            }
        });
    }

    public void savePlaylist(List<Track> tracks, final BaseCokeApi.Callback<Void> callback) {
        List<Integer> trackIds = new ArrayList<Integer>();

        // Ids keep the list's order, and with nothing selected an empty list is still sent.
        for (Track track : tracks)
            if (track.isSelected())
                trackIds.add(track.getId());

        tracksApi.savePlaylist(trackIds, new BaseCokeApi.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                callback.onSuccess(null);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    public void addCustomTrack(String trackAuthor, String trackName, final BaseCokeApi.Callback<Track> callback) {
        tracksApi.addCustomSong(trackAuthor, trackName, new BaseCokeApi.Callback<Track>() {
            @Override
            public void onSuccess(Track track) {
                callback.onSuccess(track);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

}
