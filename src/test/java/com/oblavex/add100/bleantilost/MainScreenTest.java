/*
 * Covers the main screen against fake tags: what it shows with no tag or with a last-used one, and
 * the Bluetooth and location prompts. It follows the status line through scanning, not found,
 * connected and disconnected. It also checks the token sent to each bound tag, switching pets from
 * the title popup, the light switch, and tags whose token is refused. Tags are placed fresh before
 * each test and bound through the shared helpers. Many checks wait rather than assert at once,
 * because their results arrive only after looper work.
 */
package com.oblavex.add100.bleantilost;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.oblavex.add100.bleantilost.bean.BleMessage;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.view.BaterryView;
import com.oblavex.stubs.Tag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the status, switching tags, the light, refused tokens. */
public class MainScreenTest extends AppTest {

    private Tag rex;

    @Before
    public void rex() {
        rex = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
    }

    @Test
    public void startsWithNoDeviceThenWithTheLastUsedTag() {
        // With nothing bound, the title and status show their no-device texts.
        MainActivity empty = main();
        waitFor("no device", () -> text(empty, R.id.head_title).equals(app.getString(R.string.no_device)));
        assertEquals(app.getString(R.string.connect_not), text(empty, R.id.statue));

        bound(rex, "Rex");
        // A second main screen opened after binding must show Rex and connect.
        MainActivity main = main();
        waitFor("the last used tag", () -> text(main, R.id.head_title).equals("Rex"));
        connected(main);
    }

    @Test
    public void asksToTurnBluetoothOnAndSaysWhenLocationIsRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = main();
        // With Bluetooth off, the screen asks to enable it; refusing leads to the open-Bluetooth
        // error dialog.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.error_openbluetooth), dialogText());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is on but coarse location is denied: the screen requests the permission, and a
        // denied result shows the no-permission toast.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity refused = main();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.onRequestPermissionsResult(0x3e9, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoBoundTagsInRangeAtTheStartBothGetTheirToken() {
        Tag tom = Tag.place("C8:FD:19:00:00:02", "MPET-02", "78,90,12", 3, 50);
        bound(tom, "Tom");
        bound(rex, "Rex");
        MainActivity main = main();
        connected(main);
        BaterryView battery = (BaterryView) main.findViewById(R.id.baterry);
        // Rex's 90 reaches the battery view, while Tom, bound first, must still receive its type 6
        // token frame.
        waitFor("Rex's battery", () -> (int) ReflectionHelpers.getField(battery, "power") == 90);
        waitFor("Tom's token", () -> tom.frameTypes().contains(6));
    }

    @Test
    public void showsStatusAndBatteryAndReconnectsOnTap() {
        bound(rex, "Rex");
        rex.leave();
        MainActivity main = main();
        status(main, R.string.scaning);
        // The scan gives up after 60 s without the tag.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        status(main, R.string.main_not_found);

        rex.comeBack();
        // Tapping the status retries and shows the retry text before the connection completes.
        main.findViewById(R.id.statue).performClick();
        assertEquals(app.getString(R.string.connect_retry), text(main, R.id.statue));
        connected(main);
        BaterryView battery = (BaterryView) main.findViewById(R.id.baterry);
        waitFor("the battery", () -> (int) ReflectionHelpers.getField(battery, "power") == 90);

        // Dropping the tag moves the status to disconnected.
        rex.leave();
        status(main, R.string.conecte_dis);
    }

    @Test
    public void aFrameStillQueuedForADisconnectedTagLeavesTheLaterFramesGoing() {
        bound(rex, "Rex");
        MainActivity main = main();
        connected(main);
        // The screen's own BleService instance, read from its private field.
        BleService ble = ReflectionHelpers.getField(main, "bleService");
        BleMessage ask = new BleMessage();
        // Type 18 serves as a frame the test can count on the tag.
        ask.setType(18);
        // The writing thread waits for this lock, so the tag is gone before the frame goes out.
        synchronized (BleService.class) {
            ble.write(rex.mac, ask);
            ble.disconnect(rex.mac);
        }
        status(main, R.string.conecte_dis);
        // Counted after the drop, so only frames sent after reconnecting can raise the count.
        int asked = Collections.frequency(rex.frameTypes(), 18);
        main.findViewById(R.id.statue).performClick();
        // Connection state 2 is what the test treats as reconnected.
        waitFor("reconnected", () -> BleService.getGattConnects().get(rex.mac) != null
                && BleService.getGattConnects().get(rex.mac).getmConnectionState() == 2);
        // A frame written after the stale one must still go out, showing the queue kept going.
        ble.write(rex.mac, ask);
        waitFor("the next frame sent", () -> Collections.frequency(rex.frameTypes(), 18) > asked);
    }

    @Test
    public void switchesToThePetPickedInTheTitle() {
        Tag tom = Tag.place("C8:FD:19:00:00:02", "MPET-02", "78,90,12", 3, 50);
        bound(tom, "Tom");
        bound(rex, "Rex");
        tom.leave();
        MainActivity main = main();
        waitFor("Rex first", () -> text(main, R.id.head_title).equals("Rex"));
        connected(main);
        // Found later while Rex is selected, Tom is sent its own SN as its token.
        tom.comeBack();
        waitFor("Tom's token", () -> tom.frameTypes().contains(6));
        // Bytes 4 to 6 of Tom's first frame must equal its three SN bytes; the end index 7 is
        // exclusive.
        assertArrayEquals(tom.sn, Arrays.copyOfRange(tom.frames().get(0), 4, 7));

        // Tapping the title opens a popup listing both pets, where item 0 is expected to be Tom.
        main.findViewById(R.id.title_lieanr).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView pets = (ListView) popup.getContentView().findViewById(R.id.listview);
        assertEquals(2, pets.getAdapter().getCount());
        pets.performItemClick(null, 0, 0);
        waitFor("Tom picked", () -> text(main, R.id.head_title).equals("Tom"));
        BaterryView battery = (BaterryView) main.findViewById(R.id.baterry);
        waitFor("Tom's battery", () -> (int) ReflectionHelpers.getField(battery, "power") == 50);
    }

    @Test
    public void turnsTheLightOffAndOnAsTheTagAnswers() {
        bound(rex, "Rex");
        MainActivity main = main();
        connected(main);

        main.findViewById(R.id.light_switch).performClick();
        // The light changes only once the tag answers, so the test waits on the stored setting,
        // then checks the tag and the switch image.
        waitFor("light off", () -> !DeviceSettingDao.findByMac(rex.mac).isLight_open());
        assertFalse(rex.lightOn);
        assertEquals(R.drawable.light_off, shadowOf(((android.widget.ImageView) main.findViewById(R.id.light_switch)).getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.light_switch).performClick();
        waitFor("light on", () -> DeviceSettingDao.findByMac(rex.mac).isLight_open());
        assertTrue(rex.lightOn);
    }

    @Test
    public void aRefusedTokenIsSentAgainThenTheTagIsUnbound() {
        Tag tom = Tag.place("C8:FD:19:00:00:02", "MPET-02", "78,90,12", 3, 50);
        bound(tom, "Tom");
        // Both tags get SNs whose token is refused; Tom is kept away, so Rex is tried first.
        tom.sn = new byte[]{8, 8, 8};
        tom.leave();
        bound(rex, "Rex");
        rex.sn = new byte[]{9, 9, 9};
        MainActivity main = main();
        waitFor("unbound by itself", () -> BindDeviceDao.queryByMac(rex.mac) == null);
        // Unbinding clears the bind row, frees the pet, deletes the device setting and names the
        // tag in a toast.
        assertEquals("the token and three more", 4, Collections.frequency(rex.frameTypes(), 6));
        // get(1) is expected to be Rex, the second pet bound.
        assertEquals("Rex's tag is free again", "0", PetDao.queryAll().get(1).getBindStatue());
        assertNull(DeviceSettingDao.findByMac(rex.mac));
        assertEquals("MPET-01" + app.getString(R.string.unbind_auto), ShadowToast.getTextOfLatestToast());
        // With Rex unbound, Tom becomes the selected pet.
        waitFor("Tom selected", () -> text(main, R.id.head_title).equals("Tom"));

        // The next tag that refuses has its three resends too.
        tom.comeBack();
        // The status tap makes the connect attempt that reaches the returned Tom.
        main.findViewById(R.id.statue).performClick();
        waitFor("Tom unbound by itself", () -> BindDeviceDao.queryByMac(tom.mac) == null);
        assertEquals(4, Collections.frequency(tom.frameTypes(), 6));
        // With both tags unbound, the title falls back to the no-device text.
        waitFor("no device", () -> text(main, R.id.head_title).equals(app.getString(R.string.no_device)));
    }
}
