/*
 * Stand-in for scanning for pet tags (Tag): Robolectric's BluetoothLeScanner shadow, reporting
 * each tag in range, with its name, to every running scan, and each tag that comes into range
 * while it runs.
 */
package com.oblavex.stubs;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowTagScanner extends ShadowBluetoothLeScanner {

    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        Tag.scan(callback);
    }

    @Implementation
    protected void stopScan(ScanCallback callback) {
        Tag.SCANS.remove(callback);
    }
}
