/*
 * A firmware upgrade's state: 1 when the upgraded tag goes down to restart.
 */
package com.oblavex.add100.bleantilost.event;

public class UpgradeEvent {
    private int statue;

    public int getStatue() {
        return statue;
    }

    public void setStatue(int statue) {
        this.statue = statue;
    }
}
