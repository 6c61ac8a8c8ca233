/*
 * Plain holder for one radio stream: the name and URL parsed from the config, an active flag, and
 * the current artist and title, which start as empty strings and are overwritten by Model's
 * track-info task when it finishes. Only the track fields and the active flag change after
 * construction.
 */
package fm.fallout.falloutfm.core;

/**
 * Описывает радиопоток
 */
public class Stream {

    private String streamURL;
    private String streamName;
    private boolean active;
    private String currentArtist = "";
    private String currentTitle = "";

    public Stream(String streamName, String streamURL) {
        this.streamName = streamName;
        this.streamURL = streamURL;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public String getStreamName() {
        return streamName;
    }

    public boolean isActive() {
        return active;
    }

    public String getCurrentArtist() {
        return currentArtist;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setCurrentArtist(String currentArtist) {
        this.currentArtist = currentArtist;
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
