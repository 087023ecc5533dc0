package com.ixterio.lullaby.util;

import android.app.ActivityManager;
import android.content.Context;

import com.ixterio.lullaby.MusicService;

public class ServiceUtilities {
    /** True while MusicService is started or bound, including right after it was started. */
    public static boolean MusicServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no limit can hide it.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MusicService.class.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }
}
