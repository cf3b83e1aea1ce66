/*
 * Shows the signed-in user's picture and name, taken from UserHelper, in a navigation panel and
 * wires its buttons to the host activity: home, toggling messages, the user's playlist and logout.
 * One more button opens a fixed web address through an ACTION_VIEW intent. setMessagesNo asks the
 * host to reload its unread count and rewrites the messages button label to match, so it needs the
 * view to have been created.
 */
package net.zenvevik.cokeconnections.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.core.utils.Views;

public class NavigationFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_navigation;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Picasso fetches the picture in the background and fills the image view once it arrives.
        Picasso.with(getActivity()).load(UserHelper.get(getActivity()).getProfilePictureUrl()).into(Views.findById(view, R.id.iv_user_picture, ImageView.class));
        Views.findById(view, R.id.tv_user_name, TextView.class).setText(UserHelper.get(getHostActivity()).getName());
        Views.findById(view, R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().showHome();
            }
        });
        Views.findById(view, R.id.btn_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().toggleMessages();
            }
        });
        Views.findById(view, R.id.btn_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().goToMyPlaylist();
            }
        });
        Views.findById(view, R.id.btn_hashtag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Any app that handles this web address receives the intent.
                i.setData(Uri.parse("http://campaign.example"));
                startActivity(i);
            }
        });
        Views.findById(view, R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().logout();
            }
        });
    }

    /**
     * Looks the button up through getView(), so before onViewCreated or after the view is
     * destroyed there is no button to update.
     */
    public void setMessagesNo()
    {
        int messages = getHostActivity().reloadUnreadLabel();
        Button btn = Views.findById(getView(), R.id.btn_messages, Button.class);
        // A count of 3 gives "Mesaje(3)", while zero or a negative count gives plain "Mesaje".
        if(messages > 0)
            btn.setText("Mesaje(" + messages + ")");
        else
            btn.setText("Mesaje");
    }
}
