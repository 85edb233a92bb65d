// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. What a player plays: a source it loads from a URI.
package com.vk.quiz.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

public interface MediaSource {
    Uri getUri();

    /** Opens the source and checks that it can be played; fails when it cannot. Blocking. */
    void load() throws IOException;
}
