/*
 * Wraps a framework RemoteControlClient built from a media-button PendingIntent, and exposes its
 * metadata editor and the raw client for registration.
 */
package com.ixterio.lullaby;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Thin wrapper over the framework's RemoteControlClient (lock-screen artwork).
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
    /**
     * One instance per wrapper; editMetadata and getActualRemoteControlClient both act on it.
     */
    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return client.editMetadata(startEmpty);
    }

    public RemoteControlClient getActualRemoteControlClient() {
        return client;
    }
}
