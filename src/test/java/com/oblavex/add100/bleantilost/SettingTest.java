/*
 * Drives the settings screen under Robolectric against stub tags and a stub media store. It covers
 * alarm distance, vibrate, ring and alarm switches as stored by DeviceSettingDao, choosing a ring
 * tone, the shop link and quitting. It also covers unbinding a connected tag, and the refusal to
 * unbind once the tag has dropped. Most tests reach the screen from a connected main screen
 * through settings(), which also sets main.
 */
package com.oblavex.add100.bleantilost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.activity.SettingActivity;
import com.oblavex.media.select.AudioSelectActivity;
import com.oblavex.stubs.PhoneMedia;
import com.oblavex.stubs.Tag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm settings, the ring tone, the shop, quitting, and unbinding. */
public class SettingTest extends AppTest {

    private Tag rex;
    /**
     * Set by settings() and read afterwards for quitting, disconnect status and the selected tag's
     * title.
     */
    private MainActivity main;

    /**
     * Only places Rex in range; each test binds the tags it needs itself, so the bound order
     * differs per test.
     */
    @Before
    public void connected() {
        rex = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
    }

    /**
     * Waits until the main screen shows the tag connected before tapping the setting button, so
     * the settings open for a live link.
     */
    private SettingActivity settings() {
        main = main();
        connected(main);
        main.findViewById(R.id.setting).performClick();
        return follow(main, SettingActivity.class);
    }

    @Test
    public void changesTheAlarmAndRingAndQuitsEveryScreen() throws Exception {
        PhoneMedia.install();
        PhoneMedia.addAudio("meow.mp3", 150000);
        File bark = PhoneMedia.addAudio("bark.mp3", 200000);
        // At 1000 bytes this sound is the one the ring tone list must leave out.
        PhoneMedia.addAudio("click.mp3", 1000);
        bound(rex, "Rex");
        SettingActivity settings = settings();

        settings.findViewById(R.id.far).performClick();
        // Vibrate and ring each toggle on a click, and the checks below find both off afterwards.
        settings.findViewById(R.id.vibrate).performClick();
        settings.findViewById(R.id.ring_switch).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.ring_select).getVisibility());
        DeviceSetting setting = DeviceSettingDao.findByMac(rex.mac);
        assertEquals(DeviceSetting.DISTANCE_FARAWAY, setting.getWarn_distance());
        // A delta of 0 makes the safe gap an exact match.
        assertEquals(DeviceSetting.DISTANCE_GAP_FARAWAY, setting.getSafeGap(), 0);
        assertFalse(setting.isWarn_vibrate());
        assertFalse(setting.isWarn_ring());

        // The ring is switched back on so its select row shows and can be tapped.
        settings.findViewById(R.id.ring_switch).performClick();
        settings.findViewById(R.id.ring_select).performClick();
        // Peeked, so it stays available to follow and is then reused as the request answered by
        // receiveResult.
        Intent pick = shadowOf(settings).peekNextStartedActivity();
        AudioSelectActivity audio = follow(settings, AudioSelectActivity.class);
        ListView sounds = (ListView) audio.findViewById(R.id.media_list);
        // Of the three sounds, the 1000-byte click.mp3 is not listed.
        assertEquals("the small file left out", 2, sounds.getAdapter().getCount());
        audio.findViewById(R.id.media_confirm).performClick();
        // Confirming with no sound chosen keeps the list open.
        assertFalse(audio.isFinishing());
        // Item 0 comes back as bark.mp3, so the list puts bark ahead of meow.
        sounds.performItemClick(null, 0, 0);
        audio.findViewById(R.id.media_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(audio).getResultCode());
        // The chosen sound is delivered back by hand, as Robolectric does not route activity
        // results.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(audio).getResultIntent());
        assertEquals("bark.mp3", text(settings, R.id.ring_name));
        assertEquals(bark.getPath(), DeviceSettingDao.findByMac(rex.mac).getRingPath());

        settings.findViewById(R.id.warn_switch).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.warn_linear).getVisibility());
        assertFalse(DeviceSettingDao.findByMac(rex.mac).isWarn_enable());

        settings.findViewById(R.id.onlieshop).performClick();
        // The shop button starts a web view intent rather than a screen of the app.
        Intent shop = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(Uri.parse("https://petshop.example"), shop.getData());

        settings.findViewById(R.id.quit).performClick();
        assertTrue(settings.isFinishing());
        assertTrue("quit closes the main screen too", main.isFinishing());
    }

    @Test
    public void reopenedWithTheAlarmAndRingOffItHidesTheirRows() {
        bound(rex, "Rex");
        switches(rex, false, false, true);
        // Launched straight with the deviceMac extra, without the main screen, so the rows must be
        // hidden from stored settings alone.
        SettingActivity settings = launch(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("deviceMac", rex.mac));
        assertEquals(View.GONE, settings.findViewById(R.id.warn_linear).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.ring_select).getVisibility());
    }

    @Test
    public void unbindsTheConnectedTagAndTheOtherTagStaysSelected() {
        // Tom is bound before Rex, so Rex is the second pet in PetDao.queryAll().
        Tag tom = Tag.place("C8:FD:19:00:00:02", "MPET-02", "78,90,12", 3, 50);
        bound(tom, "Tom");
        bound(rex, "Rex");
        SettingActivity settings = settings();
        // Both tags have to be linked, so that after unbinding Rex there is a connected tag left
        // to select.
        waitFor("Tom connected too", tom::isConnected);
        settings.findViewById(R.id.unbind).performClick();
        waitFor("the settings closed", settings::isFinishing);
        // Unbinding sent Rex a frame of type 4; the refused unbind below checks that none was
        // sent.
        assertTrue(rex.frameTypes().contains(4));
        assertNull(BindDeviceDao.queryByMac(rex.mac));
        assertNull(DeviceSettingDao.findByMac(rex.mac));
        // Index 1 is Rex because Tom was bound first; "0" marks it unbound.
        assertEquals("Rex is free again", "0", PetDao.queryAll().get(1).getBindStatue());
        assertEquals(app.getString(R.string.unbind_success), ShadowToast.getTextOfLatestToast());
        waitFor("Tom selected", () -> text(main, R.id.head_title).equals("Tom"));

        main.findViewById(R.id.light_switch).performClick();
        // The main screen's light switch now drives Tom's link, not the removed Rex.
        waitFor("Tom's light off", () -> !tom.lightOn);
    }

    @Test
    public void unbindIsRefusedOnceTheTagIsGone() {
        bound(rex, "Rex");
        SettingActivity settings = settings();
        rex.leave();
        // Waits for the disconnected status, so the tap below meets a dropped link.
        status(main, R.string.conecte_dis);
        settings.findViewById(R.id.unbind).performClick();
        // Refused with a dialog; no frame of type 4 is sent and the binding row stays.
        assertEquals(app.getString(R.string.setting_connect), dialogText());
        assertFalse(rex.frameTypes().contains(4));
        assertEquals(rex.mac, BindDeviceDao.queryByMac(rex.mac).getMac());
    }
}
