package com.ixterio.lullaby;

import android.content.Context;

import java.util.ArrayList;

/**
 * The players the service plays for one sound: entry 0 is the main track, the others its looped
 * layers. Volumes are 0..100; times are in seconds.
 */
public class GroupedAudioPlayers {
    public static class Entry extends BaseSoundHolder {
        public LoopedPlayer audioPlayer;
        public int soundPos;
        public boolean play;
        /** updateVolume(0) returns to baseVolume; the fade steps change volume. */
        float baseVolume;
        float volume;
    }

    /**
     * Index 0 is the main track; the indexes match those the service passes in.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();

    public GroupedAudioPlayers(Context context) {
    }

    /** Linear gain for MediaPlayer and AudioTrack. */
    public static float convertIntVolumeToFloatVolume(int volume) {
        // E.g. 50 gives 0.5.
        return volume / 100f;
    }

    public int size() {
        return entries.size();
    }

    public Entry get(int i) {
        return entries.get(i);
    }

    public void add(LoopedPlayer player, int volume, int soundPos, boolean play) {
        Entry entry = new Entry();
        entry.audioPlayer = player;
        entry.soundPos = soundPos;
        entry.play = play;
        entries.add(entry);
        // The new entry's base and current volume both start at the given volume.
        setVolume(entries.size() - 1, volume);
    }

    /**
     * Both round up, so the elapsed time (duration minus seconds to end) starts at 0. They answer 0
     * while the group is empty, since the service asks every second from its start.
     */
    public int getTrackDuration(int i) {
        // E.g. 61001 ms gives 62 s.
        return i < entries.size() ? (entries.get(i).audioPlayer.getDuration() + 999) / 1000 : 0;
    }

    public int getSecondsToEnd(int i) {
        if (i >= entries.size()) return 0;
        LoopedPlayer player = entries.get(i).audioPlayer;
        // E.g. duration 60000 ms at position 59500 ms gives 1 s, so elapsed is 59 s.
        return (player.getDuration() - player.getCurrentPosition() + 999) / 1000;
    }

    public void setTrackPosition(int i, int seconds) {
        entries.get(i).audioPlayer.seekTo(seconds * 1000);
    }

    public int getMaxPlayerVolume() {
        float max = 0f;
        for (Entry entry : entries) max = Math.max(max, entry.volume);
        // Rounded up, so a fade at 0.2 still reports 1 until it is truly silent.
        return (int) Math.ceil(max);
    }

    /** The volume may already be lowered by the fade; it is clamped to 0..100. */
    public void setVolume(int i, float volume) {
        Entry entry = entries.get(i);
        // Both volumes are set together, e.g. 120 becomes 100.
        entry.baseVolume = entry.volume = Math.max(0f, Math.min(100f, volume));
        entry.audioPlayer.setVolume(Math.round(entry.volume));
    }

    public void setVolume(int volume) {
        for (int i = 0; i < entries.size(); i++) setVolume(i, volume);
    }

    /** A step of 0 sets every player back to its base volume; other steps add to the current one. */
    public void updateVolume(float step) {
        for (Entry entry : entries) {
            // Clamped to 0..100 so repeated fade steps cannot go past the ends.
            entry.volume = step == 0f ? entry.baseVolume : Math.max(0f, Math.min(100f, entry.volume + step));
            entry.audioPlayer.setVolume(Math.round(entry.volume));
        }
    }

    /** Starts the wanted players that are not playing yet. */
    public void start() {
        for (Entry entry : entries) {
            // Players already playing are left alone, so a second start does not restart them.
            if (entry.play && !entry.audioPlayer.isPlaying()) entry.audioPlayer.start();
        }
    }

    public void pause() {
        for (Entry entry : entries) {
            if (entry.audioPlayer.isPlaying()) entry.audioPlayer.pause();
        }
    }

    public void stop() {
        for (Entry entry : entries) entry.audioPlayer.stop();
    }

    public void stopUnwantedPlayers() {
        for (Entry entry : entries) {
            // Only rows switched off are stopped; wanted ones keep playing.
            if (!entry.play && entry.audioPlayer.isPlaying()) entry.audioPlayer.stop();
        }
    }

    public void release(boolean fade) {
        for (Entry entry : entries) entry.audioPlayer.release(fade);
        // Cleared after release, so the group is empty (size 0) and released players are never
        // reused.
        entries.clear();
    }
}
