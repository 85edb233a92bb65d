// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. A live stream's HLS playlist: load() reads it and checks that it is a playlist.
package com.vk.quiz.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.vk.quiz.exoplayer2.source.MediaSource;
import com.vk.quiz.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {

    /** The type of the event listener the constructor takes; the app passes none. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;

    public HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, Handler eventHandler,
                          EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void load() throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(dataSourceFactory.open(uri), StandardCharsets.UTF_8))) {
            String firstLine = reader.readLine();
            if (firstLine == null || !firstLine.trim().equals("#EXTM3U")) {
                throw new IOException("Not an HLS playlist: " + uri);
            }
        }
    }
}
