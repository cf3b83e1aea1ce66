// Stand-in for Google Play services' GCM client, which no registry serves: registering hands out a
// new registration id (refused on the main thread, as the real one does), and a message's type is
// read from its "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IOException("MAIN_THREAD");
		if (senderIds.length == 0)
			throw new IllegalArgumentException("No sender id");
		return "gcm-" + UUID.randomUUID();
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
