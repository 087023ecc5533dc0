// Replacement written for this app: the sample rate and channel count of a decoded stream.
package org.xiph.vorbis.decoder;

public class DecodeStreamInfo {
    private final long sampleRate;
    private final int channels;

    public DecodeStreamInfo(long sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
