/**
 * The script-message manager of a run: a message of the level script is shown as an Overlay
 * ({@link #dialog}); the back key closes it while messages are enabled (GameScreen state 14).
 * Script commands are the animation-frame commands with an id of 100 or more.
 */
final class MenuManager {

    /** Script messages are on; the run then shows the skip soft key (HUD mode 5). */
    static boolean enabled;
    /** The message on screen, or null. */
    static Overlay dialog;
    static boolean open;
    static boolean busy;
    /** Script data of the level. */
    static Object items;
    /** Script work still to be done before the run can start, or null (loading step 54 waits). */
    static Object pending;

    /** Closes the message on screen; the run goes on. */
    static void close() {
        // Closing the box before dropping the reference leaves it inactive (isActive false), not
        // just unreferenced.
        if (dialog != null) {
            dialog.close();
            dialog = null;
        }
        // These clear even with no message up, so close can be called at any time.
        open = false;
        busy = false;
    }

    /**
     * Bytes of arguments after a script command (id 100 or more) in animation-frame data: each
     * script command carries one 16-bit argument, the text id of its message.
     */
    static int commandLength(int actionId) {
        return 2;
    }

    /** The animation frames are read: the script needs nothing more. */
    static void finishLoading() {
        pending = null;
    }

    /** Level start: no message, no pending work. */
    static void reset() {
        // close runs first, so a message still up is closed, not only forgotten.
        close();
        pending = null;
    }
}
