/*
 * Carries one message received over Bluetooth with its sending device and that device's MAC
 * address. BaseBleServiceActivity passes it from the EventBus to onGetBleMessage. Every field is
 * null until set.
 */
package com.oblavex.add100.bleantilost.event;

import android.bluetooth.BluetoothDevice;

import com.oblavex.add100.bleantilost.bean.BleMessage;

public class BleReciverMessageEvent {
    private String macAddress;
    private BleMessage message;
    private BluetoothDevice device;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public BleMessage getMessage() {
        return message;
    }

    public void setMessage(BleMessage message) {
        this.message = message;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
