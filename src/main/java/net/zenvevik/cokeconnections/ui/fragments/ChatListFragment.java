/*
 * Shows the user's chats in one list view that switches between open chats and blocked chats
 * through two tab labels. The host activity pushes data in through setOpenChats and
 * setBlockedChats, which replace the backing list and refresh the matching adapter. Both adapters
 * read the fragment's list fields directly, so those fields are the state they share. Tapping an
 * open chat clears its unread count and asks the host to open it. Tapping a blocked chat asks for
 * confirmation, unblocks the user through the users API and then asks the host to refresh the
 * chats.
 */
package net.zenvevik.cokeconnections.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.UsersApi;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.BlockedChat;
import net.zenvevik.cokeconnections.models.OpenChat;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.core.utils.Notifier;
import net.zenvevik.core.utils.Views;

public class ChatListFragment extends BaseFragment {

    /**
     * Values of selectedList that pick the active tab; setTabsAlpha recognises only these two.
     */
    private static final int FRIEND_LIST = 1;
    private static final int BLOCKED_LIST = 2;
    /**
     * Alpha for the active tab label versus the inactive one.
     */
    private static final float VISIBLE = 1.0F;
    private static final float FADED = 0.5F;

    // Data
    private List<OpenChat> openChats = new ArrayList<>();
    /**
     * Both lists start empty, so the adapters report zero rows until the host delivers data; the
     * setters replace these references rather than filling them.
     */
    private List<BlockedChat> blockedChats = new ArrayList<>();

    // Views and adapters
    private ListView listChats;

    /**
     * Created once per view and swapped on the same ListView when the tab changes.
     */
    private OpenChatsAdapter openChatsAdapter;
    private BlockedChatsAdapter blockedChatsAdapter;

    /**
     * Starts on the friends tab, matching the adapter attached in onViewCreated.
     */
    private int selectedList = FRIEND_LIST;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat_list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sendAnalyticsTitle("ChatList");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views
        listChats = Views.findById(view, R.id.list_chats);

        // Adapter
        openChatsAdapter = new OpenChatsAdapter();
        blockedChatsAdapter = new BlockedChatsAdapter();

        // The open-chats adapter is attached first so the list agrees with the default
        // selectedList before initTabs styles the tabs.
        listChats.setAdapter(openChatsAdapter);

        initTabs(view);
    }

    /**
     * Each tab click sets selectedList first, because setTabsAlpha reads it, then swaps the
     * adapter and the item click listener together, so a clicked position is resolved against the
     * list that adapter shows.
     */
    public void initTabs(View view) {
        final TextView tvFriends = Views.findById(view, R.id.btn_friends);
        final TextView tvBlocked = Views.findById(view, R.id.btn_blocked);

        setTabsAlpha(tvFriends, tvBlocked);
        // Installs the friends listener up front, since otherwise only a tab click would set one.
        setFriendsItemClickListener();

        tvFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedList = FRIEND_LIST;
                setTabsAlpha(tvFriends, tvBlocked);
                listChats.setAdapter(openChatsAdapter);
                setFriendsItemClickListener();
            }
        });
        tvBlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedList = BLOCKED_LIST;
                setTabsAlpha(tvFriends, tvBlocked);
                listChats.setAdapter(blockedChatsAdapter);
                setBlockedItemClickListener();
            }
        });
    }

    /**
     * Example: with selectedList equal to BLOCKED_LIST the friends label drops to 0.5 and the
     * blocked label goes to 1.0; any other value leaves both alphas unchanged.
     */
    public void setTabsAlpha(TextView tvFriends, TextView tvBlocked) {
        if (selectedList == FRIEND_LIST) {
            tvFriends.setAlpha(VISIBLE);
            tvBlocked.setAlpha(FADED);
        } else if (selectedList == BLOCKED_LIST) {
            tvFriends.setAlpha(FADED);
            tvBlocked.setAlpha(VISIBLE);
        }
    }

    /**
     * May be called before the view exists, so the adapter and the view are null-checked; the list
     * is still stored and is read once the adapter is created.
     */
    public void setOpenChats(List<OpenChat> openChats) {
        this.openChats = openChats;
        if (openChatsAdapter != null) {
            openChatsAdapter.notifyDataSetChanged();
        }
        // Either setter hides the shared loader, so the first list to arrive ends the loading
        // state even if the other has not come yet.
        if (getView() != null) {
            Views.findById(getView(), R.id.loader_container).setVisibility(View.GONE);
        }
    }

    public void setBlockedChats(List<BlockedChat> blockedChats) {
        this.blockedChats = blockedChats;
        if (blockedChatsAdapter != null) {
            blockedChatsAdapter.notifyDataSetChanged();
        }
        if (getView() != null) {
            Views.findById(getView(), R.id.loader_container).setVisibility(View.GONE);
        }
    }


    /**
     * Runs after a successful unblock and asks the host activity to refresh the chats.
     */
    private void reloadChats() {
        final ProgressDialog progressDialog = new ProgressDialog(getHostActivity());
        progressDialog.setMessage(getString(R.string.label_loading));

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                getHostActivity().refreshChats();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
            }
        }.doInBackground();
    }

    /**
     * Reads openChats at click time, so a list replaced through setOpenChats is used without
     * registering the listener again.
     */
    private void setFriendsItemClickListener() {
        listChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenChat chat = openChats.get(position);
                // The unread count is cleared locally before the host redraws the unread label, so
                // that label no longer counts the chat being opened.
                chat.setUnreadMessages(0);
                getHostActivity().reloadUnreadLabel();
                getHostActivity().toggleMessages();
                getHostActivity().openChat(chat.getUser(), false);
            }
        });
    }

    private void setBlockedItemClickListener() {
        listChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured as final so the dialog and API callbacks, which run later, still refer
                // to the row that was tapped.
                final BlockedChat chat = blockedChats.get(position);
                new AlertDialog.Builder(getHostActivity())
                        .setMessage(getString(R.string.label_unblock_popup))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                final ProgressDialog progressDialog = ProgressDialog.show(getHostActivity(), null, getString(R.string.label_loading));
                                UsersApi usersApi = new UsersApi(getHostActivity());
                                // The request carries the signed-in user's Facebook id and the
                                // blocked chat's user id; the progress dialog is dismissed in both
                                // callbacks.
                                usersApi.unblockUser(UserHelper.get(getHostActivity()).getFacebookId(), chat.getUserId(), new BaseCokeApi.Callback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        progressDialog.dismiss();
                                        reloadChats();
                                    }

                                    @Override
                                    public void onError() {
                                        super.onError();
                                        progressDialog.dismiss();
                                        Notifier.toast(getHostActivity(), getString(R.string.label_error)).show();
                                    }
                                });

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    ////
    // Private classes
    ////

    private class OpenChatsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return openChats.size();
        }

        @Override
        public OpenChat getItem(int position) {
            return openChats.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; every row reports 0, and click handling relies on the
            // position instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final OpenChat openChat = getItem(position);
            // A recycled row keeps its old content, which is why the unread badge is set in both
            // branches below.
            if (view == null) {
                view = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_open_chat, parent, false);
            }

            if (openChat.getUser() != null) {
                // Shows the first name and the first letter of the last name, e.g. "Ana P.".
                Views.findById(view, R.id.tv_user_name, TextView.class).setText(String.format("%s %s.",
                        openChat.getUser().getFirstName(), openChat.getUser().getLastName().isEmpty() ? "" : openChat.getUser().getLastName().substring(0, 1)));
                Picasso.with(getHostActivity()).load(openChat.getUser().getProfilePictureUrl()).into(Views.findById(view, R.id.iv_user_picture, ImageView.class));

                TextView tvUnread = Views.findById(view, R.id.tv_unread_messages);
                // The badge is made INVISIBLE rather than GONE, so it keeps its space in the row;
                // e.g. 3 unread messages show "3", while 0 hides the badge.
                if (openChat.getUnreadMessages() > 0) {
                    tvUnread.setVisibility(View.VISIBLE);
                    tvUnread.setText(String.valueOf(openChat.getUnreadMessages()));
                } else {
                    tvUnread.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }
    }


    private class BlockedChatsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return blockedChats.size();
        }

        @Override
        public BlockedChat getItem(int position) {
            return blockedChats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final BlockedChat blockedChat = getItem(position);
            if (view == null) {
                // Reuses the open-chat row layout; the differences for blocked rows are applied
                // below.
                view = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_open_chat, parent, false);
            }

            if (blockedChat.getUser() != null) {
                Views.findById(view, R.id.tv_user_name, TextView.class).setText(String.format("%s %s.",
                        blockedChat.getUser().getFirstName(), blockedChat.getUser().getLastName().isEmpty() ? "" : blockedChat.getUser().getLastName().substring(0, 1)));
                Picasso.with(getHostActivity()).load(blockedChat.getUser().getProfilePictureUrl()).into(Views.findById(view, R.id.iv_user_picture, ImageView.class));

                // hide unread indicator
                TextView tvUnread = Views.findById(view, R.id.tv_unread_messages);
                tvUnread.setVisibility(View.INVISIBLE);

                // Swaps the row's arrow icon for the plus icon used on blocked rows.
                Views.findById(view, R.id.iv_arrow, ImageView.class).setImageResource(R.drawable.icon_plus);

            }

            return view;
        }
    }

}
