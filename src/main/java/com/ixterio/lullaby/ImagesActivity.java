package com.ixterio.lullaby;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.medio.catchexception.CatchException;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.Utilities;
import com.ixterio.lullaby.util.ServiceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class ImagesActivity extends BaseActivity {
    public static boolean debug;
    private static final int MOON_ANIMATION_STOP = 0;
    private static final int MOON_ANIMATION_LOAD = 1;
    private ArrayList<String> soundNames;
    private ArrayList<String> soundFiles;
    private ArrayList<String> lyrics;
    private int position = 0;
    private MusicService musicService;
    private Intent musicServiceIntent;
    private RelativeLayout container;
    private AnimationDrawable backgroundAnimation;
    public static int TIMER_STATE_OFF = 0; // switch the timer off
    public static int TIMER_STATE_60m = 3600; // amount of seconds the timer is set to
    private ToggleButton timerToggle;
    private ToggleButton slideshowToggle;
    private TextView timerView;
    private TextView slideshowTimerView;
    private LinearLayout timerBar;
    private LinearLayout slideshowTimerBar;

    private ImageView timerButton = null;

    private int trackDuration = 0;
    private int slideshowTimer = 0;
    private boolean shuffle = false;
    private boolean lyricsShown = false;
    private boolean slideshowStarted = false;
    private boolean serviceBound = false;
    private int timerState = TIMER_STATE_OFF; //set timer on or off
    private final ArrayList<Integer> soundEnabled = new ArrayList<>(); // sound availability
    private ArrayList<Integer> shuffleOrder = new ArrayList<>();
    private ArrayList<Integer> likedPositions = null;
    private MyImageSwitcher imageSwitcher = null;
    private boolean paused = false; //is music paused
    private boolean controlsHidden = false;
    private DonutProgress donutProgress = null; // circular track progress
    private AnimatorSet animatorSet = null;
    private ImageView moonView = null;

    AudioManager audioManager;
    RemoteControlClientCompat remoteControlClient;
    private Bitmap cachedBitmap = null;

    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };
    //handles communication with service
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            if(!serviceBound) {
                //get service
                musicService = binder.getService();
                serviceBound = true;
                int songPlayed = musicService.getmPosition();
                int currentSong = position;
                if (songPlayed != -1) {
                    position = songPlayed;
                }
                //check if playback has changed
                if (currentSong != position) {
                    setActualImage('\0');
                    refreshPlayerControls(true);
                    lyricsShown = false;
                    updateLyricsView();
                }
                musicService.start(position, soundEnabled, shuffleOrder, 0);
                if (paused) {
                    paused = false;
                    AppCompatButton pausePlay = (AppCompatButton) findViewById(R.id.playpause);
                    pausePlay.setSelected(paused);
                    if (timerState != TIMER_STATE_OFF) {
                        musicService.setTimer(timerState);
                        toastBottom(getString(R.string.timerOn), (byte) 3);
                    }
                }
                slideshowStarted = musicService.isSlideshowTimerStarted();
                timerState = musicService.getTimer();
                slideshowTimer = musicService.getSlideshowTimer();
                updateTimerViews();
                if (debug) Log.d("ImagesActivity", "onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService= null;
            serviceBound = false;
            updateTimerViews();
            Log.e("MusicService", "onServiceDisconnected");
        }
    };

    private void updateTimerViews() {
        if(slideshowToggle != null) slideshowToggle.setChecked(slideshowStarted);
        if (timerState == TIMER_STATE_OFF) {
            if(timerToggle != null) timerToggle.setChecked(false);
            if(timerButton != null) timerButton.setBackgroundResource(R.drawable.round_corner_left_bottom_green);
            if(timerBar != null) timerBar.setVisibility(View.INVISIBLE);
            timerView.setText(MusicService.timerToString(0));
        } else {
            if(timerToggle != null) timerToggle.setChecked(true);
            if(timerButton != null) timerButton.setBackgroundResource(R.drawable.round_corner_left_bottom_red);
            if(timerBar != null) timerBar.setVisibility(View.VISIBLE);
        }
    }

    //stops playback
    private void stopPlayback() {
        if (timerState != TIMER_STATE_OFF) {
            toggleTimer();
        }
        if (slideshowStarted) {
            updateSlideshowTimer();
        }
        if(donutProgress != null) donutProgress.setProgress(0);
        controlMoonAnimation(MOON_ANIMATION_STOP);
        updateTimerViews();
        AppCompatButton playPauseButton = (AppCompatButton) findViewById(R.id.playpause);
        playPauseButton.setSelected(paused);
    }

    //updates interface when we switch from buttons to volume controls or vice versa
    private void showControls() {
        controlsHidden = false;
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.main_layout));
        findViewById(R.id.addSounds).setVisibility(View.VISIBLE);
        findViewById(R.id.mute).setVisibility(View.VISIBLE);
        findViewById(R.id.like).setVisibility(View.VISIBLE);
        findViewById(R.id.back).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonPrevious).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
        findViewById(R.id.settimer).setVisibility(View.VISIBLE);
        updateLyricsView();
    }

    //display lyrics for songs that have it
    private void updateLyricsView() {
        ToggleButton lyricsButton = (ToggleButton) findViewById(R.id.lyrics);
        RelativeLayout lyricsView = (RelativeLayout) findViewById(R.id.lyrics_view);
        TextView lyricsText = (TextView) findViewById(R.id.lyrics_text);
        if (lyrics.get(position).equals("-")) {
            lyricsButton.setVisibility(View.GONE);
        } else {
            if (controlsHidden) {
                return;
            }
            lyricsButton.setVisibility(View.VISIBLE);
            lyricsText.setText(lyrics.get(position));
            lyricsButton.setChecked(lyricsShown);
        }
        lyricsView.setVisibility(lyricsShown ? View.VISIBLE : View.GONE);
    }

    //initialise the timer layouts and text
    private void showTimerDialog() {
        MyTimePickerDialog.OnTimeSetListener onTimeSet = new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hours, int minutes) {
                //store the time picked and turn the timer on
                int seconds = hours * 3600 + minutes * 60;
                if (seconds > 0) {
                    timerState = seconds;
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("timerHours", hours);
                    prefsEditor.putInt("timerMins", minutes);
                    prefsEditor.apply();
                    boolean timerStarted = false;
                    if (serviceBound) {
                        musicService.setTimer(timerState);
                        updateTimerViews();
                        timerStarted = true;
                    } else {
                        startMusicService();
                    }
                    setTimerText(MusicService.timerToString(seconds));
                    if (!MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true)) {
                        if (timerStarted) {
                            toastBottom(getString(R.string.timerOn), (byte) 3);
                        }
                    }
                }
            }
        };
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);

        mModelessDialog = new MyTimePickerDialog(mContext, onTimeSet,
                prefs.getInt("timerHours", 0),
                prefs.getInt("timerMins", 0));

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog = null;
                setMuteButton();
                restoreAdMobBanner();
            }
        });
        mModelessDialog.setTitle(getString(R.string.setTimer));
        mModelessDialog.setOwnerActivity((Activity) mContext);
        hideAdMobBanner();
        mModelessDialog.show();
    }


    //stop the music service, unbind from it and stop playback
    private void shutdownMusic() {
        if (serviceBound) {
            musicService.setFadingOnClose();
        }
        unbindMusicService();
        if(musicServiceIntent != null) stopService(musicServiceIntent);
        stopPlayback();
    }

    // Updates the buttons control and seekBars.
    private void updatePlayerRow(int actualSoundIndex) {
        if(actualSoundIndex <=0 || actualSoundIndex > 5 ) return;
        LinearLayout addSoundsView = (LinearLayout) findViewById(getAddSoundViewId(actualSoundIndex));
        if(actualSoundIndex < mVolumeControl.getPlayersCount()) {
            if(addSoundsView != null) {
                addSoundsView.setVisibility(View.VISIBLE);
                AddSoundToggleButton playPauseButton = (AddSoundToggleButton) addSoundsView.findViewById(R.id.add_sound_button);
                if (playPauseButton != null) {
                    playPauseButton.setChecked( !mVolumeControl.isPlayerPlaying(actualSoundIndex) );
                    int playerSndPos = mVolumeControl.getPlayerSndPos(actualSoundIndex);
                    if (playerSndPos != -1) {
                        playPauseButton.setBackgroundResource(getAdditionalPhotoId(playerSndPos));
                    }
                }
                SeekBar barControl = (SeekBar) addSoundsView.findViewById(R.id.add_sound_seekbar);
                if (barControl != null) {
                    barControl.setProgress(mVolumeControl.getPlayerVolume(actualSoundIndex));
                }
            }
        }else{
            if(addSoundsView != null){
                addSoundsView.setVisibility(View.GONE);
            }
        }
    }

    private void updateSlideshowTimerText() {
        //update slideshow timer
        // Countdowns that wait some time to update the slideshow timer
        if(slideshowTimerView != null) {
            slideshowTimerView.postDelayed(new Runnable() {
                public void run() {
                    String txt;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        txt = MusicService.slideshowTimerToString(slideshowTimer);
                        slideshowTimerView.setText(txt);
                    } else {
                        txt = MusicService.slideshowTimerToString(trackDuration - slideshowTimer);
                        slideshowTimerView.setText(txt);
                    }
                }
            }, 25);
        }
    }

    private void setTimerText(String txt){
        if(timerView != null) {
            if (timerState != TIMER_STATE_OFF) {
                timerView.postDelayed(new Runnable() {
                    public void run() {
                        if (timerState != TIMER_STATE_OFF) {
                            timerView.setText(txt);
                        }
                    }
                }, 25);
            }
        }
    }


    // Handles broadcasts sent from the svc.
    private void handleBroadcast(Intent intent){
        int mPosition = intent.getIntExtra("mPos", 0);
        String timerTxt = intent.getStringExtra("timerTxt");
        boolean previous = intent.getBooleanExtra("previous", false);
        boolean next = intent.getBooleanExtra("next", false);
        boolean forceStop = intent.getBooleanExtra("forceStop", false);
        int duration = intent.getIntExtra("trackDuration", 0);
        slideshowTimer = intent.getIntExtra("timeToTrackEnd", 0);
        boolean slideshow = intent.getBooleanExtra("slideshow", false);
        int timer = intent.getIntExtra("timer", TIMER_STATE_OFF);

        if (forceStop) {
            if (serviceBound) {
                serviceBound = false;
                paused = true;
                shutdownMusic();
                unbindService(serviceConnection);
            }
            finishWithResult();
        }
        if (previous | next) {
            position = mPosition;
            setActualImage(previous ? '\u0002' : '\u0001');
            updateLikeButton();
            refreshPlayerControls(true);
            lyricsShown = false;
            updateLyricsView();
        }
        if(donutProgress != null) {
            if(duration != trackDuration) {
                donutProgress.setMax(duration);
                trackDuration = duration; // duration received from the service
                controlMoonAnimation(MOON_ANIMATION_LOAD);
            }
            //Calculate the progress to show by subtracting the time to track end from track duration
            donutProgress.setProgress(trackDuration-slideshowTimer);
        }
        if (serviceBound) {
            if (slideshowStarted != slideshow) {
                slideshowStarted = slideshow;
                updateTimerViews();
            }
            if (timerState != timer) {
                timerState = timer;
                updateTimerViews();
            }
        }
        setTimerText(timerTxt);
        updateSlideshowTimerText();
    }


    //Scales the value of the players sound volumes before applying them to service.
    //The volume of each player are controlled individually in addition to main volume.
    //This function applies all players' volumes by calling the setVolume in the service.
    //if a player is stopped, the following code does nothing
    private void applyPlayerVolume(int actualSoundIndex) {
        if(serviceBound) musicService.setVolume(actualSoundIndex, mVolumeControl.getScaledPlayerVolume(actualSoundIndex));
        //updates other players on main vol change
        if (actualSoundIndex == 0){
            for (int i = 1; i < mVolumeControl.getPlayersCount(); i++) {
                if(serviceBound && mVolumeControl.isPlayerPlaying(i)){
                    musicService.setVolume(i, mVolumeControl.getScaledPlayerVolume(i));
                }
            }
        }
    }

    private void updateRemoteArtwork(int position) {
        Resources res = getResources();
        // Drawable id
        int resId = getResources().getIdentifier("nature_sounds", "drawable", getPackageName());
        cachedBitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, res, resId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565);
        if(remoteControlClient == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            PendingIntent pendingIntentMediaButton = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            remoteControlClient = new RemoteControlClientCompat(pendingIntentMediaButton);
            RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClient);
        }
        remoteControlClient.editMetadata(true)
                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, cachedBitmap)
                .apply();
    }

    private boolean bindMusicServiceIfRunning() {
        Context context = getApplicationContext();
        if (ServiceUtilities.MusicServiceRunning(context)) {
            bindService(musicServiceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
            //filter for playback broadcasts
            IntentFilter intentFilter = new IntentFilter(MusicService.BROADCAST_ACTION);
            ContextCompat.registerReceiver(context, playbackReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            return true;
        }else{
            return false;
        }
    }

    private void unbindMusicService() {
        try {
            getApplicationContext().unregisterReceiver(playbackReceiver);// Unregister playback receiver
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Unbind from music service
            if(serviceBound) {
                serviceBound = false;
                unbindService(serviceConnection);
            }
        }catch (Exception e){
            e.printStackTrace();
            CatchException.logException(e);
        }
    }


    /**
     * Finishes the Images Activity and brings back the 1st player volume.
     * **/
    private void finishWithResult() {
        // Return the playerVolume to the caller.
        Bundle conData = new Bundle();
        if(mVolumeControl != null && mVolumeControl.getPlayersCount() > 0){
            conData.putInt("playerVolume", mVolumeControl.getPlayerVolume(0));//volume progress
        }
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    private int getAddSoundViewId(int actualSoundIndex) {
        switch (actualSoundIndex) {
            case 1:
                return R.id.add_sound_1;
            case 2:
                return R.id.add_sound_2;
            case 3:
                return R.id.add_sound_3;
            case 4:
                return R.id.add_sound_4;
            case 5:
                return R.id.add_sound_5;
        }
        return 0;
    }

    public static int shuffleSound(ArrayList<Integer> shuffleList, boolean up, int soundPos) {
        int result = 0;
        ListIterator<Integer> listIterator = shuffleList.listIterator();
        while (listIterator.hasNext()) {
            int listSoundPos = listIterator.next();
            if (listSoundPos == soundPos) {
                if (up) {
                    result = (listIterator.hasNext() ? listIterator.next() : shuffleList.get(0));
                } else {
                    listIterator.previous();
                    result = (listIterator.hasPrevious() ? listIterator.previous() : shuffleList.get(shuffleList.size() - 1));
                }
                break;
            }
        }
        return result;
    }

    private void hideControls() {
        controlsHidden = true;
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.main_layout));
        findViewById(R.id.addSounds).setVisibility(View.GONE);
        findViewById(R.id.mute).setVisibility(View.GONE);
        findViewById(R.id.like).setVisibility(View.GONE);
        findViewById(R.id.back).setVisibility(View.GONE);
        findViewById(R.id.buttonPrevious).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonNext).setVisibility(View.INVISIBLE);
        findViewById(R.id.settimer).setVisibility(View.GONE);
        findViewById(R.id.lyrics).setVisibility(View.INVISIBLE);
        findViewById(R.id.lyrics_view).setVisibility(View.GONE);
    }

    private boolean isSoundAvailable(int position) {
        return (getPhotoId(position) != 0 && getSoundId(position) != 0 && (soundEnabled.get(position) != 0) && !soundNames.get(position).contentEquals("--"));
    }


    private void buildShuffleOrder() {
        shuffleOrder.clear();
        for (int i = 0; i < soundEnabled.size(); i++) {
            if (soundEnabled.get(i) != 0) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder);
    }

    private void controlMoonAnimation(int action){
        int distance = metrics.heightPixels/3;
        if(moonView != null) {
            switch (action) {
                case MOON_ANIMATION_LOAD:
                    SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
                    int timeToMusicEnd = settings.getInt("timeToMusicEnd", 0)*1000;//milliseconds
                    int musicDuration = settings.getInt("musicDuration", 0)*1000;//milliseconds
                    if (musicDuration == 0) return;
                    int timeToDescent = timeToMusicEnd;
                    int musicPopPoint = musicDuration;//milliseconds
                    //music is long enough to move the moon twice (up-down-up)
                    if (musicDuration >= 180*1000) {
                        musicPopPoint = musicDuration / 2;
                        if (timeToDescent > musicPopPoint) {
                            timeToDescent -= musicPopPoint;
                        }
                    }
                    List<Animator> animations = new ArrayList<>();
                    //descend phase
                    if (timeToDescent >= musicPopPoint / 2) {
                        float percentageOfTrackLeft = (float) (timeToDescent - musicPopPoint / 2) / (float) (musicPopPoint / 2);
                        //animate to move the view from middle to under the screen
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(moonView, "translationY", (int) (-distance + percentageOfTrackLeft * distance), -distance);
                        animation1.setDuration((int) (percentageOfTrackLeft * (musicPopPoint / 2)));//duration of animation
                        animations.add(animation1);
                        //animate to move moon view from under the screen back to the top
                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(moonView, "translationY", -distance, 0);
                        animation2.setDuration(musicPopPoint / 2);//duration of animation
                        animations.add(animation2);
                    } else {
                        float percentageOfTrackLeft = (float) timeToDescent / (float) (musicPopPoint / 2);
                        //animate to move the view from middle to top of the screen
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(moonView, "translationY", (int) (-distance + (1.0f - percentageOfTrackLeft) * distance), 0);
                        animation1.setDuration((int) (percentageOfTrackLeft * (musicPopPoint / 2)));//duration of animation
                        animations.add(animation1);
                    }
                    if (timeToMusicEnd > musicPopPoint) {
                        ObjectAnimator animation1 = ObjectAnimator.ofFloat(moonView, "translationY", 0.0f, (float) -distance);
                        animation1.setDuration(musicPopPoint / 2);//duration of animation
                        animations.add(animation1);
                        ObjectAnimator animation2 = ObjectAnimator.ofFloat(moonView, "translationY", (float) -distance, 0.0f);
                        animation2.setDuration(musicPopPoint / 2);//duration of animation
                        animations.add(animation2);
                    }
                    ObjectAnimator animation = ObjectAnimator.ofFloat(moonView, "translationY", 0.0f, 0.0f);
                    animation.setDuration(1300);
                    animations.add(animation);
                    if (animatorSet != null) {
                        if (animatorSet.isRunning()) {
                            animatorSet.removeAllListeners();
                            animatorSet.end();
                        }
                    }
                    animatorSet = new AnimatorSet();
                    animatorSet.setInterpolator(new LinearInterpolator());
                    animatorSet.playSequentially(animations);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlMoonAnimation(MOON_ANIMATION_LOAD);
                        }
                    });
                    animatorSet.start();
                    break;
                case MOON_ANIMATION_STOP:
                    if (animatorSet != null) {
                        animatorSet.removeAllListeners();
                        animatorSet.end();
                        animatorSet = null;
                    }
            }
        }
    }


    //Make sure the service is started
    private void startMusicService() {
        Context context = getApplicationContext();
        if (!ServiceUtilities.MusicServiceRunning(context)) {
            ContextCompat.startForegroundService(context, musicServiceIntent);
        }
        bindMusicServiceIfRunning();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                controlMoonAnimation(MOON_ANIMATION_LOAD);
            }
        }, 1400);
    }


    private void refreshPlayerControls(boolean init) {
        if (init) {
            mVolumeControl.reinit(position);
        } else {
            mVolumeControl.update(-1);
        }
        for (int i = 1; i <= 5; i++) {
            final LinearLayout playerView = (LinearLayout) findViewById(getAddSoundViewId(i));
            if (i < mVolumeControl.getPlayersCount()) {
                if(playerView != null) {
                    playerView.setVisibility(View.VISIBLE);
                    final AddSoundToggleButton playPauseButton = (AddSoundToggleButton) playerView.findViewById(R.id.add_sound_button);
                    final ToggleButton edit = (ToggleButton) playerView.findViewById(R.id.add_sound_edit);
                    if (playPauseButton != null) {
                        playPauseButton.setChecked( !mVolumeControl.isPlayerPlaying(i) );
                        playPauseButton.setBackgroundResource(getAdditionalPhotoId(mVolumeControl.getPlayerSndPos(i)));
                        final int indx = i;
                        playPauseButton.setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                   //change player play state;
                                   changePlayerState(indx);
                                   int sndPos = mVolumeControl.getPlayerSndPos(indx);
                                   if (sndPos != -1) {
                                       playPauseButton.setBackgroundResource(getAdditionalPhotoId(sndPos));
                                   }
                                   mVolumeControl.update(indx);
                               }
                           });
                        edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int soundIndex = additionalFileNames.indexOf(soundFiles.get(position));
                                mModelessDialog = new AddSoundsChoiceDialog(ImagesActivity.this, position, indx, soundIndex);
                                mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        restoreAdMobBanner();
                                    }
                                });
                                mModelessDialog.setOwnerActivity(ImagesActivity.this);
                                hideAdMobBanner();
                                mModelessDialog.show();
                            }
                        });
                    }
                    SeekBar barControl = (SeekBar) playerView.findViewById(R.id.add_sound_seekbar);
                    if (barControl != null) {
                        barControl.setMax(100);
                        barControl.setProgress(mVolumeControl.getPlayerVolume(i));
                        //bar volume changes on touch
                        final int indx = i;
                        barControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    mVolumeControl.setPlayerVolume(indx, progress);
                                    applyPlayerVolume(indx);
                                    mVolumeControl.update(indx);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            //store the volume when the bar is released
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                mVolumeControl.setPlayerVolume(indx, seekBar.getProgress());
                                mVolumeControl.storeAdditionalPlayerVolume(indx);
                                mVolumeControl.update(indx);
                            }
                        });
                    }
                }
            }else{
                if(playerView != null) playerView.setVisibility(View.GONE);
            }
        }
    }

    public void changePlayerSound(int imagePosition, int actualSoundIndex, int sndPos) {
        if (imagePosition == position) {
            int fileNameId = getAdditionalSoundId(sndPos);
            mVolumeControl.changePlayerSound(actualSoundIndex, sndPos, fileNameId);
            if (serviceBound && musicService != null) {
                musicService.reinit(position);
            }
            mVolumeControl.update(actualSoundIndex);
            //update player row with up to date data.
            updatePlayerRow(actualSoundIndex);
        }
    }
    public void changePlayerState(int actualSoundIndex) {

        mVolumeControl.changePlayerState(actualSoundIndex);
        if (serviceBound && musicService != null) {
            musicService.reinit(position);
        }
        if (mVolumeControl.isPlayerPlaying(actualSoundIndex)) applyPlayerVolume(actualSoundIndex);
        //update player row with up to date data.
        updatePlayerRow(actualSoundIndex);
    }

    public int getPhotoId(int position) {
        return getResources().getIdentifier(soundFiles.get(position), "drawable", getPackageName());
    }

    public int getSoundId(int position) {
        return getResources().getIdentifier(soundFiles.get(position), "raw", getPackageName());
    }

    protected void initUI(){
        super.initUI();
        controlsHidden = false;
        moonView = findViewById(R.id.moon);
        Resources res = getResources();
        // Drawable id
        int resId = R.drawable.moon;
        Bitmap bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, res, resId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        RecyclingBitmapDrawable d = new RecyclingBitmapDrawable(getResources(), bitmap);
        // scale the moon to the screen width
        float ratio = (float) metrics.widthPixels / bitmap.getWidth();
        moonView.getLayoutParams().width = (int) (bitmap.getWidth() * ratio);
        moonView.getLayoutParams().height = (int) (bitmap.getHeight() * ratio);
        moonView.setImageDrawable(d);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        imageSwitcher = new MyImageSwitcher(mContext);
        imageSwitcher.setScaleType(ImageView.ScaleType.CENTER_CROP);


        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);

        donutProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchNext();
            }
        });

        setMuteButton();
        //set timer on on click
        timerToggle = (ToggleButton) findViewById(R.id.settimer);
        slideshowToggle = (ToggleButton) findViewById(R.id.slideshow);
        timerView = (TextView) findViewById(R.id.timerView);
        timerBar = (LinearLayout) findViewById(R.id.timerBar);
        slideshowTimerBar = (LinearLayout) findViewById(R.id.slideshowTimerBar);
        slideshowTimerView = (TextView) findViewById(R.id.slideshowTimerView);


        findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSwitchNext();
            }
        });
        findViewById(R.id.buttonPrevious).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSwitchBack();
            }
        });
        findViewById(R.id.slideshow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                slideshowStarted = !slideshowStarted;
                updateSlideshowTimer();
            }
        });

        findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppCompatButton likeButton = (AppCompatButton) findViewById(R.id.like);
                if (likeButton.isSelected()) {
                    likeButton.setSelected(false);
                    while (likedPositions.contains(position)) {
                        int likePos = likedPositions.indexOf(position);
                        likedPositions.remove(likePos);
                    }
                } else {
                    likeButton.setSelected(true);
                    likedPositions.add(position);
                }
                LikeList.saveLikeListInSharedPreferences(mContext, likedPositions);
                Utilities.vibrate(mContext);
                if (likeButton.isSelected()) {
                    MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true);
                }
            }
        });
        findViewById(R.id.lyrics).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lyricsShown = !lyricsShown;
                updateLyricsView();
            }
        });
        findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mVolumeControl.controlSysVolume(0, false, true);
            }
        });
        findViewById(R.id.settimer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTimer();
            }
        });
        findViewById(R.id.timerView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTimer();
            }
        });

        final AppCompatButton playPauseButton = (AppCompatButton) findViewById(R.id.playpause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                paused = !paused;
                if (paused) {
                    shutdownMusic();
                    MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, true);
                }else{
                    startMusicService();
                }
                playPauseButton.setSelected(paused);
            }
        });
        playPauseButton.setSelected(paused);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult();
            }
        });

        updateTimerViews();

        createAds(false);
        updateLikeButton();

        Typeface tf = Typeface.createFromAsset(getAssets(), "Lato-Black.ttf");
        timerView.setTypeface(tf);

        updateLyricsView();

        //Background animation
        container = (RelativeLayout) findViewById(R.id.container);
        backgroundAnimation = (AnimationDrawable) container.getBackground();
        backgroundAnimation.setEnterFadeDuration(6000);
        backgroundAnimation.setExitFadeDuration(6000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
        if(musicServiceIntent != null) stopService(musicServiceIntent);
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(debug) Toast.makeText(getApplicationContext(), "activity onCreate()", Toast.LENGTH_LONG).show();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_images);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // screen should not go to sleep
        Utilities.setStatusbarTransparent(this);
        byte playType = 0;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            playType = extras.getByte("type");
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            timerState = savedInstanceState.getInt("timer");
            paused = savedInstanceState.getBoolean("pause_state", false);
            shuffle = savedInstanceState.getBoolean("shuffle", false);
            lyricsShown = savedInstanceState.getBoolean("showLyrics", false);
        }else{
            final Intent intent = getIntent();
            position = intent.getIntExtra("mPosition", 0);
            if(extras != null) {
                shuffle = extras.getBoolean("random", false);
            }
        }

        //get the array of sound names
        soundNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
        soundFiles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
        lyrics = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_lyrics)));

        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        slideshowStarted = prefs.getBoolean("startSlideshow", true);
        likedPositions = LikeList.loadLikeListFromSharedPreferences(mContext);

        //add available sounds to an integer list
        //get the array of sound states
        TypedArray soundEnabledArray = getResources().obtainTypedArray(R.array.all_sounds);
        //if liked then get the array of sound states
        if (playType == 99) {
            soundEnabled.clear();
            for (int i = 0; i < soundNames.size(); i++) {
                soundEnabled.add(likedPositions.contains(i) ? soundEnabledArray.getInt(i, 0) : 0);
            }
        }
        //get selected items
        if (playType < 99) {
            soundEnabled.clear();
            for (int i = 0; i < soundEnabledArray.length(); i++) {
                soundEnabled.add(soundEnabledArray.getInt(i, 0));
            }
        }
        soundEnabledArray.recycle();
        if (shuffle) {
            buildShuffleOrder();
            if (position == -1) {
                position = shuffleOrder.get(0);
            }
        } else {
            while (!isSoundAvailable(position)) {
                position = (position + 1) % soundNames.size();
            }
        }

        refreshPlayerControls(true);
        mVolumeControl.setImagesActivity(this);
        mVolumeControl.setOnPlayerVolumeChangeListener(new VolumeChangeListener() {
            public void onPlayerVolumeChangeListener(int sndIndex) {
                applyPlayerVolume(sndIndex);
                //update player row with up to date data.
                updatePlayerRow(sndIndex);
            }
        });

        //the source of media
        musicServiceIntent = new Intent(getApplicationContext(), MusicService.class);
        musicServiceIntent.putExtra("isPremiumPurchased",mRemoveAds);
        //initialise the layout views
        initUI();
        if(savedInstanceState == null && !paused) {
            ContextCompat.startForegroundService(getApplicationContext(), musicServiceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(debug) Toast.makeText(getApplicationContext(), "activity onDestroy()", Toast.LENGTH_LONG).show();
        if(musicServiceIntent != null) stopService(musicServiceIntent);
        if(moonView!=null) moonView.setImageDrawable(null);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        CustomImageViewObjects imageViewObjects = (CustomImageViewObjects) findViewById(R.id.starsBackground);
        imageViewObjects.setImageDrawable(null);
        boolean isAnimating = false;
        if(backgroundAnimation != null) isAnimating = backgroundAnimation.isRunning();

        imageSwitcher.releaseImages();//releases images in the imageSwitcher from bitmapped memory.
        setContentView(R.layout.activity_images);
        initUI();

        if(donutProgress != null) {
            if (trackDuration != 0)
                donutProgress.setMax(trackDuration);
        }
        imageViewObjects = (CustomImageViewObjects) findViewById(R.id.starsBackground);
        imageViewObjects.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Resources res = getResources();
        int resourceId = res.getIdentifier("stars_background", "drawable", getPackageName());

        imageViewObjects.setImageDrawable(new RecyclingBitmapDrawable(getResources(),
                BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, res, resourceId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)));

        refreshPlayerControls(false);

        setActualImage('\0');

        if(backgroundAnimation != null && isAnimating) backgroundAnimation.start();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                if(musicServiceIntent != null) stopService(musicServiceIntent);
                finishWithResult();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(backgroundAnimation != null && backgroundAnimation.isRunning()) backgroundAnimation.stop();
        updateRemoteArtwork(position);

        if (!(paused)) {//leave music playing in background
            unbindMusicService();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        refreshPlayerControls(false);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(backgroundAnimation != null) if(!backgroundAnimation.isRunning()) backgroundAnimation.start();
        if(cachedBitmap != null){
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        // connect to background service and controls volume
        if(! bindMusicServiceIfRunning()) {
            paused = true;
            stopPlayback();//no music service running,hide interface
        }
        //update the timer views
        updateTimerViews();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putInt("timer", timerState);
        outState.putBoolean("pause_state", paused);
        outState.putBoolean("shuffle", shuffle);
        outState.putBoolean("showLyrics", lyricsShown);
    }

    protected void onStart() {
        super.onStart();
        CustomImageViewObjects imageViewObjects = (CustomImageViewObjects) findViewById(R.id.starsBackground);
        imageViewObjects.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Resources res = getResources();
        int resourceId = res.getIdentifier("stars_background", "drawable", getPackageName());
        imageViewObjects.setImageDrawable(new RecyclingBitmapDrawable(getResources(),
                BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(this, res, resourceId, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)));

        setActualImage('\0');
        setVolumeControlStream(AudioManager.STREAM_MUSIC);// set the software volume controls to control music audio stream
        controlMoonAnimation(MOON_ANIMATION_LOAD);
    }

    protected void onStop() {
        super.onStop();
        if(debug) Toast.makeText(getApplicationContext(), "activity onStop()", Toast.LENGTH_LONG).show();
        controlMoonAnimation(MOON_ANIMATION_STOP);
        //onStop is called either when pressingHome w or w/o back button (removes background bitmap)
        CustomImageViewObjects imageViewObjects = (CustomImageViewObjects) findViewById(R.id.starsBackground);
        imageViewObjects.setImageDrawable(null);
        imageSwitcher.releaseImages();//releases images in the imageSwitcher from bitmapped memory.
    }

    public boolean areButtonsVisible(){
        return findViewById(R.id.addSounds).getVisibility() == View.VISIBLE;
    }

    //update the slideshow timer
    private void updateSlideshowTimer() {
        if (serviceBound) {
            musicService.setSlideshowTimer(slideshowStarted);
        }
        updateTimerViews();
    }

    //toggles the timer
    private void toggleTimer() {
        if (timerState == TIMER_STATE_OFF) {
            showTimerDialog();
        } else {
            timerState = TIMER_STATE_OFF; //timer off
            //calling service to set timer
            if (serviceBound) {
                musicService.setTimer(timerState);
                musicService.restoreDefaultVolumes();
            }
            if (!paused) {
                toastBottom(getString(R.string.timerOff), (byte) 3);
            }
        }
        //update the timer layouts and text
        updateTimerViews();
    }

    public void onSwitchNext(){
        int oldPosition = position;
        if (shuffle) {
            position = shuffleSound(shuffleOrder, true, oldPosition);
        } else {
            do {
                position = ++position % soundNames.size();
            } while (!isSoundAvailable(position));
        }
        if (position != oldPosition) {
            setActualImage('\u0001');
            controlMoonAnimation(MOON_ANIMATION_STOP);
            updateLikeButton();
            refreshPlayerControls(true);
            lyricsShown = false;
            updateLyricsView();
            if(serviceBound) {
                musicService.reinit(position);
                musicService.resetSlideshowTimer();
            }
        }
    }

    public void onSwitchBack() {
        int oldPosition = position;
        if (shuffle) {
            position = shuffleSound(shuffleOrder, false, oldPosition);
        } else {
            do {
                if (position == 0)
                    position = soundNames.size();
                position--;
            } while (!isSoundAvailable(position));
        }
        if (position != oldPosition) {
            setActualImage('\u0002');
            controlMoonAnimation(MOON_ANIMATION_STOP);
            updateLikeButton();
            refreshPlayerControls(true);
            lyricsShown = false;
            updateLyricsView();
            if (serviceBound) {
                musicService.reinit(position);
                musicService.resetSlideshowTimer();
            }
        }
    }

    public void setActualImage(char animationControl){
        RecyclingBitmapDrawable d = new RecyclingBitmapDrawable(getResources(),
                BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, getResources(), getPhotoId(position), metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        imageSwitcher.setActualImage(d, animationControl);
    }

    private void updateLikeButton() {
        AppCompatButton likeButton = (AppCompatButton) findViewById(R.id.like);
        likeButton.setSelected(likedPositions.contains(position));
    }
    public void showHideComponents(){
        if (mVolumeControl.isVolumeBarShown()) {
            mVolumeControl.hideVolumeControl();
        } else {
            if (findViewById(R.id.lyrics_view).getVisibility() == View.VISIBLE) return;
            if (findViewById(R.id.back).getVisibility() == View.VISIBLE) {
                hideControls();
            } else {
                showControls();
            }
        }
    }
}
