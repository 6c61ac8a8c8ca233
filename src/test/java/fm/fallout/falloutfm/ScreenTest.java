/*
 * Launches the app against the radio server on loopback and checks its main screen. Every view in
 * VIEWS must exist, the window must be full screen with volume keys on the music stream, and a
 * wake lock must be held while resumed and released on pause. Sharing must go through a chooser
 * only when some app can take the text, the share button and ad banner must be the library widget
 * classes, and back must only move the task to the background. An @After closes whichever app the
 * test last launched.
 */
package fm.fallout.falloutfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.share.widget.ShareButton;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import fm.fallout.falloutfm.core.Model;

/** Jobs 1, 7, 8 and 9: the main screen, sharing, the stand-in services and going back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Ids looked up after launch; a missing one fails with its resource name as the message.
     */
    private static final int[] VIEWS = {R.id.rootLayout, R.id.button_back, R.id.button_share,
            R.id.button_prev, R.id.button_play, R.id.button_next, R.id.min_volume_button,
            R.id.max_volume_button, R.id.light_refl, R.id.volume_track_button, R.id.volume_thumb,
            R.id.volume_track, R.id.stream_layout, R.id.button_fb, R.id.adView};

    private RadioApp app;

    @After
    public void close() {
        app.close();
    }

    private void assertMainScreen() throws Exception {
        app = RadioApp.launch();
        for (int id : VIEWS) assertNotNull(app.activity.getResources().getResourceEntryName(id),
                app.activity.findViewById(id));
        assertEquals(AudioManager.STREAM_MUSIC, app.activity.getVolumeControlStream());
        // Each flag is tested by mask, so other system UI flags may be set as well.
        int ui = app.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, ui & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The most recent wake lock created; it must be held while the activity is resumed.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Pausing must release the lock; resume puts the activity back in the state close()
        // expects.
        app.controller.pause();
        assertFalse(wakeLock.isHeld());
        app.controller.resume();
    }

    @Test
    public void mainScreenOpensFullscreenWithMusicVolumeKeysAndAWakeLock() throws Exception {
        assertMainScreen();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void mainScreenOpensOnAScreenNearSixteenByNine() throws Exception {
        assertMainScreen();
    }

    @Test
    public void shareOpensAChooserWithTheShareLink() throws Exception {
        app = RadioApp.launch();
        app.activity.findViewById(R.id.button_share).performClick();
        assertNull("no app to share with, no chooser", shadowOf(app.activity).getNextStartedActivity());

        // Registers one app that answers ACTION_SEND with text/plain, so the next share click has
        // a target and opens a chooser.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "some.messenger";
        sharer.activityInfo.name = "some.messenger.Share";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        app.activity.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.activity.getString(R.string.share_choser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the share intent itself; its text must be the model's share link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Model.SHARE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookShareButtonAndAdBannerAreTheStandIns() throws Exception {
        app = RadioApp.launch();
        assertTrue(app.activity.findViewById(R.id.button_fb) instanceof ShareButton);
        assertTrue(app.activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void backButtonAndSystemBackSendTheTaskToTheBackground() throws Exception {
        app = RadioApp.launch();
        app.activity.findViewById(R.id.button_back).performClick();
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        // Closed before relaunching because the field holds one app and @After closes only that
        // one.
        app.close();

        app = RadioApp.launch();
        // A full press, down then up, as the system delivers it.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        // Back must not finish the activity, only hide the task.
        assertFalse(app.activity.isFinishing());
    }
}
