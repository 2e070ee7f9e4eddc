package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia device API (no registry serves it): keeps the last light level set and
 * prints each call.
 */
public class DeviceControl {
    private static final int[] levels = new int[4];

    public static void setLights(int num, int level) {
        // Unlike Nokia, which throws IllegalArgumentException, this stub accepts any level.
        levels[num] = level;
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }

    /** The level last given for light num (0 the display). */
    public static int getLevel(int num) {
        return levels[num];
    }
}
