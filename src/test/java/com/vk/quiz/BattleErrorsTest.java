/*
 * Checks two battle error paths on BattleHarness. A phantom battle is ended and the random battle
 * starts anyway, and a second invitation to a friend ends in a notice with the loader closed. Both
 * start with toMain and wait with run, which advances the app's clock, then check the server state
 * or the latest dialog.
 */
package com.vk.quiz;

import static org.junit.Assert.assertTrue;

import com.vk.quiz.api.SceneService;

import org.json.JSONObject;
import org.junit.Test;

/** Battle error codes the loader branches on: 2214 (a phantom battle blocks me), 2212 (friend already invited). */
public class BattleErrorsTest extends BattleHarness {

    @Test
    public void phantomBattleIsStoppedAndTheRandomBattleStarts() throws Exception {
        toMain();
        // Asking the control endpoint for "phantom" has the server create a battle that blocks the
        // user, and returns its id.
        long phantom = new JSONObject(control("phantom")).getJSONObject("response").getLong("id");
        click(view("game_button"));
        // The neutral button is in the dialog that game_button brings up. The test then waits up
        // to 15 s for the game view and expects the phantom battle to be finished on the server.
        click(dialogView("neutral_button"));
        run(() -> SceneService.getInstance().isGameViewShown(), 15000);
        assertTrue(game(phantom).getBoolean("finished"));
    }

    @Test
    public void friendAlreadyInvitedShowsANoticeAndClosesTheLoader() {
        toMain();
        click(view("friends_invite"));
        run(() -> withText(activity().getWindow().getDecorView(), "Vera S.") != null, 10000);
        tapText("Vera S.");                                   // invitation 7002 to Vera is still pending
        // The notice dialog must be up and the game loader gone at the same time, and then its
        // title is compared with the string resource.
        run(() -> dialogView("title") != null && !SceneService.getInstance().isGameLoaderShown(), 10000);
        assertTrue(((android.widget.TextView) dialogView("title")).getText().toString()
                .equals(activity().getString(R.string.friend_already_invited_title)));
    }
}
