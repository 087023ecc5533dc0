package com.ixterio.lullaby;

interface VolumeChangeListener {
    /**
     * Reports that a player's volume changed; the argument is the player index (0 main, 1-5 rows).
     */
    void onPlayerVolumeChangeListener(int playerIndex);
}
