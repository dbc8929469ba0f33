/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (the library is served
 * by no registry here). It plays the GCM service: register hands a registration id for this
 * installation to the app's GCMIntentService, unregister hands back its removal.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = prefs.getString(PROPERTY_REG_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PROPERTY_REG_ID, id).commit();
        }
        deliver(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id));
    }

    public static void unregister(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = prefs.getString(PROPERTY_REG_ID, "");
        if (id.isEmpty()) {
            return;
        }
        prefs.edit().remove(PROPERTY_REG_ID).commit();
        deliver(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, id));
    }

    /** The library's broadcast receiver starts the app's <package>.GCMIntentService with the intent. */
    private static void deliver(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
