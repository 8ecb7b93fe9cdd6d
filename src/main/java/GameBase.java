import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine under GameScreen: the frame loop, paint routing, pointer input, drawing helpers on
 * the current Graphics, resource packs, texts, RMS records, byte buffers, math, time, exit and
 * URL, and the in-app purchase calls (handed on to Billing).
 *
 * Pack format (jar resource "/N", read with DataInputStream, big-endian):
 *   u16 count, then count entries of (u8 kind, i32 len, len bytes).
 *   kind 0 = raw bytes (readEntry); kind 1 = typed array (getData):
 *   u8 tag ('b' byte[], 's' short[], 'i' int[], 'B' byte[][], 'S' short[][], 'I' int[][]),
 *   i32 n (-1 = null), then n values, or for 2-D n rows of (i32 m (-1 = null row), m values).
 * Text pack "/" + getLocaleCode(): the raw entry holds u16 count, then count readUTF strings;
 *   the string id is its index.
 * RMS: one RecordStore per name, the data in record 1. The byte-buffer readers and writers are
 *   big-endian.
 */
public abstract class GameBase extends Canvas implements Runnable {

    /** Frame period of the loop: 40 ms, 25 frames per second. */
    static final int FRAME_PERIOD = 40;

    static MIDlet midlet;
    static Display display;
    /** The Graphics of the paint in progress. */
    static Graphics graphics;
    /** Milliseconds since the previous frame. */
    static int frameMillis;
    /** Frame counter, +1 per frame. */
    static int tick;
    /** Set by GameScreen while the game is paused or hidden; the loop then draws nothing. */
    static boolean hidden;
    /** True for the first frame after a start or resume: the whole screen must be drawn. */
    static boolean repaintAll = true;
    /** True for the first frame after a resume: keys pressed meanwhile are dropped. */
    static boolean resetInput;

    private static GameBase screen;
    private static Thread loop;
    private static boolean running;
    private static long lastFrame;

    // ---- pointer ----
    // States: 0 none, 1 pressed this frame, 2 released this frame, 3 dragged this frame, 4 held.
    private static final Object pointerLock = new Object();
    private static int pointerState;
    private static int pointerPosX, pointerPosY;
    private static boolean pendingPress, pendingDrag, pendingRelease;
    private static int pendingX, pendingY;

    // ---- drawing ----
    private static int color;
    private static int[] rowBuffer;

    // ---- effect layers ----
    private static final int FADE_MILLIS = 1000;
    private static boolean[] layerOn = new boolean[16];
    private static int[][] layerValues = new int[16][2];
    private static int layerX, layerY, layerW, layerH;
    private static int layerOffsetX, layerOffsetY;
    private static int layerTime;

    // ---- packs ----
    private static String packName = "";
    private static String savedPackName = "";
    private static byte[] packKinds;
    private static byte[][] packEntries;

    // ---- texts ----
    private static String[] texts;

    private static Random random = new Random();

    GameBase(Object midlet, Object display) {
        GameBase.midlet = (MIDlet) midlet;
        GameBase.display = (Display) display;
        screen = this;
        setFullScreenMode(true);
    }

    /** Per-frame logic. */
    public abstract void update();

    /** Per-frame drawing. */
    public abstract void onTick();

    // ------------------------------------------------------------------ loop and lifecycle

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // While hidden the loop keeps running and sleeping but paints nothing.
            if (!hidden) {
                repaint();
                serviceRepaints();
            }
            long wait = FRAME_PERIOD - (System.currentTimeMillis() - start);
            try {
                // Sleeps at least 1 ms so the loop always yields. With a 40 ms period, a 15 ms
                // frame sleeps 25 ms and a 50 ms frame sleeps 1 ms.
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // The system can call paint on its own, so hidden is checked here too.
        if (hidden) {
            return;
        }
        graphics = g;
        long now = System.currentTimeMillis();
        // After restartFrame lastFrame is 0, so the first frame after a start or resume gets 0 ms
        // rather than the whole pause.
        frameMillis = lastFrame == 0 ? 0 : (int) (now - lastFrame);
        lastFrame = now;
        tick++;
        // The pointer is latched before update, so update and onTick both see this frame's state.
        latchPointer();
        update();
        // The missing background art's placeholder: each frame starts from a black screen.
        clearArea(0, 0, getWidth(), getHeight());
        onTick();
        // These are cleared after drawing, so each holds for exactly one frame.
        resetInput = false;
        repaintAll = false;
    }

    /** Base part of a pause: sounds stop, pending pointer input is dropped. */
    public void pause() {
        KeyQueue.stopAllPlayback();
        clearPointerEvents();
    }

    /** Base part of a resume: the frame timer restarts, input is reset, all is redrawn. */
    public void resume() {
        restartFrame();
    }

    protected void hideNotify() {
        KeyQueue.stopAllPlayback();
        clearPointerEvents();
    }

    /** Starts the loop the first time the screen is shown. */
    protected void showNotify() {
        restartFrame();
        // The thread is created only once; later shows only restart the frame timer. After quit,
        // loop stays non-null, so no new loop is started.
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    private static void restartFrame() {
        lastFrame = 0;
        resetInput = true;
        repaintAll = true;
    }

    /** Stops the loop and ends the application. */
    static void quit() {
        // run exits after its current sleep.
        running = false;
        midlet.notifyDestroyed();
    }

    static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            log("openUrl failed: " + e);
        }
    }

    static boolean isBusy() {
        // No platform request or other engine work runs in the background.
        return false;
    }

    static void setInputMode(int mode) {
        // Input needs no mode switch here: pointer and keys are always delivered the same way.
    }

    static void clearCommands() {
        // The canvas carries no LCDUI Commands.
    }

    static void prepareData() {
        // Nothing to prepare: packs are read when opened.
    }

    static void initResources() {
        // Nothing to set up: packs are read when opened.
    }

    static void resetAnimations() {
        // The engine keeps no animations of its own.
    }

    static void releaseUnused() {
        System.gc();
    }

    static int getFontId() {
        return 0;
    }

    static int getCounter(int id) {
        return 0;
    }

    static int getStatValue(int id) {
        return 0;
    }

    // ------------------------------------------------------------------ keys

    /** GameScreen takes the key events itself (its keyPressed and keyReleased do not call this class). */
    static void bindKey(boolean gameAction, int keyCode, int gameKey) {
    }

    /** The key latched this frame by the engine, or -1: GameScreen latches its own keys. */
    static int lastInput() {
        return -1;
    }

    static void clearKeys() {
        // The engine holds no key state (see lastInput).
    }

    // ------------------------------------------------------------------ pointer

    protected void pointerPressed(int x, int y) {
        synchronized (pointerLock) {
            // Events arrive between frames. Only the flags and the last position are kept, and
            // latchPointer applies them at the next paint.
            pendingPress = true;
            pendingX = x;
            pendingY = y;
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (pointerLock) {
            pendingDrag = true;
            pendingX = x;
            pendingY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (pointerLock) {
            pendingRelease = true;
            pendingX = x;
            pendingY = y;
        }
    }

    /** Turns the events since the last frame into this frame's pointer state. */
    private static void latchPointer() {
        synchronized (pointerLock) {
            // Press and drag states last one frame, then become held. A release lasts one frame,
            // then becomes none.
            if (pointerState == 1 || pointerState == 3) {
                pointerState = 4;
            } else if (pointerState == 2) {
                pointerState = 0;
            }
            // One event per frame: a press shows first, a drag next, a release last.
            if (pendingPress) {
                pendingPress = false;
                pendingDrag = false;
                pointerState = 1;
            } else if (pendingDrag) {
                pendingDrag = false;
                pointerState = 3;
            } else if (pendingRelease) {
                pendingRelease = false;
                pointerState = 2;
            }
            // The position is that of the last event, even when the state shown is an earlier one,
            // as with a press and release in one frame.
            pointerPosX = pendingX;
            pointerPosY = pendingY;
        }
    }

    private static boolean pointerInside(int x, int y, int w, int h) {
        // The rectangle is half-open: x..x+w-1 and y..y+h-1.
        return pointerPosX >= x && pointerPosX < x + w && pointerPosY >= y && pointerPosY < y + h;
    }

    /** The pointer is down or released this frame inside the rectangle. */
    static boolean isPointerIn(int x, int y, int w, int h) {
        // This counts state 2, so a release inside also matches.
        return pointerState != 0 && pointerInside(x, y, w, h);
    }

    /** Pointer id (only 0) is in exactly the given state this frame inside the rectangle. */
    static boolean isPointerIn(int id, int state, int x, int y, int w, int h) {
        return id == 0 && pointerState == state && pointerInside(x, y, w, h);
    }

    static boolean isPointerDown() {
        return pointerState == 1 || pointerState == 3 || pointerState == 4;
    }

    static boolean isPointerReleased() {
        return pointerState == 2;
    }

    static boolean isReleasedIn(int x, int y, int w, int h) {
        return pointerState == 2 && pointerInside(x, y, w, h);
    }

    static int pointerX() {
        return pointerPosX;
    }

    static int pointerY() {
        return pointerPosY;
    }

    /**
     * Only pending events are dropped; the latched state stays until the next latch or
     * clearPointerState.
     */
    static void clearPointerEvents() {
        synchronized (pointerLock) {
            pendingPress = false;
            pendingDrag = false;
            pendingRelease = false;
        }
    }

    static void clearPointerState() {
        pointerState = 0;
    }

    // ------------------------------------------------------------------ drawing

    static int getScreenWidth() {
        return screen.getWidth();
    }

    static int getScreenHeight() {
        return screen.getHeight();
    }

    /** Sets an ARGB color: the RGB part goes to the Graphics, the alpha is kept for fillRect(g,..). */
    static void setColor(int argb) {
        // Call only during a paint: graphics is the Graphics of the paint in progress.
        color = argb;
        graphics.setColor(argb & 0xFFFFFF);
    }

    static void fillRect(int x, int y, int w, int h) {
        // This draws in the Graphics color and ignores the alpha.
        graphics.fillRect(x, y, w, h);
    }

    /** Fills with the current color; an alpha other than 0x00 or 0xFF blends the fill. */
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        int alpha = color >>> 24;
        // A plain 0xRRGGBB color has alpha 0, so it fills opaquely, like 0xFF.
        if (alpha == 0 || alpha == 0xFF) {
            g.fillRect(x, y, w, h);
            return;
        }
        // The host's drawRGB does not clip: the blend is kept to the clip area.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        // The buffer only ever grows and is reused across calls.
        if (rowBuffer == null || rowBuffer.length < w) {
            rowBuffer = new int[w];
        }
        for (int i = 0; i < w; i++) {
            rowBuffer[i] = color;
        }
        for (int j = 0; j < h; j++) {
            // One row at a time, so the buffer only needs width w. processAlpha true makes drawRGB
            // blend each pixel.
            g.drawRGB(rowBuffer, 0, w, x, y + j, w, 1, true);
        }
    }

    /** A pie of arcDeg degrees, starting at the top. */
    static void fillArc(int x, int y, int w, int h, int arcDeg) {
        // LCDUI angles start at 3 o'clock and run counterclockwise, so 90 is the top and a
        // positive arcDeg sweeps left.
        graphics.fillArc(x, y, w, h, 90, arcDeg);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void resetClip() {
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    /** Clears the rectangle to black; drawing is then clipped to it. */
    static void clearArea(int x, int y, int w, int h) {
        // The clip stays set to this rectangle afterwards.
        graphics.setClip(x, y, w, h);
        setColor(0xFF000000);
        graphics.fillRect(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    // ------------------------------------------------------------------ effect layers

    /** Enables effect layer id; reset clears its values (and restarts the fade of layer 0). */
    static void openLayer(int id, boolean reset) {
        // ids run 0..15; other ids throw ArrayIndexOutOfBoundsException.
        layerOn[id] = true;
        if (reset) {
            layerValues[id][0] = 0;
            layerValues[id][1] = 0;
            // Only layer 0 has a fade timer.
            if (id == 0) {
                layerTime = 0;
            }
        }
    }

    static void closeLayer(int id, boolean reset) {
        layerOn[id] = false;
        if (reset) {
            layerValues[id][0] = 0;
            layerValues[id][1] = 0;
        }
    }

    static void removeLayer(int id) {
        // This keeps the layer's values, unlike closeLayer with reset.
        layerOn[id] = false;
    }

    static void resetLayers() {
        for (int i = 0; i < layerOn.length; i++) {
            layerOn[i] = false;
        }
    }

    static void setLayerValue(int id, int param, int value) {
        // param is 0 or 1.
        layerValues[id][param] = value;
    }

    /** Window of the fade layer. */
    static void setLayerBounds(int x, int y, int w, int h) {
        layerX = x;
        layerY = y;
        layerW = w;
        layerH = h;
    }

    /** Shift of the fade layer's window. */
    static void setLayerOffset(int x, int y) {
        layerOffsetX = x;
        layerOffsetY = y;
    }

    /** Advances the fade of layer 0. */
    static void advanceFade(int dtMs) {
        layerTime += dtMs;
    }

    /** Draws the fade of layer 0: black over its window, clearing within a second. */
    static void paintFade(Graphics g) {
        if (!layerOn[0]) {
            return;
        }
        // The alpha falls linearly over FADE_MILLIS. At 250 ms it is 255 - 63 = 192, and from 1000
        // ms on nothing is drawn.
        int alpha = 255 - layerTime * 255 / FADE_MILLIS;
        if (alpha <= 0) {
            return;
        }
        // The shared color is swapped for the fade and restored, so the caller's color survives.
        int saved = color;
        color = alpha << 24;
        // At alpha 255 fillRect takes its opaque path, which uses the Graphics color, so that
        // color must be black.
        g.setColor(0);
        fillRect(g, layerX + layerOffsetX, layerY + layerOffsetY, layerW, layerH);
        color = saved;
        g.setColor(saved & 0xFFFFFF);
    }

    // ------------------------------------------------------------------ packs

    private static DataInputStream openStream(String name) {
        InputStream in = GameBase.class.getResourceAsStream(name);
        return in == null ? null : new DataInputStream(in);
    }

    private static void skipFully(DataInputStream in, int len) throws IOException {
        while (len > 0) {
            // skipBytes may skip fewer bytes than asked. 0 means the stream has ended.
            int n = in.skipBytes(len);
            if (n <= 0) {
                throw new EOFException();
            }
            len -= n;
        }
    }

    /** Makes pack `name` the current pack; an open one is replaced. */
    static void openPack(String name) {
        packName = name;
        // The old pack is dropped first, so a failed open leaves no entries but packName already
        // set to name.
        packKinds = null;
        packEntries = null;
        DataInputStream in = openStream(name);
        if (in == null) {
            log("pack " + name + " missing");
            return;
        }
        try {
            int count = in.readUnsignedShort();
            byte[] kinds = new byte[count];
            byte[][] entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                kinds[i] = in.readByte();
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            // These are set only after every entry is read, so a truncated pack leaves none rather
            // than some.
            packKinds = kinds;
            packEntries = entries;
        } catch (IOException e) {
            log("pack " + name + " unreadable: " + e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    static void closePack() {
        packName = "";
        packKinds = null;
        packEntries = null;
    }

    /** Name of the current pack, "" if none. */
    static String getResourcePath() {
        return packName;
    }

    /** Remembers the current pack, then opens `name`. */
    static void setResourcePath(String name) {
        // Only one level is remembered; a second call overwrites the first.
        savedPackName = packName;
        openPack(name);
    }

    /** Re-opens the pack remembered by setResourcePath. */
    static void restoreResourcePath() {
        // An empty saved name means no pack was open.
        if (savedPackName.length() > 0) {
            openPack(savedPackName);
        } else {
            closePack();
        }
    }

    static void openTextPack(String name) {
        // Pack "/1" holds nothing the game reads; texts come from loadTexts.
    }

    static void openIndexPack(String name) {
        // Pack "/0" holds nothing the game reads; the sound format is fixed in KeyQueue.
    }

    /** Raw bytes of entry idx of the current pack, or null. */
    static byte[] readEntry(int idx) {
        if (packEntries == null || idx < 0 || idx >= packEntries.length) {
            return null;
        }
        // This returns the pack's own array, so a change to it shows in later reads.
        return packEntries[idx];
    }

    /** Raw bytes of entry idx of pack `name`, read without touching the current pack; or null. */
    static byte[] readEntry(String name, int idx) {
        DataInputStream in = openStream(name);
        if (in == null) {
            return null;
        }
        try {
            // The file is read again on every call, skipping all entries before idx.
            int count = in.readUnsignedShort();
            if (idx < 0 || idx >= count) {
                return null;
            }
            for (int i = 0; i < idx; i++) {
                // The kind byte is skipped: this returns the raw bytes for both kinds.
                in.readByte();
                skipFully(in, in.readInt());
            }
            in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            log("pack " + name + " entry " + idx + " unreadable: " + e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Typed array of entry idx of the current pack (a raw entry comes back as byte[]), or null. */
    static Object getData(int idx) {
        byte[] data = readEntry(idx);
        // A non-null entry implies idx is in range, and packKinds is set together with
        // packEntries.
        if (data == null || packKinds[idx] != 1) {
            return data;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int tag = in.readUnsignedByte();
            int n = in.readInt();
            // Any negative count means null, not only -1.
            if (n < 0) {
                return null;
            }
            switch (tag) {
                case 'b':
                case 's':
                case 'i':
                    return readArray(in, tag, n);
                case 'B': {
                    byte[][] rows = new byte[n][];
                    for (int i = 0; i < n; i++) {
                        rows[i] = (byte[]) readRow(in, 'b');
                    }
                    return rows;
                }
                case 'S': {
                    short[][] rows = new short[n][];
                    for (int i = 0; i < n; i++) {
                        rows[i] = (short[]) readRow(in, 's');
                    }
                    return rows;
                }
                case 'I': {
                    int[][] rows = new int[n][];
                    for (int i = 0; i < n; i++) {
                        rows[i] = (int[]) readRow(in, 'i');
                    }
                    return rows;
                }
            }
            // An unknown tag falls out of the switch and gives null.
            log("pack " + packName + " entry " + idx + ": unknown tag " + tag);
        } catch (IOException e) {
            log("pack " + packName + " entry " + idx + " unreadable: " + e);
        }
        return null;
    }

    private static Object readRow(DataInputStream in, int tag) throws IOException {
        int m = in.readInt();
        return m < 0 ? null : readArray(in, tag, m);
    }

    private static Object readArray(DataInputStream in, int tag, int n) throws IOException {
        if (tag == 'b') {
            byte[] a = new byte[n];
            in.readFully(a);
            return a;
        }
        if (tag == 's') {
            short[] a = new short[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readShort();
            }
            return a;
        }
        // Every tag other than 'b' and 's' is read as ints; callers pass only 'b', 's' or 'i'.
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    // ------------------------------------------------------------------ texts

    /** The language of the text pack: the game ships English only. */
    static String getLocaleCode() {
        return "EN";
    }

    static void setEncoding(String encoding) {
        // Texts are stored as UTF-8 (readUTF), so there is nothing to switch.
    }

    /** Loads the string table from entry idx of pack `name`. */
    static void loadTexts(String name, int idx) {
        byte[] data = readEntry(name, idx);
        if (data == null) {
            log("texts " + name + " missing");
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String[] table = new String[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                // Each string is a u16 byte length and then modified UTF-8.
                table[i] = in.readUTF();
            }
            // The table is replaced only when every string was read, so a failed load keeps the
            // previous table.
            texts = table;
        } catch (IOException e) {
            log("texts " + name + " unreadable: " + e);
        }
    }

    /** The text with this id, or null. */
    static String lookupString(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return null;
        }
        return texts[id];
    }

    static String formatNumber(long value, int mode) {
        // mode is ignored.
        return String.valueOf(value);
    }

    /** Replaces every occurrence of `find` in `s` by `rep`. */
    static String replace(String s, String find, String rep) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(find, from)) != -1) {
            out.append(s.substring(from, at)).append(rep);
            // Searching resumes after the match, so rep is never searched again: replace("aa",
            // "a", "aa") gives "aaaa".
            from = at + find.length();
        }
        return out.append(s.substring(from)).toString();
    }

    // ------------------------------------------------------------------ RMS records

    /** Record 1 of RecordStore `name`, or null if there is none. */
    static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            // false: the store is not created. A missing store or record 1 throws a
            // RecordStoreException, and null is returned.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /** Writes `data` as record 1 of RecordStore `name`. */
    static void saveRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // In a new store the first added record gets ID 1, the one loadRecord reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // The store is closed even when the write throws. The exception then reaches the
            // caller.
            store.closeRecordStore();
        }
    }

    // ------------------------------------------------------------------ byte buffers (big-endian)

    static byte readByte(byte[] b, int off) {
        return b[off];
    }

    static short readShort(byte[] b, int off) {
        // Masking the low byte stops sign extension, and the high byte keeps the sign: 0xFF, 0xFE
        // gives -2.
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    static int readInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static long readLong(byte[] b, int off) {
        // The low word is masked so its sign bit does not fill the high 32 bits.
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    static void writeByte(byte[] b, int off, byte v) {
        b[off] = v;
    }

    static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static void writeLong(byte[] b, int off, long v) {
        writeInt(b, off, (int) (v >> 32));
        writeInt(b, off + 4, (int) v);
    }

    // ------------------------------------------------------------------ math and time

    /** Uniform in [a, b); a when the range is empty. */
    static int randomInt(int a, int b) {
        if (b <= a) {
            // nextInt needs a positive bound, so an empty range returns a.
            return a;
        }
        return a + random.nextInt(b - a);
    }

    static int minOf(int a, int b) {
        return a < b ? a : b;
    }

    /** The better (higher) of two values. */
    static int keepBest(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Angle in degrees (0..359) of the screen vector (dx, dy), counted with y pointing up. */
    static int angleOf(int dx, int dy) {
        // dy is negated because screen y grows downward, and +0.5 with floor rounds to the nearest
        // degree. (0, -10), pointing up, gives 90.
        int a = (int) Math.floor(Math.toDegrees(Math.atan2(-dy, dx)) + 0.5);
        // atan2 gives -180..180, mapped here into 0..359: straight down, -90, becomes 270.
        return (a + 360) % 360;
    }

    /** sin of an angle in degrees, times 65536. */
    static int fixedSin(int deg) {
        // Truncates toward zero. 90 gives exactly 65536.
        return (int) (Math.sin(Math.toRadians(deg)) * 65536);
    }

    /** cos of an angle in degrees, times 65536. */
    static int fixedCos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 65536);
    }

    /** A 16.16 value as 8.8 (times 256). */
    static int toOffset(int fixed) {
        // An arithmetic shift, so negatives round down: 65536 (1.0) gives 256, and -1 gives -1.
        return fixed >> 8;
    }

    static long timeMillis() {
        return System.currentTimeMillis();
    }

    static void log(String s) {
        System.out.println(s);
    }

    // ------------------------------------------------------------------ in-app purchase (Billing)

    static void initIap() {
        // This and the calls below hand their arguments and results to Billing unchanged.
        Billing.init();
    }

    static boolean isIapAvailable() {
        return Billing.isAvailable();
    }

    static int getIapState() {
        return Billing.getState();
    }

    static void postRequest(String request, long timeout) {
        Billing.postRequest(request, timeout);
    }

    static String getPendingRequest() {
        return Billing.getPendingRequest();
    }

    static String getBillingType() {
        return Billing.getPaymentType();
    }

    static String getPaymentType(int item, String shop) {
        return Billing.getPaymentType(item, shop);
    }

    static int getCarrierId() {
        return Billing.getCarrierId();
    }

    static int getCashMethod() {
        return Billing.getCashMethod();
    }

    static String[] getCountryInfo() {
        return Billing.getCountryInfo();
    }

    static int getItemCount(String shop) {
        return Billing.getItemCount(shop);
    }

    static String getItemName(int item, String shop) {
        return Billing.getItemName(item, shop);
    }

    static String getItemCode(int item, String shop) {
        return Billing.getItemCode(item, shop);
    }

    static int getItemTextIndex(int item, String shop) {
        return Billing.getItemTextIndex(item, shop);
    }

    static int getIconIndex(int item, String shop) {
        return Billing.getIconIndex(item, shop);
    }

    static long getItemPrice(int item, String shop) {
        return Billing.getItemPrice(item, shop);
    }

    static int getAmount(int item, String shop) {
        return Billing.getAmount(item, shop);
    }

    static String getItemInfo(int item, String shop, String price, int field) {
        return Billing.getItemInfo(item, shop, price, field);
    }

    static String getShopKey() {
        return Billing.getShopKey();
    }

    static int getOfferCount() {
        return Billing.getOfferCount();
    }

    static long getRemainingWait() {
        return Billing.getRemainingWait();
    }

    static int getBillingStatus() {
        return Billing.getStatus();
    }

    static long getBillingCode() {
        return Billing.getCode();
    }

    static long getPurchasedAmount() {
        return Billing.getPurchasedAmount();
    }

    static void startPurchase() {
        Billing.startPurchase();
    }

    static void startPurchase(int item, String shop) {
        Billing.startPurchase(item, shop);
    }

    static void requestPurchase(int item, String shop) {
        Billing.requestPurchase(item, shop);
    }

    static void startAlternatePurchase() {
        Billing.startAlternatePurchase();
    }

    static void cancelBilling() {
        Billing.cancel();
    }

    static void clearBillingState() {
        Billing.clearState();
    }

    static boolean isBackPending() {
        return Billing.isBackPending();
    }

    /** Unlock-code check. */
    static boolean checkCode(int code) {
        return Billing.checkCode(code);
    }
}
