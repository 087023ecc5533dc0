package com.ixterio.lullaby;

interface VolumeChangeListener {
    /**
     * Reports a player's new volume as a percentage.
     */
    void onPlayerVolumeChangeListener(int volumePercents);
}
