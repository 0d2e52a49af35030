/*
 * These Robolectric tests cover screens other than registration: channel detail, add funds and its
 * menu, profile, about, the full-screen picture pager, video and FAQ. setUp signs in user 7 with
 * credit "25" and marks the rooms as fetched now, so no room refresh starts in the background. A
 * test clicks a view, takes the intent that was started with next(), which asserts its class, and
 * builds the following screen from that intent. SettingsTest's helpers fill the local database,
 * find views by text and answer dialogs.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solberia.tools.LocalStorageHandler;
import com.solberia.types.Room;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The credit "25" stored here is the balance that AddFunds shows.
        prefs = TestSupport.signIn(7, "966500000007", "25");
        TestSupport.roomsFetchedNow(prefs);
    }

    @Test
    public void channelDetailShowsOpensAndClears() {
        LocalStorageHandler db = new LocalStorageHandler(RuntimeEnvironment.getApplication());
        // store adds one message and one room row per channel, so each channel has something to
        // clear.
        SettingsTest.store(db, 101, "hello news");
        SettingsTest.store(db, 102, "goal!");
        Messaging chat = Robolectric.buildActivity(Messaging.class, SettingsTest.chatIntent()).setup().get();
        // Tapping the chat title opens the channel's detail screen.
        chat.findViewById(R.id.layTitle).performClick();
        ChannelDetail detail = Robolectric.buildActivity(ChannelDetail.class, next(chat, ChannelDetail.class)).setup().get();
        // Name and description come from the room stored by store: "Room " + cid and "About " +
        // cid.
        assertEquals("Room 101", text(detail, R.id.txtChannel));
        assertEquals("About 101", text(detail, R.id.txtDesc));
        assertEquals("0", text(detail, R.id.txtPoints));

        detail.findViewById(R.id.txtStartChat).performClick();
        Intent open = next(detail, Messaging.class);
        // The channel id is passed on to the chat screen, whose title becomes the room name.
        assertEquals("101", open.getStringExtra("channelid"));
        assertEquals("Room 101", Robolectric.buildActivity(Messaging.class, open).setup().get().getTitle().toString());

        detail.findViewById(R.id.txtClear).performClick();
        // answer also idles the looper, so the deletion has run before the counts below are read.
        SettingsTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.countMessages("7", "101"));
        assertEquals(1, db.countMessages("7", "102"));
        assertEquals(2, db.getAllRooms().size());
        for (Room r : db.getAllRooms()) {
            // Clearing 101 keeps its room but sets its last message to a single space, while 102
            // keeps "goal!".
            assertEquals(r.cid == 102 ? "goal!" : " ", r.lasgmsg);
        }
    }

    @Test
    public void publicChannelDetailOpensThePublicChat() {
        // Channel type "4" under extra "t" makes Start Chat open MessagingPublic, which receives
        // it as "type".
        Intent i = new Intent().putExtra("channelid", "401").putExtra("tvname", "Public Lounge").putExtra("d", "Open chat room")
                .putExtra("i", "https://service.example/images/channels/public_chat530.png").putExtra("p", "0").putExtra("t", "4");
        ChannelDetail detail = Robolectric.buildActivity(ChannelDetail.class, i).setup().get();
        detail.findViewById(R.id.txtStartChat).performClick();
        Intent open = next(detail, MessagingPublic.class);
        assertEquals("401", open.getStringExtra("channelid"));
        assertEquals("4", open.getStringExtra("type"));
    }

    @Test
    public void addFundsShowsBalanceAndOpensCreditScreens() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.imgBalance).performClick();
        // The controller is kept so that the screen can later be paused and resumed.
        ActivityController<AddFunds> controller = Robolectric.buildActivity(AddFunds.class, next(settings, AddFunds.class)).setup();
        AddFunds funds = controller.get();
        assertEquals("25", text(funds, R.id.txtbalance));
        SettingsTest.clickText(funds, "Transfer Credit");
        next(funds, Transfer.class);
        SettingsTest.clickText(funds, "Card Transfer");
        next(funds, zajelcardTransfer.class);
        SettingsTest.clickText(funds, "Purchase History");
        next(funds, PurchaseHistory.class);
        // AddFunds reads the balance again on resume, so 40 appears without a new screen.
        prefs.edit().putString("credit", "40").commit();
        controller.pause().resume();
        assertEquals("40", text(funds, R.id.txtbalance));

        Activity chat = Robolectric.buildActivity(Messaging.class, SettingsTest.chatIntent()).setup().get();
        // Settings and the chat screen share these menu ids: 1 and 7 open AddFunds, and 8 opens
        // the support chat.
        for (Activity a : new Activity[] {settings, chat}) {
            for (int item : new int[] {1, 7}) {
                assertTrue(shadowOf(a).clickMenuItem(item));
                next(a, AddFunds.class);
            }
            assertTrue(shadowOf(a).clickMenuItem(8));    // Support: one chat screen
            // Support is chat channel 31.
            assertEquals("31", next(a, Messaging.class).getStringExtra("channelid"));
            // Only one screen was started, with nothing queued after it.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void profileAndAboutShowWhatTheyHold() throws Exception {
        // Only the side effect is used: the stub server runs and is reset, so the profile picture
        // can be served.
        TestSupport.backend();
        // The "pic" value names the image file in the profile picture URL.
        prefs.edit().putString("pic", "screens-test").commit();
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        assertEquals("User7", text(profile, R.id.txtName));
        assertEquals("966500000007", text(profile, R.id.txtMobile));
        ImageView picture = profile.findViewById(R.id.iv_photo);
        // The downloaded picture is cached under cacheDir/images, in a file named by the
        // String.hashCode of its URL.
        String cached = new File(new File(profile.getCacheDir(), "images"),
                String.valueOf("https://chat-server.example/images/profiles/screens-test.jpg".hashCode())).getPath();
        // The download runs in the background, so the wait lasts until the bitmap decoded from
        // that cache file is shown.
        TestSupport.waitFor("profile picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && cached.equals(shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getCreatedFromPath()));

        Aboutus about = Robolectric.buildActivity(Aboutus.class).setup().get();
        assertNotNull(SettingsTest.find(about.getWindow().getDecorView(), about.getString(R.string.app_name)));
        assertEquals("About", about.getActionBar().getTitle());
    }

    @Test
    public void fullScreenPagesThroughThePictureFolder() throws Exception {
        // Pictures live under filesDir/NAT/<dirname>; a sibling folder holds an image that must
        // not be paged.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NAT/PublicLounge");
        File other = new File(dir.getParentFile(), "Other");
        assertTrue(dir.mkdirs() && other.mkdirs());
        for (String name : new String[] {"a.jpg", "b.PNG", "c.jpeg", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[] {1});
        }
        Files.write(new File(other, "d.jpg").toPath(), new byte[] {1});
        Intent i = new Intent().putExtra("filename", new File(dir, "b.PNG").getPath()).putExtra("dirname", "PublicLounge").putExtra("position", 0);
        FullScreenViewActivity screen = Robolectric.buildActivity(FullScreenViewActivity.class, i).setup().get();
        ViewPager pager = screen.findViewById(R.id.pager);
        // Only a.jpg, b.PNG and c.jpeg count: extensions match in any case, notes.txt is skipped,
        // and so is the other folder.
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on b.PNG at index 1 of a, b, c, even though the intent's position is 0.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("PublicLounge", screen.getActionBar().getTitle());
    }

    @Test
    public void videoAndFaqLoadTheirSources() {
        AddFunds funds = Robolectric.buildActivity(AddFunds.class).setup().get();
        // Menu item 10 of AddFunds is Video, which opens the stream player.
        assertEquals("Video", shadowOf(funds).getOptionsMenu().findItem(10).getTitle());
        assertTrue(shadowOf(funds).clickMenuItem(10));
        Video video = Robolectric.buildActivity(Video.class, next(funds, Video.class)).setup().get();
        VideoView view = video.findViewById(R.id.myVideoView);
        assertEquals("https://stream.example/live/playlist.m3u8", shadowOf(view).getVideoURIString());

        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
        String url = shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl();
        // The FAQ page is loaded with a numeric k query parameter.
        assertTrue(url, url.matches("https://chatapp\\.example/faq\\.htm\\?k=\\d+"));
    }

    @Test
    public void detailAndFaqWithoutConnectionOnlySaySo() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
        assertEquals("Please connect to working Internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());

        Intent i = new Intent().putExtra("channelid", "101").putExtra("tvname", "News 24").putExtra("t", "1");
        ChannelDetail detail = Robolectric.buildActivity(ChannelDetail.class, i).setup().get();
        // Both the FAQ screen and the detail screen toast once, and the detail screen fills in no
        // channel name.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", text(detail, R.id.txtChannel));
    }

    private static Intent next(Activity from, Class<? extends Activity> to) {
        // Takes only the next started intent; unlike RegistrationTest, it skips nothing and
        // expects one to exist.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
