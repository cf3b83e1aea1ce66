/*
 * Feeds a sticky-header grid of matched users, split into three headers by match percentage.
 * setMatches copies the given list, counts how many users fall in each band into sectionSize and
 * refreshes the grid. The grid then reads those counts through getCountForHeader and places
 * consecutive runs of items under each header, so the list must already be ordered by band.
 */
package net.zenvevik.cokeconnections.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.core.utils.Views;

public class MatchesGridAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    /**
     * Item counts for the three headers, with index 0 for the highest band; rebuilt on each
     * setMatches.
     */
    private int[] sectionSize = new int[]{0, 0, 0};

    private List<User> matches;
    private Context context;


    public MatchesGridAdapter(Context context) {
        this.context = context;

        matches = new ArrayList<>();
    }

    public void setMatches(List<User> matches) {
        // A fresh list, so later changes to the caller's list cannot shift positions out of step
        // with the header counts.
        this.matches = new ArrayList<>();
        this.matches.addAll(matches);
        initHeaders();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public User getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_match, parent, false);
        }

        if (position < matches.size()) {
            User user = matches.get(position);
            // Shows the first name and last initial, e.g. "Ana P.".
            Views.findById(convertView, R.id.tv_user_name, TextView.class).setText(String.format("%s %s.", user.getFirstName(), user.getLastName().isEmpty() ? "" : user.getLastName().substring(0, 1)));
            // The fraction is scaled for display, so 0.75 becomes 75.
            Views.findById(convertView, R.id.tv_user_compatibility, TextView.class).setText(context.getString(R.string.label_compatibility, user.getMatchPercentage() * 100));
            // Divided by 1000 as a float, so 2500 becomes 2.5.
            Views.findById(convertView, R.id.tv_user_distance, TextView.class).setText(context.getString(R.string.label_distance, (user.getDistance() / 1000.0f)));
            Picasso.with(context).load(user.getProfilePictureUrl()).into(Views.findById(convertView, R.id.iv_user_picture, ImageView.class));
        }


        return convertView;
    }

    @Override
    public int getCountForHeader(int header) {
        return sectionSize[header];
    }

    @Override
    public int getNumHeaders() {
        return 3;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_header_matches, parent, false);
        }

        TextView tvHeader = Views.findById(convertView, R.id.tv_header, TextView.class);
        // The position here is a header index; anything other than 0 or 1 gets the last label.
        if (position == 0)
            tvHeader.setText(context.getString(R.string.label_header_100));
        else if (position == 1) {
            tvHeader.setText(context.getString(R.string.label_header_60));
        } else {
            tvHeader.setText(context.getString(R.string.label_header_20));
        }
        return convertView;
    }

    private void initHeaders() {
        // Cleared first because each setMatches recounts the whole list.
        Arrays.fill(sectionSize, 0);
        for (User user : matches) {
            // Above 0.6 goes to the first header, above 0.2 up to 0.6 to the second, the rest to
            // the last, the same bands in which UsersManager orders the matches.
            if (user.getMatchPercentage() > .6f) {
                // Example: percentages 0.9, 0.6, 0.5 and 0.2 give counts 1, 2 and 1, since exactly
                // 0.6 falls in the middle band and exactly 0.2 in the last.
                sectionSize[0]++;
            } else if (user.getMatchPercentage() > .2f && user.getMatchPercentage() <= .6f) {
                sectionSize[1]++;
            } else {
                sectionSize[2]++;
            }
        }
    }
}
