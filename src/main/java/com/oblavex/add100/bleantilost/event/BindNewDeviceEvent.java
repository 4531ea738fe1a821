/*
 * Posted by BindActivity once a tag is bound: the MAC of the new tag.
 */
package com.oblavex.add100.bleantilost.event;

public class BindNewDeviceEvent {
    private String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
