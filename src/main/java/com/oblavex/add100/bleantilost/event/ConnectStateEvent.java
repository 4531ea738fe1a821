/*
 * A GATT link's new state (BluetoothProfile's STATE_ values) and the device it belongs to.
 */
package com.oblavex.add100.bleantilost.event;

import android.bluetooth.BluetoothDevice;

public class ConnectStateEvent {
    private int state;
    private BluetoothDevice device;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
