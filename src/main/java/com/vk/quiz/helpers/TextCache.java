/*
 * Every lookup goes through getText, including the overridden get. A key with no custom string is
 * not stored, so it is asked for again on each lookup and returns null.
 */
package com.vk.quiz.helpers;

import com.vk.quiz.api.GiftManager;

import java.util.HashMap;

import models.CustomStringModel;

// Loads custom strings from the repository on first lookup and keeps them.

public class TextCache extends HashMap {
    private static final TextCache instance = new TextCache();
    GiftManager repository = GiftManager.QuizGameInfoFactory.getInstance();

    @Override
    public Object get(Object key) {
        return getText(key);
    }

    public static TextCache getInstance() {
        return instance;
    }

    private void loadText(String key) {
        CustomStringModel item = repository.getCustomString(key);
        if (item != null) {
            put(key, item.getText());
        }
    }

    /**
     * The key must be a String, or the cast to String throws. A missing key costs one GiftManager
     * lookup before the map read.
     */
    public String getText(Object key) {
        if (!containsKey(key)) {
            loadText((String)key);
        }
        // Uses super.get because get is overridden to call this method and would otherwise
        // recurse.
        return (String)super.get(key);
    }
}
