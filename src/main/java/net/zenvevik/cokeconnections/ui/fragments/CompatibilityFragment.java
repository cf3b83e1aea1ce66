/*
 * Shows one matched user's profile, with the match percentage, name, distance and picture, a
 * button that opens a chat with that user, and a list of tracks loaded for them. setUser must be
 * called before the view is created, because onViewCreated and initCommonSongList read the user
 * without a null check.
 */
package net.zenvevik.cokeconnections.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.cokeconnections.ui.adapters.CommonTracksAdapter;
import net.zenvevik.core.utils.Views;

public class CompatibilityFragment extends BaseFragment {

    private User user;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_compatibility;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sendAnalyticsTitle("Profile");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stored fraction is scaled for display; e.g. 0.82 becomes 82.0 before it is formatted
        // into the label.
        Views.findById(view, R.id.tv_user_compatibility, TextView.class).setText(getString(R.string.label_match_compatibility, user.getMatchPercentage() * 100.0f));
        // Shows the first name followed by the first letter of the last name, if there is one.
        Views.findById(view, R.id.tv_user_name, TextView.class).setText(String.format("cu %s %s", user.getFirstName(), user.getLastName().isEmpty() ? "" : user.getLastName().charAt(0)));
        // The distance is divided by 1000 before formatting; e.g. 2500 becomes 2.5.
        Views.findById(view, R.id.tv_user_distance, TextView.class).setText(getActivity().getString(R.string.label_distance, user.getDistance() / 1000.0f));
        Picasso.with(getActivity()).load(user.getProfilePictureUrl()).into(Views.findById(view, R.id.iv_user_picture, ImageView.class));
        Views.findById(view, R.id.btn_start_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true as the second argument, while the chat list passes false when it
                // opens an existing chat.
                getHostActivity().openChat(user, true);
            }
        });

        initCommonSongList(view);
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the matches screen, and true is returned as the handled flag.
        getHostActivity().showMatches();
        return true;
    }

    public void initCommonSongList(final View view) {
        getHostActivity().getUsersManager().loadTracks(user.getId(), new BaseCokeApi.Callback<List<Track>>() {
            @Override
            public void onSuccess(List<Track> result) {
                // The tracks arrive asynchronously; this check skips the update if the fragment
                // has been detached in the meantime, since the adapter needs the activity.
                if (getActivity() != null) {
                    ListView lvMatchPlaylist = Views.findById(view, R.id.lv_match_playlist);
                    CommonTracksAdapter commonTracksAdapter = new CommonTracksAdapter(result, getActivity());
                    lvMatchPlaylist.setAdapter(commonTracksAdapter);
                    lvMatchPlaylist.setDrawSelectorOnTop(false);
                }
            }
        });
    }

}
