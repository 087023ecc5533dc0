/*
 * Per-player state lives in a PlayersGroupSettings that is loaded for position 0 at construction
 * and reloaded by reinit. Some mutators write to memory only, as setPlayerVolume does, and others
 * persist at once through store(i). The main-volume SeekBar is looked up again on each show, hide
 * or update, which resets its progress and rebinds its listener. A drag updates player 0 in memory
 * and notifies the listener on each step, then persists on release. controlSysVolume works on the
 * system music stream, apart from these per-player volumes.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

/**
 * Volumes (0-100) and on/off flags of the players of one sound position: player 0 is the main
 * sound, 1..5 the extra rows. Kept in the store PlayersGroupSettings reads in the service.
 */
public class VolumeControl {
    /**
     * Gives the application context for AudioManager and receives setMuteButton after a mute
     * toggle.
     */
    private final BaseActivity activity;
    private final PlayersGroupSettings settings;
    /**
     * Stays null until setImagesActivity; while it is null, every bar method finds no bar and does
     * nothing.
     */
    private ImagesActivity imagesActivity = null;
    /**
     * Optional. When it is null, drags on the bar still change and store the volume but notify
     * nobody.
     */
    private VolumeChangeListener listener = null;

    public VolumeControl(BaseActivity activity) {
        this.activity = activity;
        settings = new PlayersGroupSettings(activity);
        // Loaded here so get(0) already works before the first reinit, which reads it.
        settings.loadPlayersSettings(0);
    }

    public void setImagesActivity(ImagesActivity imagesActivity) {
        this.imagesActivity = imagesActivity;
    }

    public void setOnPlayerVolumeChangeListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    // The main volume is global, so the one in memory (maybe from an intent extra) outlives the switch.
    public void reinit(int soundPosition) {
        int mainVolume = settings.get(0).volume;
        settings.loadPlayersSettings(soundPosition);
        // Only memory changes here. The new position's stored player-0 volume stays in the store
        // until store(0) runs, for example on release of the bar.
        settings.get(0).volume = mainVolume;
    }

    public int getPlayersCount() {
        return settings.size();
    }

    public int getPlayerVolume(int i) {
        return settings.get(i).volume;
    }

    public int getScaledPlayerVolume(int i) {
        return settings.getScaledPlayerVolume(i);
    }

    public boolean isPlayerPlaying(int i) {
        return settings.get(i).play;
    }

    public int getPlayerSndPos(int i) {
        return settings.get(i).soundPos;
    }

    /**
     * Memory only. Callers persist it through storeAdditionalPlayerVolume, or the bar stores it on
     * stop-tracking.
     */
    public void setPlayerVolume(int i, int volume) {
        settings.get(i).volume = volume;
    }

    public void storeAdditionalPlayerVolume(int i) {
        settings.store(i);
    }

    /**
     * Both fields change before the single store, so the stored row never pairs a new position
     * with an old id.
     */
    public void changePlayerSound(int i, int sndPos, int soundId) {
        settings.get(i).soundPos = sndPos;
        settings.get(i).soundId = soundId;
        settings.store(i);
    }

    public void changePlayerState(int i) {
        // Flips and stores at once. Calling it twice restores the original flag, and both states
        // are written.
        settings.get(i).play = !settings.get(i).play;
        settings.store(i);
    }

    // Mute toggles the music stream (explicit mute/unmute rather than ADJUST_TOGGLE_MUTE).
    public void controlSysVolume(int direction, boolean showUi, boolean toggleMute) {
        AudioManager am = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (toggleMute) {
            // When toggling, the passed direction is ignored: the stream's current mute state
            // picks unmute or mute.
            direction = am.isStreamMute(AudioManager.STREAM_MUSIC) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE;
        }
        // A flag of 0 changes the volume without the system volume panel.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, showUi ? AudioManager.FLAG_SHOW_UI : 0);
        if (toggleMute) activity.setMuteButton();
    }

    // The main-volume bar exists only on the player screen, and is new after each rotation.
    private SeekBar getVolumeBar() {
        // The bar exists only while a player screen is attached. Callers must check for null.
        if (imagesActivity == null) return null;
        SeekBar bar = (SeekBar) imagesActivity.findViewById(R.id.volume_bar);
        if (bar != null) {
            // A maximum of 100 matches the 0-100 volume range, so progress equals the stored
            // volume with no scaling.
            bar.setMax(100);
            // Re-read from memory on each lookup, so the fresh bar after a rotation shows the
            // current main volume.
            bar.setProgress(getPlayerVolume(0));
            // Replacing the listener on each lookup keeps exactly one bound, even if the same bar
            // is looked up repeatedly.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The setProgress above fires this with fromUser false. The guard keeps that
                    // from echoing back into settings or the listener.
                    if (fromUser) {
                        setPlayerVolume(0, progress);
                        if (listener != null) listener.onPlayerVolumeChangeListener(0);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Persisted once on release instead of on every progress step of a drag.
                    settings.store(0);
                }
            });
        }
        return bar;
    }

    public void update(int i) {
        // Only player 0 has this bar, so updates for extra rows (i ≥ 1) do nothing. A negative i
        // also refreshes it.
        if (i <= 0) getVolumeBar();
    }

    public void showVolumeControl() {
        SeekBar bar = getVolumeBar();
        if (bar != null) bar.setVisibility(View.VISIBLE);
    }

    public boolean isVolumeBarShown() {
        // Looks the bar up directly instead of through getVolumeBar, so a query does not reset its
        // progress or listener.
        SeekBar bar = imagesActivity == null ? null : (SeekBar) imagesActivity.findViewById(R.id.volume_bar);
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }

    public void hideVolumeControl() {
        SeekBar bar = getVolumeBar();
        if (bar != null) bar.setVisibility(View.GONE);
    }
}
