/*
 * Drives the Channels screen against the shared backend stub. setUp creates the local database and
 * signs in user 1 with a stored credit of "5". The first test checks the listed channels, the
 * balance refresh, the room sync into the store, and the tap that opens a chat. The second test
 * makes the list request fail twice to reach the error screen.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solberia.tools.LocalStorageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * The backend both tests share; a test may change its data, such as its channels map, before
     * opening a screen.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // the local store exists, as after the app's first screens (two helpers creating it at once collide)
        new LocalStorageHandler(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The stored credit is "5", so a later wait for "100" proves the screen took the balance
        // from the backend.
        TestSupport.signIn(1, "971501111111", "5");
    }

    @Test
    public void listsChannelsRefreshesBalanceSyncsRoomsAndOpensChat() {
        // The launcher's own intent, so Channels opens with the launch action and category, as on
        // a phone.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solberia");
        ActivityController<Channels> controller = Robolectric.buildActivity(Channels.class, launch);
        synchronized (backend) {    // as on a phone, the screen and its menu are up before the backend answers
            controller.setup();
            // Runs 100 ms of main-looper tasks posted by setup while the backend lock is still
            // held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Channels channels = controller.get();
        ListView list = channels.findViewById(R.id.list);
        // The adapter is set only once the channel list has arrived, so a null adapter means the
        // answer is still pending.
        TestSupport.waitFor("channels", () -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("News 24", text(rows.getView(0, null, list), R.id.txtChannel));
        assertEquals("Movie Time", text(rows.getView(2, null, list), R.id.txtChannel));

        // An empty default keeps the wait going until the reply has written "credit".
        TestSupport.waitFor("balance", () -> "100".equals(channels.getSharedPreferences("MyPref", 0).getString("credit", "")));
        TestSupport.waitFor("balance item", () -> shadowOf(channels).getOptionsMenu().findItem(3).getTitle().equals("100"));
        // Waits for room 401 alone; once it is stored, 101 from the same sync is expected to be
        // there too.
        TestSupport.waitFor("room sync", () -> room("401") == 1);
        assertEquals(1, room("101"));

        View row = rows.getView(1, null, list);
        // Position 1 is the second channel, Sports One with id 102, which is why the extras below
        // name 102.
        list.performItemClick(row, 1, 1);
        Intent chat = next(channels, Messaging.class);
        assertEquals("102", chat.getExtras().getString("channelid"));
        assertEquals("Sports One", chat.getExtras().getString("tvname"));
        assertEquals("2", chat.getExtras().getString("p"));
        assertEquals("1", chat.getExtras().getString("type"));
        assertEquals("https://service.example/images/channels/sportsone.png", chat.getExtras().getString("i"));
        Messaging messaging = Robolectric.buildActivity(Messaging.class, chat).setup().get();
        assertEquals("Sports One", ((TextView) messaging.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void failedLoadRetriesOnceThenShowsError() {
        backend.channels.put(999, new Backend.Channel());    // a channel without a type: the list request fails
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().putInt("firstload", 1).commit();
        Channels first = Robolectric.buildActivity(Channels.class, new Intent().putExtra("s", "news")).setup().get();
        // A failed load finishes the screen; the retry it starts is checked next.
        TestSupport.waitFor("first failure", first::isFinishing);
        // The retry keeps the "s" extra of the screen that failed.
        Intent retry = shadowOf(first).getNextStartedActivity();
        assertEquals(Channels.class.getName(), retry.getComponent().getClassName());
        assertEquals("news", retry.getStringExtra("s"));
        Channels second = Robolectric.buildActivity(Channels.class, retry).setup().get();
        TestSupport.waitFor("second failure", second::isFinishing);
        // A second failure starts errorActivity instead of a third Channels, so there is one retry
        // only.
        Intent error = shadowOf(second).getNextStartedActivity();
        assertEquals(errorActivity.class.getName(), error.getComponent().getClassName());
        Robolectric.buildActivity(errorActivity.class, error).setup();
    }

    /**
     * Returns the number of store rows for the id: 0 before the sync and 1 after. The cursor is
     * closed by try-with-resources.
     */
    private static int room(String id) {
        try (Cursor c = new LocalStorageHandler(RuntimeEnvironment.getApplication()).getRoom(id)) {
            return c.getCount();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Consumes started intents in order until one names the given class. Intents before it are
     * dropped, and null comes back when none matches.
     */
    private static Intent next(Activity from, Class<?> type) {
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                return i;
        return null;
    }
}
