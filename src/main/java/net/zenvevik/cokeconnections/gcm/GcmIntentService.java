/*
 * Turns incoming Google Cloud Messaging pushes into a status-bar notification that opens
 * HomeActivity. onHandleIntent sorts each delivery by message type, logs send errors and
 * deletions, and passes regular messages to sendNotification. sendNotification picks the
 * notification text from JSON strings stored under the extra and aps keys. The intent is handed to
 * GcmBroadcastReceiver.completeWakefulIntent at the end of each call.
 */
package net.zenvevik.cokeconnections.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * One fixed id, so each new push replaces the previous notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCM Coke";

    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(this);
        String messageType = googleCloudMessaging.getMessageType(intent);


        // An intent with empty extras is skipped but is still completed below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.e("error");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Logger.e("deleted");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Runs after every branch, including skipped and logged-only messages.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle data) {
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.i(data.get("aps"), data.get("extra"));
        Logger.i(data.toString());
        // The fallback text is the whole bundle dump, kept whenever parsing fails or the type is
        // neither popup nor chat.
        String msg = data.toString();

        try {
            // A missing key yields an empty string, which JSONObject rejects. The exception leaves
            // msg at its fallback, and a bad aps string aborts even a popup because it is parsed
            // before the type check.
            JSONObject extra = new JSONObject(data.getString("extra", ""));
            JSONObject aps = new JSONObject(data.getString("aps", ""));
            if (extra.getString("type").equals("popup")) {
                msg = "popup";
                if (extra.has("title"))
                    msg = extra.getString("title");
            }
            else if (extra.getString("type").equals ("chat")) {
                msg = "Ai un mesaj nou!";
                if (aps.has("alert") && aps.getJSONObject("alert").has("body"))
                    msg = aps.getJSONObject("alert").getString("body");

            }
        }
        catch (JSONException e) {
            Logger.e(e);
        }

        // The tapped notification opens HomeActivity with every push extra, and
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent so the extras are not stale.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity.class).putExtras(data), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("Coca Cola Music Connections")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true)
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
