package com.oblavex.add100.bleantilost;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.stubs.Tag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A tag that drops is scanned for and reconnected, and Bluetooth turned on rescans. */
public class ReconnectTest extends AppTest {

    private Tag rex;
    private MainActivity main;

    @Before
    public void connectedThenGone() {
        rex = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
        bound(rex, "Rex");
        main = main();
        connected(main);
        rex.leave();
        status(main, R.string.conecte_dis);
    }

    @Test
    public void aTagThatComesBackIsReconnectedAndGetsItsTokenAgain() {
        int tokens = Collections.frequency(rex.frameTypes(), 6);
        rex.comeBack();
        waitFor("its token again", () -> Collections.frequency(rex.frameTypes(), 6) > tokens);
        connected(main);
    }

    @Test
    public void bluetoothTurnedBackOnScansForTheTagAgain() {
        // Bluetooth is turned off on a phone that keeps no BLE scanning without it, and the
        // reconnect scan and the main screen's scan give up after 60 s.
        run(500);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        status(main, R.string.main_not_found);
        run(500);
        rex.comeBack();
        run(500);
        assertFalse("nothing scans now", rex.isConnected());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor("reconnected", rex::isConnected);
        connected(main);
    }
}
