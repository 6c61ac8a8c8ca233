/*
 * Checks the station list built from the server config: the names, URLs, current tracks and
 * selection that launch shows; that resuming fetches track info again; that no network, a server
 * error or a body that is not XML gives an empty list and breaks nothing, and that reconnecting
 * then loads it; that a long config is read whole; that config errors reach the listener on the
 * main thread; and how Config's private parse handles order, unknown elements and broken XML.
 */
package fm.fallout.falloutfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import fm.fallout.falloutfm.core.Config;
import fm.fallout.falloutfm.core.Model;
import fm.fallout.falloutfm.core.Stream;
import radioserver.RadioServer;

/** Jobs 2 and 3: the station list from the server's config, and what each station plays. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    private RadioApp app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    @Test
    public void showsTheServersStationsWithWhatTheyPlayAndSelectsTheFirst() throws Exception {
        app = RadioApp.launch();
        String[] names = {"Evening", "Morning", "Night"};
        // Night's tags are upper case (ARTIST=, TITLE=), the others' lower case.
        String[] playing = {"Bo Birch - Dusk Road", "Ann Alder - First Light", "Cy Cedar - Low Moon"};
        assertEquals(names.length, app.rows());
        // Each row sits in a layout inside a ScrollView, so a long list can scroll.
        assertTrue(app.row(0).getParent().getParent() instanceof ScrollView);
        for (int i = 0; i < names.length; i++) {
            TextView title = app.row(i).findViewById(R.id.stream_title_text);
            assertEquals(names[i], title.getText().toString());
            assertTrue("the title is laid out to show", title.getWidth() > 0);
            // Each URL is the server address plus the station name and .ogg.
            assertEquals(RadioApp.server().getAddress() + "/" + names[i] + ".ogg", app.row(i).getStreamURL());
            assertEquals(playing[i], app.description(i));
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE,
                    app.row(i).findViewById(R.id.stream_selecting_arrow).getVisibility());
            // Only the first station is active, matching the single arrow.
            assertEquals(i == 0, app.row(i).getStream().isActive());
        }
    }

    @Test
    public void whatStationsPlayIsReadAgainOnResume() throws Exception {
        app = RadioApp.launch();
        // Overwriting the text shows that the value seen after resume is fetched anew.
        app.row(1).setDescriptionText("stale");
        app.controller.pause().resume();
        RadioApp.waitFor(() -> app.description(1).equals("Ann Alder - First Light"));
    }

    @Test
    public void noNetworkOrABadConfigGivesNoStationsAndBreaksNothing() throws Exception {
        String address = RadioApp.server().getAddress();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The app sees no active network from launch on, so it must cope with having no stations.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RadioApp offline = RadioApp.launch(RadioApp.server().getConfigURL());
        // Taps on play and next with an empty list must not throw.
        offline.activity.findViewById(R.id.button_play).performClick();
        offline.activity.findViewById(R.id.button_next).performClick();
        assertEquals(0, offline.rows());
        // Without stations the model holds no player state.
        assertNull(Model.getInstance().getPlayerState());
        // Once connected, the next screen the app makes loads the stations.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // recreate() builds a new activity in the same controller, which loads the config now that
        // the network is back.
        offline.controller.recreate();
        RadioApp.waitFor(() -> offline.rows() == 3);
        offline.close();

        // A server error, then a config that is no XML.
        for (String url : new String[] {address + "/app/missing.xml", address + "/Night.ogg"}) {
            // Night.ogg returns audio, so the config request succeeds but parsing fails.
            RadioApp broken = RadioApp.launch(url);
            assertEquals(url, 0, broken.rows());
            broken.close();
        }
    }

    @Test
    public void aConfigLongerThanOneReadGivesAllItsStations() throws Exception {
        Path folder = Files.createTempDirectory("radio");
        // Twenty links to one audio file, Station10 to Station29, make a config of twenty
        // stations, long enough to need more than one read.
        for (int i = 10; i < 30; i++)
            Files.createSymbolicLink(folder.resolve("Station" + i + ".ogg"), Paths.get("stubs/radio/Evening.ogg").toAbsolutePath());
        RadioServer bigger = RadioServer.start(folder.toFile());
        app = RadioApp.launch(bigger.getConfigURL());
        RadioApp.waitFor(() -> app.rows() == 20);
        // This server belongs to the test alone, so it is stopped here; the shared one stays up.
        bigger.stop();
    }

    @Test
    public void aLoadErrorReachesTheConfigListenerOnTheMainThread() throws Exception {
        // A missing config makes the load fail, so the listener below can only get OnConfigError.
        app = RadioApp.launch(RadioApp.server().getAddress() + "/app/missing.xml");
        List<Boolean> onMainThread = new ArrayList<Boolean>();
        Config.initialize(app.activity, new Config.ConfigListener() {
            public void OnConfigLoaded() {}
            // Records where the error callback ran instead of asserting inside it, so a failure
            // shows on the test thread.
            public void OnConfigError() { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
        });
        RadioApp.waitFor(() -> !onMainThread.isEmpty());
        // Exactly one error call, and on the main looper's thread.
        assertEquals(List.of(true), onMainThread);
    }

    @Test
    public void configParsingKeepsStationsInOrderSkipsOtherElementsAndRefusesBrokenXml() throws Exception {
        app = RadioApp.launch(RadioApp.server().getAddress() + "/app/missing.xml");
        Config config = Config.getInstance();
        // Stations keep document order and the ad element between them is skipped.
        assertTrue(parse(config, "<config><version>2</version><streams><stream name=\"A\">http://a/</stream>"
                + "<ad><banner/></ad><stream name=\"B\">http://b/</stream></streams></config>"));
        List<String> parsed = new ArrayList<String>();
        for (Stream stream : config.getStreams()) parsed.add(stream.getStreamName() + "=" + stream.getStreamURL());
        assertEquals(List.of("A=http://a/", "B=http://b/"), parsed);
        // A root other than config is refused.
        assertFalse(parse(config, "<radio><streams/></radio>"));
        // An unclosed stream element makes the XML malformed, and it is refused.
        assertFalse(parse(config, "<config><streams><stream name=\"C\">a</streams></config>"));
    }

    private static boolean parse(Config config, String xml) {
        // parse is private, so it is called by reflection with its String parameter type given.
        return ReflectionHelpers.callInstanceMethod(config, "parse", ClassParameter.from(String.class, xml));
    }
}
