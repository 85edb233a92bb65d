// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. A media source for a single file: load() reads the start of the file and takes the
// video size and duration from its MP4 headers (tkhd and mvhd boxes) when they are there.
package com.vk.quiz.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.vk.quiz.exoplayer2.C;
import com.vk.quiz.exoplayer2.Format;
import com.vk.quiz.exoplayer2.extractor.DefaultExtractorsFactory;
import com.vk.quiz.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ExtractorMediaSource {

    /** Told about load errors, on the event handler given to the constructor. */
    public interface EventListener {
        void onLoadError(IOException error);
    }

    /** What load() found out about the media. */
    public static final class MediaInfo {
        public final Format format;
        public final long durationMs;

        MediaInfo(Format format, long durationMs) {
            this.format = format;
            this.durationMs = durationMs;
        }
    }

    private static final int MAX_HEADER_BYTES = 512 * 1024;

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    public Uri getUri() {
        return uri;
    }

    /** Opens the source and reads its headers. Blocking: call it off the main thread. */
    public MediaInfo load() throws IOException {
        try {
            byte[] head;
            try (InputStream in = dataSourceFactory.open(uri)) {
                head = readUpTo(in, MAX_HEADER_BYTES);
            }
            if (head.length == 0) {
                throw new IOException("Empty source " + uri);
            }
            return new MediaInfo(findVideoFormat(head), findDurationMs(head));
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
            throw e;
        }
    }

    private static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while (out.size() < max && (n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Index just past the first occurrence of the 4-letter box type at or after from, or -1. */
    private static int findBox(byte[] d, String type, int from) {
        for (int i = Math.max(from, 4); i + 4 <= d.length; i++) {
            if (d[i] == type.charAt(0) && d[i + 1] == type.charAt(1) && d[i + 2] == type.charAt(2)
                    && d[i + 3] == type.charAt(3)) {
                return i + 4;
            }
        }
        return -1;
    }

    private static long readUInt(byte[] d, int at, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = (v << 8) | (d[at + i] & 0xFF);
        }
        return v;
    }

    /** The first track header (tkhd) with a non-zero size gives the video size (16.16 fixed point). */
    private static Format findVideoFormat(byte[] d) {
        int at = findBox(d, "tkhd", 0);
        while (at >= 0) {
            int version = d[at] & 0xFF;
            // version+flags, times, track id, reserved, duration, reserved(8), layer, group, volume,
            // reserved(2), matrix(36), then width and height.
            int sizeAt = at + 4 + (version == 1 ? 8 + 8 + 4 + 4 + 8 : 4 + 4 + 4 + 4 + 4) + 8 + 2 + 2 + 2 + 2 + 36;
            if (sizeAt + 8 <= d.length) {
                int width = (int) (readUInt(d, sizeAt, 4) >> 16);
                int height = (int) (readUInt(d, sizeAt + 4, 4) >> 16);
                if (width > 0 && height > 0) {
                    return new Format(width, height);
                }
            }
            at = findBox(d, "tkhd", at);
        }
        return new Format(Format.NO_VALUE, Format.NO_VALUE);
    }

    /** The movie header (mvhd) gives the duration in its time scale. */
    private static long findDurationMs(byte[] d) {
        int at = findBox(d, "mvhd", 0);
        if (at < 0) {
            return C.TIME_UNSET;
        }
        int version = d[at] & 0xFF;
        int scaleAt = at + 4 + (version == 1 ? 16 : 8);
        int durationBytes = version == 1 ? 8 : 4;
        if (scaleAt + 4 + durationBytes > d.length) {
            return C.TIME_UNSET;
        }
        long timescale = readUInt(d, scaleAt, 4);
        long duration = readUInt(d, scaleAt + 4, durationBytes);
        if (timescale == 0 || duration == 0 || (durationBytes == 4 && duration == 0xFFFFFFFFL)) {
            return C.TIME_UNSET;
        }
        return duration * 1000 / timescale;
    }
}
