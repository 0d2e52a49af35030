/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * Push delivery belongs to Google and the device and is not rebuilt: register() makes a
 * registration id on the device, keeps it, and hands it to the app's GCMIntentService
 * (onRegistered), as the real library does once Google answers.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";
    private static final String REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device that runs the app can take pushes here. */
    public static void checkDevice(Context context) {
    }

    /** The manifest is the app's own; nothing to check. */
    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString(REG_ID, regId).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", regId);
        context.startService(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
