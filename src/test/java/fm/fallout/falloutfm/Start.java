/*
 * Launches the app against the radio server on loopback and prints each station row, with a marker
 * on the one whose arrow shows, its name and what it plays, then the player state, and closes the
 * app; it asserts nothing and fails only if launch times out.
 */
package fm.fallout.falloutfm;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fm.fallout.falloutfm.controls.StreamView;

/**
 * Starts the app (mvn -B test -Dtest=Start) and prints what its main screen shows. It taps
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        RadioApp app = RadioApp.launch();
        System.out.println("Stations:");
        for (int i = 0; i < app.rows(); i++) {
            StreamView row = app.row(i);
            boolean arrow = row.findViewById(R.id.stream_selecting_arrow).getVisibility() == View.VISIBLE;
            System.out.println((arrow ? " > " : "   ")
                    + ((TextView) row.findViewById(R.id.stream_title_text)).getText() + ": "
                    + app.description(i));
        }
        System.out.println("Player: " + app.service.getState());
        app.close();
    }
}
