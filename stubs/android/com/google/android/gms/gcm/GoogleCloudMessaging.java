/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served). It is not the push
 * service: register makes a registration token from what it is given, so the app's token
 * registration can run against the news server stand-in.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** A token derived from the sender ids and the app's package; no sender id is an error. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String seed = String.join(",", senderIds) + "/" + context.getPackageName();
        return "gcm-" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8"));
    }
}
