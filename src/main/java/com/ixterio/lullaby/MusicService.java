/*
 * Runs a foreground service that plays layered sound players for one selected entry and shows a
 * media-style notification whose buttons and media-session callbacks feed into the same methods
 * that bound activities call through MusicBinder. A handler tick runs once per second. It counts
 * down the sleep timer, fades the volume near the end, moves on when the slideshow flag is set,
 * and broadcasts the state on BROADCAST_ACTION. Most requests only set flags such as forceStop,
 * nextRequested or previousRequested, and the next tick acts on them. onCreate sets up the
 * notification and the tick, onStartCommand applies the premium flag, and start() loads the
 * players.
 */
package com.ixterio.lullaby;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.medio.locale.LocaleManager;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    public static final String BROADCAST_ACTION = "com.ixterio.lullaby.broadcast";
    /**
     * Created once in onCreate and refilled with fresh extras on every tick before it is sent.
     */
    private Intent broadcastIntent;

    private AudioManager audioManager;

    /**
     * Player 0 is the main, non-looping track, and every duration and position query reads index
     * 0.
     */
    private GroupedAudioPlayers players = null;

	/**
	 * Set by the move methods and cleared by the tick after it calls reinit, so the switch happens
	 * one tick later.
	 */
	private boolean previousRequested = false;
	private boolean nextRequested = false;

    /**
     * Stays -1 until switchToPosition runs, so the resource lookups that index soundFiles need a
     * start() or reinit() first.
     */
    private int soundPosition = -1;

    private ArrayList<String> soundFiles;
    /**
     * Request code shared by the content PendingIntent, so each rebuild replaces the previous one.
     */
    private int requestCodeBase = 1000;
    /**
     * One entry per sound: the move methods count entries equal to 1, and isSoundPlayable treats
     * any non-zero entry as enabled.
     */
    private ArrayList<Integer> soundEnabled = new ArrayList<>();
    /**
     * A non-empty list switches navigation to ImagesActivity.shuffleSound instead of stepping
     * through indices.
     */
    private ArrayList<Integer> shuffleList = new ArrayList<>();

	public int getmPosition()
	{
		return soundPosition;
	}
	public int getPhotoId(int id)
	{
		// getIdentifier returns 0 when no drawable has this name, and isSoundPlayable relies on
		// that.
		return getResources().getIdentifier(soundFiles.get(id), "drawable", getPackageName());
	}
    public int getSoundId(int id)
	{
		return getResources().getIdentifier(soundFiles.get(id), "raw", getPackageName());
	}

    public class MusicBinder extends Binder
	{
        MusicService getService()
		{
            return MusicService.this;
        }
    }

    public int getTimer() {return timerSeconds;}

	public int getSlideshowTimer()
	{
		return slideshowTimer;
	}

	public int getTrackDuration()
	{
		// Unlike getTrackPosition, this does not check for an empty player group.
		return players.getTrackDuration(0);
	}
    public int getTrackPosition()
    {
        if(players != null && players.size() > 0)
        {
            // The elapsed seconds are the duration minus the seconds left, for example 180 - 45 =
            // 135.
            return (players.getTrackDuration(0) - players.getSecondsToEnd(0));
        }
        return -1;
    }
	public void setTrackPosition(int pos)
	{
		if(players != null && players.size() > 0) players.setTrackPosition(0, pos);
    }

    private final IBinder binder = new MusicBinder();

	/**
	 * For example, t = 3725 gives 62 minutes and formats as "01:02:05s".
	 */
	public static String timerToString(int t)
	{
		int minutes = t / 60;
		return String.format("%02d:%02d:%02ds", minutes/60, minutes%60, t%60);
	}

	public static String slideshowTimerToString(int t)
	{
		// Hours are dropped: t = 125 gives "02:05s", and t = 3725 also gives "02:05s".
		return String.format("%02d:%02ds", (t/60)%60, t%60);
	}

	public static void storeTimeToMusicEnd(Context context, int t, int duration)
	{
		// The tick calls this with the seconds left and the track duration, and onDestroy calls it
		// with zeros.
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("timeToMusicEnd", t);
		editor.putInt("musicDuration", duration);
		editor.apply();
	}

	public int getSecondsToEnd()
	{
		return players.getSecondsToEnd(0);
	}
	private int timerSeconds = ImagesActivity.TIMER_STATE_OFF;
	private int timerState = ImagesActivity.TIMER_STATE_OFF;
	/**
	 * Holds the previous tick's timerSeconds so updatePlaybackState can post one last notification
	 * after the timer turns off.
	 */
	private int lastTimerState = ImagesActivity.TIMER_STATE_OFF;

	/**
	 * Overwritten on every tick with the seconds left on track 0, whatever the slideshow flag.
	 */
	private int slideshowTimer = ImagesActivity.TIMER_STATE_OFF;
	private boolean slideshowStarted = false;
	private final Handler handler = new Handler();
    private MediaSessionCompat mediaSession = null;
    private MediaMetadataCompat.Builder metadataBuilder = null;

 	private NotificationCompat.Builder notificationBuilder;
	private NotificationManagerCompat notificationManager;
	private Intent activityIntent;
	private PendingIntent contentPendingIntent;
	private String language = "";

    /**
     * Volume change per second during a fade, usually negative, where 0 means no fade is running.
     */
    private float fadeVolume = 0.0f;
    /**
     * The timerSeconds value at which fadeVolume was last computed; the fade offset is fadeVolume
     * * (fadeStartTimer - timerSeconds).
     */
    private int fadeStartTimer = 0;

    /**
     * Reset to 0 after every tick, so the tickCount == 1 blocks run every second.
     */
    private int tickCount = 0;
	/**
	 * Checked first in the tick so a post that is still queued after onDestroy does nothing.
	 */
	private boolean destroyed = false;

    /**
     * Passed to players.release in onDestroy; setFadingOnClose turns it off.
     */
    private boolean fadingOnClose = true;
    /**
     * Makes start() and reinit() skip starting playback while focus is lost temporarily.
     */
    private boolean pausedByFocus = false;

    /**
     * Once set, the next tick broadcasts it and then stops the foreground state and the service.
     */
    private boolean forceStop = false;
    /**
     * Selects the extra previous/stop/next notification actions and the media-session actions, and
     * allows seeking from the session.
     */
    private boolean premiumPurchased = false;

	@Override
	protected void attachBaseContext(Context base)
	{
		// The stored language is applied to the base context so getString in notifications uses
		// it.
		language = LocaleManager.getLanguage(base);
		super.attachBaseContext(LocaleManager.updateConfig(base, language));
	}

   @Override
    public void onCreate() 
    {
		super.onCreate();

        if(ImagesActivity.debug) Toast.makeText(getApplicationContext(), "service onCreate()", Toast.LENGTH_LONG).show();

		players = new GroupedAudioPlayers(getApplicationContext());

        broadcastIntent = new Intent(BROADCAST_ACTION);

		// Removing callbacks first keeps a single chain of ticks running.
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 1000); // 1 second

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once at creation, and later changes arrive in onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The position of a name in this list is the index shared by soundEnabled, getPhotoId and
        // getSoundId.
        soundFiles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));

		notificationManager = NotificationManagerCompat.from(this);
		setUpNotification();
    }

	private void setUpNotification()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			String NOTIFICATION_CHANNEL_ID = "LullabySoundChannel";
			String channelName = "MusicService";
			// From API 26 a channel with this id must exist before the builder below can post to
			// it; here it has no sound, lights or vibration and may bypass Do Not Disturb.
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription("");
			notificationChannel.setSound(null,null);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			{
				notificationChannel.setAllowBubbles(false);
			}
			notificationChannel.setBypassDnd(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		activityIntent = new Intent(this, ImagesActivity.class);
        activityIntent.putExtra("fromNotifi", true);
		// Replaced by switchToPosition whenever the selected sound changes.
		activityIntent.putExtra("mPosition", 0);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			activityIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "LullabySoundChannel");
			activityIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		}
		
		// Cancelling any existing PendingIntent with this request code makes the next call create
		// a fresh one carrying the current extras.
		PendingIntent.getActivity(this, requestCodeBase, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE).cancel();
		
		contentPendingIntent = PendingIntent.getActivity(this, requestCodeBase, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, "LullabySoundChannel");
        notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNotificationText())
                .setTicker("Loading...")
                .setOngoing(true)
                .setContentIntent(contentPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        notificationBuilder.setSmallIcon(R.drawable.icon_notification);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
        {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_adaptive));
        }
        else{
            // Only from API 26 does the notification get a media session and MediaStyle; below
            // that, mediaSession stays null and the methods that use it skip their session steps.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_notification));

            mediaSession = new MediaSessionCompat(this, MusicService.class.getSimpleName());
            mediaSession.setMediaButtonReceiver(null);
            mediaSession.setCallback(new MediaSessionCompat.Callback()
            {
				@Override
				public void onCustomAction(String action, Bundle extras)
				{
					super.onCustomAction(action, extras);
					// These action names match the broadcast actions in updateNotificationActions,
					// so session custom actions and notification buttons behave the same.
					if(action.equals("action4"))
					{
						// Toggles between TIMER_STATE_60m and TIMER_STATE_OFF.
						setTimer((timerState != ImagesActivity.TIMER_STATE_60m ? ImagesActivity.TIMER_STATE_60m : ImagesActivity.TIMER_STATE_OFF));
					}
					else if(action.equals("action5"))
					{
						setSlideshowTimer(!slideshowStarted);
					}	
				}
				
                @Override
                public void onPlay()
                {
                    super.onPlay();
                }

				@Override
				public void onPause()
				{
					super.onPause();
					// Pausing does not pause the players; it sets forceStop, so the next tick
					// stops the service.
					forceStop = true;        
				}
				
				@Override
				public void onSeekTo(long pos)
				{
					super.onSeekTo(pos);
					// The session reports milliseconds, and players take seconds.
					if(premiumPurchased) setTrackPosition((int)pos/1000);
				}

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();

                    moveToNextSound();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();

                    moveToPreviousSound();
                }

                @Override
                public void onStop()
                {
                    super.onStop();
                    forceStop = true;
                }
            });

            MediaStyle mediaStyle = new MediaStyle();
            mediaStyle.setMediaSession(mediaSession.getSessionToken())
                    .setShowCancelButton(false);

            notificationBuilder.setStyle(mediaStyle)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        // The same notification id is used by every later notify, so each update replaces this
        // notification.
        startForeground(31071973, notificationBuilder.build());
	}

	void rebuildNotification()
	{
		// Actions must be cleared first, because the compact-view indices in
		// updateNotificationActions count from the first action added.
		notificationBuilder.clearActions();
		updateNotificationActions();
	}
	
	String getNotificationText()
	{
		return (timerSeconds != ImagesActivity.TIMER_STATE_OFF ? (getString(R.string.notifyTimeToClose) + " " + timerToString(timerSeconds)) : getString(R.string.clickToOpen));
	}
	
	private void updateNotificationActions()
	{
		Intent intent = new Intent();
		IntentFilter intentActionFilter = new IntentFilter();

		intent.setAction("action4");
        intent.setPackage(getPackageName());
		// Distinct request codes keep each action's PendingIntent separate even though one Intent
		// object is reused.
		PendingIntent action4 = PendingIntent.getBroadcast(this, 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		intent.setAction("action5");
        intent.setPackage(getPackageName());
		PendingIntent action5 = PendingIntent.getBroadcast(this, 10002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Timer is action index 0 and Repeat is index 1; the premium actions then take indices 2
		// to 4.
		notificationBuilder.addAction((timerState != ImagesActivity.TIMER_STATE_60m ? R.drawable.button_timer_60_start_notification : R.drawable.button_timer_60_stop_notification), "Timer", action4)
				.addAction((slideshowStarted ? R.drawable.button_loop_off_notification : R.drawable.button_loop_on_notification), "Repeat", action5);

		intentActionFilter.addAction("action4");
		intentActionFilter.addAction("action5");

		if (premiumPurchased)
		{
			intent.setAction("action1");
            intent.setPackage(getPackageName());
			PendingIntent action1 = PendingIntent.getBroadcast(this, 10003, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			intent.setAction("action2");
			PendingIntent action2 = PendingIntent.getBroadcast(this, 10004, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			intent.setAction("action3");
			PendingIntent action3 = PendingIntent.getBroadcast(this, 10005, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			notificationBuilder.addAction(R.drawable.notifi_prev, "Previous", action1)
					.addAction(R.drawable.notifi_pause, "Stop", action2)
					.addAction(R.drawable.notifi_next, "Next", action3)
					.setStyle(new MediaStyle()
							.setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null)
							.setShowCancelButton(false)
							.setShowActionsInCompactView(2, 3, 4)
					);
			intentActionFilter.addAction("action1");
			intentActionFilter.addAction("action2");
			intentActionFilter.addAction("action3");
		}
		else
		{
			// Without premium only Timer and Repeat exist, so they fill the compact view.
			notificationBuilder.setStyle(new MediaStyle()
					.setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null)
					.setShowCancelButton(false)
					.setShowActionsInCompactView(0, 1));
		}

		// The receiver is created only once; each call registers it again with the filter built
		// above, so actions added since (premium) reach it too.
		if(actionReceiver != null)
		{
			// Unregistering before registering again keeps the receiver registered only once.
			unregisterReceiver(actionReceiver);
		}
		else
		{
            actionReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
                    if(action.equals("action1"))
                    {
                        moveToPreviousSound();
                    }
                    else if(action.equals("action2"))
                    {
                        forceStop = true;
                    }
                    else if(action.equals("action3"))
                    {
                        moveToNextSound();
                    }
					else if(action.equals("action4"))
					{
						setTimer((timerState != ImagesActivity.TIMER_STATE_60m ? ImagesActivity.TIMER_STATE_60m : ImagesActivity.TIMER_STATE_OFF));
					}
					else if(action.equals("action5"))
					{
						setSlideshowTimer(!slideshowStarted);
					}
				}
			};
		}
		// Registered as not exported, and the action intents name this package, so these
		// broadcasts come from this app's own PendingIntents.
		ContextCompat.registerReceiver(this, actionReceiver, intentActionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		notificationManager.notify(31071973, notificationBuilder.build());
	}
    private BroadcastReceiver actionReceiver = null;

	private Bitmap toSquareBitmap(Bitmap srcBmp)
	{
		Bitmap bmp;

		// 正方形を作成
		int dim = Math.min(srcBmp.getWidth(), srcBmp.getHeight());
        // The canvas is the size of the source, not square; squaring happens in the scale step.
        Bitmap dstBmp = Bitmap.createBitmap(
				srcBmp.getWidth(),
				srcBmp.getHeight(),
				srcBmp.getConfig()
		);

		// クリア
		Canvas canvas = new Canvas(dstBmp);
		canvas.drawColor(ResourcesCompat.getColor(getResources(), R.color.background_of_notification, null));

		// Drawing onto a background-filled canvas fills transparent areas of the image with the
		// notification background color.
		canvas.drawBitmap(srcBmp, 0, 0, null);

        // The source is recycled here, so callers must not use their bitmap after this call.
        srcBmp.recycle();

        // Scaling to dim x dim squeezes the image instead of cropping it: a 200x100 image becomes
        // 100x100, halved horizontally.
        bmp = Bitmap.createScaledBitmap(dstBmp, dim, dim, false);
		// createScaledBitmap can return its input when the size does not change, and that bitmap
		// is the result, so it must not be recycled.
		if (dstBmp != bmp) {
			dstBmp.recycle();
		}

		return bmp;
	}

	private void updateMetadata()
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || mediaSession == null) return;

        if(metadataBuilder == null)
        {
            metadataBuilder = new MediaMetadataCompat.Builder();
        }
		// Session metadata expects milliseconds, while players report seconds.
		metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getTrackDuration()*1000);

		// Needs a valid soundPosition; the only caller, switchToPosition, sets it first.
		Bitmap image = BitmapFactory.decodeResource(this.getResources(), getPhotoId(soundPosition));
		if (image != null)
		{
			metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, toSquareBitmap(image));
		}
		else
		{
			metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_notification));
		}
		
		// The position is reported as 0 here; switchToPosition sends the real position right
		// after.
		updatePlaybackState(0);
		notificationManager.notify(31071973, notificationBuilder.build());
	}
	
	private void updatePlaybackState(long position)
	{
		notificationBuilder.setContentText(getNotificationText());

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || mediaSession == null)
		{
			notificationManager.notify(31071973, notificationBuilder.build());
			return;
		}

		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // Without premium, seeking is the only standard action offered.
        stateBuilder.setActions(premiumPurchased ? PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : PlaybackStateCompat.ACTION_SEEK_TO);

		stateBuilder.addCustomAction("action4", "Timer", (timerState != ImagesActivity.TIMER_STATE_60m ? R.drawable.button_timer_60_start_notification : R.drawable.button_timer_60_stop_notification));
		stateBuilder.addCustomAction("action5", "Repeat", (slideshowStarted ? R.drawable.button_loop_off_notification : R.drawable.button_loop_on_notification));
		
		// The session shows paused once forceStop is set, even before the service stops.
		stateBuilder.setState((mediaSession.isActive() && !forceStop ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED), position, 1, SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(stateBuilder.build());

		if(metadataBuilder != null)
		{
			// The timer text goes into the artist field so the media notification shows the
			// countdown.
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getNotificationText());
			mediaSession.setMetadata(metadataBuilder.build());
			// The notification is posted each second only while a timer runs, plus one final time
			// after it turns off to show the click-to-open text.
			if (timerSeconds != ImagesActivity.TIMER_STATE_OFF || lastTimerState != ImagesActivity.TIMER_STATE_OFF) notificationManager.notify(31071973, notificationBuilder.build());
			lastTimerState = timerSeconds;
		}
	}

    public boolean isSlideshowTimerStarted()
	{
		return slideshowStarted;
	}

    private final Runnable sendUpdatesToUI = new Runnable()
    {
        public void run()
        {
            if(destroyed) return;

			tickCount++;
			// The seconds left on track 0 drive the slideshow check below and the "timeToTrackEnd"
			// extra.
			slideshowTimer = getSecondsToEnd();
			if(tickCount == 1)
			{
				storeTimeToMusicEnd(getApplicationContext(), slideshowTimer, getTrackDuration());

				// At exactly 60 seconds left the fade step is fixed for the final minute and the
				// volume offset is reset before the first step.
				if(timerSeconds == 60)
				{
					// For example, with a maximum player volume of 60 and 60 seconds left, the
					// step is -1 per second.
					fadeVolume = computeFadeVolume();
					fadeStartTimer = 60;
					players.updateVolume(0);
				}
				if(timerSeconds <= 60 && timerSeconds > 0)
				{
					// Each tick in the final minute, or during a short timer started below 60,
					// hands the per-second step to the players.
					players.updateVolume(fadeVolume);
				}
				// A timer reaching its last second with a fade running stops playback, and this
				// same tick then ends the service.
				if (timerSeconds <= 1 && fadeVolume != 0.0f)
				{
					players.stop();
					forceStop = true;
				}

				if(timerSeconds > 0) timerSeconds--;

				// With the slideshow on, the next sound is chosen when the current track has a
				// second or less left. If no other sound can be picked, nextRequested is cleared
				// so nothing is switched.
				if(slideshowStarted && slideshowTimer <= 1 && soundEnabled != null)
				{
					if(!moveToNextSound()) nextRequested = false;
				}

			}

            // The broadcast goes out before the pending switch below, so receivers see the request
            // flags and the old position in the same tick.
            broadcastIntent.putExtra("mPos", soundPosition);
            broadcastIntent.putExtra("timerTxt", timerToString(timerSeconds));

            broadcastIntent.putExtra("trackDuration", getTrackDuration());
			broadcastIntent.putExtra("timeToTrackEnd", slideshowTimer);

			broadcastIntent.putExtra("previous", previousRequested);
			broadcastIntent.putExtra("next", nextRequested);
			broadcastIntent.putExtra("forceStop", forceStop);
			broadcastIntent.putExtra("slideshow", slideshowStarted);
			broadcastIntent.putExtra("timer", timerSeconds);

            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);

			if(tickCount == 1)
			{
				if(!forceStop)
				{
					if(previousRequested || nextRequested)
					{
						// Moves and timeouts only change soundPosition and a flag; the players are
						// actually switched here.
						reinit(soundPosition);
						slideshowTimer = getSecondsToEnd();
						nextRequested = false;
						previousRequested = false;
					}

					updatePlaybackState(getTrackPosition()*1000);
				}
				else
				{
					// Stopping happens only after the broadcast above has carried forceStop = true
					// to the UI.
					stopForeground(true);
					stopSelf();
				}
			}
			
			// Any value modulo 1 is 0, so the count goes back to 0 every tick.
			tickCount %= 1;
            handler.postDelayed(this, 1000); // 1 second
        }
    };

	public void setMaxVolume()
	{
		players.setVolume(100);
	}

    private boolean isSoundPlayable(int pos)
    {
        // A sound counts only if both resources with its name exist and its enabled flag is
        // non-zero.
        return (getPhotoId(pos) != 0 && getSoundId(pos) != 0 && soundEnabled.get(pos) != 0);
    }

    public boolean moveToNextSound()
    {
        if (soundEnabled == null) return false;

        byte enabled = 0;
        for(int i = 0; i < soundEnabled.size(); i++)
        {
            if(soundEnabled.get(i) == 1) enabled++;
        }
        // Moving needs at least two enabled sounds; with one or none it returns false and leaves
        // the position alone.
        if(enabled <= 1) return false;

        int startPos = soundPosition;
        int nextPos;
        if(shuffleList.size() > 0)
        {
            nextPos = ImagesActivity.shuffleSound(shuffleList,true,startPos);
        }
        else
        {
            // Wraps around the end: with 5 sounds, position 4 moves to 0.
            nextPos = (startPos + 1) % soundEnabled.size();
        }

        // Skips sounds with missing resources or a disabled flag, wrapping around the list.
        while(!isSoundPlayable(nextPos))
        {
            nextPos = (nextPos + 1) % soundEnabled.size();
        }

        soundPosition = nextPos;
        // Only the target is recorded; the tick calls reinit for the switch.
        nextRequested = true;
        return true;
    }

    public boolean moveToPreviousSound()
    {
        if(soundEnabled == null) return false;

        byte enabled = 0;
        for(int i = 0; i < soundEnabled.size(); i++)
        {
            if(soundEnabled.get(i) == 1) enabled++;
        }
        if(enabled <= 1) return false;

        int startPos = soundPosition;
        if(shuffleList.size() > 0)
        {
            startPos = ImagesActivity.shuffleSound(shuffleList,false,startPos);
        }
        else
        {
            // Wraps around the start: with 5 sounds, position 0 moves to 4.
            if(startPos == 0)
                startPos = soundEnabled.size() - 1;
            else
                startPos = (startPos - 1) % soundEnabled.size();
        }

        int nextPos = startPos;
        while(!isSoundPlayable(nextPos))
        {
            if(nextPos == 0)
                nextPos = soundEnabled.size() - 1;
            else
                nextPos = (nextPos - 1) % soundEnabled.size();
        }

        soundPosition = nextPos;
        // Like nextRequested, the switch happens on the next tick.
        previousRequested = true;
        return true;
    }
    public void resetSlideshowTimer()
    {
        // Without the slideshow, slideshowTimer is left alone here, but the tick overwrites it
        // anyway.
        if(slideshowStarted) slideshowTimer =  getSecondsToEnd();
    }

    public void setSlideshowTimer(boolean on)
	{
			slideshowStarted = on;

			//save information about start timer state
			SharedPreferences prefs = getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Saved so onStartCommand can restore it, defaulting to on when nothing is stored.
			editor.putBoolean("startSlideshow", slideshowStarted);
			editor.apply();

			// Rebuilding the notification afterwards updates the Repeat button icon.
			slideshowTimer = (slideshowStarted ? getSecondsToEnd() : ImagesActivity.TIMER_STATE_OFF);
			rebuildNotification();
	}
	
    private float computeFadeVolume()
	{
		// The step is the maximum volume spread over the seconds left, made negative: a maximum of
		// 60 with 30 seconds left gives -2 per second.
		float vol = (float)players.getMaxPlayerVolume() / -timerSeconds;
		// A zero step is replaced by a tiny negative value so fadeVolume stays non-zero and still
		// marks a fade as running.
		return (vol != 0.0f ? vol : -0.0001f);
	}
	
    public void setTimer(int seconds)
    {
        timerSeconds = seconds;
        timerState = seconds;
        // Turning the timer off, or setting 60 seconds or more, cancels any fade; a long timer
        // starts its fade when the tick reaches 60.
        if(timerSeconds == ImagesActivity.TIMER_STATE_OFF || timerSeconds >= 60)
        {
            // A fade in progress ends and the stored volumes come back.
            if(fadeVolume != 0.0f && players != null) restoreDefaultVolumes();
            fadeVolume = 0;
        }
        else if(timerSeconds < 60)
        {
			// Below 60 seconds the fade starts at once, spread over the remaining seconds.
			if(players != null)
			{
				fadeVolume = computeFadeVolume();
				fadeStartTimer = timerSeconds;
			}
        }

        rebuildNotification();
    }

    public void setVolume(int id, int volume)
    {
        float fv = fadeVolume;
        // Applies the fade so far: with a step of -2, a start of 30 and 20 seconds left, the
        // offset is -20.
        fv *= (fadeStartTimer-timerSeconds);
        players.setVolume(id, volume + fv);
		// The step is computed again from the current time left, so the rest of the fade starts
		// from the new volume.
		if(timerSeconds < 60 && fadeVolume != 0.0f)
        {
            fadeVolume = computeFadeVolume();
            fadeStartTimer = timerSeconds;
        }
	}

	public void restoreDefaultVolumes()
	{
		// Volumes come from the stored group settings for the current sound, one per player index.
		PlayersGroupSettings pgs = new PlayersGroupSettings(this);
		pgs.loadPlayersSettings(soundPosition);
		for (int i = 0; i < pgs.size(); i++)
		{
			players.setVolume(i, pgs.getScaledPlayerVolume(i));
		}
	}

	public void setFadingOnClose()
	{
		// The next onDestroy then releases the players with false instead of true.
		fadingOnClose = false;
	}

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Function that decides what to do based on the audio focus settings.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume music.
                pausedByFocus = false;
                // Regaining focus reactivates the session and restarts the players.
                if(mediaSession != null) mediaSession.setActive(true);
                players.start();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pause music.
                pausedByFocus = true;
                // Temporary loss pauses and sets pausedByFocus, so start() and reinit() do not
                // restart playback until focus returns.
                if(mediaSession != null) mediaSession.setActive(false);
                players.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss stops the service only on API 31; on other versions it is
                // ignored here.
                if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S)
                {
                    forceStop = true;
                    stopForeground(true);
                    stopSelf();
                }
                break;
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SharedPreferences prefs = getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The slideshow flag is restored on each start command, before the premium flag and the
		// actions are refreshed.
		slideshowStarted = prefs.getBoolean("startSlideshow", true);
		
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
            // The premium flag only changes when the intent has extras; otherwise the previous
            // value stays.
            premiumPurchased = extras.getBoolean("isPremiumPurchased", false);
		}
		
		rebuildNotification();
		// After the process is killed the system does not restart this service on its own.
		return START_NOT_STICKY;
	}

    @Override
    public IBinder onBind(Intent intent)
	{
        if(ImagesActivity.debug) Toast.makeText(getApplicationContext(), "service onBind()", Toast.LENGTH_LONG).show();

        return binder;
    }

    public void start(int position, ArrayList<Integer> soundEnabledList, ArrayList<Integer> shuffleEnabledList, int trackPosition)
    {
        // The lists are copied into the service's own lists, which the move methods then read.
        soundEnabled.clear();
        soundEnabled.addAll(soundEnabledList);

        shuffleList.clear();
        shuffleList.addAll(shuffleEnabledList);

        // Only the first start builds the players; later calls either resume the existing group or
        // return at once.
        if (players.size() == 0)
        {
            switchToPosition(position);
            // When focus is lost, the players are built but not started, and the track position is
            // not set.
            if(pausedByFocus) return;
            if(mediaSession != null) mediaSession.setActive(true);
        }
		else if(!players.get(0).audioPlayer.isPlaying() && !pausedByFocus)
        {
            // This path resumes the existing group when it is stopped and focus is held; if it is
            // already playing, or paused for focus, the else return below leaves it alone.
            if(mediaSession != null) mediaSession.setActive(true);
        }
		else return;

        players.start();

        // The seek happens after start, and only on the paths that reach here.
        setTrackPosition(trackPosition);
    }

    public void reinit(int position)
    {
        // Unlike start(), this always loads the given position, even when the players are already
        // running.
        switchToPosition(position);
        if(pausedByFocus) return;
        if(mediaSession != null) mediaSession.setActive(true);
        players.start();
    }

    private void switchToPosition(final int position)
	{
		soundPosition = position;
		
		// The notification click then opens the activity at the current sound.
		activityIntent.removeExtra("mPosition");
		activityIntent.putExtra("mPosition", soundPosition);
		
		PendingIntent.getActivity(this, requestCodeBase, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE).cancel();
		
		contentPendingIntent = PendingIntent.getActivity(this, requestCodeBase, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.setContentIntent(contentPendingIntent);
		notificationManager.notify(31071973, notificationBuilder.build());
		
		PlayersGroupSettings pgs = new PlayersGroupSettings(this);
		pgs.loadPlayersSettings(soundPosition);
			
		boolean groupsDirty = false;

		for (int i=0; i<pgs.size(); i++)
		{
			// The group is marked changed when any existing player holds a different sound than
			// the stored settings; this is only checked when there are enough players to compare.
			if(players.size() >= pgs.size() && players.get(i).soundPos != pgs.get(i).soundPos)
			{
				groupsDirty = true;
				break;
			}
		}


		// The group is rebuilt when the player count, the sound of the first player, or any layer
		// differs; otherwise only the play flags are synced.
		if(players.size() != pgs.size() || (players.size() > 0 && players.get(0).soundPos != position) || groupsDirty) 
		{
			// The old players are released without fading before the new group is built.
			players.release(false);
			float fv = (fadeStartTimer-timerSeconds);
			fv *= fadeVolume;
			
			for(int i = 0; i < pgs.size(); i++)
			{
				// Includes the fade so far and is clamped at 0: a scaled volume of 50 with an
				// offset of -20 starts at 30.
				int v = (int)(pgs.getScaledPlayerVolume(i) + fv);
				if(v < 0) v = 0;

				// Only player 0 runs once, so its end drives the slideshow advance; the other
				// layers loop.
				boolean isLooped = (i != 0);
				players.add(LoopedPlayer.create(getApplicationContext(), pgs.get(i).soundId, isLooped), v, pgs.get(i).soundPos, pgs.get(i).play);
			}

		}
		else
		{
			for (int i=0; i<pgs.size(); i++)
			{
				if (players.get(i).play != pgs.get(i).play)
				{
					players.get(i).play = pgs.get(i).play;
					if (!players.get(i).play)
					{
						// A layer switched off in the settings is stopped right away rather than
						// at the next rebuild.
						players.stopUnwantedPlayers();
					}
				}
			}
		}

		// The metadata reads soundPosition and player 0's duration, so it must run after the
		// players are set up.
		updateMetadata();
		updatePlaybackState(getTrackPosition()*1000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Applies the chosen language again after configuration changes, which could otherwise
		// reset it.
		LocaleManager.updateConfig(this, newConfig);
	}

    @Override
    public boolean onUnbind(Intent intent)
	{
        if(ImagesActivity.debug) Toast.makeText(getApplicationContext(), "service onUnbind()", Toast.LENGTH_LONG).show();

        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onDestroy()
	{
		super.onDestroy();

        // Set before the callbacks are removed, so a tick already queued also returns early.
        destroyed = true;
        handler.removeCallbacks(sendUpdatesToUI);
        // Uses the fadingOnClose flag, which setFadingOnClose may have turned off.
        players.release(fadingOnClose);
        audioManager.abandonAudioFocus(this);

        if (actionReceiver != null)
        {
            try
            {
                unregisterReceiver(actionReceiver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (notificationManager != null)
        {
            // Up to API 29 all of this app's notifications are cancelled; later versions cancel
            // only this service's id.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) notificationManager.cancelAll();
            else notificationManager.cancel(31071973);
            notificationManager = null;
        }

		if(ImagesActivity.debug) Toast.makeText(getApplicationContext(), "service onDestroy()", Toast.LENGTH_LONG).show();

		if (mediaSession != null)
		{
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
		
		// Zeros mark in the shared preferences that no music is running.
		storeTimeToMusicEnd(getApplicationContext(),0,0);

        soundEnabled.clear();
        shuffleList.clear();
    }
}
