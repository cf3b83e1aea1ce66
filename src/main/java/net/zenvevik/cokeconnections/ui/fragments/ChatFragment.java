/*
 * Shows a chat with one other user and keeps it current by polling a backend over HTTP. The list
 * has a header showing the partner's name, compatibility, distance and picture, plus a block
 * button. Rows come from two lists shown through MessagesAdapter: chatMessages fetched from the
 * server, and pendingMessages sent locally but not yet confirmed by a fetch. The checkForMessages
 * runnable asks for messages newer than lastMessageTimestamp and reschedules itself every five
 * seconds. onStart starts it, while onStop, onDestroyView and sendMessage halt it through
 * cancelRequests. setUser must be called before the view is created, because the header and every
 * request read user.
 */
package net.zenvevik.cokeconnections.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.UsersApi;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.ChatMessage;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.core.utils.Logger;
import net.zenvevik.core.utils.Notifier;
import net.zenvevik.core.utils.Strings;
import net.zenvevik.core.utils.Views;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment {
    /**
     * Delay in milliseconds between message checks, so five seconds.
     */
    private static final int CHECK_MESSAGES_INTERVAL = 5000;

    private ListView listMessages;
    private EditText txtMessage;
    private MessagesAdapter messagesAdapter;
    private User user;
    /**
     * When set before the view is created, the message box opens prefilled with a default text.
     */
    private boolean newChat;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Only grows, by appending each fetch. Fetches ask only for messages after
     * lastMessageTimestamp, so they add new messages instead of repeating old ones.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Messages sent locally are kept here and shown after chatMessages until the next successful
     * fetch clears the list.
     */
    private List<ChatMessage> pendingMessages = new ArrayList<>();
    /**
     * userFbId is the signed-in user's id, sent as fbuid1 and stored as the sender of local
     * messages.
     */
    private String userFbId, userPictureUrl;
    /**
     * Milliseconds of the newest fetched message. It starts at 0 and is divided by 1000 when sent,
     * because fetched times are multiplied by 1000 when read.
     */
    private long lastMessageTimestamp;
    private boolean firstLoadComplete;
    private Handler handler = new Handler();
    private DateFormat dateFormat = DateFormat.getDateTimeInstance();

    public void setUser(User user) {
        this.user = user;
    }

    public void setNewChat(boolean newChat) {
        this.newChat = newChat;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sendAnalyticsTitle("Chat");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UserHelper userHelper = UserHelper.get(getActivity());

        userPictureUrl = userHelper.getProfilePictureUrl();
        userFbId = userHelper.getFacebookId();

        listMessages = Views.findById(view, R.id.list_messages);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View header = inflater.inflate(R.layout.item_chat_header, listMessages, false);
        // Shows the first name plus the last name's initial and a period. "Anna Berg" gives "Anna
        // B.", and an empty last name gives "Anna .".
        Views.findById(header, R.id.tv_user_name, TextView.class).setText(
                String.format("%s %s.", user.getFirstName(), user.getLastName().isEmpty() ? "" : user.getLastName().substring(0, 1)));
        // The match percentage is scaled by 100, so 0.85 becomes 85. Below, the distance is
        // divided by 1000, so 2500 becomes 2.5. The string resources format both numbers.
        Views.findById(header, R.id.tv_user_compatibility, TextView.class).setText(
              getString(R.string.label_compatibility, user.getMatchPercentage()*100f));
        Views.findById(header, R.id.tv_user_distance, TextView.class).setText(
              getString(R.string.label_distance, user.getDistance()/1000f));
        Views.findById(header, R.id.btn_ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getHostActivity())
                        .setMessage(getString(R.string.label_block_popup))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which){
                                final ProgressDialog progressDialog = ProgressDialog.show(getHostActivity(), null, getString(R.string.label_loading));
                                // Blocks the partner by the signed-in user's id and the partner's
                                // id. Both outcomes dismiss the progress dialog. Success refreshes
                                // the chat list and returns home, and an error shows a toast.
                                new UsersApi(getHostActivity()).blockUser(UserHelper.get(getHostActivity()).getFacebookId(),  user.getId(), new BaseCokeApi.Callback<Void>() {
                                    @Override
                                    public void onSuccess(Void param) {
                                        progressDialog.dismiss();
                                        getHostActivity().refreshChats();
                                        getHostActivity().showHome();
                                    }

                                    @Override
                                    public void onError() {
                                        super.onError();
                                        progressDialog.dismiss();
                                        Notifier.toast(getHostActivity(), getString(R.string.label_error)).show();
                                    }
                                });
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        ImageView ivUserPicture = Views.findById(header, R.id.iv_user_picture);
        ivUserPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().showCompatibility(user);
            }
        });
        Picasso.with(getActivity())
                .load(user.getProfilePictureUrl())
                .into(ivUserPicture);
        // The header is added as non-selectable with no data. ListView positions the header ahead
        // of the adapter's rows, so adapter positions count messages only.
        listMessages.addHeaderView(header, null, false);

        txtMessage = Views.findById(view, R.id.txt_message);

        Views.findById(view, R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        txtMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action is consumed. Other actions return false and keep
                // their default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        messagesAdapter = new MessagesAdapter();
        listMessages.setAdapter(messagesAdapter);

        // Reset on each view creation, because the fragment instance can outlive its view.
        firstLoadComplete = false;
        if (newChat) {
            txtMessage.setText(R.string.message_default);
        }

        Logger.i("Created view");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.i("Start");

        // The first check runs at once instead of after an interval. After that it schedules
        // itself.
        checkForMessages.run();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i("Stop");

        // Stops both the in-flight request and the scheduled check, so polling stops while the
        // fragment is not visible.
        cancelRequests();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.i("Destory");

        // Cancelled again here too, so that no response or delayed check runs once the view is
        // gone.
        cancelRequests();
    }

    @Override
    public boolean onBackPressed() {
        // Back always goes to the home screen and returns true to consume the event.
        getHostActivity().showHome();
        return true;
    }

    private void sendMessage() {
        // Empty or whitespace-only input is ignored, and no request is sent.
        if (!Strings.isNullOrWhitespace(txtMessage.getText().toString())) {
            // Cancelling stops any in-flight check. That check's success would otherwise clear
            // pendingMessages, including this message, before the server has it.
            cancelRequests();

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setFromUserId(userFbId);
            chatMessage.setMessage(txtMessage.getText().toString());
            // The message shows at the end of the list with "pending" instead of a time until a
            // later fetch clears the pending list.
            pendingMessages.add(chatMessage);
            messagesAdapter.notifyDataSetChanged();
            txtMessage.setText("");

            RequestParams params = new RequestParams();
            // The backend takes a function name in func and its arguments as a JSON object in
            // param.
            params.put("func", "Chat::SendMessage");
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("fbuid1", chatMessage.getFromUserId());
                jsonParams.put("fbuid2", user.getId());
                jsonParams.put("message", chatMessage.getMessage());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            params.put("param", jsonParams);

            httpClient.post(getHostActivity(), "https://backend.example/connect2/backend/index.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A check runs at once, so the sent message can be fetched and the pending
                    // entry cleared without waiting five seconds.
                    checkForMessages.run();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Polling was cancelled for the send, so it restarts whatever the answer.
                    checkForMessages.run();
                }
            });
        }
    }

    private Runnable checkForMessages = new Runnable() {
        @Override
        public void run() {
            RequestParams params = new RequestParams();
            params.put("func", "Chat::GetChatMessages");
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("fbuid1", userFbId);
                jsonParams.put("fbuid2", user.getId());
                // Integer division turns milliseconds into whole seconds. For example, 12345678
                // becomes 12345.
                jsonParams.put("timestamp", lastMessageTimestamp / 1000);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            params.put("param", jsonParams);

            httpClient.post(getHostActivity(), "https://backend.example/connect2/backend/index.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONArray result = response.getJSONArray("result");

                        List<ChatMessage> messages = new ArrayList<>();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject messageJson = result.getJSONObject(i);

                            ChatMessage message = new ChatMessage();
                            message.setFromUserId(messageJson.getString("fbuid"));
                            message.setMessage(messageJson.getString("message"));
                            // Seconds from the server become milliseconds, so 12345 becomes
                            // 12345000, which matches what Date and dateFormat expect.
                            message.setTimestamp(messageJson.getLong("timestamp") * 1000);

                            messages.add(message);
                            // The newest time is taken from the last array element, which relies
                            // on the result being in ascending time order. An empty result leaves
                            // the timestamp unchanged, so the next check asks from the same point.
                            if (i == result.length() - 1) {
                                lastMessageTimestamp = message.getTimestamp();
                            }
                        }

                        chatMessages.addAll(messages);
                        // Pending messages are cleared whatever was fetched, on the basis that
                        // sent messages now come back from the server.
                        pendingMessages.clear();
                        messagesAdapter.notifyDataSetChanged();

                        if (!firstLoadComplete) {
                            firstLoadComplete = true;
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    getHostActivity().refreshChats();
                    // The loop continues only through these postDelayed calls, so each check
                    // schedules the next one from its own response.
                    handler.postDelayed(checkForMessages, CHECK_MESSAGES_INTERVAL);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failed check is tried again at the next interval.
                    handler.postDelayed(checkForMessages, CHECK_MESSAGES_INTERVAL);
                }
            });
        }
    };

    private void cancelRequests() {
        // Both steps are needed, because a check is either waiting on the handler or waiting on
        // HTTP. Passing true lets running requests be interrupted.
        httpClient.cancelAllRequests(true);
        handler.removeCallbacks(checkForMessages);
    }

    /**
     * Rows list the fetched messages first, then the pending ones.
     */
    private class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return chatMessages.size() + pendingMessages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            // With 3 fetched and 2 pending messages, position 4 is pending and maps to
            // pendingMessages index 1.
            return isPending(position)
                    ? pendingMessages.get(position - chatMessages.size())
                    : chatMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two row types keep recycled views on the right layout, one for the partner's
            // messages and one for the user's own.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a message from the partner, and type 1 is any other message, so it matches
            // the isOwn test in getView.
            return getItem(position).getFromUserId().equals(user.getId()) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Message rows cannot be clicked or selected.
            return false;
        }

        private boolean isPending(int position) {
            return position >= chatMessages.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ChatMessage message = getItem(position);
            // Any message not from the partner counts as the user's own. Own messages use
            // item_chat_left and the signed-in user's picture.
            boolean isOwn = !message.getFromUserId().equals(user.getId());
            if (view == null) {
                // A recycled view is reused without re-inflating. This is correct only because
                // getItemViewType splits rows by the same sender test.
                view = LayoutInflater.from(getHostActivity()).inflate(isOwn ? R.layout.item_chat_left : R.layout.item_chat_right, parent, false);
            }
            Picasso.with(getHostActivity())
                    .load(isOwn ? userPictureUrl : user.getProfilePictureUrl())
                    .into(Views.findById(view, R.id.iv_user_picture, ImageView.class));
            // Pending messages never get a timestamp, so their rows show the text "pending"
            // instead of a time.
            String time = isPending(position) ? "pending" : dateFormat.format(new Date(message.getTimestamp()));
            // The message is placed in an HTML template and parsed with Html.fromHtml, so markup
            // inside the message text is interpreted.
            Views.findById(view, R.id.tv_message, TextView.class).setText(
                    Html.fromHtml(getString(R.string.template_message, message.getMessage(), time)));
            return view;
        }
    }
}
