// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. A media source for a single URI: load() opens it and reads from it.
package com.vk.quiz.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.vk.quiz.exoplayer2.extractor.DefaultExtractorsFactory;
import com.vk.quiz.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorMediaSource implements MediaSource {

    /** The type of the load-error listener the constructor takes; the app passes none. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /** Opens the source and reads its first byte; fails when it cannot be read or is empty. Blocking. */
    @Override
    public void load() throws IOException {
        try (InputStream in = dataSourceFactory.open(uri)) {
            if (in.read() < 0) {
                throw new IOException("Empty source " + uri);
            }
        }
    }
}
