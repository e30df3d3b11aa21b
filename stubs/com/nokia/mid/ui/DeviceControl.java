// Stand-in for Nokia UI API DeviceControl: the backlight call, a no-op here.
package com.nokia.mid.ui;

public class DeviceControl {
    private DeviceControl() {
    }

    /**
     * No-op in this stub; Nokia's DeviceControl sets the backlight.
     */
    public static void setLights(int num, int level) {
    }
}
