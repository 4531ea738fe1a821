/*
 * Posted by MainActivity once a tag is unbound: its MAC.
 */
package com.oblavex.add100.bleantilost.event;

public class UnbindEvent {
    private String mac;

    public void setMac(String mac) {
        this.mac = mac;
    }
}
