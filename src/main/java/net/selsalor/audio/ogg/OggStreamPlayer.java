/*
 * Streams Ogg Vorbis audio from a URL and plays it. playAsync starts a named thread that runs
 * play, which reads the connection in chunks into a SyncState, splits them into pages and packets,
 * takes the first three packets as headers and decodes the rest through DspState and Block into
 * float PCM. writePCM turns that PCM into 16-bit samples for the AudioTrack that openTrack makes.
 * The playThread field is the stop signal: each loop checks that it still holds the running
 * thread. The callback field is read once per report, so resetPlayerCallback silences the player
 * without any lock.
 */
package net.selsalor.audio.ogg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays an Ogg Vorbis stream from a URL on a thread of its own: JOrbis decodes it and the 16-bit
 * PCM goes to an AudioTrack on STREAM_MUSIC. The callback hears from that thread, not the UI one.
 */
public class OggStreamPlayer {

    /**
     * Bytes read from the network into the SyncState buffer per pass; a smaller value means more
     * passes and more frequent checks of playThread.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Volatile because the playing thread reads it for each report while another thread may clear
     * it; null means nothing is reported.
     */
    private volatile OggStreamPlayerCallback callback;
    /**
     * The thread that is playing; stop() clears it, and a thread that is no longer this one ends.
     */
    private volatile Thread playThread;

    public OggStreamPlayer(OggStreamPlayerCallback callback) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        // Replacing playThread makes any earlier playing thread see that it is no longer current,
        // so it ends after its current read and reports playerStopped while this one starts.
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "OggStreamPlayer");
        playThread.start();
    }

    /**
     * The playing thread ends after its current read and reports playerStopped. A player that is
     * not playing reports nothing.
     */
    public void stop() {
        // Clearing the field is the whole stop: play compares it with its own thread before each
        // read and each page, so a read blocked on the network holds the thread until data arrives
        // or the read timeout throws.
        playThread = null;
    }

    /**
     * After this the player reports nothing more.
     */
    public void resetPlayerCallback() {
        callback = null;
    }

    private void play(String url) {
        // Captured so the loops can tell whether stop() or a later playAsync has replaced this
        // thread in playThread.
        Thread thread = Thread.currentThread();
        // Holds whatever ended the run in failure; after cleanup it chooses between
        // playerException and playerStopped.
        Throwable error = null;
        InputStream inputStream = null;
        AudioTrack track = null;

        SyncState syncState = new SyncState();
        StreamState streamState = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dspState = new DspState();
        Block block = new Block(dspState);
        // JOrbis fills pcm[0] with one float array per channel and pcmIndex with each channel's
        // start offset into its array.
        float[][][] pcm = new float[1][][];
        int[] pcmIndex = null;
        // Counts header packets taken so far; at 3 the decoder, pcmIndex and the track exist and
        // audio packets can be decoded.
        int headers = 0;
        // Makes playerStarted fire once, at the first decoded samples written, not when the
        // connection opens.
        boolean started = false;
        // Set by a page with the end-of-stream flag; the outer loop then stops reading even if
        // bytes remain.
        boolean ended = false;

        try {
            URLConnection connection = new URL(url).openConnection();
            // Both timeouts bound how long a stalled server can hold the thread, since stop() is
            // only seen between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            inputStream = connection.getInputStream();

            syncState.init();
            info.init();
            comment.init();

            while (!ended && playThread == thread) {
                // Returns the offset in syncState.data where new bytes go, with room made for
                // BUFFER_SIZE more.
                int offset = syncState.buffer(BUFFER_SIZE);
                int count = inputStream.read(syncState.data, offset, BUFFER_SIZE);
                // End of stream (-1) or no bytes ends reading; with fewer than three headers the
                // check after the loop turns this into an error.
                if (count <= 0) break;
                // Tells the SyncState how many bytes are now valid so pageout can find pages in
                // them.
                syncState.wrote(count);

                // pageout gives 1 for each complete page; any other result sends control back to
                // read more bytes.
                while (playThread == thread && syncState.pageout(page) == 1) {
                    // The first page names the logical stream; pages of any other are refused.
                    if (headers == 0) streamState.init(page.serialno());
                    streamState.pagein(page);

                    // A page may complete zero, one or more packets; packetout hands them out in
                    // order.
                    while (streamState.packetout(packet) == 1) {
                        // Three header packets (identification, comment, setup) come before audio.
                        if (headers < 3) {
                            // A negative result means the packet is not a Vorbis header, so the
                            // stream is refused before any AudioTrack is opened.
                            if (info.synthesis_headerin(comment, packet) < 0)
                                throw new IOException("Not Ogg Vorbis data: " + url);
                            // After the third header the rate and channel count are known, so the
                            // decoder, the per-channel index array and the AudioTrack are made
                            // here, once per play.
                            if (++headers == 3) {
                                dspState.synthesis_init(info);
                                block.init(dspState);
                                pcmIndex = new int[info.channels];
                                track = openTrack(info);
                            }
                        } else if (block.synthesis(packet) == 0) {
                            // Only packets that block.synthesis decodes (result 0) reach here;
                            // others are dropped without error.
                            dspState.synthesis_blockin(block);
                            int samples;
                            // Each pass writes the samples ready now and synthesis_read marks them
                            // consumed; without it pcmout would return the same samples again.
                            while ((samples = dspState.synthesis_pcmout(pcm, pcmIndex)) > 0) {
                                writePCM(track, pcm[0], pcmIndex, samples);
                                dspState.synthesis_read(samples);
                                if (!started) {
                                    started = true;
                                    // Read into a local so a concurrent resetPlayerCallback cannot
                                    // null it between the check and the call.
                                    OggStreamPlayerCallback listener = callback;
                                    if (listener != null) listener.playerStarted();
                                }
                            }
                        }
                    }
                    // The current page's packets have been handled, so an end-of-stream page ends
                    // both loops here.
                    if (page.eos() != 0) ended = true;
                }
            }
            // Fewer than three headers is an error only for a thread that is still current; an
            // empty body, for example, reads -1 at once and fails here, while a stopped thread
            // reports playerStopped.
            if (headers < 3 && playThread == thread)
                throw new IOException("No Ogg Vorbis stream: " + url);
        } catch (Throwable t) {
            // Throwable is caught so any failure, including runtime errors from the decoder, still
            // reaches cleanup and the callback.
            error = t;
        } finally {
            // The track is released first, so the audio device is freed even if closing the stream
            // fails; a close failure is ignored since the outcome is already decided.
            if (track != null) track.release();
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
            syncState.clear();
        }

        // One report per play call: playerException if anything failed, otherwise playerStopped,
        // whether the stream ended, was stopped or was replaced.
        OggStreamPlayerCallback listener = callback;
        if (listener != null) {
            if (error != null) listener.playerException(error);
            else listener.playerStopped();
        }
    }

    private AudioTrack openTrack(Info info) {
        int channelConfig = info.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The smallest buffer the device accepts for this format; in MODE_STREAM a write waits for
        // room, which paces decoding to playback.
        int bufferSize = AudioTrack.getMinBufferSize(info.rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, info.rate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // Playback starts before any data is written, so sound begins with the first write.
        track.play();
        return track;
    }

    /**
     * Interleaves the channels' float samples as 16-bit little-endian PCM, clipped to its range.
     */
    private void writePCM(AudioTrack track, float[][] channels, int[] index, int samples) {
        // Two bytes per sample per channel: 1024 samples of stereo give 4096 bytes.
        byte[] out = new byte[samples * channels.length * 2];
        int position = 0;
        for (int i = 0; i < samples; i++) {
            for (int channel = 0; channel < channels.length; channel++) {
                // index[channel] + i picks the i-th unread sample of that channel; scaling by
                // 32767 maps [-1, 1] onto the 16-bit range, so 0.5 gives 16383.
                int value = (int) (channels[channel][index[channel] + i] * 32767);
                // Decoded values can pass ±1; 1.2 gives 39320, clamped to 32767 so the stored
                // bytes do not wrap to a negative sample.
                value = Math.max(-32768, Math.min(32767, value));
                // Low byte first, then high byte; -2 is stored as 0xFE, 0xFF.
                out[position++] = (byte) value;
                out[position++] = (byte) (value >> 8);
            }
        }
        track.write(out, 0, out.length);
    }
}
