/**
 * An item the player can carry into a run: ranged, thrown, or special (melee). The in-run HUD draws
 * the icon of the selected item and one pip per unit of ammunition.
 */
final class Equipment {
    /**
     * These are the values of category. Any other value makes isRanged, isThrown and isSpecial all
     * false.
     */
    static final int RANGED = 0;
    static final int THROWN = 1;
    static final int SPECIAL = 2;

    /**
     * The item selected for the run, or null when none is carried (the HUD then draws nothing).
     */
    static Equipment selected = null;

    /**
     * Item state. data[7] is the ammunition of a special item, data[12] that of a ranged or thrown
     * item.
     */
    int[] data = new int[13];

    /**
     * RANGED, THROWN or SPECIAL.
     */
    int category;

    boolean isRanged() {
        return category == RANGED;
    }

    boolean isThrown() {
        return category == THROWN;
    }

    boolean isSpecial() {
        return category == SPECIAL;
    }

    /**
     * Whether ranged items can be used now; every category is usable in this program.
     */
    static boolean rangedEnabled() {
        return true;
    }

    /**
     * Like rangedEnabled, this and specialEnabled always return true.
     */
    static boolean thrownEnabled() {
        return true;
    }

    static boolean specialEnabled() {
        return true;
    }
}
