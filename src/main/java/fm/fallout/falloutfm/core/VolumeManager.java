/*
 * Links the on-screen VolumeControl to the system music stream volume, with the control working as
 * a fraction from 0 to 1 and the system using whole steps up to the stream maximum. Control
 * changes come in through OnVolumeControlChange and set the system volume; hardware volume keys go
 * through onVolumeKey, which only moves the view. The object also registers itself for
 * ACTION_AUDIO_BECOMING_NOISY while the player is playing and passes that event on to Model. The
 * constructor requires MainActivity.getInstance() to already return an activity.
 */
package fm.fallout.falloutfm.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import fm.fallout.falloutfm.MainActivity;
import fm.fallout.falloutfm.controls.VolumeControl;

public class VolumeManager extends BroadcastReceiver implements VolumeControl.VolumeControlListener, PlayerService.OnStateChangeListener {

    private Activity mainActivity;
    private VolumeControl volumeControl;
    private AudioManager audioManager;

    private Model model;

    private static final float VOLUME_STEP = 0.1f;

    public VolumeManager() {
        mainActivity = MainActivity.getInstance();
        model = Model.getInstance();
        volumeControl = VolumeControl.getInstance();
        volumeControl.setVolumeControlListener(this);
        audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Shows the current level as a fraction; for example, 7 of 15 steps gives about 0.467.
     */
    public void setInitVolume() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeControl.setVolumeView((float) currentVolume / maxVolume);
    }

    /**
     * Clamps the input to [0, 1] and rounds to the nearest step: with a maximum of 15, 0.5 gives
     * round(7.5) = 8. The flags value 0 sets the level without extra system UI.
     */
    public void setVolume(float volume) {
        volume = volume > 1 ? 1 : (volume < 0 ? 0 : volume);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int changeVolume = Math.round(maxVolume * volume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, changeVolume, 0);
    }

    /**
     * The view gets the unclamped value, while the stream gets the clamped one.
     */
    public void setVolume(float volume, boolean changeVolumeControl) {
        setVolume(volume);
        if (changeVolumeControl) volumeControl.setVolumeView(volume);
    }

    /**
     * Works out the level one step up or down, held within 0 and the maximum, and moves only the
     * view; the stream volume itself is not set here. For example, at 15 of 15 the up key still
     * shows 1.0.
     */
    void onVolumeKey(int keyCode) {
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume = (volume + 1) > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) :
                    volume + 1;
            float fVolume = (float) volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeControl.setVolumeView(fVolume);
        } else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume = volume -1 < 0 ? 0 : volume -1;
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float fVolume = (float) volume / maxVolume;
            volumeControl.setVolumeView(fVolume);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            model.audioBecomingNoisy();
        }
    }

    @Override
    public void OnVolumeControlChange(float volume) {
        // Uses the one-argument form, because the view is where the change came from and needs no
        // update.
        setVolume(volume);
    }

    @Override
    public void OnStateChange(PlayerService.State state, PlayerService.State oldState) {
        // Registers on PLAYING and unregisters on STOP; other states leave the registration as it
        // is. Exceptions are ignored because unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        if (state == PlayerService.State.PLAYING) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            try {
                mainActivity.registerReceiver(this, intentFilter);
            } catch (Exception ignored) {}
        } else if (state == PlayerService.State.STOP) {
            try {
                mainActivity.unregisterReceiver(this);
            } catch (Exception ignored) {}
        }
    }
}
