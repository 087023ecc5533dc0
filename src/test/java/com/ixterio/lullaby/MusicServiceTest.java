/*
 * Robolectric tests for MusicService that cover starting it with or without premium, notification
 * and media session actions, progress broadcasts, the sleep-timer fade and stored layer settings.
 * An AudioTrack shadow records what the layer players write, and ShadowMediaPlayer is given each
 * raw sound's duration so the main player can prepare and run to its end. Most tests start the
 * service, call play() with every sound in all_sounds enabled, advance the main looper with
 * idle(), and then read the notification, the broadcasts, the shadows or private fields through
 * reflection.
 */
package com.ixterio.lullaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicServiceTest.PcmAudioTrack.class)
public class MusicServiceTest {
    /** Records the 16-bit PCM that RawLoopPlayer writes (ShadowAudioTrack only counts bytes). */
    @Implements(AudioTrack.class)
    public static class PcmAudioTrack extends ShadowAudioTrack {
        /**
         * These fields are static because Robolectric creates the shadow instances itself; setUp
         * resets them. shorts counts samples written, audible turns true on the first nonzero
         * sample, and gain keeps the last volume set, or -1 if none was.
         */
        static final AtomicLong shorts = new AtomicLong();
        static volatile boolean audible;
        static volatile float gain = -1f;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Only the slice from offset to offset + size is scanned, since the rest of the buffer
            // may hold stale data.
            for (int i = offset; i < offset + size; i++) if (data[i] != 0) audible = true;
            shorts.addAndGet(size);
            // Returning size reports every sample of the call as accepted.
            return size;
        }

        @Implementation
        protected int setVolume(float value) {
            gain = value;
            return AudioTrack.SUCCESS;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> mediaPlayers = new ArrayList<>();
    private ServiceController<MusicService> controller;

    @Before
    public void setUp() {
        // ShadowMediaPlayer decodes nothing: each sound's duration is read from its Ogg file.
        for (String name : app.getResources().getStringArray(R.array.sound_files)) {
            // getIdentifier returns 0 when no raw resource has that name, and such entries are
            // skipped.
            int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
            if (id == 0) continue;
            // The media info is keyed by this exact android.resource URI built from the numeric
            // id, with a preparation delay of 0, so the player prepares at once with the Ogg
            // file's real duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(LoopedPlayer.getTrackDuration(app, id), 0));
        }
        // Every MediaPlayer created is recorded, and tests take the last one as the main track's
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(player));
        PcmAudioTrack.shorts.set(0);
        PcmAudioTrack.audible = false;
        PcmAudioTrack.gain = -1f;
    }

    @After
    public void tearDown() {
        // controller stays null when a test never started the service.
        if (controller != null) controller.destroy();
        idle(2); // lets the layers' fade-out end their decoding threads
    }

    private MusicService startService(boolean premium) {
        Intent intent = new Intent(app, MusicService.class).putExtra("isPremiumPurchased", premium);
        // The service is created and sent a first start command with flags 0 and start id 1, then
        // bound to reach the instance through its binder.
        controller = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
        return ((MusicService.MusicBinder) controller.get().onBind(intent)).getService();
    }

    private void play(MusicService service) {
        ArrayList<Integer> enabled = new ArrayList<>();
        TypedArray all = app.getResources().obtainTypedArray(R.array.all_sounds);
        // Every entry of all_sounds is read as an integer, defaulting to 0, and passed as enabled.
        for (int i = 0; i < all.length(); i++) enabled.add(all.getInt(i, 0));
        all.recycle();
        service.start(0, enabled, new ArrayList<>(), 0);
    }

    private static void idle(int seconds) {
        // idleFor advances the clock and runs every task that falls due; idle(31), for example,
        // lets 31 one-second ticks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(31071973);
    }

    private String[] actionTitles() {
        Notification.Action[] actions = notification().actions;
        String[] titles = new String[actions.length];
        for (int i = 0; i < actions.length; i++) titles[i] = actions[i].title.toString();
        return titles;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The list is scanned from the end, so the newest broadcast with the service's action is
        // returned and others are skipped.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (MusicService.BROADCAST_ACTION.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no broadcast");
    }

    private GroupedAudioPlayers players(MusicService service) {
        return ReflectionHelpers.getField(service, "players");
    }

    private void storeLayer(int mainVolume, int layerVolume) {
        // Writes the values the service reads: main volume, layer row 1 on at layerVolume, and no
        // slideshow. commit writes synchronously, so the values are stored before the service
        // starts.
        app.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putInt("mainVolume", mainVolume).putBoolean("pg_0_1_play", true).putInt("pg_0_1_vol", layerVolume)
                .putBoolean("startSlideshow", false).commit();
    }

    @Test
    public void s1_notificationHasTimerAndRepeatOnlyAndSecondStartDoesNotDoubleThem() throws Exception {
        MusicService service = startService(false);
        // A second start command must not add the two actions again, so the title array still has
        // exactly two entries.
        controller.startCommand(0, 2);
        assertArrayEquals(new String[]{"Timer", "Repeat"}, actionTitles());
        play(service);
        // premium bought while the service runs: the next start's Next button must work too
        controller.withIntent(new Intent(app, MusicService.class).putExtra("isPremiumPurchased", true)).startCommand(0, 3);
        notification().actions[4].actionIntent.send();
        idle(1);
        assertEquals(1, service.getmPosition());
    }

    @Test
    public void s1_premiumNotificationNextActionMovesToNextSound() throws Exception {
        MusicService service = startService(true);
        play(service);
        assertArrayEquals(new String[]{"Timer", "Repeat", "Previous", "Stop", "Next"}, actionTitles());
        notification().actions[4].actionIntent.send();
        idle(1);
        assertEquals(1, service.getmPosition());
        assertTrue(lastBroadcast().getBooleanExtra("next", false));
    }

    @Test
    public void s2_mediaSessionRepeatActionAndSkipToNext() throws Exception {
        MusicService service = startService(false);
        play(service);
        // The repeat state is recorded first so the test checks that it flipped rather than
        // expecting a fixed value.
        boolean repeat = service.isSlideshowTimerStarted();
        // Robolectric's session manager has no binder to the session: call its stub as the system does.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        ISessionCallback system = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // The custom action "action5" toggles repeat, and onNext moves to position 1, both run
        // after the looper idles.
        system.onCustomAction("com.android.systemui", 1, 1000, "action5", null);
        system.onNext("com.android.systemui", 1, 1000);
        idle(1);
        assertEquals(!repeat, service.isSlideshowTimerStarted());
        assertEquals(1, service.getmPosition());
    }

    @Test
    public void s3_mainTrackPlaysOnceAndLayerDecodesPcmIntoAudioTrackAtItsVolume() throws Exception {
        storeLayer(50, 40);
        MusicService service = startService(false);
        play(service);
        MediaPlayer mainPlayer = mediaPlayers.get(mediaPlayers.size() - 1);
        ShadowMediaPlayer main = shadowOf(mainPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, main.getState());
        assertFalse(mainPlayer.isLooping());
        // Main volume 50 out of 100 gives the main player a gain of 0.5.
        assertEquals(0.5f, main.getLeftVolume(), 0.001f);
        GroupedAudioPlayers players = players(service);
        // Only row 1 was stored as playing, so row 1 plays and row 2 stays silent.
        assertTrue(players.get(1).audioPlayer.isPlaying());
        assertFalse(players.get(2).audioPlayer.isPlaying());
        // Decoding runs on another thread, so this polls for up to 100 × 50 ms, about 5 s, for a
        // nonzero sample.
        for (int i = 0; i < 100 && !PcmAudioTrack.audible; i++) Thread.sleep(50);
        assertTrue(PcmAudioTrack.shorts.get() > 0);
        assertTrue(PcmAudioTrack.audible);
        // Worked: 40 × 50 / 100 = 20, which becomes a gain of 0.2.
        assertEquals(0.2f, PcmAudioTrack.gain, 0.001f); // 40 scaled by the main volume 50
        RawLoopPlayer layer = ReflectionHelpers.getField(players.get(1).audioPlayer, "loopPlayer");
        // With looping on, decoding keeps going, so more samples arrive after the count taken
        // next.
        layer.setLooping(true);
        long written = PcmAudioTrack.shorts.get();
        for (int i = 0; i < 100 && PcmAudioTrack.shorts.get() == written; i++) Thread.sleep(50);
        assertTrue(layer.isPlaying());
        assertTrue(PcmAudioTrack.shorts.get() > written);
    }

    @Test
    public void s4_everySecondBroadcastsPositionAndDuration() {
        MusicService service = startService(false);
        play(service);
        idle(1);
        Intent tick = lastBroadcast();
        // The duration is rounded up to whole seconds; 12001 ms, for example, gives (12001 + 999)
        // / 1000 = 13.
        int duration = (LoopedPlayer.getTrackDuration(app, service.getSoundId(0)) + 999) / 1000;
        assertEquals(0, tick.getIntExtra("mPos", -1));
        assertEquals(duration, tick.getIntExtra("trackDuration", -1));
        // One tick has passed, so one second less remains than the full duration.
        assertEquals(duration - 1, tick.getIntExtra("timeToTrackEnd", -1));
    }

    @Test
    public void p6_sleepTimerFadesTheLastMinuteThenStops() {
        storeLayer(50, 40);
        MusicService service = startService(false);
        play(service);
        ShadowMediaPlayer main = shadowOf(mediaPlayers.get(mediaPlayers.size() - 1));
        // With 61 s set, the fade starts at 60 s left; after 31 s it is 30 steps in, so 0.5 ×
        // 30/60 = 0.25, and the 0.011 tolerance allows one step of offset.
        service.setTimer(61);
        idle(31); // the fade starts at 60 s left: 30 of its 60 steps are done
        assertEquals(0.25f, main.getLeftVolume(), 0.011f);
        // 30 more seconds end the fade at zero, after which the main player stops, the layer
        // stops, a forceStop broadcast is sent and the service stops itself.
        idle(30);
        assertEquals(0f, main.getLeftVolume(), 0.001f);
        assertEquals(ShadowMediaPlayer.State.STOPPED, main.getState());
        assertFalse(players(service).get(1).audioPlayer.isPlaying());
        assertTrue(lastBroadcast().getBooleanExtra("forceStop", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void p6_longerTimerSetDuringTheFadeEndsItAtTheStoredVolume() {
        storeLayer(50, 40);
        MusicService service = startService(false);
        play(service);
        ShadowMediaPlayer main = shadowOf(mediaPlayers.get(mediaPlayers.size() - 1));
        // A 60 s timer fades from the start; after 10 s the gain is about 0.5 × 50/60 ≈ 0.417,
        // below 0.45.
        service.setTimer(60);
        idle(10);
        assertTrue(main.getLeftVolume() < 0.45f);
        // Setting a longer timer during the fade restores the stored 0.5 at once.
        service.setTimer(ImagesActivity.TIMER_STATE_60m);
        assertEquals(0.5f, main.getLeftVolume(), 0.001f);
        // After one tick, a new volume of 40 for player 0 gives a gain of 0.4.
        service.setVolume(0, 40);
        idle(1);
        assertEquals(0.4f, main.getLeftVolume(), 0.001f);
    }

    @Test
    public void p7_repeatAdvancesToTheNextSoundAtTrackEnd() {
        MusicService service = startService(false);
        play(service);
        int seconds = service.getTrackDuration();
        // For a 20 s track, for example, idling 19 s is enough to move to the next sound.
        idle(seconds - 1); // advances with at most one second left
        assertEquals(1, service.getmPosition());
        // Player row 0 follows the service's position and is playing again.
        assertEquals(1, players(service).get(0).soundPos);
        assertTrue(players(service).get(0).audioPlayer.isPlaying());
    }

    @Test
    public void emptyGroupAnswersZeroOnTheFirstTicks() {
        startService(false);
        idle(1);
        // Without play() the group is empty, and the first tick reports 0 for both the duration
        // and the time left.
        assertEquals(0, lastBroadcast().getIntExtra("trackDuration", -1));
        assertEquals(0, lastBroadcast().getIntExtra("timeToTrackEnd", -1));
    }

    @Test
    public void storedRowIsReadBackAndScaledByTheMainVolume() {
        PlayersGroupSettings settings = new PlayersGroupSettings(app);
        // Three rows are loaded; row 0's volume acts as the main volume for the scaling below.
        settings.loadPlayersSettings(3);
        settings.get(0).volume = 50;
        settings.store(0);
        PlayersGroupSettings.Entry row = settings.get(2);
        row.soundPos = 3;
        row.play = true;
        row.volume = 40;
        settings.store(2);

        PlayersGroupSettings loaded = new PlayersGroupSettings(app);
        loaded.loadPlayersSettings(3);
        // Sound position 3 resolves to the raw resource named crickets.
        assertEquals(app.getResources().getIdentifier("crickets", "raw", app.getPackageName()), loaded.get(2).soundId);
        assertTrue(loaded.get(2).play);
        // Row 2 scales to 40 × 50 / 100 = 20, while row 0 reports its own 50 unscaled.
        assertEquals(20, loaded.getScaledPlayerVolume(2));
        assertEquals(50, loaded.getScaledPlayerVolume(0));
        assertFalse(loaded.get(1).play); // untouched rows keep their defaults
        assertEquals(0, loaded.get(1).soundPos);
    }
}
