/*
 * Checks PlayerService alone, without the activity: play() before a stream URL is set, or with an
 * empty one, leaves it IDLE, and a URL that fails, whether the server answers with an error or
 * with data that is not Ogg Vorbis, makes the service report READY_TO_PLAY and nothing else.
 */
package fm.fallout.falloutfm;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fm.fallout.falloutfm.core.PlayerService;
import fm.fallout.falloutfm.core.PlayerService.State;

/** The player's states when there is nothing to play or the stream fails. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    @Test
    public void playNeedsAStreamAndAStreamThatFailsReturnsToReadyToPlay() throws Exception {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        List<State> states = new CopyOnWriteArrayList<State>();
        service.addOnStateChangeListener((newState, oldState) -> states.add(newState));

        service.play();
        assertEquals(State.IDLE, service.getState());
        service.setStreamURL("");
        assertEquals(State.IDLE, service.getState());

        // No such stream (a server error), then a stream that is no Ogg Vorbis.
        String address = RadioApp.server().getAddress();
        // The second URL serves an XML file, so the connection works and the failure comes from
        // the header check.
        for (String url : new String[] {address + "/missing.ogg", address + "/app/config.xml"}) {
            service.setStreamURL(url);
            states.clear();
            service.play();
            RadioApp.waitFor(() -> !states.isEmpty());
            assertEquals(url, List.of(State.READY_TO_PLAY), states);
        }
    }
}
