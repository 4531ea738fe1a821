/*
 * Stand-in for a GATT link to a pet tag (Tag): Robolectric's BluetoothGatt shadow, answering from
 * the tag instead of a radio. Every callback reaches the app from the tags' radio thread, as a
 * real link's callbacks come from a binder thread.
 */
package com.oblavex.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(BluetoothGatt.class)
public class ShadowTagGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;
    private volatile Tag tag;
    volatile boolean closed;
    private List<BluetoothGattService> services = new ArrayList<>();
    /** The tag's answers to main frames, read back in the order they were written. */
    private final Queue<byte[]> answers = new ConcurrentLinkedQueue<>();

    /** Opens the link to a tag in range; connectGatt calls it. */
    void open(final Tag tag) {
        this.tag = tag;
        tag.links.add(this);
        deliver(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** Runs a callback on the radio thread, unless the app has closed the link by then. */
    private void deliver(final Runnable callback) {
        Tag.radio.execute(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    callback.run();
                }
            }
        });
    }

    /** Drops the link, as the tag leaving range or rebooting does; closing reports it too. */
    void drop() {
        final Tag linked = tag;
        if (linked == null || !linked.links.remove(this)) {
            return;
        }
        Tag.radio.execute(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private boolean linked() {
        return tag != null && tag.links.contains(this);
    }

    @Implementation
    protected void disconnect() {
        drop();
    }

    @Implementation
    protected void close() {
        drop();
        closed = true;
    }

    @Implementation
    protected boolean discoverServices() {
        if (!linked()) {
            return false;
        }
        services = Tag.services();
        deliver(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Only reports whether the link is up and enables nothing, unlike Android, which registers
        // the characteristic for notifications with the Bluetooth stack.
        return linked();
    }

    @Implementation
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!linked()) {
            return false;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                // The descriptor value never reaches the tag here; the write is always reported as
                // GATT_SUCCESS, while Android sends it to the device and reports the device's
                // status.
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!linked() || tag.refusesWrites) {
            return false;
        }
        final byte[] value = characteristic.getValue().clone();
        final Tag linked = tag;
        deliver(new Runnable() {
            @Override
            public void run() {
                UUID uuid = characteristic.getUuid();
                int status = -1;
                if (uuid.equals(Tag.MAIN_CHARACT)) {
                    byte[] answer = linked.onMainFrame(value);
                    if (answer != null) {
                        answers.add(answer);
                    }
                } else {
                    status = linked.onSpotaWrite(uuid, value);
                }
                // Every accepted write is reported as GATT_SUCCESS, whatever the tag did with it,
                // unlike Android, where the status comes from the remote device.
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                if (status == -2) {
                    for (ShadowTagGatt link : linked.links) {
                        link.drop();
                    }
                } else if (status >= 0) {
                    notifyStatus(status);
                }
            }
        });
        return true;
    }

    private void notifyStatus(int status) {
        BluetoothGattCharacteristic characteristic = getService(Tag.SPOTA_SERVICE).getCharacteristic(Tag.SPOTA_SERV_STATUS);
        characteristic.setValue(new byte[]{(byte) status});
        getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    @Implementation
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!linked()) {
            return false;
        }
        final Tag linked = tag;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (characteristic.getUuid().equals(Tag.FIRMWARE_REVISION)) {
                    characteristic.setValue(linked.firmware);
                } else if (characteristic.getUuid().equals(Tag.MAIN_CHARACT)) {
                    byte[] answer = answers.poll();
                    // An empty queue gives an empty value here; Android would return whatever the
                    // device holds.
                    characteristic.setValue(answer == null ? new byte[0] : answer);
                }
                getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    protected boolean readRemoteRssi() {
        if (!linked()) {
            return false;
        }
        final Tag linked = tag;
        deliver(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onReadRemoteRssi(gatt, linked.rssi(), BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }
}
