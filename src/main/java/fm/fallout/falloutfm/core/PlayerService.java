/*
 * Bound Android service that plays one Ogg stream URL through OggStreamPlayer and keeps a State
 * that it pushes to registered listeners on every change. setStreamURL creates a fresh player and
 * moves to READY_TO_PLAY, play starts it, and the player's callbacks move the state to PLAYING or
 * back to READY_TO_PLAY. Audio focus is requested when playback starts and abandoned after a user
 * stop or on destroy; losing focus stops playback and regaining it plays again.
 */
package fm.fallout.falloutfm.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import net.selsalor.audio.ogg.OggStreamPlayer;
import net.selsalor.audio.ogg.OggStreamPlayerCallback;

/**
 * Плеер сервис
 */
public class PlayerService extends Service implements OggStreamPlayerCallback, AudioManager.OnAudioFocusChangeListener {

    public class PlayerServiceBinder extends Binder {
        public PlayerService getService(){
            return PlayerService.this;
        }
    }

    public interface OnStateChangeListener {
        void OnStateChange(State newState, State oldState);
    }

    public enum State {
        IDLE, READY_TO_PLAY, PLAYING, STOP
    }

    public static final String ACTION_PLAY = "fm.fallout.falloutfm.PLAY";

    private String streamURL;
    private PlayerServiceBinder binder;
    /**
     * Null until setStreamURL receives a non-empty URL; play, stop and stopForStreamChange need it
     * set.
     */
    private OggStreamPlayer player;
    /**
     * Set by stop() so the next playerStopped abandons audio focus instead of restarting.
     * stopForStreamChange leaves it false, so playback restarts with the current URL.
     */
    private boolean needToUnregisterAll;
    private AudioManager audioManager;

    private State state;
    private ArrayList<OnStateChangeListener> stateChangeListeners;

    @Override
    public void onCreate() {
        super.onCreate();
        setState(State.IDLE);
        audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only ACTION_PLAY creates the binder that onBind returns; without it a bind receives
        // null.
        if(intent.getAction().equals(ACTION_PLAY))
            binder = new PlayerServiceBinder();

        return START_NOT_STICKY;
    }

    public void play(){

        // From READY_TO_PLAY a non-empty URL is required; from STOP the last URL is replayed. IDLE
        // and PLAYING ignore the call.
        if(state == State.READY_TO_PLAY){
            // Если есть стрим урл то проигрываем
            if(streamURL != null && !streamURL.isEmpty()){

                player.playAsync(streamURL);

            }
        }else if(state == State.STOP) {

            player.playAsync(streamURL);

        }

    }

    public void stop(){
        needToUnregisterAll = true;
        _stop();
    }

    public void stopForStreamChange(){
        _stop();
    }

    private void _stop(){
        // State becomes STOP at once; READY_TO_PLAY follows when the player reports playerStopped.
        setState(State.STOP);
        player.stop();
    }

    public void addOnStateChangeListener(OnStateChangeListener listener){
        if(stateChangeListeners == null)
            stateChangeListeners = new ArrayList<OnStateChangeListener>();
        stateChangeListeners.add(listener);
    }

    public void removeOnStateChangeListener(OnStateChangeListener listener){
        if(stateChangeListeners != null)
            stateChangeListeners.remove(listener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if(player != null){
            player.resetPlayerCallback();
            player.stop();
        }
        unregisterAll();
        super.onDestroy();
    }

    public void playerStarted() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        setState(State.PLAYING);
    }

    public void playerStopped() {
        // Example: stopForStreamChange sets STOP, the player stops, this callback sets
        // READY_TO_PLAY and play() restarts with the current URL.
        setState(State.READY_TO_PLAY);
        if(needToUnregisterAll){
            needToUnregisterAll = false;
            unregisterAll();
        } else play();
    }

    public void playerException(Throwable t) {
        // An error returns to READY_TO_PLAY without restarting, so a later play tries again.
        setState(State.READY_TO_PLAY);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
            // stop sets needToUnregisterAll, so focus is abandoned once the player reports it has
            // stopped.
            stop();
        }else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
            play();
        }else if( focusChange == AudioManager.AUDIOFOCUS_LOSS){
            // так я еще пока не умею обрабатывать
            stop();
        }
    }

    private void unregisterAll() {
        audioManager.abandonAudioFocus(this);
    }

    private void setState(State newState){

        State oldState = state;
        state = newState;

        // Listeners are called synchronously in the order added; the IDLE set in onCreate reaches
        // none, as none are registered yet.
        if(stateChangeListeners != null && stateChangeListeners.size() > 0)
            for(OnStateChangeListener listener : stateChangeListeners)
                listener.OnStateChange(newState, oldState);
    }

    public String getStreamURL() {
        return streamURL;
    }

    public State getState() {
        return state;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;

        // The old player's callback is reset before it is stopped and replaced by a new player; a
        // null or empty URL only sets IDLE and keeps the old player.
        if(this.streamURL != null && !this.streamURL.isEmpty()){
            if(player != null){
                player.resetPlayerCallback();
                player.stop();
            }
            player = new OggStreamPlayer(this);
            setState(State.READY_TO_PLAY);
        }else{
            setState(State.IDLE);
        }

    }
}
