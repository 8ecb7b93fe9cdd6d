/**
 * Fixed configuration flags read by GameScreen. Nothing in the program changes them, so a build
 * runs with every flag off and every option value 0.
 */
final class Settings {
    /**
     * Option values. values[0] == 0 shows the "reset progress" entry of the options list checked.
     */
    static int[] values = new int[1];

    /**
     * While set, the mission life timer stops; the elapsed mission time still counts.
     */
    static boolean timerFrozen = false;

    /**
     * While set, the in-run HUD leaves out the level badge.
     */
    static boolean minimalHud = false;

    /**
     * Private and never set, so isExtraEnabled always returns false.
     */
    private static boolean extraEnabled = false;

    /**
     * Holds statics only; no instance is made.
     */
    private Settings() {
    }

    /**
     * True when the extra content (layout opcode 38) is added while the default menus are built.
     */
    static boolean isExtraEnabled() {
        return extraEnabled;
    }
}
