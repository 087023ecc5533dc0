/*
 * Keeps the liked sound positions in the app preferences as one comma-joined string: loading
 * splits and parses it into a fresh list, saving joins the given list and stores it
 * asynchronously.
 */
package com.ixterio.lullaby;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/** The liked sound positions, stored as a comma-separated list (duplicates kept). */
public class LikeList {
    private static final String KEY = "likedSounds";

    /** Returns a new list on every call. */
    public static ArrayList<Integer> loadLikeListFromSharedPreferences(Context context) {
        String stored = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY, "");
        ArrayList<Integer> list = new ArrayList<>();
        // An empty stored string splits into one empty piece, which is skipped, so nothing stored
        // yields an empty list.
        for (String position : stored.split(",")) {
            if (!position.isEmpty())
                list.add(Integer.valueOf(position));
        }
        return list;
    }

    public static void saveLikeListInSharedPreferences(Context context, ArrayList<Integer> list) {
        context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY, TextUtils.join(",", list)).apply();
    }
}
