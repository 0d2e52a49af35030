/*
 * Tests MessagingPublic rooms against a live XMPP server. Each test signs in user 7 and starts
 * XMPPService as the list screens would. Most tests also join the room through other(), on an
 * anonymous Smack connection whose nick has the form 8-<room id>-<base64 name>-u8. nextFromApp
 * reads what the app sent on that side. rows() reads what the app shows from the static
 * mListMessages and mMessagesListAdapter. open() destroys the previous screen before building the
 * next, and tearDown disconnects both the app's connection and those of the other users.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solberia.adapter.EmoticonsPagerAdapter;
import com.solberia.chat.IMControl;
import com.solberia.service.XMPPService;
import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.MessageText;
import com.solberia.types.Room;
import com.solberia.utility.Utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import stubs.backend.Backend;

/** The public rooms (channels of type 4) against the running prosody; the test's own XMPP client plays the other user. */
@RunWith(RobolectricTestRunner.class)
public class PublicRoomTest {

    /**
     * other() strips the whitespace from these names to form the room JID, so "Public Lounge"
     * becomes PublicLounge at the conference host.
     */
    private static final String ROOM = "Public Lounge", OTHER_ROOM = "Football Fans";
    /**
     * Every connection other() opens, each disconnected in tearDown.
     */
    private final List<XMPPConnection> others = new ArrayList<>();
    /**
     * A base-36 mark unique to this run; rooms keep history across tests, so matching on it
     * ignores older messages.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);
    private Backend backend;
    /**
     * The screen open() built last, destroyed before the next one is built.
     */
    private ActivityController<MessagingPublic> current;
    /**
     * The started service, which the alarm test destroys.
     */
    private ServiceController<XMPPService> service;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // Drops any connection left by an earlier test, so the service makes a new one for user 7.
        dropAppConnection();
        TestSupport.signIn(7, "971500000007", "10");
        // the store that the earlier screens made (two first opens at once collide)
        new LocalStorageHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // what the list screens do for a logged-in user
        service = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // IMControl is a singleton, so a connection left here would carry into the next test.
        dropAppConnection();
        others.forEach(XMPPConnection::disconnect);
    }

    private static void dropAppConnection() {
        XMPPConnection app = IMControl.getInstance().getConnection();
        if (app != null)
            app.disconnect();
        // Clearing the field makes getConnection return null until a new connection is set.
        IMControl.getInstance().setConnection(null);
    }

    @Test
    public void theServiceAlarmBringsTheConnectionBackUntilTheServiceStops() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm the service set when it started; sending its PendingIntent runs what the alarm
        // would.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        alarm.operation.send();
        TestSupport.waitFor("connection", () -> IMControl.getInstance().getConnection() != null
                && IMControl.getInstance().getConnection().isAuthenticated());
        service.destroy();
        // Destroying the service cancels the alarm, so none is left scheduled.
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void twoUsersTalkAndTheRoomKeepsHistory() throws Exception {
        // Sam joins and speaks before the app opens the room, so that message can reach the app
        // only as history.
        MultiUserChat sam = other(ROOM, "8-401-" + Utils.getBase64("Sam") + "-u8");
        sam.sendMessage("early " + tag);
        MessagingPublic screen = open("401", ROOM).get();
        // a later joiner gets the room's history, with the sender's nick and the time
        String samRow = Utils.getBase64("Sam") + " :|early " + tag;
        TestSupport.waitFor("history", () -> rows(screen).stream().anyMatch(r -> r.startsWith(samRow)));
        sam.sendMessage("hello " + tag);
        TestSupport.waitFor("live message", () -> rows(screen).stream().anyMatch(r -> r.startsWith(Utils.getBase64("Sam") + " :|hello " + tag)));
        // Each row ends with its time on a 12-hour clock, as in "|09:05 AM".
        assertTrue(rows(screen).get(0).matches(".*\\|\\d\\d:\\d\\d [AP]M"));

        send(screen, "hi " + tag);
        // The other user receiving the text proves it reached the room.
        assertEquals("hi " + tag, nextFromApp(sam));
        sam.sendMessage("ack " + tag);
        // Waiting for Sam's reply gives the room's echo of "hi" time to arrive before the count.
        TestSupport.waitFor("ack", () -> rows(screen).stream().anyMatch(r -> r.contains("ack " + tag)));
        // the room's echo of the user's own message is not shown a second time
        assertEquals(1, rows(screen).stream().filter(r -> r.contains("|hi " + tag + "|")).count());

        // the user's own messages come back from the local store when the screen reopens
        MessagingPublic again = open("401", ROOM).get();
        assertEquals(1, rows(again).stream().filter(r -> r.contains("|hi " + tag + "|")).count());
        // and only once after the screen was in the background
        current.pause().resume();
        assertEquals(1, rows(again).stream().filter(r -> r.contains("|hi " + tag + "|")).count());
    }

    @Test
    public void linksAreRefusedUnlessAdminAndBlockedUsersSendNothing() throws Exception {
        MultiUserChat sam = other(ROOM, "8-401-" + Utils.getBase64("Sam") + "-u8");
        MessagingPublic screen = open("401", ROOM).get();
        send(screen, "see www.example.com " + tag);
        // A link is refused with a toast and not sent.
        assertEquals("Links are not allowed", ShadowToast.getTextOfLatestToast());
        // With "block" set to "1" the message is not sent; the flag is reset to "0" right after.
        prefs().edit().putString("block", "1").commit();
        send(screen, "blocked " + tag);
        prefs().edit().putString("block", "0").commit();
        send(screen, "plain " + tag);
        // nothing else reached the room before it, and only the sent one is a row
        assertEquals("plain " + tag, nextFromApp(sam));
        // The regex strips the trailing "|time", leaving name|text; the user's own rows carry the
        // name User7.
        assertEquals(List.of("User7 :|plain " + tag), rows(screen).stream().filter(r -> r.contains(tag))
                .map(r -> r.replaceAll("\\|[^|]*$", "")).collect(Collectors.toList()));

        // The admin flag is set before a new screen is opened; that screen's link is sent.
        prefs().edit().putInt("admin", 1).commit();
        MessagingPublic admin = open("401", ROOM).get();
        send(admin, "see www.example.com " + tag);
        assertEquals("see www.example.com " + tag, nextFromApp(sam));
    }

    @Test
    public void aMessageOfAnotherRoomBecomesANotification() throws Exception {
        MultiUserChat fan = other(OTHER_ROOM, "8-402-" + Utils.getBase64("Sam") + "-u8");
        // Opens room 402 first; open() destroys that screen when 401 opens.
        open("402", OTHER_ROOM);
        MessagingPublic screen = open("401", ROOM).get();
        fan.sendMessage("goal " + tag);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A message in 402 while 401 is in front becomes a notification whose intent reopens 402
        // by id and name.
        TestSupport.waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessagingPublic.class.getName(), opens.getComponent().getClassName());
        assertEquals("402", opens.getStringExtra("channelid"));
        assertEquals(OTHER_ROOM, opens.getStringExtra("tvname"));
        // The 401 screen does not show the other room's message.
        assertTrue(rows(screen).stream().noneMatch(r -> r.contains("goal")));
    }

    @Test
    public void leavingByTheMenuOrByExitForgetsTheRoom() throws Exception {
        // no refresh in the background writes the rooms back after leaving
        TestSupport.roomsFetchedNow(prefs());
        MultiUserChat sam = other(ROOM, "8-401-" + Utils.getBase64("Sam") + "-u8");
        MessagingPublic screen = open("401", ROOM).get();
        // Two occupants means the app has joined alongside Sam.
        TestSupport.waitFor("joined", () -> occupants(sam) == 2);
        // Menu item 14 leaves the room; assertLeft checks the results.
        shadowOf(screen).clickMenuItem(14);
        assertLeft(sam, "401");

        MessagingPublic again = open("401", ROOM).get();
        TestSupport.waitFor("joined again", () -> occupants(sam) == 2);
        // a sentence with the word in it is a message like any other
        send(again, "I exit now " + tag);
        assertEquals("I exit now " + tag, nextFromApp(sam));
        // The sentence containing "exit" started no screen, so it did not leave the room.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // "exit" on its own is sent to the room and then leaves it, with the same results as the
        // menu.
        send(again, "exit");
        assertEquals("exit", nextFromApp(sam));
        assertLeft(sam, "401");
    }

    @Test
    public void emoticonsGoIntoTheInputAndShowAsImages() throws Exception {
        MessagingPublic screen = open("401", ROOM).get();
        // The emoticons button shows a popup whose pager holds grids of emoticons.
        screen.findViewById(R.id.emoticons_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewPager pager = popup.getContentView().findViewById(R.id.emoticons_pager);
        assertTrue(pager.getAdapter() instanceof EmoticonsPagerAdapter);
        View page = (View) pager.getAdapter().instantiateItem(pager, 0);
        GridView grid = page.findViewById(R.id.emoticons_grid);
        // Item 2 of the first page puts ";)" into the input.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.item).performClick();
        EditText input = screen.findViewById(R.id.chat_input);
        assertEquals(";)", input.getText().toString());
        // The input becomes ";) <3 " plus the tag, so ";)" starts at 0 and "<3" at 3.
        input.append(" <3 " + tag);
        screen.findViewById(R.id.chat_send_message).performClick();
        ListView list = screen.findViewById(R.id.chat_messages);
        // The sent message is the last row of the static list.
        TextView text = MessagingPublic.mMessagesListAdapter.getView(MessagingPublic.mListMessages.size() - 1, null, list).findViewById(R.id.chatmessagetext);
        ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        List<Integer> at = new ArrayList<>();
        for (ImageSpan image : images)
            at.add(((Spanned) text.getText()).getSpanStart(image));
        // Sorted so the check does not depend on the order getSpans returns the spans in.
        at.sort(null);
        assertEquals(List.of(0, 3), at);
    }

    @Test
    public void anAdminSendsAPictureAndReceivedMediaIsDownloaded() throws Exception {
        MultiUserChat sam = other(ROOM, "8-401-" + Utils.getBase64("Sam") + "-u8");
        prefs().edit().putInt("admin", 1).commit();
        MessagingPublic screen = sendPickedPicture();
        // The app's upload ends as a media link in the room; the file name is the part after the
        // last slash.
        String url = nextFromApp(sam);
        String name = url.substring(url.lastIndexOf('/') + 1);
        assertEquals("https://mediahost.example/images/media/" + name, url);
        // The backend holds as many bytes as the picked file has.
        assertEquals(new File(Gallery.path).length(), backend.file(name).length);

        // Serves the uploaded bytes under a new name, so the link Sam sends can be downloaded.
        backend.files.put("sam" + tag + ".jpg", backend.file(name));
        sam.sendMessage("https://mediahost.example/images/media/sam" + tag + ".jpg");
        File saved = new File(Environment.getExternalStorageDirectory(), "SolbeRia Images/sam" + tag + ".jpg");
        // Once saved, the row's text is the local file path, under the app's images folder on
        // external storage.
        TestSupport.waitFor("download", () -> rows(screen).stream().anyMatch(r -> r.contains("|" + saved.getPath() + "|")));
        assertEquals(new File(Gallery.path).length(), saved.length());
        ListView list = screen.findViewById(R.id.chat_messages);
        int last = MessagingPublic.mMessagesListAdapter.getCount() - 1;
        // Tapping the picture opens FullScreenViewActivity with the saved path as "filename".
        MessagingPublic.mMessagesListAdapter.getView(last, null, list).findViewById(R.id.imgPIC).performClick();
        Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(saved.getPath(), full.getStringExtra("filename"));
    }

    @Test
    public void onlyMediaLinksAreDownloadedAndAFailedDownloadKeepsTheLink() throws Exception {
        MultiUserChat sam = other(ROOM, "8-401-" + Utils.getBase64("Sam") + "-u8");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MessagingPublic screen = open("401", ROOM).get();
        // Two channel-image links whose queries hold media links, and one media link for a file
        // the backend does not have.
        List<String> links = List.of(
                "https://backend.example/images/channels/room.png?from=https://chat-server.example/images/media/a" + tag + ".jpg",
                "https://backend.example/images/channels/room.png?from=https://mediahost.example/images/media/b" + tag + ".jpg",
                "https://mediahost.example/images/media/gone" + tag + ".jpg");
        for (String link : links)
            sam.sendMessage(link);
        // Waits until the last of the three has a row.
        TestSupport.waitFor("links", () -> rows(screen).stream().anyMatch(r -> r.contains("gone" + tag)));
        // downloads run one after another: once this one is saved, the ones before it are done
        backend.files.put("c" + tag + ".jpg", Files.readAllBytes(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.jpg")).toPath()));
        sam.sendMessage("https://mediahost.example/images/media/c" + tag + ".jpg");
        TestSupport.waitFor("download", () -> rows(screen).stream().anyMatch(r -> r.contains("SolbeRia Images/c" + tag + ".jpg|")));
        // Every link of the three is still shown as its own text, not replaced by a file path.
        for (String link : links)
            assertTrue(link, rows(screen).stream().anyMatch(r -> r.contains("|" + link + "|")));
    }

    @Test
    public void aReusedRowOpensAndSizesOnlyItsOwnMessage() throws Exception {
        MessagingPublic screen = open("401", ROOM).get();
        // Sam's nick and a fixed time for the rows added by hand.
        String sam = "8-401-" + Utils.getBase64("Sam") + "-u8", at = "2024-01-01 10:00:00";
        // A local JPEG whose path, starting with "/", is the first added message.
        File mine = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "solberia.jpg"));
        MessagingPublic.mListMessages.add(new MessageText(sam, "Sam", mine.getPath(), false, at, "OK"));
        MessagingPublic.mListMessages.add(new MessageText(sam, "Sam", "https://chat-server.example/images/media/v" + tag + ".mp4", false, at, "OK"));
        MessagingPublic.mListMessages.add(new MessageText(sam, "Sam", "hello " + tag, false, at, "OK"));
        MessagingPublic.mMessagesListAdapter.notifyDataSetChanged();
        ListView list = screen.findViewById(R.id.chat_messages);
        int n = MessagingPublic.mListMessages.size();
        // The row built for the picture is reused for the video; tapping its picture starts
        // nothing.
        View row = MessagingPublic.mMessagesListAdapter.getView(n - 3, null, list);
        MessagingPublic.mMessagesListAdapter.getView(n - 2, row, list).findViewById(R.id.imgPIC).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the video's size, asked for before the row was reused, comes in after
        MessagingPublic.mMessagesListAdapter.getView(n - 1, row, list);
        AtomicBoolean asked = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in order, so once this task has run, the size lookup queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> asked.set(true));
        TestSupport.waitFor("size", asked::get);
        // The size that arrives late must not show on the row, which now holds a plain text.
        assertEquals(View.GONE, row.findViewById(R.id.txtSize).getVisibility());
    }

    @Test
    public void aStoredRoomWithoutLogoOpensAndLoadsOlderMessagesFromTheHeader() {
        LocalStorageHandler store = new LocalStorageHandler(RuntimeEnvironment.getApplication());
        // A stored room with a null logo, then 301 messages of user 7 for it.
        store.addRoom(new Room(401, ROOM, "A room", null, "", "", "4", 0, 7, 1, 0), 1);
        for (int n = 0; n < 301; n++)
            store.insert("7", "401", "m" + n, "7-401-User7-u7", "OK", "2024-01-01 10:00:00");
        MessagingPublic screen = open("401", ROOM).get();
        View load = screen.findViewById(R.id.layLoad);
        // Not every stored message is shown at first, so the header to load older ones is visible.
        assertEquals(View.VISIBLE, load.getVisibility());
        load.performClick();
        // After the tap the full history is listed, oldest first: m0 at 0 and 301 in all.
        assertEquals("m0", MessagingPublic.mListMessages.get(0).getMessage());
        assertEquals(301, MessagingPublic.mListMessages.size());
    }

    @Test
    public void aMessageGivenWhileOfflineIsKept() {
        // No active network, so the "message" extra cannot go out when the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        current = Robolectric.buildActivity(MessagingPublic.class, intent("401", ROOM).putExtra("message", "later " + tag)).setup();
        // The message is still listed as a row.
        assertTrue(rows(current.get()).stream().anyMatch(r -> r.contains("|later " + tag + "|")));
    }

    @Test
    public void aPickedPictureWithoutAFilePathIsNotOffered() throws Exception {
        prefs().edit().putInt("admin", 1).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null path makes the gallery's query return a row whose _data is null.
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "media");
        MessagingPublic screen = open("401", ROOM).get();
        screen.findViewById(R.id.btnMedia).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the media chooser picks from the gallery, as in sendPickedPicture.
        shadowOf(chooser).clickOnItem(1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        // No new dialog appeared: the chooser is still the latest one, so no picture is offered to
        // send.
        assertEquals(chooser, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPictureSentWhileScrollingUpIsUploaded() throws Exception {
        prefs().edit().putInt("admin", 1).commit();
        LocalStorageHandler store = new LocalStorageHandler(RuntimeEnvironment.getApplication());
        // Thirty stored messages make the list long enough for the new row to scroll off screen.
        for (int n = 0; n < 30; n++)
            store.insert("7", "401", "m" + n, "7-401-User7-u7", "OK", "2024-01-01 10:00:00");
        MessagingPublic screen = sendPickedPicture();
        // the user scrolls to the top right after "Send": the new row is no longer on screen
        while (!MessagingPublic.mListMessages.get(MessagingPublic.mListMessages.size() - 1).isRunning())
            shadowOf(Looper.getMainLooper()).runOneTask();
        ((ListView) screen.findViewById(R.id.chat_messages)).setSelection(0);
        // Any file stored by the backend shows that the upload ran.
        TestSupport.waitFor("upload", () -> !backend.files.isEmpty());
    }

    /** The picture picker's content provider, as the phone's gallery answers it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so a test sets the path before the provider answers; null in one test.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // One row with a single "_data" column holding the path, whatever URI is asked for.
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Leaving starts Chat, drops the app from the room so only Sam remains, sets the room's entry
     * in MyChannels to "0" and deletes the room from the store.
     */
    private void assertLeft(MultiUserChat sam, String cid) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Chat.class.getName(), next.getComponent().getClassName());
        TestSupport.waitFor("left", () -> occupants(sam) == 1);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("0", app.getSharedPreferences("MyChannels", Context.MODE_PRIVATE).getString(ROOM, ""));
        assertEquals(0, new LocalStorageHandler(app).getRoom(cid).getCount());
    }

    /**
     * Pauses, stops and destroys the previous screen, so only one MessagingPublic uses the static
     * list at a time.
     */
    private ActivityController<MessagingPublic> open(String cid, String name) {
        if (current != null)
            current.pause().stop().destroy();
        return current = Robolectric.buildActivity(MessagingPublic.class, intent(cid, name)).setup();
    }

    /**
     * The extras a room opens with: type "4", a cost of "0" and attachments allowed by "1".
     */
    private static Intent intent(String cid, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), MessagingPublic.class)
                .putExtra("channelid", cid).putExtra("tvname", name).putExtra("d", "A room")
                .putExtra("i", "https://backend.example/images/channels/room.png").putExtra("p", "0")
                .putExtra("type", "4").putExtra("allowattach", "1");
    }

    private static void send(MessagingPublic screen, String text) {
        ((EditText) screen.findViewById(R.id.chat_input)).setText(text);
        screen.findViewById(R.id.chat_send_message).performClick();
    }

    /** Each row as the screen shows it: "name|text|time". */
    private static List<String> rows(MessagingPublic screen) {
        ListView list = screen.findViewById(R.id.chat_messages);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < MessagingPublic.mMessagesListAdapter.getCount(); i++) {
            View row = MessagingPublic.mMessagesListAdapter.getView(i, null, list);
            // For a message starting with "/", a local file path, the model's text is used instead
            // of the text view's.
            String text = MessagingPublic.mListMessages.get(i).getMessage().startsWith("/")
                    ? MessagingPublic.mListMessages.get(i).getMessage()
                    : ((TextView) row.findViewById(R.id.chatmessagetext)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.chatmessagename)).getText() + "|" + text + "|"
                    + ((TextView) row.findViewById(R.id.chatmessagedate)).getText());
        }
        return rows;
    }

    private MultiUserChat other(String room, String nick) throws Exception {
        // Port 5222 with security disabled, so the client connects in plain text.
        ConnectionConfiguration config = new ConnectionConfiguration("mediahost.example", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        // Anonymous login; the nick given to join is what the app sees as the sender.
        c.loginAnonymously();
        others.add(c);
        MultiUserChat muc = new MultiUserChat(c, room.replaceAll("\\s+", "") + "@conference.mediahost.example");
        DiscussionHistory none = new DiscussionHistory();
        // Zero history stanzas, so this side sees only messages sent after it joined.
        none.setMaxStanzas(0);
        // Waits at most 5000 ms for the join.
        muc.join(nick, "", none, 5000);
        return muc;
    }

    /** The next message the app's user (uid 7) sent to the room, as the other user receives it. */
    private static String nextFromApp(MultiUserChat muc) {
        // A ten-second deadline, polled in turns of 200 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            TestSupport.waitFor("idle", () -> true);
            Message m = muc.nextMessage(200);
            // The sender's nick part starts with "7-" only for the app's user; Sam's own echoes
            // are skipped.
            if (m != null && m.getFrom().contains("/7-"))
                return m.getBody();
        }
        // Fails the test when the deadline passes with no message from the app.
        throw new AssertionError("no message from the app");
    }

    /**
     * Counts the room's occupants by walking the iterator; the app and Sam make 2.
     */
    private static int occupants(MultiUserChat muc) {
        int n = 0;
        for (Iterator<String> it = muc.getOccupants(); it.hasNext(); it.next())
            n++;
        return n;
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private static File jpeg(File f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes an 8x8 image as JPEG at quality 90.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(out.toByteArray());
            // Appends 64 zero bytes after the encoded image.
            fos.write(new byte[64]);
        }
        return f;
    }

    /** Opens room 401 and sends a picture picked from the gallery, as a user does by "Media", "Send". */
    private MessagingPublic sendPickedPicture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The path is set before the provider is registered and the screen opens.
        Gallery.path = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg")).getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        MessagingPublic screen = open("401", ROOM).get();
        screen.findViewById(R.id.btnMedia).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The gallery returns the same path whatever URI is picked.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Presses the confirm dialog's positive button, which sends the picture.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return screen;
    }

}
