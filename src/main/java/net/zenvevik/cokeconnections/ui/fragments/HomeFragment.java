/*
 * Home screen fragment. It gives its layout to the base class, reports the Home screen name to
 * analytics when it is attached, and wires the search button to the host activity's matches
 * screen.
 */
package net.zenvevik.cokeconnections.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.core.utils.Views;

/**
 * The home screen; its button starts a search for matches.
 */
public class HomeFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sent from onAttach, so it fires each time the fragment is attached, before its view
        // exists.
        sendAnalyticsTitle("Home");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.findById(view, R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call goes through the host activity, so the fragment must still be attached
                // when the button is tapped.
                getHostActivity().showMatches();
            }
        });
    }
}
