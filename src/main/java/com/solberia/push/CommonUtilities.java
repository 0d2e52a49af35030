package com.solberia.push;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

   
    public static final String SENDER_ID = "YOUR_SENDER_ID";

   
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";
    public static final String SERVER_URL = "http://192.168.2.7:88/gcm/register.php";
    public static final String TAG = "Sampleapp GCM";

    /**
     * Package-private, so only code in com.solberia.push can call it. Receivers must filter on
     * DISPLAY_MESSAGE_ACTION and read the text under EXTRA_MESSAGE.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
