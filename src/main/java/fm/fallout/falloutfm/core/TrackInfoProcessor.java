/*
 * Fetches an Ogg Vorbis stream from a URL and reads only its three Vorbis header packets, so that
 * the comment fields can give the artist, title and track number. process() clears the previous
 * result and calls cleanUp() if an earlier run left decoder objects behind. It then opens the
 * stream, creates fresh JOgg/JOrbis objects, primes the sync buffer in initializeJOrbis() and runs
 * readHeader(), which shares buffer, index and count with those steps. The getters report what the
 * last process() call found, or null for a field that had no matching comment.
 */
package fm.fallout.falloutfm.core;

import android.util.Log;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

public class TrackInfoProcessor {

    // TAG Identification
    private static final String TAG = "TrackInfoProcessor";

    // JOggVorbis
    private StreamState joggStreamState;
    private SyncState joggSyncState;
    private DspState jorbisDspState;
    private Comment jorbisComment;
    private Info jorbisInfo;
    private Packet joggPacket;
    private Page joggPage;

    private byte[] buffer = null;
    /**
     * Number of bytes requested from the stream on each read, and also the size asked of the sync
     * buffer.
     */
    private int bufferSize = 2048;
    /**
     * Result of the last read(); a value of zero or below ends header reading early.
     */
    private int count = 0;
    /**
     * Offset in buffer where the next read() writes, as returned by SyncState.buffer().
     */
    private int index = 0;

    // Network
    private URLConnection urlConnection;
    private InputStream inputStream;

    // Data
    private String allComments = "";
    private String artist;
    private String title;
    private String trackNumber;

    private static final String ARTIST = "artist";
    private static final String TITLE = "title";
    private static final String TRACK_NUMBER = "tracknumber";

    /**
     * Returns true unless an exception escapes; if readHeader() gives false the comment loop is
     * skipped and the fields stay null. A stream that could not be opened leaves inputStream null,
     * so the first read throws NullPointerException and the method returns false.
     */
    public boolean process(String urlAsString) {
        boolean ready = false;
        try {
            URL url = new URL(urlAsString);
            // Nothing of an earlier stream is kept.
            allComments = "";
            artist = title = trackNumber = null;

            if (joggSyncState != null) {
                cleanUp();
            }

            configureInputStream(url);

            joggStreamState = new StreamState();
            joggSyncState = new SyncState();
            jorbisDspState = new DspState();
            jorbisComment = new Comment();
            jorbisInfo = new Info();
            joggPacket = new Packet();
            joggPage = new Page();

            initializeJOrbis();

            if (readHeader()) {
                for (int i = 0; i < jorbisComment.comments; i++) {
                    String comment = jorbisComment.getComment(i);
                    processComment(comment);
                }
            }

            ready = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return ready;
    }

    /**
     * Vorbis comments have the form KEY=value. The key is lower-cased so "ARTIST=X" matches, and
     * the value keeps everything after the first '=', so "title=a=b" yields "a=b". A repeated key
     * overwrites the earlier value, and a comment with no '=' is only added to allComments.
     */
    private void processComment(String comment) {
        allComments += comment + " ";

        int equalsPosition = comment.indexOf('=');
        if (equalsPosition != -1) {
            String key = comment.substring(0, equalsPosition).toLowerCase();
            String value = comment.substring(equalsPosition + 1);

            switch (key) {
                case ARTIST:
                    artist = value;
                    break;
                case TITLE:
                    title = value;
                    break;
                case TRACK_NUMBER:
                    trackNumber = value;
                    break;
                default:
                    // unknown value
            }
        }
    }

    /**
     * Errors are logged, not thrown, and leave inputStream null. UnknownServiceException has to be
     * caught before its superclass IOException, or the second catch would make the first
     * unreachable.
     */
    private void configureInputStream(URL url) {
        try {
            urlConnection = url.openConnection();
        } catch (UnknownServiceException e) {
            Log.e(TAG, "The protocol does not support input.");
        } catch (IOException e) {
            Log.e(TAG, "An I/O error occoured while trying create the URL connection.");
        }
        if (urlConnection != null) {
            try {
                inputStream = urlConnection.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "An I/O error occoured while trying to get an input stream from the URL.");
            }
        }
    }

    private void initializeJOrbis() {
        debugOutput("Initializing JOrbis.");
        joggSyncState.init();
        joggSyncState.buffer(bufferSize);
        // The sync state owns the byte array; reads go straight into it, starting at index 0.
        buffer = joggSyncState.data;
        debugOutput("Done initializing JOrbis.");
    }

    /**
     * i counts the header packet expected next: 1 is the identification header, 2 and 3 are the
     * comment and setup headers, and reaching 4 ends the loop. Each pass reads one chunk and tries
     * to take at most one page per switch. pageout() gives 1 for a complete page, 0 when more
     * bytes are needed and -1 for a gap.
     */
    private boolean readHeader() {
        debugOutput("Starting to read the header.");

        boolean running = true;

        int i = 1;

        while (running) {
            try {
                count = inputStream.read(buffer, index, bufferSize);
            } catch (IOException e) {
                Log.e(TAG, "Could not read from the input stream.");
                return false;
            }
            // Tells the sync state how many new bytes are now valid in its array.
            joggSyncState.wrote(count);

            switch (i) {
                case 1: {
                    switch (joggSyncState.pageout(joggPage)) {
                        case -1:
                            Log.e(TAG, "There is a hole in the first packet data.");
                            return false;
                        case 1:
                            // The stream state is bound to the serial number of the first page, so
                            // pages from other logical streams are not accepted later.
                            joggStreamState.init(joggPage.serialno());
                            joggStreamState.reset();
                            jorbisInfo.init();
                            jorbisComment.init();
                            if (joggStreamState.pagein(joggPage) == -1) {
                                Log.e(TAG, "We got an error while reading the first header page.");
                                return false;
                            }
                            if (joggStreamState.packetout(joggPacket) != 1) {
                                Log.e(TAG, "We got an error while reading the first header packet.");
                                return false;
                            }
                            if (jorbisInfo.synthesis_headerin(jorbisComment, joggPacket) < 0) {
                                Log.e(TAG, "We got an error while interpreting the first packet. Apparantly, it's not Vorbis data.");
                                return false;
                            }

                            i++;
                            break;
                    }
                }
            }
            // Not an else: once the first header succeeds (i is now 2), the same pass goes on to
            // try the next page.
            switch (i) {
                case 2:
                case 3:
                    switch (joggSyncState.pageout(joggPage)) {
                        case -1:
                            Log.e(TAG, "There is a hole in the second or third packet data.");
                            return false;
                        case 1:
                            joggStreamState.pagein(joggPage);
                            switch (joggStreamState.packetout(joggPacket)) {
                                case -1:
                                    Log.e(TAG, "There is a hole in the first packet data.");
                                    return false;
                                case 1:
                                    jorbisInfo.synthesis_headerin(jorbisComment, joggPacket);
                                    if (++i == 4) {
                                        running = false;
                                    }
                                    break;
                            }
                            break;
                    }
            }

            // Asks for room for the next chunk. The array is fetched again because the sync state
            // can swap in a larger one when it grows.
            index = joggSyncState.buffer(bufferSize);
            buffer = joggSyncState.data;
            // read() returns -1 at end of stream
            if (count <= 0 && i < 4) {
                Log.e(TAG, "Not enough header data was supplied.");
                return false;
            }
        }

        debugOutput("Finished reading the header.");

        return true;
    }

    /**
     * Needs the objects created in process(); calling it before the first process() throws
     * NullPointerException on the null stream state. Resetting index to 0 makes the next read
     * start at the front of the new buffer.
     */
    public void cleanUp() {
        debugOutput("Cleaning up.");

        // JOgg / JOrbis
        joggStreamState.clear();
        jorbisDspState.clear();
        jorbisInfo.clear();
        joggSyncState.clear();

        // Networking
        urlConnection = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
        } catch (Exception ignored) {
        }
        // general
        buffer = null;
        bufferSize = 2048;
        count = 0;
        index = 0;

        debugOutput("Done cleaning up.");
    }

    private void debugOutput(String output) {
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

}
