import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A resource sprite sheet: modules, frames, animations, palettes and the font operations.
 *
 * The art is missing, so frames and modules draw nothing; only their sizes, frame lists and
 * animation timings are kept, because game logic reads them. The bitmap font's art is missing too:
 * strings are drawn and measured with the phone's own Font, in colour 0 of the current palette.
 *
 * Sheet data, read by load(data, offset) from the given offset; all values big-endian
 * (DataInputStream order), u = unsigned, s = signed:
 *
 *   u16 moduleCount
 *       moduleCount x { s16 width, s16 height }
 *   u16 frameCount
 *       frameCount x { s16 x, s16 y, s16 width, s16 height,        bounding rect, relative to
 *                                                                the point the frame is drawn at
 *                      u8 partCount,
 *                      partCount x { u16 module, s16 dx, s16 dy } }  modules and their offsets
 *   u16 animationCount
 *       animationCount x { u8 stepCount,
 *                          stepCount x { u16 frame, u16 durationMs, s16 dx, s16 dy } }
 *                                                                (dx, dy = the step's reference
 *                                                                point, read by pointX/pointY)
 *   u8  paletteCount
 *       paletteCount x { u8 colourCount, colourCount x s32 ARGB }  text is drawn in colour 0
 *   u8  fontSize   (Font.SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16)
 *   u8  fontStyle  (Font.STYLE_PLAIN 0, bit 1 bold, bit 2 italic)
 *   s8  lineSpacing (extra pixels between wrapped lines)
 */
public class ArrayPool {

    /** Width and height of the last string passed to measure. */
    private static int measuredWidth;
    private static int measuredHeight;
    /** Shared scratch rect handed to callers that fill it in place. */
    private static final int[] rect = new int[4];

    private short[] moduleWidth;
    private short[] moduleHeight;
    private short[][] frameRect;
    private short[][] frameParts;
    private short[][] animSteps;
    private int[][] palettes;
    /** Palettes whose (blank) images were built by buildPaletteImages/buildModuleImage/buildFrameImage. */
    private boolean[] cached;
    private int palette;
    private Font font;
    private int lineSpacing;

    private byte[] in;
    private int pos;

    public ArrayPool() {
    }

    private int u8() {
        return in[pos++] & 0xff;
    }

    private int u16() {
        // Masks both bytes so neither sign-extends; bytes 0x01 0xF4 give 500.
        int v = (in[pos] & 0xff) << 8 | in[pos + 1] & 0xff;
        pos += 2;
        return v;
    }

    private short s16() {
        // Reinterprets the two bytes as signed, so 0xFFFF reads as -1.
        return (short) u16();
    }

    private int s32() {
        // Java evaluates the left operand first, so the high half is read first. Both halves are
        // unsigned, so no sign bits spill: 0x80FF then 0x0010 give 0x80FF0010.
        return u16() << 16 | u16();
    }

    /** Reads the sheet described at the top of this file, starting at offset. */
    public void load(byte[] data, int offset) {
        in = data;
        pos = offset;
        int n = u16();
        moduleWidth = new short[n];
        moduleHeight = new short[n];
        for (int i = 0; i < n; i++) {
            moduleWidth[i] = s16();
            moduleHeight[i] = s16();
        }
        n = u16();
        frameRect = new short[n][4];
        frameParts = new short[n][];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 4; k++) {
                frameRect[i][k] = s16();
            }
            // Three shorts per part: module, dx, dy. The module index is read back with & 0xffff,
            // so values above 32767 survive the short.
            short[] parts = frameParts[i] = new short[u8() * 3];
            for (int k = 0; k < parts.length; k++) {
                parts[k] = s16();
            }
        }
        n = u16();
        animSteps = new short[n][];
        for (int i = 0; i < n; i++) {
            // Four shorts per step: frame, duration, dx, dy. A step count of 0 gives an animation
            // with no steps.
            short[] steps = animSteps[i] = new short[u8() * 4];
            for (int k = 0; k < steps.length; k++) {
                steps[k] = s16();
            }
        }
        n = u8();
        palettes = new int[n][];
        cached = new boolean[n];
        for (int i = 0; i < n; i++) {
            int[] colours = palettes[i] = new int[u8()];
            for (int k = 0; k < colours.length; k++) {
                colours[k] = s32();
            }
        }
        int size = u8();
        int style = u8();
        // The byte cast makes the spacing signed, so 0xFE is -2 and wrapped lines overlap by two
        // pixels.
        lineSpacing = (byte) u8();
        // Style and size go to the phone font as stored; MIDP's Font.getFont rejects values
        // outside its constants with IllegalArgumentException.
        font = Font.getFont(Font.FACE_SYSTEM, style, size);
        in = null;
    }

    /** Drops everything the sheet holds. */
    public void release() {
        // The font, palette index and line spacing stay set, but every size, palette and count
        // getter throws NullPointerException until the next load.
        moduleWidth = null;
        moduleHeight = null;
        frameRect = null;
        frameParts = null;
        animSteps = null;
        palettes = null;
        cached = null;
    }

    // ---- palettes and the image cache (the images themselves are blank) ----

    /** Number of palettes. */
    public int getPaletteCount() {
        return palettes.length;
    }

    public int getPalette() {
        return palette;
    }

    /** Selects the palette used by later draws (for fonts: the text colour). */
    public void setPalette(int index) {
        palette = index;
    }

    /** Colours of a palette, ARGB. */
    public int[] getPaletteColors(int index) {
        return palettes[index];
    }

    public void setPaletteColors(int index, int[] argb) {
        // Stores the caller's array itself, so later setTint or desaturate calls change the
        // caller's colours too.
        palettes[index] = argb;
    }

    /** Recolours palette index with colour, keeping each colour's alpha. */
    public void setTint(int index, int colour) {
        int[] c = palettes[index];
        for (int i = 0; i < c.length; i++) {
            // Keeps alpha and replaces RGB: 0x80123456 tinted with 0xFF0000 becomes 0x80FF0000.
            c[i] = c[i] & 0xff000000 | colour & 0xffffff;
        }
    }

    /** Turns palette index grey. */
    public void desaturate(int index) {
        int[] c = palettes[index];
        for (int i = 0; i < c.length; i++) {
            // The weights 30/59/11 sum to 100, so white stays 255; pure red 0xFF0000 gives
            // 255*30/100 = 76.
            int grey = ((c[i] >> 16 & 0xff) * 30 + (c[i] >> 8 & 0xff) * 59 + (c[i] & 0xff) * 11) / 100;
            c[i] = c[i] & 0xff000000 | grey << 16 | grey << 8 | grey;
        }
    }

    /** Copies the colours of palette src into palette dst. */
    public void copyPalette(int dst, int src) {
        // A fresh array, so tinting dst afterwards leaves src untouched; dst == src is harmless.
        int[] c = new int[palettes[src].length];
        System.arraycopy(palettes[src], 0, c, 0, c.length);
        palettes[dst] = c;
    }

    /** Builds the images of palette index (blank: only marks the palette as built). */
    public void buildPaletteImages(int index, int firstModule, int lastModule, int sourcePalette) {
        cached[index] = true;
    }

    /** Number of modules, the steps of buildModuleImage. */
    public int getModuleCount() {
        return moduleWidth.length;
    }

    /** Builds the image of one module in palette index (blank). */
    public void buildModuleImage(int index, int module) {
        cached[index] = true;
    }

    /** Number of frames, the steps of buildFrameImage. */
    public int getSheetFrameCount() {
        return frameRect.length;
    }

    /** Builds the image of one frame in palette index (blank). */
    public void buildFrameImage(int index, int frame) {
        cached[index] = true;
    }

    /** Finishes building images; with blank art there is nothing left to do. */
    public void rebuild() {
    }

    /** Whether the images of palette index are built. */
    public boolean isPaletteBuilt(int index) {
        // An index past the palette count reads as not built instead of throwing; a negative index
        // still throws.
        return index < cached.length && cached[index];
    }

    /** Frees the images of palette index: one module, or all of them when module is -1. */
    public void freePaletteImages(int index, int module) {
        // Only -1 clears the flag; freeing a single module leaves the palette marked as built.
        if (module == -1) {
            cached[index] = false;
        }
    }

    /** Extra data under index (module mappings from pack /13); with blank art nothing uses it. */
    public void setData(int index, byte[] data) {
    }

    /** Character map of the bitmap font; the phone font used instead does not need it. */
    public void setMapping(short[] map) {
    }

    // ---- sizes ----

    public int getFrameWidth(int frame) {
        return frameRect[frame][2];
    }

    public int getFrameHeight(int frame) {
        return frameRect[frame][3];
    }

    /** Height of the frame shown by step aframe of animation anim. */
    public int getFrameHeight(int anim, int aframe) {
        return frameRect[getAnimationFrame(anim, aframe)][3];
    }

    /** Number of animations. */
    public int getAnimationCount() {
        return animSteps.length;
    }

    /** Number of steps of an animation. */
    public int getFrameCount(int anim) {
        return animSteps[anim].length / 4;
    }

    /** Frame shown by step aframe of animation anim. */
    public int getAnimationFrame(int anim, int aframe) {
        return animSteps[anim][aframe * 4];
    }

    /** Duration of step aframe of animation anim, in ms. */
    public int getFrameDuration(int anim, int aframe) {
        // Masked to unsigned, so durations run from 0 to 65535 ms.
        return animSteps[anim][aframe * 4 + 1] & 0xffff;
    }

    public int pointX(int anim, int aframe) {
        return animSteps[anim][aframe * 4 + 2];
    }

    public int pointY(int anim, int aframe) {
        return animSteps[anim][aframe * 4 + 3];
    }

    /** Number of modules in a frame. */
    public int getPartCount(int frame) {
        return frameParts[frame].length / 3;
    }

    /** Module of part i of a frame. */
    public int getPartModule(int frame, int i) {
        return frameParts[frame][i * 3] & 0xffff;
    }

    /** Rect x1, y1, x2, y2 of the frame shown by step aframe of anim, drawn at x, y. */
    public void getFrameBounds(int[] rc, int anim, int aframe, int x, int y, int flags) {
        getFrameRect(rc, getAnimationFrame(anim, aframe), x, y);
    }

    /** Rect x1, y1, x2, y2 of a frame drawn at x, y. */
    public void getFrameRect(int[] rc, int frame, int x, int y) {
        short[] r = frameRect[frame];
        rc[0] = x + r[0];
        rc[1] = y + r[1];
        // The far corner is the near corner plus the size: rect (-8, -16, 16, 16) drawn at (100,
        // 200) gives 92, 184, 108, 200.
        rc[2] = rc[0] + r[2];
        rc[3] = rc[1] + r[3];
    }

    /** Rect x1, y1, x2, y2 of a module drawn at x, y. */
    public void getPartBounds(int[] rc, int module, int x, int y) {
        rc[0] = x;
        rc[1] = y;
        rc[2] = x + moduleWidth[module];
        rc[3] = y + moduleHeight[module];
    }

    /** The shared scratch rect (four ints). */
    public static int[] obtainRect() {
        // One static array shared by every sheet and caller; the next caller overwrites its
        // contents.
        return rect;
    }

    // ---- drawing (the art is missing: frames and modules draw nothing) ----

    public void drawFrame(Graphics g, int frame, int x, int y) {
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
    }

    /** Draws the frame of step aframe of animation anim. */
    public void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
    }

    public void drawFrameScaled(Graphics g, int frame, int x, int y, int percent) {
    }

    public void drawPart(Graphics g, int module, int x, int y, int flags) {
    }

    // ---- font ----

    public void measure(String s) {
        // The results go to statics, so the last measure on any sheet is what the static getters
        // return.
        measuredWidth = font.stringWidth(s);
        measuredHeight = font.getHeight();
    }

    /** Width of the last measured string. */
    public static int getMeasuredWidth() {
        return measuredWidth;
    }

    /** Height of the last measured string. */
    public static int lastHeight() {
        return measuredHeight;
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    private void drawText(Graphics g, Font f, String s, int x, int y, int anchor) {
        int[] colours = palettes[palette];
        // Graphics.setColor takes RGB only, so the palette's alpha is dropped. An empty palette
        // draws white.
        g.setColor(colours.length > 0 ? colours[0] & 0xffffff : 0xffffff);
        g.setFont(f);
        // Anchor 0 is spelled out, so the bit tests below see TOP and LEFT.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Graphics.drawString has no vertical centre: place the top half a line up.
            y -= f.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // drawString needs exactly one horizontal and one vertical bit; a missing one defaults to
        // LEFT or TOP.
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.drawString(s, x, y, anchor);
    }

    /** Draws s at x, y; anchor takes the Graphics anchor bits (VCENTER centres the line). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, font, s, x, y, anchor);
    }

    /** Draws s scaled by percent: the phone font goes one size up from 150%, down below 75%. */
    public void drawScaledString(Graphics g, String s, int x, int y, int anchor, int percent) {
        Font f = font;
        if (percent >= 150) {
            // One size up at most: SMALL becomes MEDIUM, and MEDIUM or LARGE becomes LARGE.
            // Between 75 and 149 percent the font is unchanged.
            f = Font.getFont(font.getFace(), font.getStyle(), font.getSize() == Font.SIZE_SMALL ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        } else if (percent < 75) {
            f = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
        }
        drawText(g, f, s, x, y, anchor);
    }

    /** Draws s line by line, breaking at '\n'. */
    public void drawWrappedString(Graphics g, String s, int x, int y, int anchor) {
        int start = 0;
        // Line pitch includes the signed extra spacing: height 14 with spacing -2 steps 12 pixels.
        int pitch = font.getHeight() + lineSpacing;
        while (true) {
            int end = s.indexOf('\n', start);
            // A trailing '\n' draws one more empty line; an empty string draws one empty line.
            drawText(g, font, end < 0 ? s.substring(start) : s.substring(start, end), x, y, anchor);
            if (end < 0) {
                return;
            }
            start = end + 1;
            y += pitch;
        }
    }

    /**
     * Splits text into lines no wider than width, breaking at spaces and at '\n'. Returns the line
     * count in [0], then five shorts per line: start offset, length, width, height, 0. With
     * maxHeight above 0, lines that would end below it are left out.
     */
    public short[] wrapText(String text, int width, int maxHeight) {
        int len = text.length();
        // Every line but the last ends at least one character further on, so a text of len
        // characters makes at most len + 1 lines.
        short[] out = new short[1 + 5 * (len + 1)];
        int lines = 0;
        int pitch = font.getHeight() + lineSpacing;
        int start = 0;
        // Uses <= so a text ending in '\n', or an empty text, still gets a final empty line.
        while (start <= len) {
            // No spacing follows the last line. With height 12, spacing 2 and maxHeight 40, three
            // lines need 3*14-2 = 40 and fit; a fourth would need 54.
            if (maxHeight > 0 && (lines + 1) * pitch - lineSpacing > maxHeight) {
                break;
            }
            int end = start;
            int lastSpace = -1;
            while (end < len && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // The end > start test keeps at least one character on each line, even one wider
                // than width, so the loop always makes progress.
                if (font.substringWidth(text, start, end + 1 - start) > width && end > start) {
                    break;
                }
                end++;
            }
            int next;
            // A space at the line start does not count, so a word longer than width is cut
            // mid-word. Otherwise the break falls at the space, and the space belongs to neither
            // line.
            if (end < len && text.charAt(end) != '\n' && lastSpace > start) {
                // break after the last space that fits
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < len && text.charAt(end) == '\n') {
                next = end + 1;
            } else {
                // At the end of the text, or at a cut with no usable space, the overflowing
                // character starts the next line.
                next = end;
            }
            int o = 1 + lines * 5;
            out[o] = (short) start;
            out[o + 1] = (short) (end - start);
            out[o + 2] = (short) font.substringWidth(text, start, end - start);
            // The fifth short of each line is left 0 from array creation.
            out[o + 3] = (short) font.getHeight();
            lines++;
            // Stops once the text is used up, except after a final '\n', which still needs its
            // empty line.
            if (next >= len && (end >= len || text.charAt(end) != '\n')) {
                break;
            }
            start = next;
        }
        out[0] = (short) lines;
        // Trims the worst-case buffer to the lines actually made.
        short[] result = new short[1 + 5 * lines];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }
}
