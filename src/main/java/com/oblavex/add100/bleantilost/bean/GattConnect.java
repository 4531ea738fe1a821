/*
 * Keeps a BluetoothGatt handle together with its connection state, which uses the three STATE_
 * values, and its device address. Two instances count as equal when their GATT handles belong to
 * devices with the same address.
 */
package com.oblavex.add100.bleantilost.bean;

import android.bluetooth.BluetoothGatt;

import com.oblavex.add100.bleantilost.BleService;

import java.util.Map;
import java.util.Timer;

public class GattConnect {

    private Map<String,Timer> followTask;

    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 0;

    private BluetoothGatt bluetoothGatt;
    private int mConnectionState;
    private String mBluetoothDeviceAddress;
    private BleService bleService;

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public static int getStateDisconnected() {
        return STATE_DISCONNECTED;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public int getmConnectionState() {
        return mConnectionState;
    }

    public void setmConnectionState(int mConnectionState) {
        this.mConnectionState = mConnectionState;
    }

    public String getmBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public void setmBluetoothDeviceAddress(String mBluetoothDeviceAddress) {
        this.mBluetoothDeviceAddress = mBluetoothDeviceAddress;
    }

    /**
     * Reads getBluetoothGatt().getDevice() on both objects, so both need a handle set before any
     * comparison or a NullPointerException follows; when the addresses differ or obj is another
     * type, it falls back to identity through Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GattConnect){
            GattConnect c = (GattConnect) obj;
            if (c.getBluetoothGatt().getDevice().getAddress().equals(bluetoothGatt.getDevice().getAddress())){
                return true;
            }
        }

        return super.equals(obj);
    }
}
