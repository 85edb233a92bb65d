package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

/** L11-L13: the live game's chat. */
public class LiveChatTest extends LiveGameHarness {

    /** L11: a friend's comment arrives by long poll and shows in the chat. */
    @Test
    public void friendsCommentShowsInChat() {
        enterGame();
        control("comment?user_id=1002&text=Hi%20all");
        waitForText("Hi all", 8000);
    }

    /** L12: the user types a comment and sends it; it shows at once and the server records it. */
    @Test
    public void sentCommentShowsAndReachesServer() {
        enterGame();
        ((EditText) view("replyViewCommentEdit")).setText("Good luck everyone");
        click(view("send"));
        waitFor(() -> state().optInt("events") == 1, 5000);
        idle(1500);
        assertTrue(screenText().contains("Good luck everyone"));
        assertEquals("", ((EditText) view("replyViewCommentEdit")).getText().toString());
    }

    /** L13: the user taps a friend in the drawer; the comment sent carries the mention. */
    @Test
    public void drawerFriendIsMentionedInSentComment() throws Exception {
        enterGame();
        openDrawer();
        click(row("main_view", "Boris Orlov"));
        idle(1000);
        EditText edit = (EditText) view("replyViewCommentEdit");
        assertTrue(edit.getText().toString().contains("@id1002 (Boris)"));
        edit.append("see you");
        click(view("send"));
        waitFor(() -> state().optInt("events") == 1, 5000);
        assertEquals("[id1002|Boris], see you", event(0).getJSONObject("comment").getString("text"));
    }
}
