/*
 * Exercises battle invitations end to end through the BattleHarness helpers. Each test reaches the
 * main screen with toMain and then acts on the UI. Sometimes it dispatches raw touches or calls a
 * list's swipe callback directly. It then polls with run until the game record returned by game
 * for a fixed id carries the expected flag, and until the screen reflects the change. decor
 * supplies the window's root view, from which the recursive text and view searches start.
 */
package com.vk.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vk.quiz.api.SceneService;

import org.junit.Test;

import ui.notifications.view.OutNotificationView;

/** B4-B7: invitations: accept, decline, the invitations screen with swipe delete, and reminding a friend. */
public class BattleInviteTest extends BattleHarness {

    /**
     * The exact text of the incoming invitation as the main screen shows it. The invitations
     * screen shows a shorter form, which its test matches literally.
     */
    private static final String INVITE = "Boris O. приглашает вас в батл";

    /**
     * Searches start from the decor view so that views in any part of the activity's window are
     * reached, not only its content view.
     */
    private View decor() {
        return activity().getWindow().getDecorView();
    }

    @Test
    public void invitationOnTheMainScreenIsAccepted() throws Exception {
        toMain();
        tapStack();
        // The tap on the stack opens the dialog asynchronously, so the accept button is polled for
        // until it exists, for up to 5 seconds.
        run(() -> dialogView("button_accept") != null, 5000);
        click(dialogView("button_accept"));
        // Acceptance counts only once the game view is shown; only then is game 7001's record
        // expected to have accepted set to true.
        run(() -> SceneService.getInstance().isGameViewShown(), 10000);
        assertTrue(game(7001).getBoolean("accepted"));
        playToResult();                                       // Boris has not played yet, and his bet of 10 stays in play
        run(() -> screenText().contains(activity().getString(R.string.continue_battling)), 10000);
        // The result screen must offer to continue battling, and no view with the id cashback may
        // be present.
        assertNull(find("cashback"));
    }

    @Test
    public void invitationIsDeclinedInItsDialog() throws Exception {
        toMain();
        tapStack();
        run(() -> dialogView("button_decline") != null, 5000);
        click(dialogView("button_decline"));
        // The lambda cannot throw the checked JSON exception, so it is wrapped in an
        // AssertionError. optBoolean gives false while the field is absent, so polling goes on
        // until the decline reaches the game record.
        run(() -> { try { return game(7001).optBoolean("cancelled"); } catch (Exception e) { throw new AssertionError(e); } }, 5000);
        // The invitation text must then disappear from the whole window, not just from the dialog.
        run(() -> withText(decor(), INVITE) == null, 5000);
    }

    @Test
    public void invitationsScreenListsBothWaysAndASwipeDeletesAnIncomingOne() throws Exception {
        toMain();
        click(view("notifications_button"));
        // Both an outgoing and an incoming entry must be listed before the swipe, which is what
        // the test's name checks.
        run(() -> withText(decor(), "Vera S.") != null && withText(decor(), "Boris приглашает вас в батл") != null, 10000);
        View row = withText(decor(), "Boris приглашает вас в батл");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // getChildViewHolder needs a direct child of the list, so the loop above climbs from the
        // matched text view up to the row whose parent is the RecyclerView.
        RecyclerView list = (RecyclerView) row.getParent();
        // Calling onSwiped skips the drag gesture and hands the row to the same handler that a
        // completed left swipe reaches.
        swipeCallback(list).onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
        run(() -> { try { return game(7001).optBoolean("cancelled"); } catch (Exception e) { throw new AssertionError(e); } }, 5000);
        run(() -> withText(decor(), "Boris приглашает вас в батл") == null, 5000);
    }

    @Test
    public void friendIsReminded() throws Exception {
        toMain();
        click(view("notifications_button"));
        // findOut returns null until a visible outgoing-invitation view is attached, so this waits
        // for the invitations list to load.
        run(() -> findOut(decor()) != null, 10000);
        ViewGroup out = findOut(decor());
        // Every ImageView directly inside the outgoing row that has a click listener is clicked.
        // The test relies on one of them sending the reminder for game 7002.
        for (int i = 0; i < out.getChildCount(); i++)
            if (out.getChildAt(i) instanceof ImageView && out.getChildAt(i).hasOnClickListeners()) click(out.getChildAt(i));
        run(() -> { try { return game(7002).optBoolean("reminded"); } catch (Exception e) { throw new AssertionError(e); } }, 5000);
        // Success must show both in the game record and as the reminder message on screen.
        run(() -> screenText().contains(activity().getString(R.string.battle_reminder_sent)), 5000);
    }

    /** A tap on the accept button of the top invitation in the main screen's stack. */
    private void tapStack() {
        View accept = withText(decor(), "Принять");
        View stack = view("notification_stack_view");
        // getLeft and getRight are relative to the label's parent, so the stack's left padding is
        // added to the label's centre. For example, a label spanning 100 to 300 with padding 16
        // gives x = 216.
        float x = (accept.getLeft() + accept.getRight()) / 2f + stack.getPaddingLeft(), y = (accept.getTop() + accept.getBottom()) / 2f;
        // DOWN at time 0 and UP at time 10 ms form a short tap. It is dispatched to the stack
        // itself so the stack's own touch handling routes it to the child under the point.
        stack.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** The swipe callback that the list's ItemTouchHelper calls when a row is swiped away. */
    private static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        // ItemTouchHelper attaches itself to a RecyclerView as an item decoration, so the
        // decorations are searched for it.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is held in the helper's private mCallback field, which is read here
                // by reflection.
                java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        // Reached only when no ItemTouchHelper is attached to the list, which fails the test.
        throw new AssertionError("no swipe on the list");
    }

    /**
     * Depth-first in child order. An OutNotificationView that is not VISIBLE is not returned, but
     * its children are still searched.
     */
    private static OutNotificationView findOut(View v) {
        if (v instanceof OutNotificationView && v.getVisibility() == View.VISIBLE) return (OutNotificationView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            OutNotificationView r = findOut(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }
}
