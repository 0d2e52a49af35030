/*
 * Checks the favourites list on the chat screen that PushTest.openChat returns. Pushes for two
 * rooms fill it with one row per room, newest first, each with its last message and unread count.
 * Tapping a row opens Messaging for the type 1 channel and MessagingPublic for the type 4 room.
 */
package com.solberia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void favouritesListRoomsWithMessagesNewestFirstAndOpenTheirChat() throws Exception {
        // The backend must run for the chat screen even though this test reads nothing from it.
        TestSupport.backend();
        TestSupport.signIn(1, "971501111111", "100");
        Activity chat = PushTest.openChat();
        ListView list = chat.findViewById(R.id.list);
        // Nothing has been pushed yet, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());

        PushTest.front(Chat.class);
        PushTest.push("4", "401", "1", "Hi all", "Public Lounge");
        // Waits over a second so the News 24 pushes are later than the lounge one, which makes the
        // newest-first order testable.
        Thread.sleep(1100);
        PushTest.push("1", "101", "1", "First", "News 24");
        PushTest.push("1", "101", "1", "Second", "News 24");
        // Three pushes but two rows: both News 24 messages fold into one row whose unread count is
        // 2.
        assertEquals(2, list.getAdapter().getCount());
        View news = list.getAdapter().getView(0, null, list);
        assertEquals("News 24", text(news, R.id.txtChannel));
        assertEquals("News 24 : Second", text(news, R.id.txtLastMsg));
        assertEquals("2", text(news, R.id.txtUnreadMsg));
        View lounge = list.getAdapter().getView(1, null, list);
        assertEquals("Public Lounge", text(lounge, R.id.txtChannel));
        assertEquals("1", text(lounge, R.id.txtUnreadMsg));

        // Row 0 is News 24, type 1, so it opens Messaging with its id as a CharSequence extra.
        list.performItemClick(news, 0, 0);
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getCharSequenceExtra("channelid").toString());
        // Row 1 is the type 4 lounge, which opens MessagingPublic instead.
        list.performItemClick(lounge, 1, 1);
        opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessagingPublic.class.getName(), opened.getComponent().getClassName());
        assertEquals("401", opened.getCharSequenceExtra("channelid").toString());
    }

    /**
     * A hidden view reads as "", so a hidden badge or last-message line compares as empty.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
