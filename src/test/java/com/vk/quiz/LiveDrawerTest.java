package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.fragments.invite.InviteFriendsFragment;
import com.vk.quiz.helpers.PreferenceCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** L14, L16: the live game's drawer: settings, friends online, hello, invite. */
public class LiveDrawerTest extends LiveGameHarness {

    /** L14: friends-only hides a stranger's comment, hiding the chat swaps the comment box for its note, low quality is kept. */
    @Test
    public void drawerSettingsChangeTheChat() {
        enterGame();
        openDrawer();
        toggle("Только комментарии друзей");
        toggle("Скрыть комментарии");
        toggle("Низкое качество видео");
        control("comment?user_id=1006&text=Stranger%20here");
        control("comment?user_id=1002&text=Friend%20here");
        waitForText("Friend here", 8000);
        assertFalse(screenText().contains("Stranger here"));
        advance(500);
        assertNull(find("replyViewCommentEdit"));
        assertTrue(((android.widget.TextView) view("comment_hide_desc")).getText().length() > 0);
        assertTrue(((Switch) row("aswitch", "Низкое качество видео")).isChecked());
        assertTrue(PreferenceCache.getInstance().getBoolean("low_video_quality", false));
    }

    /** L16: an online friend shows with the online badge, an offline one gets a hello, and the invite row opens the invite screen. */
    @Test
    public void drawerShowsFriendsSendsHelloAndInvites() throws Exception {
        enterGame();
        callAs(1002, "execute.liveHeartbeat");
        idle(6000);
        openDrawer();
        View boris = row("main_view", "Boris Orlov"), vera = row("main_view", "Vera Sokolova");
        assertFalse(screenText().contains("Показать всех"));   // every offline friend is listed
        assertTrue(find(boris, "online") != null);
        assertNull(find(boris, "hello_button"));
        click(find(vera, "hello_button"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Приветствие отправлено", ShadowToast.getTextOfLatestToast());
        JSONObject me = state().getJSONArray("users").getJSONObject(0);
        assertEquals(1003, me.getJSONArray("greeted_501").getInt(0));
        click(row("", "Пригласить друзей"));
        advance(1000);
        assertTrue(SceneService.getInstance().getTopFragment() instanceof InviteFriendsFragment);
    }

    @Test
    public void inviteScreenWithoutNetworkStopsItsSpinner() throws Exception {
        enterGame();
        openDrawer();
        server.stop();                              // no network from here on
        click(row("", "Пригласить друзей"));
        advance(1000);
        assertTrue(SceneService.getInstance().getTopFragment() instanceof InviteFriendsFragment);
        View screen = SceneService.getInstance().getTopFragment().getView();
        waitFor(() -> find(screen, "progressBar") == null, 15000);
    }

    private void toggle(String setting) {
        row("aswitch", setting).performClick();
        idle(200);
    }
}
