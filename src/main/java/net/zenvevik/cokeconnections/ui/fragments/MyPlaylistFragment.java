/*
 * Shows the signed-in user's playlist in a grid, under the user's picture and name, holding the
 * tracks from the tracks manager that are marked selected. It reuses the track list layout and
 * relabels its two buttons as home and modify. The library is reloaded on every resume, so coming
 * back from editing shows the current selection.
 */
package net.zenvevik.cokeconnections.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.bl.TracksManager;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.cokeconnections.ui.adapters.TrackGridAdapter;
import net.zenvevik.core.utils.Views;

public class MyPlaylistFragment extends BaseFragment {

    private GridView trackGrid;
    private TracksManager tracksManager;
    private TrackGridAdapter trackGridAdapter;
    /**
     * Holds the selected tracks across reloads; it is cleared only when a reload returns tracks.
     */
    private List<Track> tracks = new ArrayList<Track>();
    private UserHelper userHelper;

    @Override
    protected int getLayoutId() {
        // The track list layout is reused; bindViews relabels its buttons for this screen.
        return R.layout.activity_track_list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sendAnalyticsTitle("MyPlaylist");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userHelper = UserHelper.get(getHostActivity());
        tracksManager = new TracksManager(getHostActivity());
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume rather than onViewCreated refreshes the grid each time the fragment
        // comes back into view.
        loadLibrary();
    }

    private void bindViews(View view) {
        trackGrid = Views.findById(view, R.id.grid_tracks);
        trackGrid.setFastScrollEnabled(true);
        trackGrid.setFastScrollAlwaysVisible(true);
        trackGridAdapter = new TrackGridAdapter(getHostActivity());
        trackGridAdapter.setMyPlaylist(true);
        trackGrid.setAdapter(trackGridAdapter);
        ImageView ivUsersPic = Views.findById(view, R.id.iv_user_picture);
        Picasso.with(getHostActivity()).load(userHelper.getProfilePictureUrl()).into(ivUsersPic);
        ((TextView) Views.findById(view, R.id.tv_user_name)).setText(userHelper.getName());
        Button btnHome = Views.findById(view, R.id.btn_save_playlist);
        btnHome.setText(getString(R.string.button_home));
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().showHome();
            }
        });
        Button btnModify = Views.findById(view, R.id.btn_add_track);
        btnModify.setText(getString(R.string.button_modify));
        // Modify asks the host to open playlist editing, then after 500 ms switches the host to
        // the home screen.
        btnModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().goToEditPlaylist();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHostActivity().showHome();
                    }
                }, 500);

            }
        });
        Views.findById(view, R.id.tv_playlist_title, TextView.class).setText(getString(R.string.label_my_playlist));
    }

    @Override
    public boolean onBackPressed() {
        getHostActivity().showHome();
        return true;
    }

    private void loadLibrary() {
        // The dialog is indeterminate and not cancelable, so it stays up until one of the
        // callbacks dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getHostActivity(), null, "Please wait", true, false);
        tracksManager.loadTracks(new BaseCokeApi.Callback<List<Track>>() {
            @Override
            public void onSuccess(List<Track> trackList) {
                progressDialog.dismiss();
                // An empty result keeps the previous tracks, which are then passed to the adapter
                // again; otherwise the list is rebuilt from the result.
                if (!trackList.isEmpty()) {
                    tracks.clear();
                }
                // Only selected tracks are kept; e.g. a result of 5 tracks with 2 selected leaves
                // 2 in tracks.
                for (Track track : trackList) {
                    if (track.isSelected()) {
                        tracks.add(track);
                    }
                }
                trackGridAdapter.addTracks(tracks);
                trackGridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                super.onError();
            }
        });

    }
}
