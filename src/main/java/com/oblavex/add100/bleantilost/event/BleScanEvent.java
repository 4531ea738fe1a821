/*
 * A user scan's state: 1 when BleService starts scanning, 2 when it stops.
 */
package com.oblavex.add100.bleantilost.event;

public class BleScanEvent {
    private int statue;

    public int getStatue() {
        return statue;
    }

    public void setStatue(int statue) {
        this.statue = statue;
    }
}
