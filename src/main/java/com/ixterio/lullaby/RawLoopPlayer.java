/*
 * Plays one raw audio resource in an endless loop. A background thread decodes it as Vorbis and
 * streams the PCM into one AudioTrack, which it reuses across passes. Each play() builds a new
 * TrackPlayer, whose thread reopens the resource and decodes it again after every pass. Stopping,
 * fading out or replacing a player all go through setLooping(false), which on API 26 and up
 * reverses a fade-in volume shaper before the thread may exit. A restart request, shared by every
 * TrackPlayer of this object, cuts the current pass short and flushes queued audio.
 */
package com.ixterio.lullaby;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.medio.catchexception.CatchException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xiph.vorbis.decoder.DecodeFeed;
import org.xiph.vorbis.decoder.DecodeStreamInfo;
import org.xiph.vorbis.decoder.VorbisDecoder;

class RawLoopPlayer implements PlaybackListener {
    private static final String TAG = LoopedPlayer.class.getSimpleName();
    /**
     * Shared by every TrackPlayer this object creates; set by requestRestart, read on the decoder
     * thread, and cleared there once the restart has been handled.
     */
    private volatile boolean restartRequested = false;
    /**
     * Notified from the decoder thread when the loop ends while the player is still marked
     * running.
     */
    private List<PlaybackListener> listeners = new ArrayList<>();
    private Context context;
    private int resourceId;

    /**
     * One playback session, which starts playing as soon as it is constructed and owns the decoder
     * thread, its AudioTrack and the position. looping keeps the thread starting new passes;
     * running is what isActive reports, and it is cleared as soon as a stop is asked for.
     */
    private class TrackPlayer {
        private volatile boolean running = false;
        private volatile boolean looping = false;
        private AudioTrack audioTrack = null;
        private VolumeShaper volumeShaper = null;
        /**
         * Milliseconds per 16-bit value written, with each channel's value counted separately; set
         * when the track is created.
         */
        private float msPerSample = 0;
        /**
         * Position within the current pass, written on the decoder thread and read under this
         * object's lock.
         */
        private int positionMs = 0;

        /**
         * Feeds encoded bytes to the decoder and receives decoded PCM back. A new instance is made
         * for every pass, so samplesWritten, and with it the position, restarts at zero each time
         * the resource is reopened.
         */
        private class RawStreamFeed implements DecodeFeed {
            private InputStream stream;
            private int bufferSize = 32768;
            private long samplesWritten = 0L;

            private RawStreamFeed(int resid) {
                stream = openResource(resid);
                if (stream == null) {
                    throw new IllegalArgumentException("Stream to decode must not be null.");
                }
            }

            @TargetApi(26)
            private AudioTrack createTrack(DecodeStreamInfo sinfo,
                    int channelConfig, int minBuffer) {
                // The builder path sets media audio attributes; below API 26, or when the builder
                // throws UnsupportedOperationException, the stream-type constructor is used
                // instead.
                if (Build.VERSION.SDK_INT >= 26) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    AudioFormat audioFormat = new AudioFormat.Builder()
                            .setChannelMask(channelConfig)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate((int) sinfo.getSampleRate())
                            .build();
                    try {
                        return new AudioTrack.Builder()
                                .setAudioFormat(audioFormat)
                                .setBufferSizeInBytes(minBuffer)
                                .setAudioAttributes(audioAttributes)
                                .setTransferMode(AudioTrack.MODE_STREAM)
                                .build();
                    } catch (UnsupportedOperationException exc) {
                        return createLegacyTrack(sinfo, channelConfig, minBuffer);
                    }
                } else {
                    return createLegacyTrack(sinfo, channelConfig, minBuffer);
                }
            }

            @SuppressWarnings("deprecation")
            private AudioTrack createLegacyTrack(DecodeStreamInfo sinfo,
                    int channelConfig, int minBuffer) {
                return new AudioTrack(AudioManager.STREAM_MUSIC,
                        (int) sinfo.getSampleRate(),
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBuffer,
                        AudioTrack.MODE_STREAM);
            }

            @Override
            public int readVorbisData(byte[] buffer, int length) {
                // Returning 0 tells the decoder there is no more input, which ends the current
                // pass early once a stop or restart has been asked for.
                if (!looping || restartRequested) {
                    return 0;
                }
                int bytesRead = 0;
                try {
                    if (stream != null) {
                        bytesRead = stream.read(buffer, 0, length);
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to read vorbis data from file.  Aborting.", ex);
                    return 0;
                }

                // End of stream (-1) is reported as 0, so the pass finishes and the thread reopens
                // the resource for the next pass.
                if (bytesRead == -1) {
                    bytesRead = 0;
                }
                return bytesRead;
            }

            @Override
            public void startReadingHeader() {
            }

            @Override
            public void start(DecodeStreamInfo info) {
                // Only mono and stereo map to a channel mask below, so any other channel count is
                // rejected before a track is built.
                if (info.getChannels() != 1 && info.getChannels() != 2) {
                    throw new IllegalArgumentException("Channels can only be one or two");
                }
                if (info.getSampleRate() <= 0L) {
                    throw new IllegalArgumentException(
                            "Invalid sample rate, must be above 0");
                }
                // The track survives across passes and is built only on the first pass, or after a
                // failed restart has released it.
                if (audioTrack == null) {
                    // On API 26 and up, the track fades in linearly from silence to full volume
                    // over the cross-fade time.
                    VolumeShaper.Configuration shaperConfig = Build.VERSION.SDK_INT >= 26 ?
                            new VolumeShaper.Configuration.Builder()
                                    .setDuration(LoopedPlayer.CROSS_FADING_TIME_MS)
                                    .setCurve(new float[]{0f, 1f}, new float[]{0f, 1f})
                                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                                    .build() : null;
                    int channelConfig = info.getChannels() == 1
                            ? AudioFormat.CHANNEL_OUT_MONO
                            : AudioFormat.CHANNEL_OUT_STEREO;
                    // The buffer is four times the reported minimum; for example, 3528 bytes
                    // becomes 14112. If the query fails, a fixed 16384 bytes is used.
                    this.bufferSize = AudioTrack.getMinBufferSize((int) info.getSampleRate(),
                            channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    if (this.bufferSize == AudioTrack.ERROR || this.bufferSize == AudioTrack.ERROR_BAD_VALUE) {
                        this.bufferSize = 16384;
                    } else {
                        this.bufferSize *= 4;
                    }
                    // The do-while makes up to eleven attempts, pausing 25 ms after each failure.
                    // If all of them fail, the track stays null and the decoded audio is dropped.
                    int trackAttempts = 10;
                    do {
                        audioTrack = createTrack(info, channelConfig, this.bufferSize);
                        if (audioTrack != null &&
                                audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            // Applies the outer player's stored volume; this takes effect here
                            // because looping is already true.
                            setVolume(volume);
                            // For 44100 Hz stereo this gives 1 / 44100 / 2 * 1000, about 0.0113 ms
                            // per value, so 88200 values written equal one second.
                            msPerSample = 1.0f / info.getSampleRate() /
                                    (channelConfig == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2) * 1000;
                            if (shaperConfig != null) {
                                volumeShaper = audioTrack.createVolumeShaper(shaperConfig);
                                volumeShaper.apply(VolumeShaper.Operation.PLAY);
                            }
                            audioTrack.play();
                        } else {
                            if (audioTrack != null) {
                                audioTrack.release();
                            }
                            audioTrack = null;
                            try {
                                Thread.sleep(25);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } while (trackAttempts-- > 0 && audioTrack == null);
                }
            }

            @Override
            public void writePCMData(short[] pcm, int size) {
                // Once a stop or restart has been asked for, the remaining decoded audio is
                // discarded rather than queued.
                if (!looping || restartRequested) {
                    return;
                }
                if (pcm != null && size > 0) {
                    try {
                        if (audioTrack != null) {
                            // In stream mode this write blocks until the data is queued, which
                            // paces the decoder thread to playback speed.
                            audioTrack.write(pcm, 0, size);
                            this.samplesWritten += size;
                            // The position is published under the TrackPlayer lock, which
                            // getPosition also takes.
                            synchronized (TrackPlayer.this) {
                                positionMs = (int)(msPerSample * samplesWritten);
                            }
                        }
                    } catch (Exception ex) {
                        // A failed write closes the input stream, so later reads return 0 and the
                        // pass ends.
                        stop();
                    }
                }
            }

            @Override
            public void stop() {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "Failed to close file input stream", ex);
                    }
                    stream = null;
                }
            }
        }

        /**
         * Both flags are raised before the thread starts, so reads and writes are accepted from
         * the first pass on.
         */
        private void startLooping(final int resid) {
            running = true;
            looping = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each iteration is one full pass of the resource. The loop ends only after
                    // looping has been cleared, which also cuts the current pass short.
                    while (looping) {
                        DecodeFeed feed = new RawStreamFeed(resid);
                        VorbisDecoder.startDecoding(feed);
                        feed.stop();

                        // check if we are asked to restart
                        if (restartRequested) {
                            // Stop and flush drop the audio still queued from the cut-short pass,
                            // the 350 ms pause leaves a gap, and play resumes the same track for
                            // the next pass.
                            restartRequested = false;
                            if (audioTrack != null) {
                                try {
                                    audioTrack.stop();
                                    audioTrack.flush();
                                    try {
                                        Thread.sleep(350);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    audioTrack.play();
                                } catch (IllegalStateException ex) {
                                    // If the track can no longer be stopped or restarted, it is
                                    // released, and the next pass builds a new one.
                                    audioTrack.release();
                                    audioTrack = null;
                                }
                            }
                        }
                    }
                    // The field is cleared before release, so the null checks elsewhere skip the
                    // track once it is released.
                    if (audioTrack != null) {
                        AudioTrack track = audioTrack;
                        audioTrack = null;
                        track.release();
                    }
                    // onFinished fires only if running is still true here; a stop through
                    // setLooping(false) has already cleared it.
                    if (running) {
                        running = false;
                        for (PlaybackListener listener : listeners) {
                            listener.onFinished();
                        }
                    }
                }
            }).start();
        }

        public int getPosition() {
            int value;
            synchronized (this) {
                value = positionMs;
            }
            // The reported position never goes beyond the duration measured when the outer player
            // was constructed.
            return value > duration ? duration : value;
        }

        public synchronized boolean isActive() {
            return running;
        }

        public synchronized void setVolume(float vol) {
            try {
                // The call is ignored once looping has stopped, or while no track exists.
                if (looping && audioTrack != null) {
                    audioTrack.setVolume(vol);
                }
            } catch (Exception ex) {
                CatchException.logException(ex);
            }
        }

        public synchronized void setLooping(boolean looping ) {
            // With a shaper, a stop reverses the fade-in into a fade-out and clears looping only
            // after the cross-fade time, so the sound dies away before the pass ends. new
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one.
            if (!looping && audioTrack != null && volumeShaper != null) {
                volumeShaper.apply(VolumeShaper.Operation.REVERSE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        TrackPlayer.this.looping = false;
                    }
                }, LoopedPlayer.CROSS_FADING_TIME_MS);
            } else if (!looping) {
                // Without a shaper, looping stops at once, and the current pass ends at its next
                // read or write.
                this.looping = false;
            }
            // Cleared at once, so isActive() reports false during the fade-out; setLooping(true)
            // leaves a playing track looping.
            running = running && looping;
        }

        /**
         * Constructing a TrackPlayer starts playback; there is no separate start call.
         */
        public TrackPlayer(int resourceId) {
            startLooping(resourceId);
        }
    }

    private TrackPlayer trackPlayer = null;
    /**
     * Volume in the float form that AudioTrack.setVolume takes; it is read when a track is
     * created.
     */
    private float volume = 1f;
    private int duration = 0;

    /**
     * Opened afresh for every pass; the feed closes it when the pass ends.
     */
    private InputStream openResource(int resid) {
        return context.getResources().openRawResource(resid);
    }

    @Override
    public void onFinished() {
    }

    public int getPosition() {
        return trackPlayer != null ? trackPlayer.getPosition() : 0;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Turns false as soon as a stop is asked for, before any fade-out has finished.
     */
    public boolean isPlaying() {
        return trackPlayer != null && trackPlayer.isActive();
    }

    /**
     * Takes the same path as fadeOut: it fades out where a shaper exists and otherwise ends
     * looping at once.
     */
    public void stop() {
        if (trackPlayer != null) {
            trackPlayer.setLooping(false);
        }
    }

    /**
     * Any current player starts fading out while a fresh one starts, so on API 26 and up the two
     * overlap for the cross-fade time. The int volume is converted and stored before the new
     * player's thread reads it to set up its track.
     */
    public synchronized boolean play(int volume) {
        if (trackPlayer != null) {
            trackPlayer.setLooping(false);
        }
        this.volume = GroupedAudioPlayers.convertIntVolumeToFloatVolume(volume);
        trackPlayer = new TrackPlayer(resourceId);
        return true;
    }

    public void setLooping(boolean looping) {
        if (this.trackPlayer != null) {
            this.trackPlayer.setLooping(looping);
        }
    }

    /**
     * Only sets the shared flag; the decoder thread ends the current pass, clears the flag and
     * starts again from the beginning.
     */
    public void requestRestart() {
        this.restartRequested = true;
    }

    public void setVolume(float vol) {
        if (trackPlayer != null) {
            trackPlayer.setVolume(vol);
        }
        // The stored value is what a later AudioTrack of the current player picks up, for example
        // when a failed restart rebuilds it.
        this.volume = vol;
    }

    /**
     * Identical to stop(): both end looping through setLooping(false).
     */
    public void fadeOut() {
        if (trackPlayer != null) {
            trackPlayer.setLooping(false);
        }
    }

    public RawLoopPlayer(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
        // The duration is measured once, here, and used to clamp getPosition.
        duration = LoopedPlayer.getTrackDuration(context, resourceId);
    }
}
