/*
 * Checks the dialog that sends a message by short code. It is opened once from Settings' menu and
 * once from a FAQ link. fill types a code and a message and presses the positive button. sentFrom
 * follows the Messaging intent that results and waits until the backend has stored the message for
 * that channel.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.solberia.tools.LocalStorageHandler;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    /**
     * The shared backend, read by sentFrom to see what messages reached a channel.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // Creates the local database up front, before any screen opens it.
        new LocalStorageHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        TestSupport.signIn(1, "971501111111", "100");
    }

    @Test
    public void writeDialogChecksFieldsAndOpensChatWithMessageSent() {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        // Menu item 9 opens the compose dialog, which the next line takes as the latest alert
        // dialog.
        shadowOf(screen).clickMenuItem(9);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A message of one space counts as empty: the "allreq" toast shows and the dialog stays
        // open.
        fill(dialog, "1010", " ");
        assertEquals(screen.getString(R.string.allreq), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        fill(dialog, "9999", "Hello");
        // The unknown code is reported only after the backend answers, so the toast is polled for.
        TestSupport.waitFor("unknown code", () -> "Shortcode does not Exist!".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh dialog is opened for the valid attempt.
        shadowOf(screen).clickMenuItem(9);
        fill(ShadowAlertDialog.getLatestAlertDialog(), "1010", "Hello news");
        // Code 1010 leads to channel 101 in the backend's data.
        sentFrom(screen, 101, "Hello news");
    }

    @Test
    public void faqLinkOpensComposeDialog() throws Exception {
        String page;
        try (InputStream in = new URL("https://chatapp.example/faq.htm").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the href of the anchor whose visible text is exactly 1020.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">1020<").matcher(page);
        assertTrue(link.find());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the link as a browser would, so the check proves the manifest routes it to FAQ.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(FAQ.class.getName(), target == null ? null : target.activityInfo.name);

        // Setting the class name pins the link intent to FAQ, so the activity gets the link as its
        // data.
        FAQ faq = Robolectric.buildActivity(FAQ.class, view.setClassName("com.solberia", target.activityInfo.name)).setup().get();
        fill(ShadowAlertDialog.getLatestAlertDialog(), "1020", "Goal!");
        // Code 1020 leads to channel 102.
        sentFrom(faq, 102, "Goal!");

        // a link without a code opens the dialog too
        Robolectric.buildActivity(FAQ.class, new Intent(Intent.ACTION_VIEW, Uri.parse("solberia://compose"))).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtShortcode).isShown());
    }

    /**
     * Fills both fields and presses the positive button without waiting; callers check the
     * outcome.
     */
    private static void fill(AlertDialog dialog, String code, String message) {
        ((TextView) dialog.findViewById(R.id.txtShortcode)).setText(code);
        ((TextView) dialog.findViewById(R.id.txtMessage)).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Follows the chat the compose opens and waits until the backend has its message. */
    private void sentFrom(Activity screen, int channel, String message) {
        // A one-slot array lets the polling lambda keep the intent it found.
        Intent[] chat = new Intent[1];
        TestSupport.waitFor("chat", () -> (chat[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Messaging.class.getName(), chat[0].getComponent().getClassName());
        assertEquals(String.valueOf(channel), chat[0].getStringExtra("channelid"));
        // Building Messaging is what sends the message, so the backend is polled only after setup.
        Robolectric.buildActivity(Messaging.class, chat[0]).setup();
        TestSupport.waitFor("message", () -> backend.messages(channel).size() == 1);
        assertEquals(message, backend.messages(channel).get(0).text);
    }
}
