/*
 * Saves one soft-keyboard height per orientation in the KeyboardHeight shared preferences and
 * reads it back through a one-entry static cache. It also shows and hides the soft keyboard
 * through InputMethodManager. Both of those methods do nothing for a null anchor and ignore every
 * error.
 */
package com.vk.quiz.helpers;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vk.quiz.Live;

import java.util.Locale;

/**
 * The height is cached after the first load and reloaded when another orientation is passed or a
 * new height is saved.
 */
public class KeyboardUtils {
    private static int keyboardHeight;
    private static int keyboardOrientation;

    public static int getKeyboardHeight(int orientation) {
        // Reloads when nothing is cached or the orientation differs from the cached one; a key
        // that was never saved yields 250.
        if (keyboardHeight == 0 || keyboardOrientation != orientation) {
            keyboardOrientation = orientation;
            keyboardHeight = Live.appContext.getSharedPreferences("KeyboardHeight", Context.MODE_PRIVATE).getInt(keyPrefKey(orientation), 250); // default height
        }
        // A height of 120 dp or less counts as unknown: the cache is cleared and 0 returned. The
        // dp value is scaled by densityDpi/160, so at 480 dpi the threshold is 360 px and the 250
        // default gives 0, while at 160 dpi the threshold is 120 px and 250 passes.
        if (QuizUtils.dpToPxScaled(120, Live.appContext) >= keyboardHeight) {
            keyboardHeight = 0;
        }
        return keyboardHeight;
    }

    private static String keyPrefKey(int orientation) {
        // Keys look like "height_1": the orientation number formatted in the default locale.
        return String.format(Locale.getDefault(), "%s_%d", "height", orientation);
    }

    public static void saveKeyboardHeight(int height, int orientation) {
        Live.appContext.getSharedPreferences("KeyboardHeight", Context.MODE_PRIVATE).edit().putInt(keyPrefKey(orientation), height).apply();
        // Clearing the cache makes the next getKeyboardHeight read back the value just stored.
        keyboardHeight = 0;
    }


    public static void showKeyboard(View anchor, boolean enforce) {
        if (anchor == null) {
            return;
        }

        try {
            InputMethodManager im = (InputMethodManager) anchor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im == null) {
                return;
            }

            im.showSoftInput(anchor, 1);
            if (enforce) {
                im.toggleSoftInput(2, 1);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void showKeyboard(View anchor) {
        showKeyboard(anchor, true);
    }

    public static void hideKeyboard(View anchor) {
        if (anchor == null) {
            return;
        }

        try {
            InputMethodManager im = (InputMethodManager) anchor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im == null) {
                return;
            }

            // Returns without hiding when the input method reports no active view.
            if (!im.isActive()) {
                return;
            }

            im.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }
}
