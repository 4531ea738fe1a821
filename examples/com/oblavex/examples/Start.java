/*
 * The start: runs the app on Robolectric, the host that stands in for Android here. It does the
 * host's part and no more: turns the phone's Bluetooth and BLE feature on, grants the location
 * permission as a user would, places two stand-in tags in range (stubs/Tag), runs the app's
 * services (stubs/AndroidHost), launches MyApplication and MainActivity, lets the main looper run
 * a few seconds, prints the main screen's title and status, and saves the screen as
 * target/main-screen.png. Run it with: mvn -q test-compile exec:exec@start
 */
package com.oblavex.examples;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.stubs.AndroidHost;
import com.oblavex.stubs.Tag;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
        Tag.place("C8:FD:19:00:00:02", "MPET-02", "78,90,12", 8, 60);
        AndroidHost.runServices();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("title: " + ((TextView) main.findViewById(R.id.head_title)).getText());
        System.out.println("status: " + ((TextView) main.findViewById(R.id.statue)).getText());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: target/main-screen.png");
        AndroidHost.stop();
    }
}
