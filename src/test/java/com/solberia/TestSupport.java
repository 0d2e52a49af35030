package com.solberia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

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
