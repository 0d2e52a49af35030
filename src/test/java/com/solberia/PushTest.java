/*
 * Tests how GCMIntentService handles pushes, and how Channels registers for them, using local
 * rooms, notifications, open chats and preferences. The helpers set the scene: front fakes the
 * activity that ActivityManager reports on top, and openChat fills the local room store. push then
 * feeds one message intent to the service and drains its worker looper and the main looper, so
 * every effect is in place when it returns. The tests read the results through notification (id
 * 0), room (a local room by cid) and messages (the text rows of a chat). The behaviour differs
 * with the front activity, the screen state and the settings, which is why each test sets these
 * before pushing.
 */
package com.solberia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.MessageText;
import com.solberia.types.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the system reports as the top activity when the push arrives. */
    static void front(Class<? extends Activity> screen) {
        // The service's choice between notifying and delivering to an open chat depends on this
        // top activity, as the tests that vary it show.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), screen);
        // A single-task list makes this screen the only running task that the service can see.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Hands a push to GCMIntentService as the system does and waits until it is handled. */
    static void push(String t, String c, String u, String price, String tv) {
        // In every test the "price" extra carries the message or payload text, and "tv" carries
        // the room name shown as the notification title.
        Intent intent = new Intent(GCMBaseIntentService.ACTION_MESSAGE).setClassName(app(), GCMIntentService.class.getName())
                .putExtra("price", price).putExtra("c", c).putExtra("u", u).putExtra("t", t).putExtra("tv", tv);
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        // The service handles the intent on its own worker looper, reached through the
        // mServiceLooper field; idling it runs the handler. The main looper is idled next so that
        // UI updates and broadcasts posted from the handler have also run.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Favourites screen, whose start (AbstractActivity) stores the channels as local rooms. */
    static Activity openChat() {
        Activity chat = Robolectric.buildActivity(Chat.class).setup().get();
        // Waits until the local store holds seven rooms, so later room() lookups and last-message
        // updates find their room.
        TestSupport.waitFor("rooms stored", () -> new LocalStorageHandler(app()).getRoomsCount() == 7);
        return chat;
    }

    static Notification notification() {
        // Returns null when no notification with id 0 is posted; several tests rely on that with
        // assertNull after cancelAll.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static Room room(int cid) {
        for (Room room : new LocalStorageHandler(app()).getAllRooms()) {
            if (room.cid == cid) {
                return room;
            }
        }
        // Callers dereference the result, so a missing room fails the test with a
        // NullPointerException.
        return null;
    }

    static Intent chatIntent(String cid, String name, String type) {
        // Type "4" opens the public chat screen and every other type opens Messaging; the
        // remaining extras are fixed filler values.
        return new Intent(app(), "4".equals(type) ? MessagingPublic.class : Messaging.class).putExtra("channelid", cid)
                .putExtra("tvname", name).putExtra("d", "").putExtra("i", "").putExtra("p", "0").putExtra("type", type);
    }

    static List<String> messages(Activity chat) {
        ListView list = chat.findViewById(R.id.chat_messages);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only MessageText rows count, so other kinds of list items are skipped.
            if (list.getAdapter().getItem(i) instanceof MessageText) {
                texts.add(((MessageText) list.getAdapter().getItem(i)).getMessage());
            }
        }
        return texts;
    }

    @Test
    public void channelsRegistersForPushAndSendsTheIdToTheBackend() throws Exception {
        Backend backend = TestSupport.backend();
        SharedPreferences prefs = TestSupport.signIn(1, "971501111111", "100");
        // Channels is built and andid is checked while this thread holds the backend object's
        // monitor, so the check runs before any backend work that synchronizes on that object; the
        // waits below come after the lock is released.
        synchronized (backend) {    // the id is saved only once the backend has it
            Robolectric.buildActivity(Channels.class).setup();
            assertEquals("", prefs.getString("andid", ""));
        }
        String id = GCMRegistrar.getRegistrationId(app());
        assertTrue(id.length() > 0);
        // The registration id must reach the backend (user 1's aid) and then be saved locally, and
        // each step is awaited in that order.
        TestSupport.waitFor("the id at the backend", () -> id.equals(backend.user(1).aid));
        TestSupport.waitFor("the id saved", () -> id.equals(prefs.getString("andid", "")));
    }

    @Test
    public void chatPushNotifiesOpensTheChatAndShowsOnTheOpenChat() throws Exception {
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        openChat();
        front(Channels.class);
        // With Channels in front, a chat push notifies, sets the room's last message to "name :
        // text", and counts one unread message.
        push("1", "101", "1", "Goal in the last minute", "News 24");
        Notification n = notification();
        assertEquals("News 24", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Goal in the last minute", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("News 24 : Goal in the last minute", room(101).lasgmsg);
        assertEquals(1, room(101).totalunread);

        // The notification's content intent is the one that a tap would start, and here it opens
        // Messaging with the message in its list.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Messaging.class.getName(), tap.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(Messaging.class, tap).setup().get();
        assertTrue(messages(chat).contains("Goal in the last minute"));

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the chat itself in front, the push is added to the open list instead, with no
        // notification and the unread count reset to 0.
        front(Messaging.class);
        push("1", "101", "1", "Replay at nine", "News 24");
        assertTrue(messages(chat).contains("Replay at nine"));
        assertNull(notification());
        assertEquals(0, room(101).totalunread);
    }

    @Test
    public void chatMessageForTheOpenChatIsBroadcastToThisAppAlone() {
        // No backend is started; the test only checks the broadcast that the service sends for the
        // open chat.
        TestSupport.signIn(1, "971501111111", "100");
        front(Messaging.class);
        push("1", "101", "1", "Private words", "News 24");
        Intent sent = shadowOf((Application) app()).getBroadcastIntents().get(0);
        assertEquals("Private words", sent.getStringExtra("msg"));
        // The broadcast names this app's package, so only this app can receive it.
        assertEquals(app().getPackageName(), sent.getPackage());
    }

    @Test
    public void chatPushForAnotherOpenChatOrWithTheScreenOffStillNotifies() throws Exception {
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        openChat();
        // Chat 102 is open while the push is for 101: the message must not appear there, and the
        // notification must point to 101.
        Activity sports = Robolectric.buildActivity(Messaging.class, chatIntent("102", "Sports One", "1")).setup().get();
        front(Messaging.class);
        push("1", "101", "1", "Breaking", "News 24");
        assertFalse(messages(sports).contains("Breaking"));
        assertEquals("101", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("channelid"));

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Even with the screen off, a push for the open chat 102 is added to it and still
        // notifies.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        push("1", "102", "1", "https://media.example/goal.jpg", "Sports One");
        assertTrue(messages(sports).contains("https://media.example/goal.jpg"));
        // A URL payload is shown as "Image" in both the notification and the room's last message.
        assertEquals("Image", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sports One : Image", room(102).lasgmsg);
    }

    @Test
    public void notificationsFollowTheNotificationAndChatSettings() throws Exception {
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        openChat();
        front(Channels.class);
        push("1", "101", "1", "Hello", "News 24");
        Notification n = notification();
        // Before any settings change the notification uses the default sound and vibration, a blue
        // light and no channel id.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(Color.BLUE, n.ledARGB);
        assertNull(n.getChannelId());

        Activity settings = Robolectric.buildActivity(Notification_Settings.class).setup().get();
        settings.findViewById(R.id.chkTone).performClick();
        settings.findViewById(R.id.txtVibrate).performClick();
        // Picking item 2 in the vibrate and light dialogs is expected to yield the {0, 200}
        // pattern and a red light, with the tone box unticked clearing defaults.
        choose(2);
        settings.findViewById(R.id.txtLight).performClick();
        choose(2);
        push("1", "101", "1", "Hello again", "News 24");
        n = notification();
        assertEquals(0, n.defaults);
        assertArrayEquals(new long[] {0, 200}, n.vibrate);
        assertEquals(Color.RED, n.ledARGB);

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Once chat notifications are stopped, a push posts nothing but still updates the room's
        // last message.
        Robolectric.buildActivity(ChatSettings.class).setup().get().findViewById(R.id.chkStopChat).performClick();
        push("1", "101", "1", "Anyone there", "News 24");
        assertNull(notification());
        assertEquals("News 24 : Anyone there", room(101).lasgmsg);
    }

    private static void choose(int item) {
        // Uses the most recent AlertDialog; position and id are both set to the item index.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    @Test
    public void accountPushesSetTheUserState() throws Exception {
        TestSupport.backend();
        // Account pushes write to the "MyPref" preferences, which are read here directly.
        SharedPreferences prefs = app().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        front(Channels.class);
        // For "active" the "u" value becomes the uid (7) and the payload becomes the stored
        // mobile.
        push("active", "31", "7", "971507777777", "");
        assertEquals(1, prefs.getInt("active", 0));
        assertEquals(7, prefs.getInt("uid", 0));
        assertEquals("971507777777", prefs.getString("mobile", ""));
        assertEquals("Your mobile has been activated", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        TestSupport.signIn(1, "971501111111", "120");
        // openChat makes room 31 exist, so the block and transaction pushes can update its last
        // message.
        openChat();
        push("admin", "31", "1", "", "");
        Intent publicRoom = chatIntent("401", "Public Lounge", "4");
        // After an "admin" push the public room shows the media button, and after a "user" push it
        // is hidden.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(MessagingPublic.class, publicRoom).setup().get().findViewById(R.id.btnMedia).getVisibility());
        push("user", "31", "1", "", "");
        assertEquals(View.GONE, Robolectric.buildActivity(MessagingPublic.class, publicRoom).setup().get().findViewById(R.id.btnMedia).getVisibility());

        push("block", "31", "1", "You are blocked", "Support");
        assertEquals("1", prefs.getString("block", ""));
        assertEquals("Support : You are blocked", room(31).lasgmsg);
        push("unblock", "31", "1", "You are unblocked", "Support");
        assertEquals("0", prefs.getString("block", ""));

        // A transaction adds its "u" value to the stored credit: 120 + 30 = 150, and the payload
        // is also posted to the Support chat.
        push("transaction", "31", "30", "You received 30 credits", "Support");
        assertEquals("150", prefs.getString("credit", ""));
        assertEquals("Support : You received 30 credits", room(31).lasgmsg);
        Activity support = Robolectric.buildActivity(Messaging.class, chatIntent("31", "Support", "6")).setup().get();
        assertTrue(messages(support).contains("You received 30 credits"));
    }
}
