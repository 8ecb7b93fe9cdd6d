/*
 * Stand-in for the phone's device API (Nokia UI API, com.nokia.mid.ui.DeviceControl), which
 * neither the emulator nor any served package provides. Only the call the game makes is here;
 * the backlight has no effect in the emulator.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    /** Sets light `num` to `level` percent; does nothing here. */
    public static void setLights(int num, int level) {
    }
}
