/*
 * Robolectric tests that sign in, let the host start the game and check the live screen, video,
 * heartbeat, long-poll events and an answer against the test server. Each test first calls
 * enterStartedGame, then drives the host with control or next and polls with await, which runs the
 * main looper against real time. Two private helpers read the player's playback state by
 * reflection and the first user's coins from the server's state JSON.
 */
package com.vk.quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.exoplayer2.Player;
import com.vk.quiz.exoplayer2.SimpleExoPlayer;

import org.junit.Test;

/** L1-L5: entering the live game, its video, heartbeat, events and answering a question. */
public class LiveGameTest extends LiveHostHarness {

    @Test
    public void startedGameOpensFromMainScreen() { // L1
        enterStartedGame();
        assertFalse(SceneService.getInstance().isQuizMainShown());
        assertTrue(find("seeViewTop") != null && find("seeViewQuestionHolder") != null);
    }

    @Test
    public void streamPlaysInTheGameScreen() { // L2
        enterStartedGame();
        // Without a hardware renderer no SurfaceTexture comes: hand the player's TextureView one, as drawing would.
        TextureView texture = (TextureView) ((ViewGroup) ((ViewGroup) view("videoViewVideoTop")).getChildAt(0)).getChildAt(0);
        // Fires the listener by hand with a 720x1280 surface, so the player attaches its output as
        // it would once drawn.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        ViewGroup holder = (ViewGroup) view("seeViewVideoHolder");
        // Passes only once the same TextureView has moved into the game screen's video holder.
        await(() -> holder.getChildCount() > 0 && ((ViewGroup) holder.getChildAt(0)).getChildAt(0) == texture, 8000);
        await(() -> playerService.getMediaPlayer() != null && playerState() == Player.STATE_READY, 8000);
    }

    private int playerState() {
        try {
            java.lang.reflect.Field f = playerService.getMediaPlayer().getClass().getDeclaredField("player");
            f.setAccessible(true);
            SimpleExoPlayer p = (SimpleExoPlayer) f.get(playerService.getMediaPlayer());
            // Returns -1 when there is no player or it is not set to play, so the READY check
            // fails for a paused player too.
            return p == null || !p.getPlayWhenReady() ? -1 : p.getPlaybackState();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String serverCoins() {
        try {
            // Takes the first user in the server's users array, as a string to match the
            // clovers_balance label.
            return String.valueOf(new org.json.JSONObject(control("state")).getJSONObject("response").getJSONArray("users").getJSONObject(0).getInt("coins"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void heartbeatShowsViewersAndCoins() { // L3
        enterStartedGame();
        await(() -> "1.5K".equals(textOf("vloggerSpectViewers")), 8000);
        await(() -> textOf("clovers_balance").equals(serverCoins()), 8000);
        assertTrue(control("state").contains("\"heartbeat\":"));
    }

    @Test
    public void longPollDeliversCommentThenQuestion() { // L4
        enterStartedGame();
        control("comment?user_id=1002&text=Good%20luck");
        // The comment is queued before the question, so by the time "Jupiter" shows it should have
        // arrived too.
        next("Jupiter");
        await(() -> screenText().contains("Good luck"), 8000);
    }

    @Test
    public void answerTapReachesServer() { // L5
        enterStartedGame();
        next("Jupiter");
        // Index 1 taps answer2_button, which the server records as answer 1 for question 9001.
        answer(1);
        assertTrue(player(), player().contains("\"answers\":{\"9001\":1}"));
    }
}
