/*
 * Checks the volume control of a launched app against the music stream volume of the shadowed
 * AudioManager. The min and max buttons set 0 and the maximum, a touch on the track sets the
 * volume in proportion to its x position, rounded and clamped to the range, and the thumb's x
 * position follows each change, including those from hardware volume keys. Each test starts a
 * fresh app and closes it after.
 */
package fm.fallout.falloutfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fm.fallout.falloutfm.controls.VolumeControl;

/** Job 6: the volume track, the min / max buttons and the hardware volume keys. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {

    private RadioApp app;
    private AudioManager audioManager;
    private View track;
    private View thumb;

    @Before
    public void start() throws Exception {
        app = RadioApp.launch();
        audioManager = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        track = app.activity.findViewById(R.id.volume_track_button);
        thumb = app.activity.findViewById(R.id.volume_thumb);
    }

    @After
    public void close() {
        app.close();
    }

    private int volume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void touchTrack(float x) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_MOVE at x, y 1, with no down first; the control must react to the move
        // alone.
        track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 1, 0));
    }

    private void key(int keyCode) {
        // Calls onKeyDown directly, so the activity's own key handling is what is tested.
        app.activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void trackButtonsAndVolumeKeysSetTheMusicVolumeAndMoveTheThumb() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        app.activity.findViewById(R.id.min_volume_button).performClick();
        assertEquals(0, volume());
        float atMin = thumb.getX();
        app.activity.findViewById(R.id.max_volume_button).performClick();
        assertEquals(max, volume());
        float atMax = thumb.getX();
        // The thumb moves right as the volume rises.
        assertTrue(atMax > atMin);

        touchTrack(track.getWidth() / 3f);
        // A third of the width maps to a third of the maximum, rounded; with 15 steps that is 5.
        assertEquals(Math.round(max / 3f), volume());
        assertTrue(thumb.getX() > atMin && thumb.getX() < atMax);

        // Set one below the maximum so that volume up reaches it and the thumb must sit where it
        // did at max.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(atMax, thumb.getX(), 0.5f);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(atMin, thumb.getX(), 0.5f);
    }

    @Test
    public void volumeIsClampedToItsRangeAndRoundedToTheNearestStep() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A negative x clamps to volume 0 and the control's own fraction to 0.
        touchTrack(-20);
        assertEquals(0, volume());
        assertEquals(0f, VolumeControl.getInstance().getVolume(), 0f);
        float atMin = thumb.getX();
        // Twice the width clamps to the maximum, fraction 1.
        touchTrack(track.getWidth() * 2);
        assertEquals(max, volume());
        assertEquals(1f, VolumeControl.getInstance().getVolume(), 0f);
        float atMax = thumb.getX();

        // Half of an odd maximum lies between two steps and rounds up.
        touchTrack(track.getWidth() / 2f);
        // (max + 1) / 2 is half the maximum rounded up: 15 gives 8 for a midpoint of 7.5, while an
        // even maximum gives its exact half.
        assertEquals((max + 1) / 2, volume());
        // Keys stop at the ends of the range.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // Volume up at the maximum must leave the thumb at the max position.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(atMax, thumb.getX(), 0.5f);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(atMin, thumb.getX(), 0.5f);
    }
}
