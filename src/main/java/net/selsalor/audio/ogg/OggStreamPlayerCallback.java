package net.selsalor.audio.ogg;

/**
 * Receives player events:
 *    - The player started playing.
 *    - The player stopped playing.
 *    - An exception occured.
 *
 */
public interface OggStreamPlayerCallback {

    /**
     * Called on player start, on stop, and with any thrown error.
     */
    public void playerStarted();
    public void playerStopped();
    public void playerException(Throwable t);

}
