/*
 * Adapter that turns a list of Track objects into list rows. It reuses recycled rows and fills
 * each one with the quoted song title and an author line.
 */
package net.zenvevik.cokeconnections.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.core.utils.Views;

/**
 * Rows of the songs that two users both have in their playlists.
 */
public class CommonTracksAdapter extends BaseAdapter {

    /**
     * Held as given, not copied, so getCount and getItem always read the caller's current list.
     */
    private List<Track> tracks;
    private Context context;

    public CommonTracksAdapter(List<Track> tracks, Context context) {
        this.tracks = tracks;
        this.context = context;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Track getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The track's int id is widened to long. Tracks left at the default id 0 all share the
        // same item id.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated only when there is none to recycle; a recycled row is simply
        // refilled below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_common_track, parent, false);
        }

        Track track = getItem(position);
        // A track named Hello shows as "Hello" with the quotes. A null name shows as "null", and a
        // null author as "by null".
        Views.findById(convertView, R.id.tv_track_name, TextView.class).setText(String.format("\"%s\"", track.getName()));
        Views.findById(convertView, R.id.tv_track_author, TextView.class).setText("by " + track.getAuthor());
        return convertView;
    }
}
