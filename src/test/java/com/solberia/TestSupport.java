package com.solberia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/** What the tests share: the backend replacement, a registered user, and waiting on the app's background work. */
final class TestSupport {

    private TestSupport() {
    }

    /** The running backend replacement, back at its seed state. */
    static Backend backend() throws Exception {
        Backend backend = Backend.start();
        backend.reset();
        return backend;
    }

    /** Stores what Reg stores once a user is active: the app then opens as that user. */
    static SharedPreferences signIn(int uid, String mobile, String credit) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        prefs.edit().putInt("active", 1).putInt("uid", uid).putString("mobile", mobile)
                .putString("credit", credit).putString("name", "User" + uid)
                .putString("profileid", "user" + uid).putString("pic", "u" + uid).commit();
        return prefs;
    }

    /** Marks the room list as fetched just now: the screens then start no room refresh in the background. */
    static void roomsFetchedNow(SharedPreferences prefs) {
        prefs.edit().putString("lastupdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())).commit();
    }

    /**
     * Opens a screen as the system does. What it starts in the background runs once the screen is
     * up, as on a phone, where the network answers after the first frame (the action bar menu
     * that the balance update refreshes exists by then).
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        List<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        try {
            return Robolectric.buildActivity(type, intent).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            for (Runnable task : later) {
                AsyncTask.SERIAL_EXECUTOR.execute(task);
            }
        }
    }

    /** Runs the main looper (AsyncTask results, broadcasts) until the condition holds, or fails after 20 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
