package fm.fallout.falloutfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import fm.fallout.falloutfm.controls.StreamView;
import fm.fallout.falloutfm.core.Config;
import fm.fallout.falloutfm.core.Model;
import fm.fallout.falloutfm.core.PlayerService;
import net.selsalor.audio.ogg.OggStreamPlayer;
import radioserver.RadioServer;

/**
 * The start: the radio server stand-in on loopback, MainActivity launched as the system would,
 * and PlayerService built, started and bound as the system would do it for the app.
 */
public class RadioApp {

    private static RadioServer server;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final PlayerService service;

    private RadioApp(String configURL) {
        // A fresh start of the app: its singletons as a new process has them.
        ReflectionHelpers.setStaticField(Model.class, "instance", null);
        ReflectionHelpers.setStaticField(Config.class, "instance", null);
        ReflectionHelpers.setStaticField(Config.class, "initialized", false);
        ReflectionHelpers.setStaticField(Config.class, "configURL", configURL);

        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, PlayerService.class).setAction(PlayerService.ACTION_PLAY);
        service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), service.onBind(intent));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public static RadioServer server() throws IOException {
        if (server == null) server = RadioServer.start(new File("stubs/radio"));
        return server;
    }

    /** Launches the app against the stand-in server and waits for its stations and track info. */
    public static RadioApp launch() throws IOException {
        RadioApp app = launch(server().getConfigURL());
        waitFor(() -> app.rows() > 0 && app.service.getState() == PlayerService.State.READY_TO_PLAY);
        for (int i = 0; i < app.rows(); i++) {
            StreamView row = app.row(i);
            waitFor(() -> !row.getStream().getCurrentTitle().isEmpty());
        }
        return app;
    }

    /** Launches the app with the given config URL and lets it run its start. */
    public static RadioApp launch(String configURL) {
        RadioApp app = new RadioApp(configURL);
        idle();
        return app;
    }

    public int rows() {
        return ((LinearLayout) controller.get().findViewById(R.id.stream_layout)).getChildCount();
    }

    public StreamView row(int index) {
        return (StreamView) ((LinearLayout) controller.get().findViewById(R.id.stream_layout)).getChildAt(index);
    }

    public String description(int row) {
        return ((TextView) row(row).findViewById(R.id.stream_description_text)).getText().toString();
    }

    /** Runs the main looper, with its clock, while the app's background work goes on. */
    public static void idle() {
        for (int i = 0; i < 50; i++) step();
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) step();
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("the app did not get there in time");
    }

    /** Ends the app and whatever it still plays, so the next start begins anew. */
    public void close() {
        OggStreamPlayer player = ReflectionHelpers.getField(service, "player");
        if (player != null) {
            player.resetPlayerCallback();
            player.stop();
        }
        controller.pause().stop().destroy();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
