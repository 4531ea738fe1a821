/*
 * Carries a search status in statue. The class defines START and STOP as its values, and the
 * default of 0 matches neither.
 */
package com.oblavex.add100.bleantilost.event;

public class OnSerachEvent {

    public static final int START = 1;

    public static final int STOP = 2;

    public int statue;

    public int getStatue() {
        return statue;
    }

    public void setStatue(int statue) {
        this.statue = statue;
    }
}
