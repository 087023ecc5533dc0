package com.ixterio.lullaby;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One player of the group: the main track on a MediaPlayer that plays once, or a looped layer on a
 * RawLoopPlayer (gapless Ogg Vorbis into an AudioTrack). Volumes are 0..100, times in milliseconds.
 */
public class LoopedPlayer {
    /** Fade-in of a started layer and fade-out of a stopped one. */
    public static final int CROSS_FADING_TIME_MS = 1000;

    /**
     * Exactly one of mediaPlayer and loopPlayer is set, chosen in create.
     */
    private final MediaPlayer mediaPlayer;
    private final RawLoopPlayer loopPlayer;
    /**
     * Kept so a layer starts at the last volume set.
     */
    private int volume = 100;

    private LoopedPlayer(MediaPlayer mediaPlayer, RawLoopPlayer loopPlayer) {
        this.mediaPlayer = mediaPlayer;
        this.loopPlayer = loopPlayer;
    }

    public static LoopedPlayer create(Context context, int rawId, boolean looped) {
        if (looped) {
            return new LoopedPlayer(null, new RawLoopPlayer(context, rawId));
        }
        return new LoopedPlayer(MediaPlayer.create(context, rawId), null);
    }

    public boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : loopPlayer.isPlaying();
    }

    public void start() {
        // A layer starts at the stored volume.
        if (mediaPlayer != null) mediaPlayer.start();
        else loopPlayer.play(volume);
    }

    public void pause() {
        if (mediaPlayer != null) mediaPlayer.pause();
        else loopPlayer.fadeOut();
    }

    public void stop() {
        if (mediaPlayer != null) mediaPlayer.stop();
        else loopPlayer.stop();
    }

    /**
     * A layer fades out over CROSS_FADING_TIME_MS, or without fade is silenced at once; the main
     * track is released at once either way.
     */
    public void release(boolean fade) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        } else {
            // Silenced first, so stop does not fade and the layer ends at once.
            if (!fade) loopPlayer.setVolume(0f);
            loopPlayer.stop();
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        float gain = GroupedAudioPlayers.convertIntVolumeToFloatVolume(volume);
        if (mediaPlayer != null) mediaPlayer.setVolume(gain, gain);
        else loopPlayer.setVolume(gain);
    }

    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : loopPlayer.getDuration();
    }

    /** A layer reports its position within the current loop pass. */
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : loopPlayer.getPosition();
    }

    /** Only the main track seeks; a layer always loops from its start. */
    public void seekTo(int ms) {
        if (mediaPlayer != null) mediaPlayer.seekTo(ms);
    }

    /**
     * Length of an Ogg Vorbis raw resource in ms, read from the file: the sample rate from the
     * identification header and the sample count from the last page's granule position.
     */
    public static int getTrackDuration(Context context, int rawId) {
        byte[] data;
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            data = out.toByteArray();
        } catch (IOException e) {
            return 0;
        }
        // Shorter than one page header, so no rate can be read.
        if (data.length < 27) return 0;
        // The first page holds only the identification packet, after the 27-byte page header and
        // its segment table; the rate follows the type byte, "vorbis", the version and channels.
        long rate = readLittleEndian(data, 27 + (data[26] & 0xff) + 12, 4);
        // Scans back for the last "OggS"; starting at length - 14 keeps the 8 granule bytes at i +
        // 6 in range, and rate 0 skips the loop so it never divides by zero.
        for (int i = data.length - 14; i >= 0 && rate > 0; i--) {
            if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') {
                // E.g. granule 441000 at rate 44100 gives 10000 ms.
                return (int) (readLittleEndian(data, i + 6, 8) * 1000 / rate);
            }
        }
        return 0;
    }

    private static long readLittleEndian(byte[] data, int offset, int length) {
        // Reads past the end give 0.
        if (offset + length > data.length) return 0;
        long value = 0;
        // Bytes are taken from the highest offset down, so data[offset] ends up least significant.
        for (int k = length - 1; k >= 0; k--) value = (value << 8) | (data[offset + k] & 0xff);
        return value;
    }
}
