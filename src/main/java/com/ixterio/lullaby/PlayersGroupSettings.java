/*
 * Loads and saves one sound position's player group from the app preferences. loadPlayersSettings
 * rebuilds the rows for a position and remembers it, so get, getScaledPlayerVolume and store act
 * on that position until the next load. Row keys embed the position and row number, so each sound
 * keeps its own extra rows, while the main volume is shared by all sounds.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The stored player group of one sound position: entry 0 is the sound itself at the global
 * "mainVolume", entries 1..N its extra rows ("pg_<position>_<row>_snd/_play/_vol").
 */
public class PlayersGroupSettings {
    public static class Entry extends BaseSoundConfig {
        public int soundPos;
        public int soundId;
        public boolean play;
        public int volume;
    }

    private static final int MAX_ADDITIONAL_PLAYERS = 5;

    private final Context context;
    private final ArrayList<Entry> entries = new ArrayList<>();
    private int soundPosition;

    public PlayersGroupSettings(Context context) {
        this.context = context;
    }

    public void loadPlayersSettings(int soundPosition) {
        this.soundPosition = soundPosition;
        // Clearing first makes a repeated load replace the rows rather than append to them.
        entries.clear();
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String[] soundFiles = context.getResources().getStringArray(R.array.sound_files);
        String[] additionalFiles = context.getResources().getStringArray(R.array.additional_sound_files);

        Entry main = new Entry();
        main.soundPos = soundPosition;
        main.soundId = getRawId(soundFiles, soundPosition);
        main.play = true;
        main.volume = prefs.getInt("mainVolume", 100);
        entries.add(main);

        // The extra rows number the smaller of five and the count of additional sound files, e.g.
        // three files give rows 1 to 3 and size 4.
        for (int i = 1; i <= Math.min(MAX_ADDITIONAL_PLAYERS, additionalFiles.length); i++) {
            Entry entry = new Entry();
            // A row never stored starts on additional sound row minus one, so row 1 starts on the
            // first extra sound, silent, at volume 50.
            entry.soundPos = prefs.getInt(key(i, "snd"), i - 1);
            entry.soundId = getRawId(additionalFiles, entry.soundPos);
            entry.play = prefs.getBoolean(key(i, "play"), false);
            entry.volume = prefs.getInt(key(i, "vol"), 50);
            entries.add(entry);
        }
    }

    public int size() {
        return entries.size();
    }

    public Entry get(int i) {
        return entries.get(i);
    }

    /** A row's volume is scaled by the main volume. */
    public int getScaledPlayerVolume(int i) {
        if (i == 0) return get(0).volume;
        // Integer math truncates: a row at 50 under a main volume of 75 plays at 37.
        return get(i).volume * get(0).volume / 100;
    }

    /** Written at once (commit), because the service reloads the group right after. */
    public void store(int i) {
        SharedPreferences.Editor editor = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        Entry entry = get(i);
        // Row 0 writes only the shared main volume; its sound and play flag are fixed by
        // loadPlayersSettings.
        if (i == 0) {
            editor.putInt("mainVolume", entry.volume);
        } else {
            editor.putInt(key(i, "snd"), entry.soundPos)
                    .putBoolean(key(i, "play"), entry.play)
                    .putInt(key(i, "vol"), entry.volume);
        }
        editor.commit();
    }

    private String key(int row, String name) {
        // Keys use the position of the last load, so store must follow loadPlayersSettings for the
        // same sound.
        return "pg_" + soundPosition + "_" + row + "_" + name;
    }

    /** 0 when the index is out of range or the resource does not exist. */
    private int getRawId(String[] names, int index) {
        if (index < 0 || index >= names.length) return 0;
        return context.getResources().getIdentifier(names[index], "raw", context.getPackageName());
    }
}
