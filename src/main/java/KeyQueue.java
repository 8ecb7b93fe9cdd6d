import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The sound player. Sound `id` is entry `id` of the sound pack ("/3"), a complete WAV file.
 * Sounds play on channels: a channel plays one sound at a time, and a new sound takes the
 * channel unless the one playing there has a higher priority. A sound that cannot be played
 * (missing or empty data, no audio device) is skipped without a word.
 */
public final class KeyQueue implements PlayerListener {

    /** Sound ids run 0..85. */
    private static final int SOUNDS = 86;
    /** The game plays everything on channel 0. */
    private static final int CHANNELS = 1;
    private static final String CONTENT_TYPE = "audio/x-wav";

    private static byte[][] clips = new byte[SOUNDS][];
    private static boolean[] loaded = new boolean[SOUNDS];
    private static Player[] players = new Player[SOUNDS];
    private static boolean[] playing = new boolean[SOUNDS];
    /**
     * -1 marks a free channel; there is one entry because CHANNELS is 1.
     */
    private static int[] channelSound = new int[] {-1};
    private static byte[] channelPriority = new byte[CHANNELS];

    private static final KeyQueue listener = new KeyQueue();

    private KeyQueue() {
    }

    /** Starts the player: nothing playing, every channel free. */
    static void load() {
        stopAllPlayback();
    }

    /** Loads sound `id` from pack `pack`. */
    static void load(String pack, int id) {
        loaded[id] = true;
        clips[id] = GameBase.readEntry(pack, id);
    }

    static boolean isLoaded(int id) {
        return loaded[id];
    }

    static void unload(int id) {
        stopPlayback(id);
        clips[id] = null;
        loaded[id] = false;
    }

    /** Plays sound `id` on `channel`, `loops` times (0 = endlessly), with `priority`. */
    static void playOnChannel(int channel, int id, int loops, byte priority) {
        int current = channelSound[channel];
        // A sound keeps the channel only while it is still playing and its priority is strictly
        // higher; an equal priority gives way.
        if (current != -1 && playing[current] && channelPriority[channel] > priority) {
            return;
        }
        if (current != -1) {
            stopPlayback(current);
        }
        // Closing an earlier player of the same sound keeps players[id] to one player at a time.
        stopPlayback(id);
        byte[] clip = clips[id];
        if (clip == null || clip.length == 0) {
            return;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(clip), CONTENT_TYPE);
            if (p == null) {
                return;
            }
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            // A count of 1 keeps the player's single play; 0 or a negative count becomes -1, which
            // loops endlessly.
            if (loops != 1) {
                p.setLoopCount(loops <= 0 ? -1 : loops);
            }
            // State is recorded before start so that an end event arriving straight after start
            // finds the player in players[].
            players[id] = p;
            playing[id] = true;
            channelSound[channel] = id;
            channelPriority[channel] = priority;
            p.start();
        } catch (Exception e) {
            // Any failure while setting up drops the half-made player and frees the channel.
            stopPlayback(id);
        }
    }

    /** Is sound `id` playing. */
    static boolean isSoundPlaying(int id) {
        return playing[id];
    }

    /** Stops sound `id`. */
    static void stopPlayback(int id) {
        Player p = players[id];
        // Cleared before stop and close, so the listener's events for this player match no id.
        players[id] = null;
        playing[id] = false;
        for (int c = 0; c < CHANNELS; c++) {
            if (channelSound[c] == id) {
                channelSound[c] = -1;
            }
        }
        if (p != null) {
            try {
                // A failing stop is ignored so that close still runs.
                p.stop();
            } catch (Exception e) {
            }
            p.close();
        }
    }

    /** Stops every sound. */
    static void stopAllPlayback() {
        for (int id = 0; id < SOUNDS; id++) {
            stopPlayback(id);
        }
    }

    /** A sound that has reached its end, or was stopped or closed, is no longer playing. */
    public void playerUpdate(Player player, String event, Object data) {
        if (!event.equals(PlayerListener.END_OF_MEDIA) && !event.equals(PlayerListener.STOPPED)
                && !event.equals(PlayerListener.CLOSED)) {
            return;
        }
        // A player that is started again is still playing, so the event does not end its sound.
        if (player.getState() == Player.STARTED) {
            return;
        }
        for (int id = 0; id < SOUNDS; id++) {
            if (players[id] == player) {
                playing[id] = false;
            }
        }
    }
}
