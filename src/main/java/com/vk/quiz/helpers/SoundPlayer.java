/*
 * Loads a fixed set of game sound effects into one SoundPool on first use and plays them by raw
 * resource id. The latest stream id for each sound is remembered so that stopAll can stop it.
 * Playback is skipped while ValueHolder.value is zero or below. Loading uses Live.appContext; a
 * failed load is skipped silently, leaving that sound absent from loadedSounds. The instance is a
 * lazily created double-checked singleton.
 */
package com.vk.quiz.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.vk.quiz.Live;
import com.vk.quiz.R;

import java.util.Map;

public class SoundPlayer {

    private final SoundPool soundPool;

    private final android.support.v4.util.ArrayMap<Integer, Integer> playingStreams = new android.support.v4.util.ArrayMap<>();

    private final android.support.v4.util.ArrayMap<Integer, Integer> loadedSounds = new android.support.v4.util.ArrayMap<>();

    private SoundPlayer() {
        int[] sounds = new int[] {
                R.raw.tic_1,
                R.raw.tic_2,
                R.raw.correct,
                R.raw.incorrect,
                R.raw.newquestion,
                R.raw.select,
                R.raw.timesup,
                R.raw.timesupclose,
                R.raw.pop
        };

        // Allows one more stream than there are sounds (9 + 1 = 10), so every effect can sound at
        // once.
        soundPool = new SoundPool(sounds.length + 1, AudioManager.STREAM_MUSIC, 0);

        for (int sound : sounds) {
            try {
                loadedSounds.put(sound, soundPool.load(Live.appContext, sound, 10));
            } catch (Throwable t) { }
        }
    }

    @Deprecated
    public void play(Context context, int soundResId) {
        playSound(soundResId);
    }

    public void playSound(int soundResId) {
        if (ValueHolder.value <= 0) return;
        // A resource id missing from loadedSounds unboxes null and throws NullPointerException.
        // Only the newest stream per sound is stored, so stopAll cannot reach an earlier
        // overlapping stream of the same sound.
        playingStreams.put(soundResId, soundPool.play(loadedSounds.get(soundResId), 1f, 1f, 10, 0, 1f));
    }

    private static volatile SoundPlayer instance;

    public static SoundPlayer getInstance() {
        SoundPlayer localInstance = instance;
        if (localInstance == null) {
            synchronized (SoundPlayer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SoundPlayer();
                }
            }
        }
        return localInstance;
    }

    public void stopAll() {
        for (Map.Entry<Integer, Integer> entry : playingStreams.entrySet()) {
            soundPool.stop(entry.getValue());
        }
    }
}
