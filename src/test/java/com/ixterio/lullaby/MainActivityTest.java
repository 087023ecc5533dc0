/*
 * Robolectric tests that drive MainActivity through its buttons, menu, gallery and quit dialogs,
 * then check the intents it starts, the toasts it shows and what it stores in shared preferences.
 * Each test builds an activity with start(), which keeps the controller so the test can later
 * pause, resume, reconfigure or recreate that same activity. The click and menu helpers idle the
 * main looper after each action, so posted work and dialogs have settled before the assertions
 * run. Stored preferences outlive a start() within one test, which is how run counts, shuffle and
 * likes are read back by a second activity.
 */
package com.ixterio.lullaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.ixterio.lullaby.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the controller from the latest start(); after a language change, controller.get()
     * returns the recreated activity rather than the one the test began with.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup() takes the activity through create, start, resume and visible, and idling the looper
     * then runs anything it posted during those steps. Calling start() twice in one test builds a
     * second activity and replaces controller, which the run-count tests rely on.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void click(MainActivity a, int id) {
        // performClick returns false when the view has no click listener, so a wrong id or an
        // unwired button fails here rather than through a missing intent later.
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult startedImages(MainActivity a) {
        // Each call takes the next recorded start, so repeated calls step through the starts in
        // order; when nothing was started it returns null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ImagesActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.IMAGES_ACTIVITY, started.requestCode);
        return started;
    }

    /**
     * Replaces the stored like list with exactly these positions; callers pause and resume the
     * controller before relying on the new list.
     */
    private static void like(MainActivity a, Integer... positions) {
        LikeList.saveLikeListInSharedPreferences(a, new ArrayList<>(Arrays.asList(positions)));
    }

    /** Opens the menu and picks the item whose icon is drawableId. */
    private static void menu(MainActivity a, int drawableId) {
        click(a, R.id.button_menu);
        // The dialog's rows are taken to follow the order of a freshly built ListMenu, so the
        // index whose icon matches is also the row clicked in the dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ArrayList<ListItem> items = new ListMenu(a).menuListArray;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).listItemImage == drawableId) {
                // The row view is passed as null and the id equals the position, since only the
                // index is matched against the list.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An icon that is not in the menu fails the test with its resource id rather than silently
        // clicking nothing.
        throw new AssertionError("no menu item " + drawableId);
    }

    @Test
    public void m1_openShowsStateAndCountsTheRun() {
        MainActivity a = start();
        assertFalse(a.isFinishing());
        // One setup counts as exactly one run; the quit-dialog tests below build on this counter.
        assertEquals(1, Utilities.getAppReviewData(a).runCnt);
        assertFalse(((ToggleButton) a.findViewById(R.id.button_random)).isChecked());
        assertFalse(a.findViewById(R.id.mute).isSelected());
        assertNotNull(((RecyclingImageView) a.findViewById(R.id.title)).getDrawable());
        assertTrue(a.metrics.widthPixels > 0);
    }

    @Test
    public void m2_playAllOpensThePlayerAtTheFirstSound() {
        MainActivity a = start();
        click(a, R.id.button_zwierzeta);
        Intent i = startedImages(a).intent;
        // The default -2 tells a missing extra apart from both the first sound, 0, and the shuffle
        // marker, -1.
        assertEquals(0, i.getIntExtra("mPosition", -2));
        assertFalse(i.getBooleanExtra("random", true));
        // The volume sent to the player must match the volume control's value for player 0.
        assertEquals(a.mVolumeControl.getPlayerVolume(0), i.getIntExtra("playerVolume", -1));
    }

    @Test
    public void m3_shuffleFlipsToastsAndIsReadOnTheNextStart() {
        MainActivity a = start();
        click(a, R.id.button_random);
        assertTrue(((ToggleButton) a.findViewById(R.id.button_random)).isChecked());
        assertEquals(a.getString(R.string.shuffle_info), ShadowToast.getTextOfLatestToast());
        click(a, R.id.button_zwierzeta);
        Intent i = startedImages(a).intent;
        // With shuffle on, -1 is sent in place of a starting index, together with random set to
        // true.
        assertEquals(-1, i.getIntExtra("mPosition", 0));
        assertTrue(i.getBooleanExtra("random", false));

        // A second activity reads the shuffle state back from storage, so its toggle is checked
        // without any click.
        MainActivity next = start();
        assertTrue(((ToggleButton) next.findViewById(R.id.button_random)).isChecked());
    }

    @Test
    public void m4_galleryLikesARowAndOpensTheSound() {
        MainActivity a = start();
        click(a, R.id.button_gallery);
        Dialog gallery = ShadowDialog.getLatestDialog();
        ListView list = gallery.findViewById(R.id.gallery_list);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(1, null, list); // 0 is the header; 1 is sound 0
        row.findViewById(R.id.like).performClick();
        // Liking adapter row 1 stores sound position 0, one less than the row index because of the
        // header.
        assertEquals(Arrays.asList(0), LikeList.loadLikeListFromSharedPreferences(a));
        assertTrue(row.findViewById(R.id.like).isSelected());

        // Tapping the image starts the player at that sound and dismisses the gallery; the idle
        // lets the dismissal run before isShowing is checked.
        row.findViewById(R.id.gallery_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, startedImages(a).intent.getIntExtra("mPosition", -2));
        assertFalse(gallery.isShowing());
        // the like button now plays the favourites
        click(a, R.id.button_like);
        // Now that the like list is not empty, the like button starts ImagesActivity with a type
        // extra of 99, the same value m5 expects.
        assertEquals(99, startedImages(a).intent.getByteExtra("type", (byte) 0));
    }

    @Test
    public void m5_favouritesToastWhenEmptyAndPlayWhenLiked() {
        MainActivity a = start();
        click(a, R.id.button_like);
        assertEquals(a.getString(R.string.like_list_empty), ShadowToast.getTextOfLatestToast());
        // An empty like list only shows a toast; no ImagesActivity start is recorded.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());

        like(a, 3);
        // The list is written behind the activity's back, so it is paused and resumed before the
        // click that should find the like.
        controller.pause().resume();
        click(a, R.id.button_like);
        assertEquals(99, startedImages(a).intent.getByteExtra("type", (byte) 0));
    }

    @Test
    public void m6_shareOffersTheStoreLink() {
        MainActivity a = start();
        click(a, R.id.button_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must end with the store URI prefix followed directly by the package
        // name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(a.getString(R.string.playAppUri) + a.getPackageName()));
    }

    @Test
    public void m7_menuItems() {
        MainActivity a = start();
        // The menu is expected to hold nine entries; each pick below locates its row by icon
        // rather than by index.
        assertEquals(9, new ListMenu(a).menuListArray.size());

        menu(a, R.drawable.menu_buttons_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        menu(a, R.drawable.menu_buttons_licenses);
        TextView licences = ShadowDialog.getLatestDialog().findViewById(R.id.licence_txt1);
        // The first line of the licence text must begin with the first name in the sounds array
        // followed by " by ".
        assertTrue(licences.getText().toString().startsWith(a.getResources().getStringArray(R.array.sounds)[0] + " by "));
        ShadowDialog.getLatestDialog().findViewById(R.id.licenceOK).performClick();

        menu(a, R.drawable.menu_buttons_hand); // no store app: a toast
        // The rated flag is set even when no store app can open the link and only the error toast
        // appears.
        assertTrue(Utilities.getAppReviewData(a).rated);
        assertEquals(a.getString(R.string.otherIntentException), ShadowToast.getTextOfLatestToast());
        // The market intent is built the same way as the shared link, store prefix plus package
        // name, so the resolver registered below matches the view intent the next pick sends.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString(R.string.playAppStore) + a.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, store);
        menu(a, R.drawable.menu_buttons_hand);
        // With a handler registered, the same menu pick now starts the view intent, and its data
        // URI must match the market link exactly.
        assertEquals(market.getData(), shadowOf(a).getNextStartedActivity().getData());

        menu(a, R.drawable.menu_buttons_message);
        // The message entry opens an email intent, checked only by its mailto scheme.
        assertEquals("mailto", shadowOf(a).getNextStartedActivity().getData().getScheme());

        menu(a, R.drawable.button_menu_battery_opt);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());

        menu(a, R.drawable.menu_buttons_termofuse);
        TextView terms = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.terms_text), terms.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        menu(a, R.drawable.button_menu_notifi_permission);
        // The notification item asks for POST_NOTIFICATIONS as the first permission of its
        // request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void m7_languageRestartsTheTextInPolish() {
        MainActivity a = start();
        String english = a.getString(R.string.like_list_empty);
        // The Polish string is resolved through a separate configuration context and checked
        // against English first, so the final assertions cannot pass on untranslated text.
        Configuration pl = new Configuration(a.getResources().getConfiguration());
        pl.setLocale(new Locale("pl"));
        String polish = a.createConfigurationContext(pl).getString(R.string.like_list_empty);
        assertNotEquals(english, polish);

        menu(a, R.drawable.menu_buttons_flag);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The language list shows "polski" at index 1, and that row is the one clicked.
        assertEquals("polski", languages.getAdapter().getItem(1));
        languages.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // After the looper idles, the controller holds a new activity created in the chosen
        // language.
        MainActivity recreated = controller.get();
        assertNotEquals(a, recreated);
        assertEquals(polish, recreated.getString(R.string.like_list_empty));
        click(recreated, R.id.button_like);
        // The toast from the recreated activity also uses the Polish text, not only its resources.
        assertEquals(polish, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m8_muteTogglesTheMusicStream() {
        MainActivity a = start();
        // Mute is checked on the application's AudioManager, where the activity's click should
        // have muted STREAM_MUSIC.
        AudioManager audio = (AudioManager) a.getApplicationContext().getSystemService(AudioManager.class);
        click(a, R.id.mute);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(a.findViewById(R.id.mute).isSelected());
        click(a, R.id.mute);
        // The second click clears the selected state; only the button state is checked here, not
        // the stream.
        assertFalse(a.findViewById(R.id.mute).isSelected());
    }

    @Test
    public void m9_backAsksBeforeQuitting() {
        MainActivity a = start();
        // Back opens a quit dialog instead of finishing; No closes it and leaves the activity
        // running, while Yes finishes it.
        a.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        quit.findViewById(R.id.quitDlgButtonNo).performClick();
        assertFalse(quit.isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.quitDlgButtonYes).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void m10_rotationKeepsTheScreenWorking() {
        MainActivity a = start();
        // "+land" adds landscape to the current qualifiers, and configurationChange hands the new
        // configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // The activity handles rotation itself: the same instance remains, its metrics are now
        // wider than tall, and its buttons still work.
        assertSame(a, controller.get());
        assertTrue(a.metrics.widthPixels > a.metrics.heightPixels);
        click(a, R.id.button_zwierzeta);
        startedImages(a);
        click(a, R.id.button_like);
        assertEquals(a.getString(R.string.like_list_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likedButUnavailableSoundCountsAsEmpty() {
        MainActivity a = start();
        like(a, 2); // slot 2 is "--", all_sounds 0
        controller.pause().resume();
        click(a, R.id.button_like);
        // The liked slot maps to no playable sound, so the like button acts as if the list were
        // empty.
        assertEquals(a.getString(R.string.like_list_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitDialogOffersRatingFromTheSecondRunUntilRated() {
        // The first start counts run 1 and the second start counts run 2, the first run on which
        // rating is offered.
        start();
        MainActivity a = start(); // second run
        a.onBackPressed();
        Button rate = ShadowDialog.getLatestDialog().findViewById(R.id.quitDlgButtonRate);
        assertNotEquals(a.getString(R.string.otherAppsTitle), rate.getText().toString());
        rate.performClick();
        // Clicking rate sets the rated flag, after which the same button reverts to offering other
        // apps.
        assertTrue(Utilities.getAppReviewData(a).rated);

        a.onBackPressed();
        rate = ShadowDialog.getLatestDialog().findViewById(R.id.quitDlgButtonRate);
        assertEquals(a.getString(R.string.otherAppsTitle), rate.getText().toString());
    }

    @Test
    public void quitDialogOffersOtherAppsOnTheFirstRun() {
        MainActivity a = start();
        a.onBackPressed();
        Button rate = ShadowDialog.getLatestDialog().findViewById(R.id.quitDlgButtonRate);
        // On the first run the rate button offers other apps instead of rating.
        assertEquals(a.getString(R.string.otherAppsTitle), rate.getText().toString());
    }
}
