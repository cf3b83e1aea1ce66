/*
 * Shows the user's matches in a sticky-header grid, with a turntable animation over it while the
 * first search runs. On creation it starts the loader animation, builds the grid adapter and asks
 * the users manager for matches. Each result waits briefly before the loader is hidden or the
 * switcher moves to the no-matches view. A footer button appears when the grid is scrolled to its
 * end and fetches the next page, which replaces the grid's adapter with the new results. Tapping a
 * cell hands that user to the home activity's compatibility screen.
 */
package net.zenvevik.cokeconnections.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.bl.UsersManager;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.cokeconnections.ui.activities.TrackListActivity;
import net.zenvevik.cokeconnections.ui.adapters.MatchesGridAdapter;
import net.zenvevik.core.utils.Views;

public class MatchesFragment extends BaseFragment {

    private StickyGridHeadersGridView gridMatches;
    private ViewSwitcher viewSwitcher;
    private Button btnFooter;

    private MatchesGridAdapter matchesGridAdapter;
    private UsersManager usersManager;

    /**
     * Page counter for further searches; the first search is page 0, and each footer press
     * advances it by one before the request.
     */
    private int page = 0;

    private static final float ROTATE_FROM = 0.0f;
    /**
     * Ten full turns counter-clockwise, i.e. -3600 degrees over the 17-second animation set in
     * initLoader.
     */
    private static final float ROTATE_TO = -10.0f * 360.0f;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_matches;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sendAnalyticsTitle("SearchResults");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader has to be set up first, because the delayed callback in loadMatches uses
        // viewSwitcher.
        initLoader(view);
        usersManager = new UsersManager(getActivity());
        gridMatches = Views.findById(view, R.id.grid_matches);
        setAdapter();
        btnFooter = Views.findById(view, R.id.btn_search_again);
        btnFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreMatches();
            }
        });
        loadMatches();
    }

    private void setAdapter() {
        matchesGridAdapter = new MatchesGridAdapter(getActivity());
        gridMatches.setAdapter(matchesGridAdapter);
        // A cell resolves its user through the adapter by position; the cast assumes the host is
        // HomeActivity.
        gridMatches.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((HomeActivity) getActivity()).showCompatibility(matchesGridAdapter.getItem(position));
            }
        });
        gridMatches.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 items, showing items 12 to 19 gives 12 + 8 = 20, so the footer
                // shows; any earlier scroll position hides it.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    btnFooter.setVisibility(View.VISIBLE);
                } else {
                    if (btnFooter.getVisibility() != View.GONE) {
                        btnFooter.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void loadMatches() {
        usersManager.findMatches(new BaseCokeApi.Callback<List<User>>() {
            @Override
            public void onSuccess(final List<User> result) {
                // The loader stays up for 3 seconds after the results arrive, then the switcher is
                // either hidden or moved on to the empty-results view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isEmpty()) {
                            viewSwitcher.setVisibility(View.VISIBLE);
                            // showNext moves the switcher from the loader child to the next one,
                            // which holds the button that opens the track list.
                            viewSwitcher.showNext();
                            Views.findById(viewSwitcher.getCurrentView(), R.id.btn_add_others).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(getActivity(), TrackListActivity.class));
                                }
                            });
                        } else {
                            viewSwitcher.setVisibility(View.GONE);
                        }
                    }
                }, 3000);
                // The grid is filled right away, while the switcher decision waits for the delay.
                if (getActivity() != null) {
                    matchesGridAdapter.setMatches(result);
                }
            }
        });
    }

    private void loadMoreMatches() {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Cautare");
        // Incremented before the request, so the first press asks for page 1.
        page++;
        usersManager.findMoreMatches(page, new BaseCokeApi.Callback<List<User>>() {
            @Override
            public void onSuccess(final List<User> result) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isEmpty()) {
                            viewSwitcher.showNext();
                            viewSwitcher.setVisibility(View.VISIBLE);
                            if (Views.findById(viewSwitcher.getCurrentView(), R.id.btn_add_others) != null) {
                                Views.findById(viewSwitcher.getCurrentView(), R.id.btn_add_others).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(getActivity(), TrackListActivity.class));
                                    }
                                });
                            } else {
                                viewSwitcher.setVisibility(View.GONE);
                            }
                        }
                    }
                }, 2);
                if (getActivity() != null) {
                    // A new adapter is created for each page, so the grid shows only that page's
                    // results instead of adding them to the earlier ones.
                    setAdapter();
                    matchesGridAdapter.setMatches(result);
                    // It runs only while the activity exists.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError() {
                // On failure only the dialog is closed; page keeps its incremented value.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Makes the switcher visible with its first child, the turntable, and spins the disk.
     */
    private void initLoader(View view) {
        viewSwitcher = Views.findById(view, R.id.vs_compatibility);
        viewSwitcher.setVisibility(View.VISIBLE);

        ImageView ivTurntableDisk =
                Views.findById(viewSwitcher.getCurrentView(), R.id.iv_turntable_disk);
        // The pivot is at 0.5 of the image's own width and height, so the disk turns about its
        // centre.
        RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(17000);

        ivTurntableDisk.startAnimation(rotateAnimation);
    }

    @Override
    public boolean onBackPressed() {
        // Back returns to the home screen.
        getHostActivity().showHome();
        return true;
    }
}
