/*
 * Builds analytics event JSON. Each event gets a fixed header (event name, platform tag, current
 * VK user id and Unix time in seconds), followed by the caller's parameters. Those parameters are
 * collected as strings through the fluent EventParams builder. buildEventArray wraps one such
 * object in a JSON array and serializes it. The factory is a lazily created singleton.
 */
package com.vk.quiz.helpers;

import com.vk.sdk.VKAccessToken;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Creates json string for event tracking
 */
public class EventJsonFactory {
    /**
     * volatile lets the double-checked lock in getInstance hand out a fully constructed object to
     * threads that skip the lock.
     */
    private static volatile EventJsonFactory instance;

    /**
     * Any throwable raised while building, for example from reading the token or from a null
     * eventParams, yields an empty object instead of a partial one.
     */
    public JSONObject buildEvent(String eventType, EventParams eventParams) {
        try {
            JSONObject event = new JSONObject();

            event.put("e", eventType);
            event.put("platform","clever_app");
            event.put("uid", VKAccessToken.currentToken().userId);
            // Whole seconds: 1500 ms divides to 1.
            event.put("time", System.currentTimeMillis() / 1000L);

            // Parameters are written after the header, so a parameter named e, platform, uid or
            // time overwrites that header value.
            for (Map.Entry<String, String> entry: eventParams.params.entrySet()) {
                event.put(entry.getKey(), entry.getValue());
            }

            return event;
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    public String buildEventArray(String eventType, EventParams eventParams) {
        JSONArray array = new JSONArray();
        JSONObject eventJson = buildEvent(eventType, eventParams);

        array.put(eventJson);

        return String.valueOf(array);
    }

    public static EventJsonFactory getInstance() {
        EventJsonFactory localInstance = instance;

        if(localInstance ==null) {
            synchronized(EventJsonFactory.class) {
                localInstance = instance;
                if(localInstance == null) {
                    instance = localInstance = new EventJsonFactory();
                }
            }
        }
        return localInstance;
    }

    public static EventParams newParams() {
        return new EventParams();
    }

    public static class EventParams {
        private final android.support.v4.util.ArrayMap<String, String> params = new android.support.v4.util.ArrayMap<>();
        public EventParams put(final String key, final Object value) {
            try {
                // String.valueOf turns a null value into the text "null"; putting the same key
                // again replaces the earlier value.
                params.put(key, String.valueOf(value));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return this;
        }
    }
}
