/*
 * Robolectric tests that drive ImagesActivity against a real MusicService, hosted by the
 * ServiceHost shadow. open() builds the activity with the intent extras it expects. The activity's
 * startForegroundService call is intercepted: ServiceHost creates the service, registers its
 * binder for bindService and reports it as running. Tests click views or send touches, then
 * advance the main looper with settle() or idle(). They read results back from the service
 * (position, players through reflection), the views and the shared preferences.
 * ServiceHost.service is static state shared across calls, and it is reset in setUp and tearDown.
 */
package com.ixterio.lullaby;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.ixterio.lullaby.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shadow applies to every test in this class, so every context's service start and stop goes
 * through ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesActivityTest.ServiceHost.class)
public class ImagesActivityTest {
    /** Plays the system's part for MusicService: a start runs it and offers its binder, a stop ends it. */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceHost extends ShadowContextImpl {
        /**
         * Static, because Robolectric creates the shadow per context instance. It is null when no
         * service runs: set by the first start and cleared by a stop.
         */
        static ServiceController<MusicService> service;

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            // Only the first start builds and creates the service. Later starts reuse it and only
            // deliver another start command.
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
                // Registers the service's own binder, so the activity's bindService connects to
                // this very instance.
                shadowOf(RuntimeEnvironment.getApplication())
                        .setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
                // Reports MusicService as running, so code that scans running services finds it.
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = intent.getComponent();
                running(Collections.singletonList(info));
            }
            // Delivers onStartCommand with flags 0 and startId 1 on each start, including repeated
            // ones.
            service.startCommand(0, 1);
            // Calling super keeps Robolectric's record of started services, which p1 reads with
            // getNextStartedService.
            return super.startForegroundService(intent);
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            // Destroying and clearing lets the next start build a fresh instance, which p3 checks
            // with assertNotSame.
            if (service != null) service.destroy();
            service = null;
            // An empty list makes the service stop showing as running.
            running(Collections.emptyList());
            return super.stopService(intent);
        }

        private static void running(List<ActivityManager.RunningServiceInfo> services) {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ImagesActivity> controller;
    private ImagesActivity activity;

    @Before
    public void setUp() {
        // A service left by an earlier test would otherwise be reused instead of created for this
        // one.
        ServiceHost.service = null;
        // Frames wait for the clock: the endless sky and moon animations would run it ahead.
        ShadowChoreographer.setPaused(true);
        // ShadowMediaPlayer decodes nothing: each main track's length is read from its Ogg file.
        for (String name : app.getResources().getStringArray(R.array.sound_files)) {
            // getIdentifier returns 0 when no raw resource has that name. Those names get no media
            // info.
            int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
            if (id != 0) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(LoopedPlayer.getTrackDuration(app, id), 0));
        }
    }

    @After
    public void tearDown() {
        // Ends a service the test left running, so its players and threads do not reach the next
        // test.
        if (ServiceHost.service != null) ServiceHost.service.destroy();
        ServiceHost.service = null;
        idle(2); // lets the layers' fade-out end their decoding threads
    }

    /** As MainActivity.startImagesActivity starts it, with the main volume it holds. */
    private ImagesActivity open(int position, boolean random, int playerVolume) {
        // The same extras MainActivity passes: type, random, start position and the main volume to
        // restore.
        Intent intent = new Intent(app, ImagesActivity.class).putExtra("type", (byte) 0)
                .putExtra("random", random).putExtra("mPosition", position).putExtra("playerVolume", playerVolume);
        // setup() runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(ImagesActivity.class, intent).setup();
        settle();
        return activity = controller.get();
    }

    private ImagesActivity open(int position) {
        return open(position, false, 100);
    }

    /** Lets bind callbacks, layouts and frames run. */
    private static void settle() {
        // Runs main-looper tasks due within the next 50 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Second by second, so each tick's broadcast is handled before the next tick. */
    private static void idle(int seconds) {
        // For example, idle(2) advances two separate 1 s steps and then 50 ms, 2.05 s in all.
        for (int s = 0; s < seconds; s++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    private int vis(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int pos() {
        return service().getmPosition();
    }

    private MusicService service() {
        return ServiceHost.service.get();
    }

    private GroupedAudioPlayers players() {
        // Reads the private "players" field by reflection: renaming it breaks these tests at run
        // time.
        return getField(service(), "players");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private ImageSwitcher switcher() {
        // Assumes the image switcher is the first child of the images container.
        return (ImageSwitcher) ((ViewGroup) activity.findViewById(R.id.images)).getChildAt(0);
    }

    private int shownPhoto() {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) switcher().getCurrentView()).getDrawable();
        // The resource id the shown bitmap was decoded from, compared with getPhotoId in the
        // tests.
        return shadowOf(d.getBitmap()).getCreatedFromResId();
    }

    /**
     * A gesture from (x0,y0) to (x1,y1) over 80 ms. Equal points make a tap, and a wide horizontal
     * span makes a swipe.
     */
    private void touch(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        switcher().dispatchTouchEvent(MotionEvent.obtain(t, t, 0, x0, y0, 0)); // down
        switcher().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, 2, (x0 + x1) / 2, (y0 + y1) / 2, 0)); // move
        switcher().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, 1, x1, y1, 0)); // up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // a single tap is confirmed
    }

    private void tapBelowRows() {
        android.graphics.Rect rows = new android.graphics.Rect();
        // Screen bounds of the extra-sound rows. The tap lands 5 px under them, on the image
        // instead of a row.
        activity.findViewById(R.id.addSounds).getGlobalVisibleRect(rows);
        touch(100, rows.bottom + 5, 100, rows.bottom + 5);
    }

    /**
     * Mimics a user drag. setProgress fires the listener with fromUser false, which VolumeControl
     * ignores. The explicit call with true is the step VolumeControl acts on. Stop-tracking is
     * what makes VolumeControl store the volume.
     */
    private static void drag(SeekBar bar, int value) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
    }

    private void volumeKey() {
        // Called directly on the activity, bypassing the window's key dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void p1_opensOnTheChosenSound() {
        // Checks the service was started, plays position 0 and shows its photo and the lyrics
        // button. After 2 s, it checks the donut's range and progress and that the animation runs.
        open(0);
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(0, pos());
        assertTrue(players().get(0).audioPlayer.isPlaying());
        assertEquals(activity.getPhotoId(0), shownPhoto());
        assertEquals(VISIBLE, vis(R.id.lyrics));
        idle(2);
        DonutProgress donut = activity.findViewById(R.id.donut_progress);
        assertEquals(4, (int) getField(donut, "max"));
        assertTrue((int) getField(donut, "progress") > 0);
        assertTrue(((android.animation.AnimatorSet) getField(activity, "animatorSet")).isRunning());
    }

    @Test
    public void p2_nextAndPreviousByButtonsCircleAndSwipe() {
        open(1);
        // Next and previous both skip slot 2, so 1 goes to 3 and back to 1.
        click(R.id.buttonNext); // slot 2 is "--"
        assertEquals(3, pos());
        assertEquals(activity.getPhotoId(3), shownPhoto());
        click(R.id.buttonPrevious);
        assertEquals(1, pos());
        // Tapping the progress circle also advances, from 1 to 3.
        click(R.id.donut_progress);
        assertEquals(3, pos());
        // A right-to-left swipe goes to the next position (3 to 4), and a left-to-right swipe goes
        // back (4 to 3).
        touch(300, 200, 20, 210); // right to left
        assertEquals(4, pos());
        touch(20, 200, 300, 190);
        assertEquals(3, pos());
    }

    @Test
    public void rotationKeepsThePlayerWorking() {
        open(0);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        settle();
        // The same instance after the configuration change means the activity handled the rotation
        // itself instead of being recreated.
        assertSame(activity, controller.get());
        assertEquals(activity.getPhotoId(0), shownPhoto());
        click(R.id.buttonNext);
        assertEquals(1, pos());
        assertEquals(activity.getPhotoId(1), shownPhoto());
    }

    @Test
    public void p3_pauseAndPlay() {
        open(0);
        MusicService first = service();
        click(R.id.playpause);
        assertTrue(activity.findViewById(R.id.playpause).isSelected());
        // Pausing stops the service entirely instead of pausing it in place.
        assertNull(ServiceHost.service);
        click(R.id.playpause);
        assertFalse(activity.findViewById(R.id.playpause).isSelected());
        // Playing again starts a new service instance, which plays position 0 once more.
        assertNotSame(first, service());
        assertTrue(players().get(0).audioPlayer.isPlaying());
    }

    @Test
    public void p4_like() {
        open(3);
        click(R.id.like);
        assertTrue(activity.findViewById(R.id.like).isSelected());
        // Each like click toggles the position in the stored like list and vibrates.
        assertTrue(LikeList.loadLikeListFromSharedPreferences(app).contains(3));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
        click(R.id.like);
        assertFalse(LikeList.loadLikeListFromSharedPreferences(app).contains(3));
    }

    @Test
    public void p5_lyrics() {
        open(0);
        click(R.id.lyrics);
        assertEquals(VISIBLE, vis(R.id.lyrics_view));
        assertEquals(app.getResources().getStringArray(R.array.sound_lyrics)[0],
                ((TextView) activity.findViewById(R.id.lyrics_text)).getText().toString());
        click(R.id.lyrics);
        assertEquals(GONE, vis(R.id.lyrics_view));
    }

    @Test
    public void p6_sleepTimer() {
        open(0);
        click(R.id.settimer);
        MyTimePickerDialog dialog = (MyTimePickerDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), pickers);
        // The second picker is set to 1, a one-minute timer, as the later stored 0:01 confirms.
        pickers.get(1).setValue(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        // 60 s minus the 2 s idled gives 58.
        assertEquals(58, service().getTimer());
        assertEquals(VISIBLE, vis(R.id.timerBar));
        assertTrue(((TextView) activity.findViewById(R.id.timerView)).getText().toString().startsWith("00:00:5"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(31071973).extras.getCharSequence("android.text").toString().contains("00:00:58s"));
        // After 30 more seconds, the main player's volume has dropped below 60.
        idle(30);
        assertTrue(players().get(0).volume < 60);
        click(R.id.settimer); // off again
        // Turning the timer off clears it and restores the main volume to 100.
        assertEquals(0, service().getTimer());
        assertEquals(100f, players().get(0).volume, 0.01f);
        assertFalse(((ToggleButton) activity.findViewById(R.id.settimer)).isChecked());
        click(R.id.settimer); // the picker opens at the stored 0:01
        ((MyTimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 62 s covers the 60 s timer plus a margin. At the end, the service has stopped and the
        // activity is finishing.
        idle(62);
        assertNull(ServiceHost.service);
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first in child order, so pickers come out in layout order.
     */
    private static void collect(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) out.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void p7_repeat() {
        open(3);
        ToggleButton repeat = activity.findViewById(R.id.slideshow);
        // Repeat is on when no preference is stored.
        assertTrue(repeat.isChecked());
        idle(4); // wind lasts 4 s
        // After position 3's sound ends, playback moves on to 4.
        assertEquals(4, pos());
        assertEquals(activity.getPhotoId(4), shownPhoto());
        click(R.id.slideshow);
        assertFalse(repeat.isChecked());
        assertFalse(prefs().getBoolean("startSlideshow", true));
        // With repeat off and stored as false, the position stays at 4 past the next track's end.
        idle(5);
        assertEquals(4, pos());
    }

    @Test
    public void p8_extraSoundRows() {
        open(0);
        View row = activity.findViewById(R.id.add_sound_1);
        // Only four extra-sound rows are used, so the fifth is hidden.
        assertEquals(GONE, vis(R.id.add_sound_5)); // 4 extra sounds
        row.findViewById(R.id.add_sound_button).performClick();
        // Row 1's play button stores its flag under pg_0_1_play and starts player 1.
        assertTrue(prefs().getBoolean("pg_0_1_play", false));
        assertTrue(players().get(1).audioPlayer.isPlaying());
        drag((SeekBar) row.findViewById(R.id.add_sound_seekbar), 30);
        assertEquals(30, prefs().getInt("pg_0_1_vol", 0));
        // The main volume is 100 here, so the row's scaled volume equals the 30 dragged.
        assertEquals(30f, players().get(1).volume, 0.01f);
        row.findViewById(R.id.add_sound_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.add_sounds_list);
        // by name, without the main sound (rain): Crickets, Waves, Wind
        assertEquals(3, grid.getAdapter().getCount());
        // The first grid slot is mapped through the name order to sound position 3, which is
        // stored and loaded into player 1.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(3, prefs().getInt("pg_0_1_snd", -1));
        assertEquals(3, players().get(1).soundPos);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void p9_mainVolume() {
        // Row 1 is enabled before opening, so player 1 plays at its stored row volume.
        prefs().edit().putBoolean("pg_0_1_play", true).commit();
        open(0);
        SeekBar bar = activity.findViewById(R.id.volume_bar);
        volumeKey();
        assertEquals(VISIBLE, bar.getVisibility());
        drag(bar, 40);
        assertEquals(40f, players().get(0).volume, 0.01f);
        // The row's stored 50, scaled by the main 40 of 100, gives 50 × 40 / 100 = 20.
        assertEquals(20f, players().get(1).volume, 0.01f);
        assertEquals(40, prefs().getInt("mainVolume", 0));
        // A tap on the image hides the volume bar but leaves the other controls shown.
        tapBelowRows();
        assertEquals(GONE, bar.getVisibility());
        assertEquals(VISIBLE, vis(R.id.back));
    }

    @Test
    public void p10_tapHidesAndShowsTheControls() {
        open(0);
        // The first tap hides the controls, and a tap near the top (y 10) brings them back.
        tapBelowRows();
        assertEquals(GONE, vis(R.id.back));
        assertEquals(GONE, vis(R.id.addSounds));
        touch(100, 10, 100, 10);
        assertEquals(VISIBLE, vis(R.id.back));
    }

    @Test
    public void p11_backReturnsTheMainVolume() {
        open(0, false, 70);
        click(R.id.back);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The main volume from the intent, 70, goes back in the result.
        assertEquals(70, shadowOf(activity).getResultIntent().getIntExtra("playerVolume", -1));
    }

    @Test
    public void p12_ratingDialogWhenDue() {
        // Two stored runs plus a reset shownThisRun flag make the rating prompt due during this
        // test.
        Utilities.storeAppVersionCodeAndRunCounter(app);
        Utilities.storeAppVersionCodeAndRunCounter(app);
        ReflectionHelpers.setStaticField(MyRatingDialog.class, "shownThisRun", false);
        // A resolvable store intent, so the rating dialog's positive button has an activity to
        // open.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.playAppStore) + app.getPackageName()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = storeApp.activityInfo.name = "store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        open(0);
        click(R.id.like);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting stores the rated flag and opens the store page.
        assertTrue(Utilities.getAppReviewData(app).rated);
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
        click(R.id.playpause); // rated now: no second prompt
        // Once rated, a later action shows no new dialog, so the latest dialog is still the old
        // one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void p13_leaveAndComeBack() {
        open(0);
        MusicService playing = service();
        Intent tick = new Intent(MusicService.BROADCAST_ACTION);
        // Stopping the activity keeps the service and its playback but unregisters the tick
        // receiver.
        controller.pause().stop();
        assertSame(playing, service());
        assertTrue(players().get(0).audioPlayer.isPlaying());
        assertEquals(0, shadowOf(app).getReceiversForIntent(tick).size());
        controller.restart().resume();
        settle();
        // Restarting registers exactly one receiver again and rebinds to the same service.
        assertEquals(1, shadowOf(app).getReceiversForIntent(tick).size());
        assertTrue((boolean) getField(activity, "serviceBound"));
        assertSame(playing, service());
    }

    @Test
    public void shuffleFollowsTheOrderOfTheEnabledSounds() {
        // Position -1 with random on: the order covers the 4 enabled sounds and leaves out slot 2.
        open(-1, true, 100);
        List<Integer> order = getField(activity, "shuffleOrder");
        assertEquals(4, order.size());
        assertFalse(order.contains(2));
        assertEquals((int) order.get(0), pos());
        for (int k = 1; k <= 4; k++) {
            click(R.id.buttonNext);
            // Next follows the order and wraps, so k = 4 goes back to order.get(0).
            assertEquals((int) order.get(k % 4), pos());
        }
    }

    @Test
    public void storedMainVolumeScalesTheRowsOfTheNextSound() {
        open(0);
        volumeKey();
        drag((SeekBar) activity.findViewById(R.id.volume_bar), 60);
        click(R.id.buttonNext); // sound 1's rows: stored defaults, 50 each
        assertEquals(60f, players().get(0).volume, 0.01f);
        // The main volume of 60 carries over to sound 1, and its rows' default 50 scales to 30.
        assertEquals(30f, players().get(1).volume, 0.01f);
    }
}
