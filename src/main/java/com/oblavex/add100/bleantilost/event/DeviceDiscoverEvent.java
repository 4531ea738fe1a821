/*
 * A device that the user scan has found.
 */
package com.oblavex.add100.bleantilost.event;

import android.bluetooth.BluetoothDevice;

public class DeviceDiscoverEvent {
    private BluetoothDevice device;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
