/*
 * Shows the track library in a grid where each tap flips a track's selected flag, and keeps a
 * running count of selected tracks that decides which of two save buttons is visible. Saving sends
 * the loaded list, with its flags, to TracksManager. Custom tracks arrive as AddTrackEvent on the
 * EventBus, are created through TracksManager and join both the saved list and the grid already
 * selected. After a save, a first-time user sees a three-second countdown before HomeActivity
 * opens with beginSearch set; anyone else goes to HomeActivity at once.
 */
package net.zenvevik.cokeconnections.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.bl.TracksManager;
import net.zenvevik.cokeconnections.events.OnConnectionFailedEvent;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.models.events.AddTrackEvent;
import net.zenvevik.cokeconnections.ui.BaseActivity;
import net.zenvevik.cokeconnections.ui.adapters.TrackGridAdapter;
import net.zenvevik.cokeconnections.ui.dialogs.AddTrackConfirmationDialog;
import net.zenvevik.cokeconnections.ui.dialogs.AddTrackDialog;
import net.zenvevik.core.net.Connectivity;
import net.zenvevik.core.utils.Notifier;
import net.zenvevik.core.utils.Views;

/**
 * Displays all the available tracks and allows the user to select them.
 * The selected tracks are saved as the user's playlist.
 */
public class TrackListActivity extends BaseActivity {

    /**
     * The list handed to savePlaylist, null until the library load succeeds; it holds the same
     * Track objects the adapter shows, so selection flips made through the grid are what gets
     * saved.
     */
    private List<Track> tracks;
    private TracksManager tracksManager;
    private GridView trackGrid;
    private TrackGridAdapter trackGridAdapter;
    private UserHelper userHelper;
    /**
     * Any value above zero shows the active save button; zero or less shows the deactivated one.
     */
    private int numberOfTracksSelected;
    private boolean showLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_list);

        if (getIntent().hasExtra("showLogin")) {
            showLogin = getIntent().getExtras().getBoolean("showLogin");
        }

        getSupportActionBar().setCustomView(R.layout.actionbar_default);
        numberOfTracksSelected = 0;
        // With the count at zero, this starts the screen with the deactivated save button showing.
        refreshSaveButton();
        userHelper = UserHelper.get(this);
        tracksManager = new TracksManager(this);
        // Registering for sticky events can deliver an AddTrackEvent posted before this screen
        // existed, and its handler calls tracksManager, which is why the manager is created first.
        EventBus.getDefault().registerSticky(this);
        bindViews();
    }

    private void bindViews() {
        trackGrid = Views.findById(this, R.id.grid_tracks);
        trackGrid.setFastScrollEnabled(true);
        trackGrid.setFastScrollAlwaysVisible(true);
        trackGridAdapter = new TrackGridAdapter(this);
        trackGrid.setAdapter(trackGridAdapter);


        trackGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Track track = trackGridAdapter.getItem(position);

                // The count follows the state before the flip: tapping a selected track lowers it,
                // tapping an unselected one raises it.
                if (track.isSelected()) {
                    numberOfTracksSelected--;
                    refreshSaveButton();
                } else {
                    numberOfTracksSelected++;
                    refreshSaveButton();
                }

                // The adapter holds the same object as the tracks list, so this flip is also what
                // savePlaylist later sends.
                track.setSelected(!track.isSelected());
                trackGridAdapter.notifyDataSetChanged();
            }
        });

        // The load starts only after the adapter exists, since its success callback fills the
        // adapter.
        loadLibrary();


        ImageView ivUsersPic = Views.findById(this, R.id.iv_user_picture);
        Picasso.with(this).load(userHelper.getProfilePictureUrl()).into(ivUsersPic);
        TextView tvName = Views.findById(this, R.id.tv_user_name);
        tvName.setText(userHelper.getName());


        Views.findById(this, R.id.btn_save_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePlaylist();
            }
        });

        Views.findById(this, R.id.btn_add_track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTrackDialog dialog = new AddTrackDialog(TrackListActivity.this);
                dialog.show();
            }
        });
    }

    /**
     * Recounts from scratch, so a library that arrives with 3 of 20 tracks already marked selected
     * leaves the count at 3 and the save button active.
     */
    private void countItemsSelected(List<Track> tracks) {
        numberOfTracksSelected = 0;
        for (Track track : tracks) {
            if (track.isSelected())
                numberOfTracksSelected++;
        }
        refreshSaveButton();
    }

    private void refreshSaveButton() {
        Button btnSave = Views.findById(this, R.id.btn_save_playlist);
        Button btnSaveDeactivated = Views.findById(this, R.id.btn_save_playlist_deactivated);

        if (numberOfTracksSelected > 0) {
            btnSave.setVisibility(View.VISIBLE);
            btnSaveDeactivated.setVisibility(View.GONE);
        } else {
            btnSave.setVisibility(View.GONE);
            btnSaveDeactivated.setVisibility(View.VISIBLE);
        }
    }

    private void loadLibrary() {
        // Indeterminate and not cancelable, so the grid cannot be used until the load answers
        // either way.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Please wait", true, false);
        tracksManager.loadTracks(new BaseCokeApi.Callback<List<Track>>() {
            @Override
            public void onSuccess(List<Track> trackList) {
                progressDialog.dismiss();

                tracks = trackList;
                trackGridAdapter.addTracks(tracks);
                countItemsSelected(tracks);
            }

            @Override
            public void onError() {
                progressDialog.dismiss();

                super.onError();
            }
        });
    }

    private void savePlaylist() {
        // Sends the whole list, selected and unselected tracks alike, each with its flag.
        tracksManager.savePlaylist(tracks, new BaseCokeApi.Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                // The first-use flag is cleared before the countdown starts, so a later save goes
                // straight to HomeActivity.
                if (userHelper.getFirstUse()) {
                    userHelper.setFirstUse(false);
                    // Counts down 3000 ms with a tick every 1000 ms, then opens HomeActivity.
                    new SplashScreenLoader(3000, 1000).start();
                } else {
                    Intent intent = new Intent(TrackListActivity.this, HomeActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the back stack
                    // and drops the activities above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }


    /**
     * Opens the connection error screen only when no working connection is found; otherwise the
     * failure is reported with a toast.
     */
    public void onEvent(OnConnectionFailedEvent e) {
        if (!Connectivity.hasActiveInternetConnection(this))
            startActivity(new Intent(this, ConnectionErrorActivity.class));
        else
            Notifier.toast(this, "An error occured").show();
    }

    public void onEvent(AddTrackEvent addTrackEvent) {
        addTrack(addTrackEvent.getTrack());
    }

    private void addTrack(final Track track) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Please wait", true, false);
        tracksManager.addCustomTrack(track.getAuthor(), track.getName(), new BaseCokeApi.Callback<Track>() {
            @Override
            public void onSuccess(Track track) {
                progressDialog.dismiss();
                // Marked selected because a track the user adds counts toward the playlist,
                // matching the increment below.
                track.setSelected(true);
                // Added to both the saved list and the adapter, since the adapter keeps its own
                // copy. Before the library has loaded there is no list yet, and the library that
                // loads then replaces what the adapter shows.
                if (tracks != null)
                    tracks.add(track);
                trackGridAdapter.addTrack(track);
                numberOfTracksSelected++;
                refreshSaveButton();
                new AddTrackConfirmationDialog(TrackListActivity.this, true).show();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                new AddTrackConfirmationDialog(TrackListActivity.this, false).show();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering waits until onDestroy, so removing the sticky event here keeps a later
        // registerSticky, in this screen or another, from receiving the same AddTrackEvent and
        // adding the track a second time.
        EventBus.getDefault().removeStickyEvent(AddTrackEvent.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished screen must stop taking events, or each one still registered answers them too.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Creating it already shows the splash layout; start begins the countdown.
     */
    private class SplashScreenLoader extends CountDownTimer {
        private View splashContainer;
        TextView tvGetReady;

        public SplashScreenLoader(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            splashContainer = Views.findById(TrackListActivity.this, R.id.splash_screen);
            splashContainer.setVisibility(View.VISIBLE);

            tvGetReady = Views.findById(TrackListActivity.this, R.id.tv_get_ready);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 2400 ms left shows 2.
            tvGetReady.setText("Pregateste-te (" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // Set explicitly because the last tick can come with time still left, which would
            // leave a higher number showing.
            tvGetReady.setText("Pregateste-te (0)");
            Intent intent = new Intent(TrackListActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("beginSearch", true);
            startActivity(intent);
            finish();
        }
    }
}
