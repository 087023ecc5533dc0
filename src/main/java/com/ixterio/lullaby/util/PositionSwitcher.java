/*
 * Builds, per instance, a permutation of the additional sounds' indices ordered by name without
 * regard to case. getSwitchedPosition maps a grid slot to the sound index shown there.
 */
package com.ixterio.lullaby.util;

import android.content.Context;

import com.ixterio.lullaby.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The order of the add-sounds grid: the additional sounds' indices sorted by display name.
 */
public class PositionSwitcher {
    private final ArrayList<Integer> order = new ArrayList<>();

    public PositionSwitcher(Context context) {
        final String[] names = context.getResources().getStringArray(R.array.additional_sounds);
        // Starts as the identity order, 0..n-1, and is then sorted by the name each index points
        // to.
        for (int i = 0; i < names.length; i++) order.add(i);
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // For example, names {"Wind","crickets","Waves"} sort to [1, 2, 0]. The sort is
                // stable, so equal names keep index order.
                return names[a].compareToIgnoreCase(names[b]);
            }
        });
    }

    public int size() {
        return order.size();
    }

    public int getSwitchedPosition(int s) {
        // s must be within 0..size()-1, or ArrayList.get throws.
        return order.get(s);
    }
}
