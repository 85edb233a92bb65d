// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. Collects playback events of the players for the heartbeat's statistics: flush() returns
// the events since the last flush, separated by ';', and forgets them.
package com.vk.quiz.exoplayer2;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public final class ExoHelper {
    private static final List<String> events = new ArrayList<>();

    private ExoHelper() {
    }

    static synchronized void record(String event) {
        events.add(SystemClock.elapsedRealtime() + ":" + event);
    }

    public static synchronized String flush() {
        StringBuilder out = new StringBuilder();
        for (String event : events) {
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(event);
        }
        events.clear();
        return out.toString();
    }
}
