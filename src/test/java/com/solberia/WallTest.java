/*
 * Opens the Wall screen for a signed-in user and waits until its list gets an adapter. It then
 * checks the labels and logos of the rows and which screen a tap on each kind of row starts. Rows
 * 0, 3 and 5 are section headers drawn with txtSection and start nothing. A channel row starts
 * Messaging and a chat room row starts MessagingPublic, each with extras that are checked one by
 * one and then used to open that screen.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallTest {

    @Test
    public void wallListsSectionsAndOpensTheChatOfTheTappedRow() throws Exception {
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        Wall wall = Robolectric.buildActivity(Wall.class, new Intent(RuntimeEnvironment.getApplication(), Wall.class)).setup().get();
        ListView list = wall.findViewById(R.id.section_list_view);
        // The adapter is set only after the wall data has loaded, so its presence is polled.
        TestSupport.waitFor("the wall", () -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        // Expected rows in order, with headers at indexes 0, 3 and 5 and channels or rooms after
        // each header.
        String[] shown = {"TV Shows", "News 24", "Sports One", "Competitions", "Quiz Show", "Chat Rooms", "Public Lounge", "Football Fans"};
        assertEquals(shown.length, adapter.getCount());
        for (int i = 0; i < shown.length; i++) {
            // Headers and channel rows use different layouts, so the label is read from the view
            // id that fits the index.
            TextView text = adapter.getView(i, null, list).findViewById(i == 0 || i == 3 || i == 5 ? R.id.txtSection : R.id.txtChannel);
            assertEquals(shown[i], text.getText().toString());
        }
        // Paid and free rows show different logos, compared by the drawable resource each logo was
        // created from.
        assertEquals(R.drawable.paid, logo(adapter.getView(1, null, list)));
        assertEquals(R.drawable.free, logo(adapter.getView(6, null, list)));

        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        // Tapping a header row must start no activity at all.
        assertNull(shadowOf(wall).getNextStartedActivity());

        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        Intent chat = shadowOf(wall).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), chat.getComponent().getClassName());
        // The extras for Sports One: channel id 102, the name as "tvname", "p" 2, attachments
        // allowed, and the image URL "i" built from the channel's image name.
        assertEquals("102", chat.getExtras().getString("channelid"));
        assertEquals("Sports One", chat.getExtras().getString("tvname"));
        assertEquals("2", chat.getExtras().getString("p"));
        assertEquals("1", chat.getExtras().getString("allowattach"));
        assertEquals("https://backend.example/images/channels/sportsone.png", chat.getExtras().getString("i"));
        // Messaging takes its title from the "tvname" extra.
        assertEquals("Sports One", Robolectric.buildActivity(Messaging.class, chat).setup().get().getTitle().toString());

        list.performItemClick(adapter.getView(6, null, list), 6, 6);
        Intent room = shadowOf(wall).getNextStartedActivity();
        assertEquals(MessagingPublic.class.getName(), room.getComponent().getClassName());
        assertEquals("401", room.getExtras().getString("channelid"));
        // The public room is identified by channel id 401 and a "type" of 4.
        assertEquals("4", room.getExtras().getString("type"));
        MessagingPublic open = Robolectric.buildActivity(MessagingPublic.class, room).setup().get();
        // MessagingPublic shows the room name in its own title view, not as the activity title.
        assertEquals("Public Lounge", ((TextView) open.findViewById(R.id.txtTitle)).getText().toString());
    }

    private static int logo(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId();
    }
}
