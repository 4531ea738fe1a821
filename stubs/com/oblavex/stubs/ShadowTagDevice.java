/*
 * Stand-in for connecting to a pet tag (Tag): Robolectric's BluetoothDevice shadow, whose
 * connectGatt opens a ShadowTagGatt link when a tag with this MAC is in range; otherwise the
 * attempt stays unanswered, as a real one does until it times out.
 */
package com.oblavex.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothDevice.class)
public class ShadowTagDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        ShadowTagGatt link = Shadow.extract(gatt);
        link.setGattCallback(callback);
        Tag tag = Tag.find(device.getAddress());
        if (tag != null && tag.isInRange()) {
            link.open(tag);
        }
        return gatt;
    }
}
