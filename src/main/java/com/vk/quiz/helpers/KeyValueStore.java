/*
 * Process-wide string-keyed map for sharing arbitrary objects; callers cast what get returns, and
 * absent keys read as null. Access is not synchronized.
 */
package com.vk.quiz.helpers;

import java.util.HashMap;

/*
 * HashMap wrapping singleton for getting/setting shared data
 */
public class KeyValueStore {
    private static final KeyValueStore instance = new KeyValueStore();

    private HashMap<String,Object> map;

    public static KeyValueStore getInstance() {
        return instance;
    }

    private KeyValueStore() {
        map = new HashMap<>();
    }

    public void put(String key, Object value) {
        if(map == null) {
            map = new HashMap<>();
        }

        map.put(key, value);
    }

    public Object get(String key) {
        if (map == null) return null;

        return map.get(key);
    }

    public void remove(String key) {
        if(map == null) return;

        map.remove(key);
    }

    /**
     * Unlike get, this tells a key stored with a null value apart from an absent key.
     */
    public boolean contains(String key) {
        return map != null && map.containsKey(key);
    }
}
