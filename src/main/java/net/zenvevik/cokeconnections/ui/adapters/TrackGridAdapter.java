/*
 * Holds the tracks shown in a grid, kept sorted by author and then by name, ignoring case by
 * comparing upper-case forms. addTracks replaces the whole list and rebuilds the fast-scroll
 * sections. There is one section per upper-cased first letter of the author, with every digit
 * folded into "#", and each records the sorted index where it starts. getPositionForSection and
 * getSectionForPosition both read that mapping, while getView draws each track's name, author,
 * thumbnail and selection overlay.
 */
package net.zenvevik.cokeconnections.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.core.utils.Views;

/**
 * Adapter that contains all available tracks.
 * Implements SectionIndexer in order to index the tracks by the first letter of the author
 */
public class TrackGridAdapter extends BaseAdapter implements SectionIndexer {

    private ArrayList<Track> trackList;
    /**
     * Maps a section label to the index of its first track in the sorted list.
     */
    private HashMap<String, Integer> lettersToSection;
    private ArrayList<String> sections;
    private Context context;
    private AlphabetIndexer mIndexer;
    /**
     * When true, the selection overlay stays hidden for every track.
     */
    private boolean isMyPlaylist = false;

    public TrackGridAdapter(Context context) {
        this.context = context;
        trackList = new ArrayList<Track>();
        sections = new ArrayList<String>();
        lettersToSection = new HashMap<String, Integer>();
    }

    @Override
    public int getCount() {
        return trackList.size();
    }

    @Override
    public Track getItem(int position) {
        return trackList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the track's own id, so an id follows its track rather than its position after
        // re-sorting.
        return getItem(position).getId();
    }

    public void addTrack(Track t) {
        trackList.add(t);
        // Re-sorting places the new track in author-then-name order, so every track after it moves
        // down one position.
        sortArray();
        notifyDataSetChanged();
    }

    public void addTracks(List<Track> trackList) {
        // Items, sections and their mapping are all replaced.
        this.trackList.clear();
        this.trackList.addAll(trackList);
        sections.clear();
        lettersToSection.clear();
        // Sorting must come before the loop, since each section's start index is taken from the
        // sorted order.
        sortArray();

        for (int i = 0; i < this.trackList.size(); i++) {
            Track t = this.trackList.get(i);

            String letter = t.getAuthor().substring(0, 1).toUpperCase();
            // Example: authors Beck, ABBA and 2Pac sort as 2PAC, ABBA, BECK because '2' comes
            // before 'A', giving sections "#", "A" and "B" that start at 0, 1 and 2.
            if (!sections.contains(letter)) {
                // all authors starting with a digit share the "#" section
                if (Character.isDigit(letter.charAt(0))) {
                    if (!sections.contains("#")) {
                        sections.add("#");
                        lettersToSection.put("#", i);
                    }
                } else {
                    sections.add(letter);
                    lettersToSection.put(letter, i);
                }
            }

            // "#" sorts before every letter, so it stays first in the section list.
            Collections.sort(sections);

        }
        notifyDataSetChanged();
    }

    private void sortArray() {
        Collections.sort(trackList, new Comparator<Track>() {
            @Override
            public int compare(Track track, Track track2) {
                // Ties on author fall back to the track name, compared the same way.
                int a = track.getAuthor().toUpperCase().compareTo(track2.getAuthor().toUpperCase());
                if (a == 0)
                    return track.getName().toUpperCase().compareTo(track2.getName().toUpperCase());
                else return a;
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Track track = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_track, parent, false);
        }

        TextView tvTrack = Views.findById(convertView, R.id.tv_track_name);
        tvTrack.setText(String.format("\"%s\"", track.getName()));

        TextView tvArtist = Views.findById(convertView, R.id.tv_track_author);
        tvArtist.setText("by " + track.getAuthor());

        String imgUrl = track.getThumbUrl();
        ImageView ivAlbumIcon = Views.findById(convertView, R.id.iv_album_icon);
        // Without a URL the placeholder itself is loaded, so the icon is replaced on every bind,
        // recycled views included.
        if (imgUrl != null && imgUrl.length() != 0)
            Picasso
                    .with(context)
                    .load(imgUrl)
                    .placeholder(R.drawable.placeholder_albumicon)
                    .into(ivAlbumIcon);
        else
            Picasso
                    .with(context)
                    .load(R.drawable.placeholder_albumicon)
                    .into(ivAlbumIcon);


        // Visibility is set on both branches because the view may be recycled from a track in the
        // opposite state.
        if (track.isSelected() && !isMyPlaylist)
            Views.findById(convertView, R.id.selection_overlay).setVisibility(View.VISIBLE);
        else Views.findById(convertView, R.id.selection_overlay).setVisibility(View.GONE);


        return convertView;
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // A section index past the end, or one with no recorded start, maps to position 0.
        return (section < sections.size() && lettersToSection.containsKey(sections.get(section))) ? lettersToSection.get(sections.get(section)) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans from the last section down; in the example above, position 1 first matches "A" and
        // gives section 1.
        for (int section = sections.size() - 1; section >= 0; section--) {
            if (position >= lettersToSection.get(sections.get(section))) {
                // Returns the index of the last section that starts at or before the position; 0
                // when none matches.
                return section;
            }
        }
        return 0;
    }

    public void setMyPlaylist(boolean isMyPlaylist) {
        this.isMyPlaylist = isMyPlaylist;
    }


}
