/*
 * Unwraps a RemoteControlClientCompat and hands its framework client to AudioManager for
 * registration.
 */
package com.ixterio.lullaby;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }
}
