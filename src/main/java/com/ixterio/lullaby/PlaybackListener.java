/*
 * Declares a single callback that reports that playback has finished.
 */
package com.ixterio.lullaby;

interface PlaybackListener {
    void onFinished();
}
