/*
 * Plays one random battle from the main card through the real screens. The super-game dialog leads
 * into three rounds in which only answers listed in RIGHT are tapped, with an emoji sent in round
 * two. Then come the result screen, its one-time hint, and a new battle against another opponent.
 * Every wait goes through await, which pumps the main looper on each poll and dumps the view tree
 * when time runs out. prev carries the answer texts of the round just played, so each round waits
 * for fresh ones.
 */
package com.vk.quiz;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.quiz.api.SceneService;
import com.vk.quiz.host.AppHarness;
import com.vk.quiz.widgets.CleverImage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import ui.battle.questions.nextquestion.NextQuestionView;

/** B9, B10: a random battle played from the main card: an emoji sent to the opponent, the result, and going on. */
public class BattleResultTest extends AppHarness {
    /** The right answers of the stand-in's battle questions. */
    private static final List<String> RIGHT = Arrays.asList("Water", "300 000 km/s", "The Sun", "Spielberg", "1977", "Titanic");



    @Test
    public void playRandomBattleSendEmojiSeeResultAndPlayAnotherOpponent() {
        startSignedIn();
        click(view("continue_button"));                        // the missed-battles summary
        click(view("game_button"));
        clickInDialog("Играть");                               // super game: play
        // Three rounds are played. Each round waits for a new question before tapping, so no round
        // reuses the previous round's buttons.
        for (int round = 1; round <= 3; round++) {
            if (round == 2) {                                  // the emoji bar shows on the round screen from round 2
                // From round two, the round screen's NextQuestionView holds the emoji buttons. The
                // first visible CleverImage with a click listener inside it is tapped; the state
                // check after the battle looks for that emoji.
                await(() -> firstClickable(find(activity().getWindow().getDecorView(), NextQuestionView.class)) != null, 15000);
                click(firstClickable(find(activity().getWindow().getDecorView(), NextQuestionView.class)));
            }
            // A snapshot of the last round's answer texts, taken before prev is replaced by this
            // round's texts.
            String before = prev;
            // Waits for answer buttons whose texts differ from the last round's, with the
            // between-rounds view no longer shown. In round one prev is empty, so any loaded
            // question passes.
            await(() -> find("answer1_button") != null && !answers().equals(before) && !find(activity().getWindow().getDecorView(), NextQuestionView.class).isShown(), 20000);
            prev = answers();
            idle(1500);
            // texts ends each TextView with a space, which trim removes, so "Water " matches
            // RIGHT. Every button whose text is a right answer gets tapped.
            for (String id : new String[]{"answer1_button", "answer2_button", "answer3_button"})
                if (RIGHT.contains(texts(view(id)).trim())) click(view(id));
        }
        await(() -> find("another_opponent_button") != null, 30000);
        // A plain substring check on the server state's JSON text for the emoji key.
        assertTrue(control("state").contains("\"emoji_1001\":"));
        // The whole screen text is the failure message, so a failed check shows what was on
        // screen.
        assertTrue(screenText(), screenText().contains("Победа") && screenText().contains(activity().getString(R.string.you_win_prize)));  // the super game's prize
        await(() -> screenText().contains(activity().getString(R.string.onboarding_battle_finish_title)), 5000);          // the result's hint, once
        // The continue button is looked up under the hint's parent, so a continue label elsewhere
        // on screen is not picked by mistake.
        View hint = (View) withText(activity().getWindow().getDecorView(), activity().getString(R.string.onboarding_battle_finish_title)).getParent();
        click(withText(hint, activity().getString(R.string.continue_text)));
        // Tapping continue must store the hint's flag in PreferenceCache before the test moves on.
        await(() -> com.vk.quiz.helpers.PreferenceCache.getInstance().getBoolean("onboard_battle_finish", false), 3000);
        click(view("another_opponent_button"));
        clickInDialog("Играть");                               // the same super game goes on
        await(() -> SceneService.getInstance().isGameViewShown(), 15000);     // a new battle
    }

    /**
     * The last round's answer texts; it starts empty, so the first round's check passes on any
     * question.
     */
    private String prev = "";

    /**
     * The three buttons' texts joined together; two questions compare equal only if all three
     * buttons read the same.
     */
    private String answers() {
        return texts(view("answer1_button")) + texts(view("answer2_button")) + texts(view("answer3_button"));
    }

    /**
     * Each poll of waitFor idles the main looper for 20 ms so posted UI work advances. On timeout
     * the view tree is dumped before the AssertionError is rethrown.
     */
    private void await(java.util.function.BooleanSupplier c, long ms) {
        try { waitFor(() -> { org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); return c.getAsBoolean(); }, ms); } catch (AssertionError e) { dump(activity().getWindow().getDecorView(), ""); throw e; }
    }

    /**
     * A TextView yields its text plus a space; a group yields its descendants' texts in child
     * order; any other view yields an empty string.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Depth-first in child order, root included, with no visibility check; null when nothing
     * matches.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Invisible or gone subtrees are skipped entirely. The result is the first CleverImage that
     * has a click listener, in depth-first order.
     */
    private static View firstClickable(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof CleverImage && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = firstClickable(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Waits up to 5 seconds for the latest dialog to be showing, then clicks its visible view
     * whose text equals the given one exactly, failing when there is none.
     */
    private void clickInDialog(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        View b = withText(d.getWindow().getDecorView(), text);
        assertTrue("no " + text + " in dialog", b != null);
        click(b);
    }

    /**
     * contentEquals requires the whole text to match, unlike a substring search. Subtrees that are
     * not VISIBLE are skipped. The method is package-private so other tests in the package can use
     * it.
     */
    static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
