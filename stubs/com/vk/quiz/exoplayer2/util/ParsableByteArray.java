// Stand-in for the app's repackaged 2.8-era video player (ExoPlayer under com.vk.quiz.exoplayer2), written
// from the app's calls. A byte array read from a position that moves forward (big-endian).
package com.vk.quiz.exoplayer2.util;

public final class ParsableByteArray {
    public byte[] data;
    private int position;
    private final int limit;

    public ParsableByteArray(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) {
            throw new ArrayIndexOutOfBoundsException("Position " + position + " outside 0.." + limit);
        }
        this.position = position;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    public int readUnsignedByte() {
        if (position >= limit) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        int high = readUnsignedByte();
        return (high << 8) | readUnsignedByte();
    }
}
