/*
 * Logs the user in through the Facebook SDK, then fetches the profile and stores the name, id and
 * token in UserHelper. performFacebookLogin opens the active session and, once it is open, calls
 * performMeRequest, which reports one of three outcomes to the optional listener. Network failures
 * are also posted as OnConnectionFailedEvent on the default EventBus.
 */
package net.zenvevik.cokeconnections.helpers;

import android.app.Activity;
import android.content.Context;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import de.greenrobot.event.EventBus;

import java.net.ConnectException;

import net.zenvevik.cokeconnections.events.OnConnectionFailedEvent;

public class FacebookHelper {

    public interface FacebookConnectListener {
        void onSuccess();
        void onFailed(boolean connectionError);
    }

    public static void performMeRequest(final Activity activity, final FacebookConnectListener listener) {
        Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser fbUser, Response response) {
                // Only an error whose cause is a ConnectException counts as a connection failure;
                // any other error that comes with no user falls to the last branch.
                if (response.getError() != null && response.getError().getException() != null && response.getError().getException().getCause() instanceof ConnectException) {
                    EventBus.getDefault().post(new OnConnectionFailedEvent());
                    if (listener != null)
                        listener.onFailed(true);
                } else if (fbUser != null) {
                    // Details are stored before onSuccess, so the listener already finds them in
                    // UserHelper.
                    FacebookHelper.populateUserDetails(activity, fbUser, Session.getActiveSession().getAccessToken());
                    if (listener != null)
                        listener.onSuccess();
                } else {
                    // Closes the session and clears its token before reporting a failure that is
                    // not a network error.
                    Session.getActiveSession().closeAndClearTokenInformation();
                    if (listener != null)
                        listener.onFailed(false);
                }
            }
        });

        request.executeAsync();
    }

    public static void performFacebookLogin(final Activity activity, final FacebookConnectListener listener) {
        Session.openActiveSession(activity, true, new Session.StatusCallback() {
            // Flag kept for each login: the first open state triggers the profile request once,
            // and later calls reach it again only through OPENED_TOKEN_UPDATED.
            boolean permissionsRequested = false;

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Intermediate OPENING calls are ignored, and states that match no branch below do
                // nothing.
                if (state != SessionState.OPENING) {
                    if (session.isOpened() && !permissionsRequested) {
                        permissionsRequested = true;
                        performMeRequest(activity, listener);
                    } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                        performMeRequest(activity, listener);
                    } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                        EventBus.getDefault().post(new OnConnectionFailedEvent());
                        if (listener != null)
                            listener.onFailed(true);
                    }
                }
            }
        });

    }

    private static void populateUserDetails(Context context, GraphUser fbUser, String token) {
        UserHelper userHelper = UserHelper.get(context);

        userHelper.setName(fbUser.getName());
        userHelper.setFacebookId(fbUser.getId());
        userHelper.setFacebookToken(token);
    }

}
