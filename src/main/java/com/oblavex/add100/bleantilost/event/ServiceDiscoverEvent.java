/*
 * Posted by BleService when a tag's GATT services are discovered: its MAC.
 */
package com.oblavex.add100.bleantilost.event;

public class ServiceDiscoverEvent {
    private String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
