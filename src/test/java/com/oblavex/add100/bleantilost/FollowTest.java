/*
 * Exercises the distance alarm with a fake tag whose metres field sets the measured distance.
 * Bound, connected tags are followed, and crossing the safe distance or dropping the link starts
 * NoticeActivity; alarm() drains the started activities until it finds that notice. The tests
 * cover ringing and vibration, stopping when the tag returns or the notice is closed, the
 * disconnect alarm when one of two followed tags drops, and the Settings switches. They also check
 * that the search radar places each followed pet by its distance. PhoneMedia is installed before
 * each test, and the radar test adds its photo through it.
 */
package com.oblavex.add100.bleantilost;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.bean.SearchViewBean;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.activity.NoticeActivity;
import com.oblavex.add100.bleantilost.ui.activity.SearchActivity;
import com.oblavex.add100.bleantilost.ui.activity.SettingActivity;
import com.oblavex.add100.bleantilost.ui.view.MyAvatarView;
import com.oblavex.add100.bleantilost.ui.view.SreachView;
import com.oblavex.stubs.PhoneMedia;
import com.oblavex.stubs.Tag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following tags by distance, the alarms, and the search radar. */
public class FollowTest extends AppTest {

    /**
     * Rex at the first MAC, placed fresh for each test.
     */
    private Tag rex;

    @Before
    public void media() {
        PhoneMedia.install();
        rex = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
    }

    /** The next alarm FollowService raises, within 15 s. */
    private Intent alarm() {
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        waitFor("an alarm", () -> {
            Intent next;
            // Any other started activity is taken off the queue and dropped while the loop looks
            // for the alarm.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(NoticeActivity.class.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void ringsAndVibratesPastTheSafeDistanceUntilBackOrClosed() {
        bound(rex, "Rex");
        connected(main());
        // 20 m is taken as past the safe distance.
        rex.metres = 20;
        Intent far = alarm();
        assertEquals(rex.mac, far.getStringExtra("deviceMac"));
        // The default is true, so a missing extra fails the check; a distance alarm must carry
        // disconnect false.
        assertFalse(far.getBooleanExtra("disconnect", true));
        NoticeActivity notice = launch(NoticeActivity.class, far);
        assertEquals("Rex" + app.getString(R.string.notice_out_are), text(notice, R.id.content));
        MediaPlayer ring = ReflectionHelpers.getField(notice, "mp");
        assertTrue(ring.isPlaying());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration is expected to last 300 ms.
        waitFor("vibrating", () -> shadowOf(vibrator).getMilliseconds() == 300);

        // Rex is back in range before the notice closes; closing must stop the player and release
        // it.
        rex.metres = 2;
        closed(notice);
        assertEquals("stopped and released", ShadowMediaPlayer.State.END, shadowOf(ring).getState());

        rex.metres = 20;
        NoticeActivity again = launch(NoticeActivity.class, alarm());
        // The close button finishes the notice and turns Rex's alarm off in the stored settings.
        again.findViewById(R.id.close).performClick();
        assertTrue(again.isFinishing());
        assertFalse(DeviceSettingDao.findByMac(rex.mac).isWarn_enable());
    }

    @Test
    public void aFollowedTagThatDropsRaisesTheDisconnectAlarmAndTheOthersStayMeasured() {
        Tag tom = Tag.place("C8:FD:19:00:00:02", "MPET-02", "78,90,12", 2, 50);
        bound(tom, "Tom");
        bound(rex, "Rex");
        // Tom starts out of range, so it joins following only after the main screen is connected.
        tom.leave();
        connected(main());
        // Tom comes later and is followed too.
        tom.comeBack();
        waitFor("Tom's token", () -> tom.frameTypes().contains(6));
        // Gives Tom time to be measured before either tag drops.
        run(1500);
        // The tag that FollowService measures first drops; the other must still be measured.
        Map<String, Tag> order = new HashMap<>();
        order.put(rex.mac, rex);
        order.put(tom.mac, tom);
        Tag first = order.get(order.keySet().iterator().next());
        Tag second = first == rex ? tom : rex;
        first.leave();
        // The alarm must name the dropped tag and carry disconnect true.
        Intent dropped = alarm();
        assertEquals(first.mac, dropped.getStringExtra("deviceMac"));
        assertTrue(dropped.getBooleanExtra("disconnect", false));
        NoticeActivity notice = launch(NoticeActivity.class, dropped);
        String name = first == rex ? "Rex" : "Tom";
        assertEquals(name + app.getString(R.string.notice_disconnect), text(notice, R.id.content));
        notice.findViewById(R.id.know).performClick();
        closed(notice);

        // The remaining tag must still be measured, so its distance alarm still arrives.
        second.metres = 20;
        Intent far = alarm();
        assertEquals(second.mac, far.getStringExtra("deviceMac"));
        assertFalse(far.getBooleanExtra("disconnect", true));
    }

    /** Rex bound with its alarm on but its ring and vibration off, connected, its Settings open. */
    private SettingActivity silentSettings() {
        bound(rex, "Rex");
        switches(rex, true, false, false);
        MainActivity main = main();
        connected(main);
        main.findViewById(R.id.setting).performClick();
        return follow(main, SettingActivity.class);
    }

    @Test
    public void theRingTurnedBackOnInSettingsRaisesTheAlarm() {
        // One tap turns the ring back on, with the alarm already on.
        silentSettings().findViewById(R.id.ring_switch).performClick();
        rex.metres = 21;
        assertEquals(rex.mac, alarm().getStringExtra("deviceMac"));
    }

    @Test
    public void theVibrationAloneTurnedOnInSettingsRaisesASilentAlarm() {
        silentSettings().findViewById(R.id.vibrate).performClick();
        rex.metres = 21;
        NoticeActivity notice = launch(NoticeActivity.class, alarm());
        // With the ring off, the notice has no MediaPlayer.
        assertNull("no ring", ReflectionHelpers.getField(notice, "mp"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor("vibrating", () -> shadowOf(vibrator).getMilliseconds() == 300);
    }

    @Test
    public void theAlarmTurnedOnAndOffBeforeAnySampleLeavesFollowingAlive() {
        bound(rex, "Rex");
        // Alarm off, ring and vibration on.
        switches(rex, false, true, true);
        rex.leave();
        MainActivity main = main();
        main.findViewById(R.id.setting).performClick();
        View alarmSwitch = follow(main, SettingActivity.class).findViewById(R.id.warn_switch);
        // Out of range, Rex is followed but never measured before it is stopped.
        alarmSwitch.performClick();
        alarmSwitch.performClick();
        alarmSwitch.performClick();
        rex.comeBack();
        connected(main);
        rex.metres = 20;
        // After reconnecting, a far distance must still raise an alarm, showing the on-off cycle
        // did not stop following.
        assertEquals(rex.mac, alarm().getStringExtra("deviceMac"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRadarShowsEachFollowedPetOnTheRingOfItsDistance() throws Exception {
        // Set before connecting, so the first sample already reads 5 m.
        rex.metres = 5;
        Pet pet = bound(rex, "Rex");
        // The pet's photo must appear on its radar avatar.
        pet.setImagePath(photo(PhoneMedia.addImage("rex.png", 100)).getPath());
        PetDao.update(pet);
        connected(main());
        SearchActivity search = launch(SearchActivity.class, new Intent(app, SearchActivity.class));
        SreachView radar = (SreachView) search.findViewById(R.id.search);
        waitFor("Rex on the radar", () -> radar.getChildCount() == 1);
        MyAvatarView avatar = (MyAvatarView) radar.getChildAt(0);
        // The avatar's bean holds the gap, which must equal the tag's 5 m.
        assertEquals(5, ((SearchViewBean) avatar.getTag()).getGap());
        assertTrue("with its photo", isPhoto(((SearchViewBean) avatar.getTag()).getBitmap()));

        // Out of range, Rex's avatar must be removed.
        rex.leave();
        waitFor("Rex gone from the radar", () -> radar.getChildCount() == 0);
    }
}
