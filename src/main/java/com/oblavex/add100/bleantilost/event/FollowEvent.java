/*
 * A followed tag's MAC and state: 1 following started, 2 disconnected, 3 out of the safe distance, 5 already followed.
 */
package com.oblavex.add100.bleantilost.event;

public class FollowEvent {
    private String macAddress;
    private int state;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setState(int state) {
        this.state = state;
    }
}
