/*
 * The app's main screen. It builds the home layout, sends every button through one shared click
 * listener, and opens the menu, gallery, licence and quit dialogs. Startup gathers consent through
 * the User Messaging Platform, then starts Mobile Ads, then fetches Firebase Remote Config; the ad
 * flags it reads are later passed to ImagesActivity as extras. Each resume reloads the liked
 * sounds from shared preferences, updates the like button to match, restarts the rotation
 * animation and stops a running MusicService. Images are loaded in onStart and released in onStop,
 * and a configuration change rebuilds the whole layout in place.
 */
package com.ixterio.lullaby;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.ixterio.lullaby.util.ServiceUtilities;
import com.ixterio.lullaby.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle methods own the view state: initUI must run after every setContentView, and
 * setRotating/releaseImages must run before the old views are discarded.
 */
public class MainActivity extends BaseActivity {
    /**
     * Request code passed to showInterstitialAndStartActivity when ImagesActivity is started.
     */
    public static final int IMAGES_ACTIVITY = 1;
    public static final int RATE_TRIGGER = 2;
    /**
     * Readable aliases for the boolean argument of setRotating.
     */
    public static final boolean START = true;
    public static final boolean STOP = false;


    /**
     * Shared-preferences file that holds the "random" shuffle flag, read in onCreate and written
     * when the shuffle button is toggled.
     */
    public static final String PREFERENCES_NAME = "LBpreferences"; //NON-NLS
    /**
     * The running rotation animator is kept so it can be ended before a new one starts or when the
     * activity pauses.
     */
    private AnimatorSet mObraz_rotate = null;
    /**
     * The view the rotation animates. It stays null until initUI finds it, and setRotating does
     * nothing while it is null.
     */
    private ImageButton buttonKot_bkg1 = null;
    /**
     * Shuffle mode. It picks the position passed to startImagesActivity (-1 when on, 0 when off)
     * and is also sent as the "random" extra.
     */
    private boolean isRandom = false;
    /**
     * Set while the gallery dialog is open so that startImagesAndHideGallery can dismiss it.
     */
    AlertDialog galleryDlg = null;
    public final Languages mLanguages = new Languages();
    /**
     * Liked entries as indexes into the sound resource arrays. setLikeList replaces the whole
     * contents, and the Gallery edits this same list while it is open.
     */
    private ArrayList<Integer> mLikeList = new ArrayList<>();

    FirebaseRemoteConfig mFirebaseRemoteConfig = null;

    /**
     * Makes sure MobileAds.initialize runs at most once per activity instance, even when initAds
     * is reached again. The remote-config fetch after it still runs on every call.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * One listener for all home-screen buttons, dispatching on the clicked view's id.
     */
    private View.OnClickListener touchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.button_zwierzeta:
                    // Type 0 opens the full sound set. The position depends on shuffle mode.
                    startImagesActivity(0, isRandom ? -1 : 0);
                    break;
                case R.id.button_gallery:
                    showGalleryDialog();
                    break;
                case R.id.button_share:
                    shareApp();
                    break;
                case R.id.button_random:
                    // The flag is flipped first and then copied to the toggle, so the toggle
                    // always shows the stored value. commit() writes it synchronously before the
                    // click handler returns.
                    isRandom = !isRandom;
                    ((ToggleButton)findViewById(R.id.button_random)).setChecked(isRandom);
                    toastBottom(isRandom ? R.string.shuffle_info : R.string.sort_info, (byte) 3);
                    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("random", isRandom); //NON-NLS
                    editor.commit();
                    break;
                case R.id.button_menu:
                    showMenuDialog();
                    break;
                case R.id.button_like:
                    // updateLikeButton also refreshes the icon and returns true only if at least
                    // one liked entry maps to an enabled sound. Only then is ImagesActivity opened
                    // with type 99.
                    if(updateLikeButton()) {
                        startImagesActivity(99, isRandom ? -1 : 0);
                    }
                    else
                        toastBottom(R.string.like_list_empty, (byte) 3);
                    break;
                case R.id.mute:
                    mVolumeControl.controlSysVolume(0, false, true);
                    break;
            }
        }
    };
    /**
     * With START, any running animator is ended before a fresh one is inflated, so two animators
     * never drive the same view. With STOP, the animator is ended and dropped, and a later STOP
     * does nothing.
     */
    private void setRotating(boolean mode) {
        if(buttonKot_bkg1==null)
            return;
        if(mode){
            if(mObraz_rotate!=null){
                mObraz_rotate.end();
            }
            mObraz_rotate = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
                    R.animator.rotate360);
            mObraz_rotate.setTarget(buttonKot_bkg1);
            mObraz_rotate.start();
        }
        else {
            if (mObraz_rotate != null){
                mObraz_rotate.end();
                mObraz_rotate = null;
            }
        }
    }

    /**
     * A liked index counts only when it lies inside both arrays, its title is not "--" and its
     * all_sounds flag is nonzero. For example, likes [5] with a 4-entry sounds array counts
     * nothing: the empty icon is shown and false is returned. The first qualifying entry ends the
     * loop.
     */
    private boolean updateLikeButton(){
        Resources res = getResources();
        TypedArray soundNames = res.obtainTypedArray(R.array.sounds);
        TypedArray soundEnabledArray = res.obtainTypedArray(R.array.all_sounds);
        boolean enable = false;
        for (int i = 0; i < mLikeList.size(); i++) {
            int likedPosition = mLikeList.get(i);
            if (likedPosition < soundNames.length() && likedPosition < soundEnabledArray.length() && !soundNames.getString(likedPosition).contentEquals("--") && soundEnabledArray.getInt(likedPosition, 0) != 0) { //NON-NLS
                enable = true;
                break;
            }
        }
        // TypedArrays come from a shared pool and must be recycled once read.
        soundNames.recycle();
        soundEnabledArray.recycle();

        ((AppCompatImageView)findViewById(R.id.button_like)).setBackgroundResource((enable ? R.drawable.button_like : R.drawable.button_like_empty));
        return enable;
    }

    /**
     * Menu items are matched by their image resource, not by their position, so the item order in
     * ListMenu can change without touching this switch. Every choice dismisses the dialog, and the
     * dismiss listener refreshes the mute button.
     */
    private void showMenuDialog() {
        final AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        final ListMenu menuObj = new ListMenu(mContext);
        MenuListAdapter menuAdapter = new MenuListAdapter(mContext, R.layout.menu_list_item,
                menuObj);
        builder.setSingleChoiceItems(menuAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListItem item = menuObj.menuListArray.get(which);
                int buttonImage = item.listItemImage;
                switch (buttonImage) {
                    case R.drawable.menu_buttons_more:
                        showOtherAppDialog();
                        break;
                    case R.drawable.menu_buttons_share:
                        shareApp();
                        break;
                    case R.drawable.menu_buttons_licenses:
                        showLicenceInfo();
                        break;
                    case R.drawable.menu_buttons_flag:
                        Utilities.showLanguageDialog(mContext, mLanguages);
                        break;
                    case R.drawable.menu_buttons_hand:
                        Utilities.storeRated(mContext);
                        startMarketPage(MainActivity.this, getPackageName());
                        break;
                    case R.drawable.menu_buttons_message:
                        sendErrorReport(MainActivity.this, "");
                        break;
                    case R.drawable.button_menu_battery_opt:
                        // The battery-optimization request intent only exists from API 23. On
                        // older versions this item only closes the menu.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                // Ignore if can't start activity
                                toastBottom(getString(R.string.otherIntentException), (byte) 1);
                            }
                        }
                        break;
                    case R.drawable.menu_buttons_termofuse:
                        // mContext is cast to Activity here and in the other dialogs, so it has to
                        // be this activity.
                        Utilities.showTermsOfUseDialog((Activity) mContext, mPrivacyOptionsRequired);
                        break;
                    case R.drawable.button_menu_notifi_permission:
                        requestPostNotificationPermission();
                        break;
                }
                dialog.dismiss();
            }
        });
        final Dialog menuDlg = builder.create();
        menuDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setMuteButton();
            }
        });
        menuDlg.setOwnerActivity((Activity) mContext);
        menuDlg.show();
    }

    /**
     * Returns the width of the portrait orientation. For example, on a 1080x2340 screen this is
     * 1080 in portrait, where it comes from widthPixels, and also 1080 in landscape, where it
     * comes from heightPixels. metrics is filled in initUI.
     */
    private int getScreenWidth(){
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? metrics.widthPixels : metrics.heightPixels;
    }

    /**
     * Called from the consent callbacks, whether consent succeeded or failed, once ads may be
     * requested.
     */
    private void initAds(){
        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
            MobileAds.initialize(this);
            MobileAds.setAppVolume(0.0001F); // almost silent ads
        }
        fetchRemoteConfig();
    }

    /**
     * The flags are read right away from cached or default values, so they hold something before
     * the network fetch ends. They are read again after fetchAndActivate succeeds. createAds runs
     * on success, on failure and when an exception is thrown, so ads are built in every case, with
     * whatever flag values were already read.
     */
    void fetchRemoteConfig() {
        try {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // fetch on every start while debugging, otherwise at most every 3 hours
            long minimumFetchInterval = com.medio.myutilities.Utilities.isDebugable(mContext) ? 0L : 10800L;
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(minimumFetchInterval)
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            mShowTransitionInterstitial = mFirebaseRemoteConfig.getBoolean("transition_interstitial_enable"); //NON-NLS
            mShowBannerAds = mFirebaseRemoteConfig.getBoolean("lower_banner_enable"); //NON-NLS
            mChangeSmartBannerToBanner = mFirebaseRemoteConfig.getBoolean("change_smart_banner_to_banner"); //NON-NLS
            mChangeSmartBannerToNativeBanner = mFirebaseRemoteConfig.getBoolean("change_smart_banner_to_native_banner"); //NON-NLS
            mShowAdaptiveBanner = mFirebaseRemoteConfig.getBoolean("show_adaptive_banner"); //NON-NLS
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                // The result, which says whether new values were activated, is not
                                // used. The flags are read again either way.
                                task.getResult();
                                mShowTransitionInterstitial = mFirebaseRemoteConfig.getBoolean("transition_interstitial_enable"); //NON-NLS
                                mShowBannerAds = mFirebaseRemoteConfig.getBoolean("lower_banner_enable"); //NON-NLS
                                mChangeSmartBannerToBanner = mFirebaseRemoteConfig.getBoolean("change_smart_banner_to_banner"); //NON-NLS
                                mChangeSmartBannerToNativeBanner = mFirebaseRemoteConfig.getBoolean("change_smart_banner_to_native_banner"); //NON-NLS
                                mShowAdaptiveBanner = mFirebaseRemoteConfig.getBoolean("show_adaptive_banner"); //NON-NLS
                                createAds(mShowTransitionInterstitial);
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            createAds(mShowTransitionInterstitial);
                        }
                    });
        } catch (Exception e) {
            CatchException.logException(e);
            createAds(mShowTransitionInterstitial);
        }
    }

    /**
     * Set by the consent callback and later passed to the terms-of-use dialog.
     */
    private boolean mPrivacyOptionsRequired = false;
    /**
     * The form is shown only when UMP says it is needed, but the callback runs in both cases. A
     * form error is only logged. Ads start only when canRequestAds allows it.
     */
    private void showConsentForm(final ConsentInformation consentInformation) {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                MainActivity.this,
                formError -> {
                    // Consent has been gathered.
                    if (formError != null) {
                        Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                    if(consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
                        mPrivacyOptionsRequired = true;
                    if (consentInformation.canRequestAds())
                        initAds();
                }
                        );
    }

    /**
     * Opens a mailto intent. The subject is formatted from app name, version name and code,
     * country, OS release, manufacturer and model. The body is the addon text and the recipient
     * comes from a string resource. If the package lookup fails, the version stays "" and 0.
     * Without an app that handles the intent, a toast is shown.
     */
    public static void sendErrorReport(BaseActivity activity, String addon) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        String uriText = "mailto:" + "?subject=" + String.format(activity.getString(R.string.sendErrorTitle),
                activity.getString(R.string.app_name), versionName, versionCode,
                LocaleManager.getSystemCountry(activity), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL)
                + "&body="+addon+"&to="+activity.getString(R.string.sendErrorEmail);  //NON-NLS
        Uri uri = Uri.parse(uriText);
        sendIntent.setData(uri);
        try {
            activity.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            activity.toastBottom(R.string.emailClientNotInstalledTxt, (byte) 1);
        }
    }

    /**
     * Tries the store URI prefix first and falls back to the web URI prefix when nothing resolves
     * it. If neither resolves, or starting the activity throws, a toast is shown instead.
     */
    static public void startMarketPage(BaseActivity activity, String packageStr){
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppStore)+packageStr));
        try {
            if (rateIntent.resolveActivity(activity.getPackageManager()) == null) {
                rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppUri)+packageStr));
                if (rateIntent.resolveActivity(activity.getPackageManager()) == null) {
                    activity.toastBottom(activity.getString(R.string.otherIntentException), (byte) 1);
                    return;
                }
            }
            activity.startActivity(rateIntent);
        } catch (Exception e) {
            CatchException.logException(e);
            activity.toastBottom(activity.getString(R.string.otherIntentException), (byte) 1);
        }
    }

    /**
     * The contents are copied rather than keeping the caller's list, so callers such as onResume
     * can clear their own list afterwards. The like icon is refreshed right away.
     */
    private void setLikeList(ArrayList<Integer> list){
        mLikeList.clear();
        mLikeList.addAll(list);
        updateLikeButton();
    }

    /**
     * Loads the title image. releaseImages clears it again.
     */
    protected void loadImages(){
        RecyclingImageView title = (RecyclingImageView)findViewById(R.id.title);
        title.setImageDrawable(getResources().getDrawable(R.drawable.title));

    }

    @Override
    protected void initUI(){
        super.initUI();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        buttonKot_bkg1 = (ImageButton)findViewById(R.id.button_zwierzeta_bkg1);
        AppCompatButton mute = (AppCompatButton) findViewById(R.id.mute);
        mute.setOnClickListener(touchListener);

        AppCompatImageView button = findViewById(R.id.button_zwierzeta);
        button.setOnClickListener(touchListener);

        ToggleButton randomButton = findViewById(R.id.button_random);
        randomButton.setOnClickListener(touchListener);
        randomButton.setChecked(isRandom);

        button = findViewById(R.id.button_menu);
        button.setOnClickListener(touchListener);

        button = findViewById(R.id.button_like);
        button.setOnClickListener(touchListener);

        button = findViewById(R.id.button_gallery);
        button.setOnClickListener(touchListener);

        button = findViewById(R.id.button_share);
        button.setOnClickListener(touchListener);

    }

    /**
     * sound_files, sounds and all_sounds are parallel arrays read by the same index. Each entry
     * that is enabled and has a title is added with its index i as the sound position. Its
     * thumbnail is looked up by the name "thumb_" plus the file name.
     */
    public void loadGallery(Gallery gallery, int width) {
        List<String> thumbsId = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
        List<String> titles = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
        List<Integer> soundEnabled = new ArrayList<Integer>();
        TypedArray soundEnabledArray = getResources().obtainTypedArray(R.array.all_sounds);

        // If the flags array could not be obtained, soundEnabled stays empty.
        if (soundEnabledArray != null) {
            soundEnabled.clear();
            for (int cnt = 0; cnt < soundEnabledArray.length(); cnt++) {
                soundEnabled.add(soundEnabledArray.getInt(cnt, 0));
            }
            soundEnabledArray.recycle();
        }
        for(int i = 0; i<thumbsId.size(); i++) {
            // soundEnabled.get(i) throws if all_sounds is shorter than sound_files; only a short
            // titles array is guarded.
            if(soundEnabled.get(i) == 0 || i>=titles.size())
                continue;
            gallery.add(getResources().getIdentifier("thumb_"+thumbsId.get(i), "drawable", getPackageName()), titles.get(i), i, width); //NON-NLS
        }
        // The temporary lists are cleared after use.
        thumbsId.clear();
        soundEnabled.clear();
        titles.clear();
    }

    /**
     * Drops the background and title drawables. It is called in onStop and before the layout is
     * rebuilt, so the old bitmaps are not kept in views that are being discarded.
     */
    protected void releaseImages(){
        CustomImageView bkg = findViewById(R.id.bkg);
        bkg.setImageDrawable(null);

        RecyclingImageView title = findViewById(R.id.title);
        title.setImageDrawable(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back does not finish the activity. Only the quit dialog's Yes button does.
     */
    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRotating(STOP);
        releaseImages();
        setContentView(R.layout.activity_main);
        initUI();
        updateLikeButton();
        setMuteButton();

        //reload background image and other images
        int bkgResource = getResources().getIdentifier("nature_sounds", "drawable", getPackageName()); //NON-NLS
        CustomImageView bkgImg = findViewById(R.id.bkg);
        Drawable drawable = new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
                this, getResources(), bkgResource, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        bkgImg.setImageDrawable(drawable);
        loadImages();
        setRotating(START);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        com.medio.myutilities.Utilities.setStatusbarTransparent(this);
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // The shuffle flag is restored before initUI sets the toggle from it.
        isRandom = preferences.getBoolean("random", false); //NON-NLS
        // The resolved language and country replace the inherited mLang and mCountry before the
        // layout is inflated.
        com.medio.myutilities.Utilities.LocaleHolder locale = com.medio.myutilities.Utilities.checkAndPrepareLanguage(mContext, mLanguages, mLang, mCountry);
        mLang = locale.lang;
        mCountry = locale.country;

        setContentView(R.layout.activity_main);
        Utilities.storeAppVersionCodeAndRunCounter(mContext);
        // Consent and ads are skipped entirely when ads are removed. Otherwise a successful
        // consent update goes through showConsentForm to initAds, and a failed update logs the
        // error and calls initAds directly.
        if(!mRemoveAds) {
            //Google UMP
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> showConsentForm(consentInformation),
                    formError -> {
                        Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                        initAds();
                    } );
        }
        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        showMenuDialog();
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLikeList.clear();

    }

    @Override
    protected void onPause() {
        super.onPause();
        setRotating(STOP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MusicService.storeTimeToMusicEnd(getApplicationContext(), 0,0); //stop remain time
        setRotating(START);
        if(ServiceUtilities.MusicServiceRunning(this)) {
            this.stopService(new Intent(this, MusicService.class));
        }
        ArrayList<Integer> likeList = LikeList.loadLikeListFromSharedPreferences(mContext);
        setLikeList(likeList);
        likeList.clear();
        setMuteButton();
        ((ToggleButton)findViewById(R.id.button_random)).setChecked(isRandom);
    }

    @Override
    protected void onStart() {
        super.onStart();
        int bkgResource = getResources().getIdentifier("nature_sounds", "drawable", getPackageName()); //NON-NLS
        CustomImageView bkgImg = findViewById(R.id.bkg);
        Drawable drawable = new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(
                mContext, getResources(), bkgResource, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        bkgImg.setImageDrawable(drawable);
        loadImages();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseImages();
    }

    /**
     * Shares the app name and the store web link through the system chooser.
     */
    public void shareApp() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+"\n\n"+getString(R.string.playAppUri)+getPackageName());
        share.setType("text/plain");  //NON-NLS
        startActivity(Intent.createChooser(share, getString(R.string.shareUsing)));
    }

    /**
     * The Gallery edits mLikeList while the dialog is open. On dismiss its likes are copied back
     * through setLikeList, which also refreshes the like icon, before the gallery is destroyed.
     */
    public void showGalleryDialog() {
        final AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        final View container = ((Activity) mContext).getLayoutInflater().inflate(R.layout.gallery_dlg, null);
        builder.setView(container);
        builder.setTitle(R.string.app_name);

        galleryDlg = builder.create();
        final int width = getScreenWidth();
        Gallery gallery = new Gallery(mContext, container, mLikeList);
        loadGallery(gallery, width);
        galleryDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                setLikeList(gallery.getLikeList());
                setMuteButton();

                gallery.destroy();
            }
        });
        galleryDlg.setOwnerActivity((Activity) mContext);
        galleryDlg.show();
        // The width is set after show(), on the dialog's window, with the portrait width from
        // getScreenWidth.
        galleryDlg.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one block per sound: "title by" the sound_wykonawca entry, then the sound_strona,
     * sound_licencja and sound_licencja_link entries on their own lines. The other arrays are read
     * by the same index, so they must be at least as long as sounds. A blank line separates
     * blocks, with none after the last one: two sounds give two blocks and one blank line between
     * them.
     */
    public void showLicenceInfo(){
        final Dialog licenceDlg = new Dialog(mContext, R.style.quitDialogTheme);
        final View container = ((Activity)mContext).getLayoutInflater().inflate(R.layout.licence_info_dlg, null);
        licenceDlg.setContentView(container);
        String tmp = "";
        List<String> soundTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
        List<String> sound_wykonawca = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_wykonawca)));
        List<String> sound_strona = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_strona)));
        List<String> sound_licencja = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_licencja)));
        List<String> sound_licencja_link = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_licencja_link)));

        for(int i =0; i< soundTitles.size(); i++) {
            tmp += soundTitles.get(i)+" by "+sound_wykonawca.get(i)+"\n";
            tmp += sound_strona.get(i)+"\n";
            tmp += sound_licencja.get(i)+"\n";
            tmp += sound_licencja_link.get(i)+"\n";
            if(i<soundTitles.size()-1)
                tmp +="\n";
        }
        soundTitles.clear();
        sound_wykonawca.clear();
        sound_strona.clear();
        sound_licencja.clear();
        sound_licencja_link.clear();

        final String licence = tmp;
        tmp = null;

        TextView text = (TextView)licenceDlg.findViewById(R.id.licence_txt1);
        text.setText(String.format(Locale.ENGLISH, "%s", licence));
        text = (TextView)licenceDlg.findViewById(R.id.licence_txt2);
        text.setText(String.format(Locale.ENGLISH, "%s", getString(R.string.add_sounds_licences)));

        Button licenceDlgOKButton = (Button) licenceDlg.findViewById(R.id.licenceOK);
        licenceDlgOKButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                licenceDlg.dismiss();
            }
        });

        // While the dialog is shown, it is kept as mModelessDialog and the AdMob banner is hidden.
        // Dismissing it clears the reference and brings the banner back. Only the OK button closes
        // it, since touches outside are ignored.
        mModelessDialog = licenceDlg;
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog = null;
                setMuteButton();
                restoreAdMobBanner();
            }
        });
        mModelessDialog.setCanceledOnTouchOutside(false);
        mModelessDialog.setOwnerActivity((Activity) mContext);
        hideAdMobBanner();
        mModelessDialog.show();
    }

    /**
     * Same two-step fallback as startMarketPage, but with fixed URIs for other apps.
     */
    public void showOtherAppDialog(){
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppStore)));
        try {
            if (rateIntent.resolveActivity(getPackageManager()) == null) {
                rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppUri)));
                if (rateIntent.resolveActivity(getPackageManager()) == null) {
                    toastBottom(getString(R.string.otherIntentException), (byte) 1);
                    return;
                }
            }
            startActivity(rateIntent);
        } catch (Exception e) {
            CatchException.logException(e);
            toastBottom(getString(R.string.otherIntentException), (byte) 1);
        }
    }

    /**
     * If the app was already rated or has fewer than 2 runs, the rate text and image are hidden
     * and the rate button opens other apps instead. For example, runCnt 1 gives the other-apps
     * button. Otherwise the rate button and image both mark the app as rated and open the store
     * page.
     */
    public void showQuitDialog(){
        final Dialog quitDialog = new Dialog(mContext, R.style.quitDialogTheme);
        final View container = ((Activity)mContext).getLayoutInflater().inflate(R.layout.quit_dlg, null);
        quitDialog.setContentView(container);

        Utilities.ReviewHolder holder = Utilities.getAppReviewData(mContext);
        if(holder.rated || holder.runCnt<2) {
            quitDialog.findViewById(R.id.quit_dlg_text1).setVisibility(View.GONE);
            quitDialog.findViewById(R.id.quit_dlg_image).setVisibility(View.GONE);
            TextView quitText2 = (TextView)quitDialog.findViewById(R.id.quit_dlg_text2);
            quitText2.setPadding(20, 20, 20, 20);
        }

        final Button quitDlgButtonYes = (Button) quitDialog.findViewById(R.id.quitDlgButtonYes);
        quitDlgButtonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before finish so it is not left attached to a finishing
                // activity.
                quitDialog.dismiss();
                MainActivity.this.finish();
            }
        });
        final Button quitDlgButtonNo = (Button) quitDialog.findViewById(R.id.quitDlgButtonNo);
        quitDlgButtonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quitDialog.cancel();
            }
        });

        final Button quitDlgButtonRate = (Button) quitDialog.findViewById(R.id.quitDlgButtonRate);
        if(holder.rated || holder.runCnt<2) {
            quitDlgButtonRate.setText(R.string.otherAppsTitle);
            quitDlgButtonRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showOtherAppDialog();
                }
            });
        }
        else {
            quitDlgButtonRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(MainActivity.this, getPackageName());
                }
            });
            ImageView image = (ImageView) quitDialog.findViewById(R.id.quit_dlg_image);
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(MainActivity.this, getPackageName());
                }
            });
        }

        ImageView icon = (ImageView) quitDialog.findViewById(R.id.icon);
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOtherAppDialog();
            }
        });

        quitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setMuteButton();
            }
        });
        quitDialog.setCanceledOnTouchOutside(false);
        quitDialog.setOwnerActivity((Activity) mContext);
        // Any exception from show() is printed and ignored, so the back press does not crash.
        try {
            quitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the shuffle flag, position, player volume and the remote-config banner flags into the
     * intent. The transition interstitial extra is always false here. type is narrowed to a byte,
     * so values must fit in -128..127, as 0 and 99 do.
     */
    public void startImagesActivity(int type, int pos){
        Intent i = new Intent(getApplicationContext(), ImagesActivity.class);
        i.putExtra("type", (byte)type); //NON-NLS
        i.putExtra("random", isRandom); //NON-NLS
        i.putExtra("mPosition", pos); //NON-NLS
        i.putExtra("playerVolume", mVolumeControl.getPlayerVolume(0)); //NON-NLS
        i.putExtra("showTransInterstitial", false); //NON-NLS
        i.putExtra("showBannerAds", mShowBannerAds); //NON-NLS
        i.putExtra("changeSmartBannerToBanner", mChangeSmartBannerToBanner); //NON-NLS
        i.putExtra("changeSmartBannerToNativeBanner", mChangeSmartBannerToNativeBanner); //NON-NLS
        i.putExtra("showAdaptiveBanner", mShowAdaptiveBanner); //NON-NLS
        showInterstitialAndStartActivity(i, IMAGES_ACTIVITY);
    }

    /**
     * Always opens type 0 at the chosen position. Dismissing the gallery triggers its dismiss
     * listener, which copies its likes back.
     */
    public void startImagesAndHideGallery(int pos){
        startImagesActivity(0, pos);
        if(galleryDlg!=null) {
            galleryDlg.dismiss();
            galleryDlg = null;
        }

    }
}
