/*
 * Drives an on-screen volume slider built from three views found in MainActivity: a touch area
 * (the track button), a thumb image and a track image. Each touch on the track button maps its x
 * position to a volume. setVolume clamps that value to 0 to 1, draws it through setVolumeView and
 * reports it to the optional VolumeControlListener. The latest instance is kept statically for
 * getInstance. setVolumeView can also be called directly to redraw the slider without notifying
 * the listener.
 */
package fm.fallout.falloutfm.controls;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import fm.fallout.falloutfm.MainActivity;
import fm.fallout.falloutfm.R;

public class VolumeControl {
    private final static String TAG = "VolumeControl";

    private Activity mainActivity;
    private ImageView thumb;
    private ImageView track;
    private Button trackButton;

    private float volume;
    private VolumeControlListener volumeListener;

    /**
     * Overwritten by each constructor call, so getInstance returns the most recent control, or
     * null before any exists.
     */
    private static VolumeControl instance;

    public static VolumeControl getInstance(){
        return instance;
    }

    public VolumeControl(VolumeControlListener listener){
        this();
        volumeListener = listener;
    }


    /**
     * Must run after MainActivity has set its content view, because the three views are looked up
     * in it.
     */
    public VolumeControl(){
        instance = this;
        mainActivity = MainActivity.getInstance();
        thumb = mainActivity.findViewById(R.id.volume_thumb);
        track  = mainActivity.findViewById(R.id.volume_track);
        trackButton = mainActivity.findViewById(R.id.volume_track_button);
        trackButton.setOnTouchListener(new ThumbListener());
    }

    /**
     * Example: a touch at x 300 on a 200 px wide button gives 1.5, clamped to 1. A touch left of
     * the button gives a negative value, clamped to 0. The clamped value is what is stored and
     * reported.
     */
    private void setVolume(float volume){

        if(volume > 1f){
            volume = 1f;
        }

        else if (volume < 0f){
            volume = 0f;
        }

        setVolumeView(volume);

        this.volume = volume;

        if(volumeListener != null)
            volumeListener.OnVolumeControlChange(this.volume);
    }

    // Moves the thumb along the track button and stretches the track up to it
    public void setVolumeView(final float volume){
        int thumbWidth = thumb.getMeasuredWidth();
        int buttonWidth = trackButton.getMeasuredWidth();
        float buttonPosition = trackButton.getX();

        int[] loc = new int[]{0, 0};
        trackButton.getLocationOnScreen(loc);

        // The button's left edge on screen plus the volume's share of its width, minus half the
        // thumb so the thumb centres there. With the button at screen x 100, 400 px wide, a 40 px
        // thumb and volume 0.5: 100 + 200 - 20 = 280.
        float x = loc[0] + buttonWidth * volume - thumbWidth / 2;

        // x is kept between the button's x in its parent and that x plus the button width plus 1.5
        // thumb widths. With the numbers above (button at 100), the range is 100 to 560, so 280
        // stays.
        if(x - buttonPosition < 0)
            x = buttonPosition;

        else if(x > buttonPosition + buttonWidth + thumbWidth * 1.5)
            x = buttonPosition + buttonWidth + (float)(thumbWidth * 1.5);

        ViewGroup.LayoutParams params = track.getLayoutParams();
        // The track ends two thumb widths before the thumb: 280 - 80 gives a 200 px track.
        params.width = (int)(x - thumbWidth * 2);
        track.setLayoutParams(params);

        thumb.setX(x);
    }


    public float getVolume() {
        return volume;
    }


    public void setVolumeControlListener(VolumeControlListener listener) {
        this.volumeListener = listener;
    }

    private class ThumbListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Every touch event, moves included, sets the volume from the finger's x within the
            // button. Returning true keeps the rest of the gesture coming to this listener.
            setVolume(motionEvent.getX() / trackButton.getMeasuredWidth());
            return true;
        }
    }

    public interface VolumeControlListener{
        public void OnVolumeControlChange(float volume);
    }
}
