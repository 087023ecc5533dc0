// Replacement written for this app: what VorbisDecoder reads from and writes to.
package org.xiph.vorbis.decoder;

public interface DecodeFeed {
    /**
     * Copies up to length bytes of Ogg Vorbis into buffer[0..] and returns their count; 0 ends
     * the stream.
     */
    int readVorbisData(byte[] buffer, int length);

    /** Called before the headers are read. */
    void startReadingHeader();

    /** Called once the headers are parsed, before any PCM. */
    void start(DecodeStreamInfo info);

    /** size is the count of valid 16-bit values, interleaved across the channels. */
    void writePCMData(short[] pcm, int size);

    /** Called when decoding ends. */
    void stop();
}
