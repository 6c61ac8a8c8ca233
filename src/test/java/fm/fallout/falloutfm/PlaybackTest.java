/*
 * Drives playback through the screen of a launched app and watches PlayerService states through a
 * listener, added in start(), that records each new state in a list. Each test clears that list
 * before an action and then compares it with the exact sequence expected, such as STOP then
 * READY_TO_PLAY after a stop. waitForState and RadioApp.waitFor step the main looper until the
 * screen and the service catch up, and close() ends the app and any playback before the next test.
 */
package fm.fallout.falloutfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import fm.fallout.falloutfm.core.PlayerService.State;

/** Jobs 4, 5 and 10: play / stop, changing station, and audio interruptions. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private RadioApp app;
    /**
     * Thread-safe, as the test thread reads it while listener calls add to it.
     */
    private final List<State> states = new CopyOnWriteArrayList<State>();

    @Before
    public void start() throws Exception {
        app = RadioApp.launch();
        app.service.addOnStateChangeListener((newState, oldState) -> states.add(newState));
    }

    @After
    public void close() {
        app.close();
    }

    private void click(int id) {
        app.activity.findViewById(id).performClick();
    }

    /** Waits until every listener, this test's last, has heard of the player's move to the state. */
    private void waitForState(State state) {
        // Only the last recorded state counts, so a state passed through earlier does not satisfy
        // the wait.
        RadioApp.waitFor(() -> !states.isEmpty() && states.get(states.size() - 1) == state);
    }

    private int playButtonArt() {
        // The drawable resource the play button's background was made from, read through the
        // Robolectric shadow; it tells the pressed art from the plain one.
        return shadowOf(app.activity.findViewById(R.id.button_play).getBackground()).getCreatedFromResId();
    }

    private int arrowRow() {
        // Stays -1 when no row shows its arrow; the assert inside fails if a second row shows one.
        int selected = -1;
        for (int i = 0; i < app.rows(); i++)
            if (app.row(i).findViewById(R.id.stream_selecting_arrow).getVisibility() == View.VISIBLE) {
                assertEquals("one arrow only", -1, selected);
                selected = i;
            }
        return selected;
    }

    @Test
    public void playButtonTogglesPlaybackOfTheSelectedStation() {
        // Counts PCM bytes handed to any AudioTrack, showing that decoded audio reached the device
        // and not only that the state changed.
        AtomicInteger pcmBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        // A stale description lets the later wait show that track info is fetched again on start,
        // not kept from launch.
        app.row(0).setDescriptionText("stale");

        click(R.id.button_play);
        waitForState(State.PLAYING);
        // Waits for both audio and the pressed art, since either may lag behind the PLAYING state.
        RadioApp.waitFor(() -> pcmBytes.get() > 0 && playButtonArt() == R.drawable.play_pressed);
        assertEquals(app.row(0).getStreamURL(), app.service.getStreamURL());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.light_refl).getVisibility());
        // Track info is read again when playback starts.
        RadioApp.waitFor(() -> app.description(0).equals("Bo Birch - Dusk Road"));

        // Cleared so the assert below sees only the states this stop causes.
        states.clear();
        click(R.id.button_play);
        waitForState(State.READY_TO_PLAY);
        // A stop passes through STOP before READY_TO_PLAY, and nothing else is recorded.
        assertEquals(List.of(State.STOP, State.READY_TO_PLAY), states);
        RadioApp.waitFor(() -> playButtonArt() == R.drawable.button_play);
        assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.light_refl).getVisibility());
    }

    @Test
    public void tappingARowOrPrevNextChangesAndPlaysTheStation() {
        // Tapping a row both selects it, shown by its arrow, and sets the service's stream.
        app.row(1).performClick();
        assertEquals(1, arrowRow());
        assertEquals(app.row(1).getStreamURL(), app.service.getStreamURL());
        waitForState(State.PLAYING);

        // With three stations, next from the last row wraps to row 0 and prev from row 0 wraps to
        // row 2.
        click(R.id.button_next);
        assertEquals(2, arrowRow());
        click(R.id.button_next);
        assertEquals("next wraps to the first", 0, arrowRow());
        click(R.id.button_prev);
        assertEquals("prev wraps to the last", 2, arrowRow());
        assertEquals(app.row(2).getStreamURL(), app.service.getStreamURL());
        // The last change selected row 2, and the service plays it.
        waitForState(State.PLAYING);
    }

    @Test
    public void unpluggedHeadphonesAndAudioFocusLossStopPlaybackAndFocusGainResumesIt() {
        click(R.id.button_play);
        waitForState(State.PLAYING);
        states.clear();
        // The broadcast the system sends when headphones are unplugged; playback must stop as on a
        // button press.
        app.activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForState(State.READY_TO_PLAY);
        assertEquals(List.of(State.STOP, State.READY_TO_PLAY), states);

        click(R.id.button_play);
        waitForState(State.PLAYING);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener the app passed with its last audio focus request, called directly in the
        // system's place.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        states.clear();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitForState(State.READY_TO_PLAY);
        assertEquals(List.of(State.STOP, State.READY_TO_PLAY), states);
        RadioApp.waitFor(() -> playButtonArt() == R.drawable.button_play);

        // Regaining focus after a loss restarts playback without a tap.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForState(State.PLAYING);
        assertTrue(states.contains(State.PLAYING));
    }
}
