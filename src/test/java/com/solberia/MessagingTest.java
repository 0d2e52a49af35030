/*
 * Tests the one-to-one chat screen Messaging against the backend stub. It covers sending text and
 * a camera picture with the balance update, an error reply kept in the local store, the detail and
 * support screens, opening from a link, a failed download and a failed voice upload. open builds
 * the screen with the extras Channels passes; type, rows and rowText drive and read it.
 * MediaProvider answers the media authority's call, so the camera path gets a content URI and the
 * test learns which file the app chose.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.MessageText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Tests change the backend's users and read its messages and files.
        backend = TestSupport.backend();
        // the local store exists, as after the app's first screens (two helpers creating it at once collide)
        new LocalStorageHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // User 1 starts with a credit of "100", which the balance checks count down from.
        TestSupport.signIn(1, "971501111111", "100");
    }

    @Test
    public void sendsTextAndPictureAndUpdatesBalance() throws Exception {
        // The cost extra is "1", so one sent text should take the balance from 100 to 99.
        Messaging chat = open("101", "News 24", "1");
        type(chat, "Hello");
        TestSupport.waitFor("text sent", () -> backend.messages(101).size() == 1);
        assertEquals("Hello", backend.messages(101).get(0).text);
        // Row 0 is already there when the chat opens, so the sent text becomes row 1 and the count
        // 2.
        TestSupport.waitFor("row", () -> rows(chat).getAdapter().getCount() == 2);
        assertEquals("Hello", rowText(chat, 1, R.id.chatmessagetext));
        // An empty error line under the row means the backend accepted the message.
        assertEquals("", rowText(chat, 1, R.id.txtError));
        TestSupport.waitFor("balance", () -> shadowOf(chat).getOptionsMenu().findItem(3).getTitle().equals("99"));
        assertEquals("99", chat.getSharedPreferences("MyPref", 0).getString("credit", ""));

        // The camera path writes to external storage, so the storage must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName cropper = new ComponentName("com.example.crop", "com.example.crop.Crop");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cropper, crop);
        // Puts MediaProvider under the media authority so the app's call for a content URI reaches
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        chat.findViewById(R.id.btnMedia).performClick();
        // Item 0 of the media chooser starts the camera for a result, as the next line shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The camera's output extra is the URI that MediaProvider.call returned.
        assertEquals(MediaProvider.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = MediaProvider.scanned;
        // Writes a real 8x8 JPEG into the file the app chose, as a camera would.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The camera result leads the app to start the crop, which is taken next.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent cropping = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The crop result carries a 1x1 bitmap under "data".
        shadowOf(chat).receiveResult(cropping, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // Confirms the picture in the dialog that follows the crop, which starts the upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String url = "https://chatserver.example/images/media/" + photo.getName();
        TestSupport.waitFor("picture sent", () -> {
            // The upload advances through main-looper steps, so each poll idles the looper for 20
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return backend.messages(101).size() == 2;
        });
        // The second message is the media link built from the file's name, and the backend kept
        // all of the file's bytes.
        assertEquals(url, backend.messages(101).get(1).text);
        assertEquals(photo.length(), backend.file(photo.getName()).length);
    }

    @Test
    public void errorReplyShowsUnderRowAndStaysInStore() {
        // A balance of 1 is below the cost "2" passed next, so the backend refuses the message.
        backend.user(1).balance = 1;
        Messaging chat = open("102", "Sports One", "2");
        type(chat, "Who won?");
        TestSupport.waitFor("row", () -> rows(chat).getAdapter().getCount() == 2);
        assertEquals("Insufficient balance", rowText(chat, 1, R.id.txtError));
        assertTrue(backend.messages(102).isEmpty());

        // A second screen reads the chat from the local store, so the refused row and its error
        // come back.
        Messaging again = open("102", "Sports One", "2");
        assertEquals(2, rows(again).getAdapter().getCount());
        assertEquals("Who won?", rowText(again, 1, R.id.chatmessagetext));
        assertEquals("Insufficient balance", rowText(again, 1, R.id.txtError));
    }

    @Test
    public void opensDetailAndSupport() {
        // Cost "0", as nothing is sent in this test.
        Messaging chat = open("103", "Movie Time", "0");
        // Tapping the title opens ChannelDetail with the channel's name and id.
        chat.findViewById(R.id.layTitle).performClick();
        Intent detail = shadowOf(chat).getNextStartedActivity();
        ChannelDetail screen = Robolectric.buildActivity(ChannelDetail.class, detail).setup().get();
        assertEquals("Movie Time", ((TextView) screen.findViewById(R.id.txtChannel)).getText().toString());
        assertEquals("103", ((TextView) screen.findViewById(R.id.bid)).getText().toString());

        // Menu item 8 opens a chat with channel 31, titled "Support".
        shadowOf(chat).clickMenuItem(8);
        Intent support = shadowOf(chat).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), support.getComponent().getClassName());
        assertEquals("31", support.getStringExtra("channelid"));
        Messaging supportChat = Robolectric.buildActivity(Messaging.class, support).setup().get();
        assertEquals("Support", ((TextView) supportChat.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void opensFromALinkToAChannelNotStoredHere() {
        // Stores a message for channel 105 first, so the screen opened from the link has a row to
        // show.
        new LocalStorageHandler(RuntimeEnvironment.getApplication()).insert("105", "1", "Welcome", "ChatHub", "OK", "2024-01-01 10:00:00");
        // The link data carries only the channel id; no other extras are given.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), Messaging.class).setData(Uri.parse("solberia://channel/105"));
        Messaging chat = Robolectric.buildActivity(Messaging.class, link).setup().get();
        assertEquals("Welcome", rowText(chat, 1, R.id.chatmessagetext));
    }

    @Test
    public void failedDownloadKeepsTheLinkToTryAgain() {
        String url = "https://mediastore.example/images/media/gone.jpg";
        LocalStorageHandler store = new LocalStorageHandler(RuntimeEnvironment.getApplication());
        // The stored message is a media link, so opening the chat starts its download.
        store.insert("104", "1", url, "ChatHub", "OK", "2024-01-01 10:00:00");
        Messaging chat = open("104", "Kids", "1");
        // Keeps the current row object; a different object at position 1 shows that the download
        // has ended.
        Object row = rows(chat).getAdapter().getItem(1);
        TestSupport.waitFor("download ended", () -> rows(chat).getAdapter().getItem(1) != row);
        assertEquals(url, ((MessageText) rows(chat).getAdapter().getItem(1)).getMessage());
        // The download button stays visible, so the user can try again.
        assertEquals(View.VISIBLE, rows(chat).getAdapter().getView(1, null, rows(chat)).findViewById(R.id.imgDowload).getVisibility());
        Cursor stored = store.get("1", "104", 0);
        stored.moveToFirst();
        // Column 3 of the stored row still holds the link, not a local path.
        assertEquals(url, stored.getString(3));
    }

    @Test
    public void failedVoiceUploadShowsUnderRow() {
        // The voice path needs external storage to read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Messaging chat = open("101", "News 24", "1");
        View voice = chat.findViewById(R.id.chat_send_voice);
        // A press at 0,0, three seconds of main-looper time, then a release at 0,0 drives the
        // voice button's touch handling.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // the recorder here writes no file, so its upload fails
        TestSupport.waitFor("upload ended", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // isRunning turning false marks the end of the upload, failed or not.
            return !((MessageText) rows(chat).getAdapter().getItem(1)).isRunning();
        });
        // A failed upload shows "Fail" under its row.
        assertEquals("Fail", rowText(chat, 1, R.id.txtError));
    }

    /** Opens the chat as Channels does on a tap, and lets its first frame (with the menu) draw. */
    private static Messaging open(String id, String name, String cost) {
        // The same extras ChannelsTest sees Channels pass, plus "d" for a description and a fixed
        // image link.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Messaging.class)
                .putExtra("channelid", id).putExtra("tvname", name).putExtra("d", name + " channel")
                .putExtra("i", "https://service.example/images/channels/x.png").putExtra("p", cost).putExtra("type", "1");
        Messaging chat = Robolectric.buildActivity(Messaging.class, intent).setup().get();
        // Idles 100 ms so the options menu exists before tests read or click its items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return chat;
    }

    private static void type(Messaging chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send_message).performClick();
    }

    private static ListView rows(Messaging chat) {
        return chat.findViewById(R.id.chat_messages);
    }

    /**
     * Builds a fresh row view from the adapter on each call, so it shows the data as it is now.
     */
    private static String rowText(Messaging chat, int position, int id) {
        View row = rows(chat).getAdapter().getView(position, null, rows(chat));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The device's media provider, as far as a camera intent of a target before 30 needs it: a scanned file gets a content URI. */
    public static class MediaProvider extends ContentProvider {
        /**
         * One fixed URI for every call; the test compares the camera intent's output extra with
         * it.
         */
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        /**
         * Static, so the path that call records can be read by the test, which writes the picture
         * there.
         */
        static File scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The path argument is the file the app asks to be scanned.
            scanned = new File(path);
            Bundle out = new Bundle();
            // The URI is returned under EXTRA_STREAM in the reply bundle.
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }

        /**
         * Only call does work; the other operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
