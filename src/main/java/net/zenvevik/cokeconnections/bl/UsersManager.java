/*
 * Fetches matches, chats and shared songs for the current user through one UsersApi, and reshapes
 * the results before handing them to the caller's callback. Match lists are regrouped into three
 * score bands. Chat lists get their User objects attached, taken first from the cachedUsers map
 * and otherwise from one batched getUsers request whose results are then cached. The cache is
 * shared by open and blocked chats and lasts as long as this manager, so a user fetched for one
 * list is reused by the other.
 */
package net.zenvevik.cokeconnections.bl;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.UsersApi;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.BlockedChat;
import net.zenvevik.cokeconnections.models.OpenChat;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.models.User;

public class UsersManager {

    private UsersApi usersApi;
    private Context context;
    /**
     * Users keyed by id, filled only by the chat lookups below and never evicted.
     */
    private HashMap<String, User> cachedUsers;

    public UsersManager(Context context) {
        this.context = context;
        this.usersApi = new UsersApi(context);
        cachedUsers = new HashMap<String, User>();
    }

    public void updateLocation(Location location) {
        // A null location is dropped without a request, and the server's reply is ignored.
        if (location != null)
            usersApi.updateLocation(location, new BaseCokeApi.Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });
    }

    public void findMatches(final BaseCokeApi.Callback<List<User>> callback) {
        usersApi.getMatchingUsers(new BaseCokeApi.Callback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {

                // Regroups without sorting into three bands: above 0.6, above 0.2, then the rest,
                // each band in server order. Scores 0.7, 0.1, 0.4 and 0.6 come out as 0.7, 0.4,
                // 0.6, 0.1, because exactly 0.6 falls into the middle band and exactly 0.2 into
                // the last.
                List<User> listOver60 = new ArrayList<User>();
                List<User> listOver20 = new ArrayList<User>();
                List<User> listOver0 = new ArrayList<User>();

                for (User user : users) {
                    if (user.getMatchPercentage() > 0.6f)
                        listOver60.add(user);
                    else if (user.getMatchPercentage() > 0.2f)
                        listOver20.add(user);
                    else
                        listOver0.add(user);
                }

                List<User> orderedUsers = new ArrayList<User>();
                // The order of these three appends sets the band order the caller receives.
                orderedUsers.addAll(listOver60);
                orderedUsers.addAll(listOver20);
                orderedUsers.addAll(listOver0);

                callback.onSuccess(orderedUsers);
            }
        });
    }

    public void findMoreMatches(int page, final BaseCokeApi.Callback<List<User>> callback) {
        usersApi.getMoreMatchingUsers(page, new BaseCokeApi.Callback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {

                // Same banding as findMatches, but applied to this page alone, so bands are not
                // merged across pages.
                List<User> listOver60 = new ArrayList<User>();
                List<User> listOver20 = new ArrayList<User>();
                List<User> listOver0 = new ArrayList<User>();

                for (User user : users) {
                    if (user.getMatchPercentage() > 0.6f)
                        listOver60.add(user);
                    else if (user.getMatchPercentage() > 0.2f)
                        listOver20.add(user);
                    else
                        listOver0.add(user);
                }

                List<User> orderedUsers = new ArrayList<User>();
                orderedUsers.addAll(listOver60);
                orderedUsers.addAll(listOver20);
                orderedUsers.addAll(listOver0);

                callback.onSuccess(orderedUsers);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    public void getOpenChats(final BaseCokeApi.Callback<List<OpenChat>> callback) {
        usersApi.getOpenChats(new BaseCokeApi.Callback<List<OpenChat>>() {
            @Override
            public void onSuccess(final List<OpenChat> openChats) {
                // Chats whose user is cached get it at once. The rest are indexed by user id, so
                // one getUsers call can cover them all and each returned user can be matched back
                // to its chat.
                final HashMap<String, OpenChat> queryUsersMap = new HashMap<String, OpenChat>();
                for (OpenChat openChat : openChats) {
                    if (cachedUsers.containsKey(openChat.getUserId()))
                        openChat.setUser(cachedUsers.get(openChat.getUserId()));
                    else
                        queryUsersMap.put(openChat.getUserId(), openChat);
                }

                // When every user was cached, the callback fires at once without a second request.
                if (queryUsersMap.size() > 0)
                    usersApi.getUsers(new ArrayList<String>(queryUsersMap.keySet()),
                            new BaseCokeApi.Callback<List<User>>() {
                                @Override
                                public void onSuccess(List<User> users) {
                                    for (User user : users) {
                                        OpenChat openChat = queryUsersMap.get(user.getId());
                                        openChat.setUser(user);
                                        // Caching here lets a later getOpenChats or
                                        // getBlockedChats skip the request for this user.
                                        cachedUsers.put(user.getId(), user);
                                    }

                                    // The caller gets the original list object, with its chats
                                    // updated in place.
                                    callback.onSuccess(openChats);
                                }
                            });
                else
                    callback.onSuccess(openChats);
            }
        });
    }

    public void getBlockedChats(final BaseCokeApi.Callback<List<BlockedChat>> callback) {
        usersApi.getBlockedChats(new BaseCokeApi.Callback<List<BlockedChat>>() {
            @Override
            public void onSuccess(final List<BlockedChat> blockedChats) {
                // Same cache-then-batch lookup as getOpenChats, sharing the same cachedUsers map.
                final HashMap<String, BlockedChat> queryUsersMap = new HashMap<String, BlockedChat>();

                for (BlockedChat blockedChat : blockedChats) {
                    if (cachedUsers.containsKey(blockedChat.getUserId()))
                        blockedChat.setUser(cachedUsers.get(blockedChat.getUserId()));
                    else
                        queryUsersMap.put(blockedChat.getUserId(), blockedChat);
                }

                if (queryUsersMap.size() > 0)
                    usersApi.getUsers(new ArrayList<String>(queryUsersMap.keySet()),
                            new BaseCokeApi.Callback<List<User>>() {
                                @Override
                                public void onSuccess(List<User> users) {
                                    for (User user : users) {
                                        BlockedChat blockedChat = queryUsersMap.get(user.getId());
                                        blockedChat.setUser(user);
                                        cachedUsers.put(user.getId(), user);
                                    }

                                    callback.onSuccess(blockedChats);
                                }
                            });
                else
                    callback.onSuccess(blockedChats);
            }
        });
    }

    public void loadTracks(String friendUserId, final BaseCokeApi.Callback<List<Track>> callback) {
        // The caller's own id is the Facebook id stored by UserHelper, so a login must have saved
        // it first.
        UserHelper userHelper = UserHelper.get(context);

        usersApi.getCommonSongs(userHelper.getFacebookId(), friendUserId, new BaseCokeApi.Callback<List<Track>>() {
            @Override
            public void onSuccess(List<Track> tracks) {
                callback.onSuccess(tracks);
            }
        });
    }
}
