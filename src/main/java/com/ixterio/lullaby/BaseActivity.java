package com.ixterio.lullaby;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.medio.locale.LocaleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common base of the two screens: the activity context, display metrics, volume control, the
 * modeless dialog, the ad flags (the ads stand-in serves nothing) and the additional sounds.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Request code passed with the notification permission request, so the permission result can
     * be matched to it.
     */
    private static final int POST_NOTIFICATIONS_REQUEST = 3;

    Context mContext;
    /**
     * Filled in onCreate and again in initUI; toastBottom places its toasts from heightPixels.
     */
    DisplayMetrics metrics = new DisplayMetrics();
    VolumeControl mVolumeControl;
    Dialog mModelessDialog = null;

    boolean mShowTransitionInterstitial = false;
    boolean mShowBannerAds = false;
    boolean mChangeSmartBannerToBanner = false;
    boolean mChangeSmartBannerToNativeBanner = false;
    boolean mShowAdaptiveBanner = false;
    // The app has no billing, so ads are never removed.
    boolean mRemoveAds = false;

    String mLang = "";
    String mCountry = "";

    List<String> additionalFileNames = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        // LocaleManager's context for the stored language is set before onCreate, so strings and
        // arrays read later (additional_sound_files included) come from that language.
        super.attachBaseContext(LocaleManager.updateConfig(base, LocaleManager.getLanguage(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Read before any toast, which needs the screen height.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mVolumeControl = new VolumeControl(this);
        // The order of additional_sound_files defines the sound positions used by
        // getAdditionalSoundId and getAdditionalPhotoId.
        additionalFileNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.additional_sound_files)));

        // The extras MainActivity sends to the images screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without the key the volume control keeps its own main volume.
            if (extras.containsKey("playerVolume"))
                mVolumeControl.setPlayerVolume(0, extras.getInt("playerVolume"));
            // A missing extra leaves each flag at its current value.
            mShowTransitionInterstitial = extras.getBoolean("showTransInterstitial", mShowTransitionInterstitial);
            mShowBannerAds = extras.getBoolean("showBannerAds", mShowBannerAds);
            mChangeSmartBannerToBanner = extras.getBoolean("changeSmartBannerToBanner", mChangeSmartBannerToBanner);
            mChangeSmartBannerToNativeBanner = extras.getBoolean("changeSmartBannerToNativeBanner", mChangeSmartBannerToNativeBanner);
            mShowAdaptiveBanner = extras.getBoolean("showAdaptiveBanner", mShowAdaptiveBanner);
        }
    }

    /** The images screen returns its main volume. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, another request code or a missing extra leaves the main volume as it
        // is.
        if (requestCode == MainActivity.IMAGES_ACTIVITY && resultCode == RESULT_OK
                && data != null && data.hasExtra("playerVolume"))
            mVolumeControl.setPlayerVolume(0, data.getIntExtra("playerVolume", 0));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The keys also show the on-screen control; the event is not consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            mVolumeControl.showVolumeControl();
        // super lets the system change the stream volume too.
        return super.onKeyDown(keyCode, event);
    }

    protected void initUI() {
        // Re-read, since the display size may have changed since onCreate, e.g. after rotation.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /** R.id.mute is selected while the music stream is muted. */
    public void setMuteButton() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        findViewById(R.id.mute).setSelected(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /** type: 1 for a failure (shown longer), 3 for information. */
    public void toastBottom(int resId, byte type) {
        toastBottom(getString(resId), type);
    }

    public void toastBottom(String text, byte type) {
        // Any type other than 1 gives a short toast.
        Toast toast = Toast.makeText(getApplicationContext(), text, type == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // The offset is a tenth of the screen height, e.g. 1920 px gives 192 px above the bottom.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, metrics.heightPixels / 10);
        toast.show();
    }

    public void requestPostNotificationPermission() {
        // The runtime permission exists only from API 33; below that nothing is asked and no toast
        // is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            toastBottom(R.string.notification_permission_granted, (byte) 3);
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_REQUEST);
    }

    /** The ads stand-in serves no ads; only the interstitial flag is kept. */
    public void createAds(boolean showTransitionInterstitial) {
        mShowTransitionInterstitial = showTransitionInterstitial;
    }

    /** No banner is served, so there is none to hide. */
    public void hideAdMobBanner() {
    }

    /** No banner is served, so there is none to restore. */
    public void restoreAdMobBanner() {
    }

    /** No interstitial is served, so the activity starts at once. */
    public void showInterstitialAndStartActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** The raw id of additional sound sndPos, 0 when sndPos is out of range (e.g. -1). */
    public int getAdditionalSoundId(int sndPos) {
        // A negative or too large position returns 0 before get would throw.
        if (sndPos < 0 || sndPos >= additionalFileNames.size())
            return 0;
        // getIdentifier gives 0 when no raw resource has that name.
        return getResources().getIdentifier(additionalFileNames.get(sndPos), "raw", getPackageName());
    }

    /** The drawable id of the picture of additional sound sndPos, 0 when out of range. */
    public int getAdditionalPhotoId(int sndPos) {
        if (sndPos < 0 || sndPos >= additionalFileNames.size())
            return 0;
        // The picture is named after the sound file, e.g. "rain" looks up drawable "thumb_rain".
        return getResources().getIdentifier("thumb_" + additionalFileNames.get(sndPos), "drawable", getPackageName());
    }
}
