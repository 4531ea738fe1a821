/*
 * Covers binding on placed Tag stubs. Main's head button leads to PetLinkActivity, which lists
 * only pets not yet bound. Picking one opens BindActivity, whose scan must list neither the
 * already bound tag nor the headset. The main test checks what the bind stores and that Main
 * switches to the new tag and connects it. The others check the empty pet list's dialog and the
 * help screen.
 */
package com.oblavex.add100.bleantilost;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.ui.activity.BindActivity;
import com.oblavex.add100.bleantilost.ui.activity.BindHelpActivity;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.activity.PetLinkActivity;
import com.oblavex.add100.bleantilost.ui.activity.PetSelectActivity;
import com.oblavex.stubs.Tag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Binding a found tag to a pet, and the bind help. */
public class BindTest extends AppTest {

    @Test
    public void bindsAFoundTagToAPetAndTheMainScreenSwitchesToIt() {
        // Three tags are placed: Rex to be bound, Tom bound below, and a headset the scan must
        // leave out.
        Tag rex = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 80);
        Tag tom = Tag.place("C8:FD:19:00:00:02", "PRXR-02", "78,90,12", 3, 50);
        Tag.place("00:11:22:33:44:55", "HEADSET", "1", 1, 50);
        // bound makes Tom the last used tag, so Main opens on him.
        bound(tom, "Tom");
        Pet pet = pet("Rex");
        MainActivity main = main();
        waitFor("Tom first", () -> text(main, R.id.head_title).equals("Tom"));

        main.findViewById(R.id.head_right_iv).performClick();
        PetLinkActivity link = follow(main, PetLinkActivity.class);
        ListView pets = (ListView) link.findViewById(R.id.listview);
        // Tom's pet was marked bound, so only Rex's pet is listed.
        assertEquals("only the unbound pet", 1, pets.getAdapter().getCount());
        pets.performItemClick(null, 0, 0);
        BindActivity bind = follow(link, BindActivity.class);
        ListView found = (ListView) bind.findViewById(R.id.listView);
        waitFor("the free tag listed", () -> found.getAdapter().getCount() == 1);
        // A further 300 ms gives a late scan result for Tom or the headset time to show before the
        // count is checked again.
        run(300);
        assertEquals("neither the bound tag nor the headset", 1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        // The bind screen finishes once the tag is stored.
        waitFor("bound", bind::isFinishing);

        BindDevice device = BindDeviceDao.queryByMac(rex.mac);
        assertEquals("12,34,56", device.getSN());
        assertEquals("MPET-01", device.getName());
        assertEquals(pet.getId() + "", device.getBindPetId());
        assertEquals("1", PetDao.findById(pet.getId()).getBindStatue());
        DeviceSetting setting = DeviceSettingDao.findByMac(rex.mac);
        assertTrue(setting.isWarn_enable());
        // The new tag gets the same defaults that bound() writes: alarm on and a safe gap of 10.
        assertEquals(10, setting.getSafeGap(), 0);
        waitFor("Rex on the main screen", () -> text(main, R.id.head_title).equals("Rex"));
        connected(main);
        // Waits until at least three frames have arrived before their order is checked.
        waitFor("the token", () -> rex.frameTypes().size() >= 3);
        assertEquals("asked, confirmed, then the token", Arrays.asList(1, 3, 6), rex.frameTypes().subList(0, 3));
    }

    @Test
    public void withNoPetLeftToBindItOffersThePetScreen() {
        // No pet is stored here, so onResume finds the list empty and shows the dialog as soon as
        // the screen opens.
        PetLinkActivity link = launch(PetLinkActivity.class, new Intent(app, PetLinkActivity.class));
        assertEquals(app.getString(R.string.pet_link_none), dialogText());
        // The dialog's confirm button hides the dialog and starts the pet screen, which follow
        // checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        follow(link, PetSelectActivity.class);
    }

    @Test
    public void theHelpOpensFromTheBindScreen() {
        main();
        BindActivity bind = launch(BindActivity.class, new Intent(app, BindActivity.class).putExtra("petid", "1"));
        bind.findViewById(R.id.head_right_tv).performClick();
        BindHelpActivity help = follow(bind, BindHelpActivity.class);
        ArrayList<View> shown = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case. Exactly
        // one view shows the help text.
        help.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.bind_help_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }
}
