/*
 * These Robolectric tests cover the settings list and the chat and notification settings screens.
 * Each checks that a choice is stored in the "MyPref" preferences and shown again on a freshly
 * built screen, and that the font size reaches the chat rows. setUp signs in user 7 and marks the
 * rooms as fetched now. The static helpers pick dialog items, press dialog buttons, find and click
 * views by text, store a message with its room, and build a chat intent; ScreensTest uses them
 * too.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.Room;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = TestSupport.signIn(7, "966500000007", "25");
        TestSupport.roomsFetchedNow(prefs);
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListView list = settings.findViewById(R.id.list);
        // Each row pairs its label with the simple class name of the screen it starts; null marks
        // the share chooser.
        String[][] rows = {{"ABOUT", "Aboutus"}, {"TELL A FRIEND", null}, {"PROFILE", "Profile"},
                {"CHANGE MOBILE NUMBER", "Reg"}, {"CHAT SETTINGS", "ChatSettings"},
                {"NOTIFICATION", "Notification_Settings"}, {"FAQ", "FAQ"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        // Starts as null so that the first getView inflates a row, which is then handed back on
        // later passes.
        View row = null;
        for (int p = 0; p < rows.length; p++) {
            // a recycled row: the gap above PROFILE and FAQ must not stay on the next rows
            row = list.getAdapter().getView(p, row, list);
            // Only PROFILE (index 2) and FAQ (index 6) get a 20 top margin.
            assertEquals(p == 2 || p == 6 ? 20 : 0, ((ViewGroup.MarginLayoutParams) row.findViewById(R.id.laySpace).getLayoutParams()).topMargin);
            assertEquals(rows[p][0], ((TextView) row.findViewById(R.id.txtName)).getText().toString());
            list.performItemClick(row, p, p);
            Intent next = shadowOf(settings).getNextStartedActivity();
            if (rows[p][1] == null) {
                assertEquals(Intent.ACTION_CHOOSER, next.getAction());
                Intent share = next.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, share.getAction());
                assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://share.example"));
            } else {
                assertEquals("com.solberia." + rows[p][1], next.getComponent().getClassName());
                // Only the intent for Reg carries the changemobile extra.
                assertEquals(rows[p][1].equals("Reg"), next.hasExtra("changemobile"));
            }
        }
    }

    @Test
    public void chatSettingsFontSizeReachesTheChatRows() {
        ChatSettings screen = Robolectric.buildActivity(ChatSettings.class).setup().get();
        TextView font = screen.findViewById(R.id.txtFont);
        assertEquals("Font Size : Medium", font.getText().toString());
        font.performClick();
        // Item 2 of the font dialog is Large and is stored as fontsize 2; Medium, the default
        // shown, is index 1.
        choose(2);
        assertEquals("Font Size : Large", font.getText().toString());
        assertEquals(2, prefs.getInt("fontsize", 1));

        Messaging chat = Robolectric.buildActivity(Messaging.class, chatIntent()).setup().get();
        ListView rows = chat.findViewById(R.id.chat_messages);
        TextView text = rows.getAdapter().getView(0, null, rows).findViewById(R.id.chatmessagetext);
        // Dividing pixels by scaledDensity gives sp: Large renders the chat text at 21 sp.
        assertEquals(21f, text.getTextSize() / chat.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void chatSettingsKeepStopChatAndSizeAcrossVisits() {
        // fontsize 0 is shown as Small.
        prefs.edit().putInt("fontsize", 0).commit();
        ChatSettings screen = Robolectric.buildActivity(ChatSettings.class).setup().get();
        assertEquals("Font Size : Small", ((TextView) screen.findViewById(R.id.txtFont)).getText().toString());
        CheckBox stop = screen.findViewById(R.id.chkStopChat);
        assertFalse(stop.isChecked());
        stop.performClick();
        assertEquals(1, prefs.getInt("stopchat", 0));
        screen.findViewById(R.id.txtFont).performClick();
        // The negative button closes the dialog without changing the stored size, which stays at
        // 0.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt("fontsize", 1));

        // A fresh screen reads the stored stopchat value back, so the box is checked.
        screen = Robolectric.buildActivity(ChatSettings.class).setup().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.chkStopChat)).isChecked());
        ((CheckBox) screen.findViewById(R.id.chkStopChat)).performClick();
        assertEquals(0, prefs.getInt("stopchat", 1));
    }

    @Test
    public void deleteAllConversationsEmptiesMessagesAndRooms() {
        ChatSettings screen = Robolectric.buildActivity(ChatSettings.class).setup().get();
        LocalStorageHandler db = new LocalStorageHandler(screen);
        store(db, 101, "hello news");
        store(db, 402, "hi fans");
        assertEquals(2, db.getAllRooms().size());

        clickText(screen, "Delete all conversations");
        // Cancelling leaves the stored message in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db.countMessages("7", "101"));

        clickText(screen, "Delete all conversations");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("All Conversations has been deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.countMessages("7", "101") + db.countMessages("7", "402"));
        assertTrue(db.getAllRooms().isEmpty());
        // getRoomsCount still reports 2 while getAllRooms is empty, so the two queries count
        // differently.
        assertEquals(2, db.getRoomsCount());
    }

    @Test
    public void notificationSettingsStoredAndShown() {
        Notification_Settings screen = Robolectric.buildActivity(Notification_Settings.class).setup().get();
        CheckBox tone = screen.findViewById(R.id.chkTone);
        TextView vibrate = screen.findViewById(R.id.txtVibrate);
        TextView light = screen.findViewById(R.id.txtLight);
        assertTrue(tone.isChecked());
        assertEquals("Vibrate : Default", vibrate.getText().toString());
        assertEquals("Light : Blue", light.getText().toString());

        tone.performClick();
        vibrate.performClick();
        // Vibrate item 3 is Long and light item 2 is Red; the item indices are what get stored.
        choose(3);
        light.performClick();
        choose(2);
        assertEquals("Vibrate : Long", vibrate.getText().toString());
        assertEquals("Light : Red", light.getText().toString());
        assertEquals(0, prefs.getInt("tone", 1));
        assertEquals(3, prefs.getInt("vibrate", 1));
        assertEquals(2, prefs.getInt("light", 6));

        // A new screen shows the stored tone, vibrate and light values, not the defaults.
        screen = Robolectric.buildActivity(Notification_Settings.class).setup().get();
        assertFalse(((CheckBox) screen.findViewById(R.id.chkTone)).isChecked());
        assertEquals("Vibrate : Long", ((TextView) screen.findViewById(R.id.txtVibrate)).getText().toString());
        assertEquals("Light : Red", ((TextView) screen.findViewById(R.id.txtLight)).getText().toString());
    }

    /** Picks an item of the single-choice dialog just shown. */
    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, item, item);
        // A single-choice pick must dismiss the dialog by itself.
        assertFalse(dialog.isShowing());
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Work posted by the button's handler, such as toasts or deletions, runs before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void clickText(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        // Fails with the text as its message if no view shows it or the view has no click
        // listener.
        assertTrue(text, v != null && v.performClick());
    }

    /**
     * Searches depth-first in child order and returns the first view whose whole text equals the
     * given text.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void store(LocalStorageHandler db, int cid, String text) {
        // Same timestamp format as the "lastupdate" preference.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        db.insert("7", String.valueOf(cid), text, "7", "OK", now);
        // Adds a room named "Room " + cid, described as "About " + cid, with the text as its last
        // message.
        db.addRoom(new Room(cid, "Room " + cid, "About " + cid, "https://service.example/images/channels/r.png", text, now, "1", 0, 7, 1, 0), 1);
    }

    /**
     * Opens channel 101, "News 24", of type "1"; ScreensTest also uses it.
     */
    static Intent chatIntent() {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Messaging.class)
                .putExtra("channelid", "101").putExtra("tvname", "News 24").putExtra("d", "News around the clock")
                .putExtra("i", "https://service.example/images/channels/news24.png").putExtra("p", "1").putExtra("type", "1");
    }
}
