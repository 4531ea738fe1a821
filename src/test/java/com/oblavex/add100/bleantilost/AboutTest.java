/*
 * Drives the About screen for a connected, bound Tag stub. Setup binds a placed tag to a pet,
 * opens Main and waits for the connection. It then walks through Settings into About with follow,
 * which starts each screen from the intent the previous one sent. One test checks the versions,
 * runs the upgrade and compares the image the tag received with the app's asset. The other sets
 * noise on the tag and checks that the upgrade stops with an error and that messages flow again.
 */
package com.oblavex.add100.bleantilost;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.fota.Callback;
import com.oblavex.add100.bleantilost.ui.activity.AboutActivity;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.activity.SettingActivity;
import com.oblavex.stubs.Tag;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** About shows the app's and the tag's versions and upgrades the tag's firmware. */
public class AboutTest extends AppTest {

    private Tag rex;
    private MainActivity main;
    private SettingActivity settings;
    private AboutActivity about;

    @Before
    public void about() {
        rex = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
        bound(rex, "Rex");
        main = main();
        connected(main);
        main.findViewById(R.id.setting).performClick();
        settings = follow(main, SettingActivity.class);
        settings.findViewById(R.id.about).performClick();
        about = follow(settings, AboutActivity.class);
    }

    @Test
    public void showsBothVersionsAndUpgradesTheTagWithTheAppsImage() throws Exception {
        assertEquals(app.getString(R.string.about_version, "1.0"), text(about, R.id.app_version));
        assertEquals(app.getString(R.string.about_mac, rex.mac), text(about, R.id.device_mac));
        // The firmware version comes after the connection, so it is polled rather than read at
        // once.
        waitFor("the firmware version", () -> text(about, R.id.firmware_version).equals(app.getString(R.string.about_firmware, "1.0.0")));
        // Every status text Main shows is recorded. A passing one, such as the restart message,
        // would be gone by the time the upgrade ends.
        List<String> statuses = new ArrayList<>();
        ((TextView) main.findViewById(R.id.statue)).addTextChangedListener(new Recorder(statuses));

        assertTrue(about.findViewById(R.id.upgrade).isEnabled());
        about.findViewById(R.id.upgrade).performClick();
        // The app's own messages wait while the upgrade runs.
        main.findViewById(R.id.light_switch).performClick();
        waitFor("the upgrade sent", () -> text(about, R.id.upgrade_statue).equals(app.getString(R.string.about_upgrade_done)));
        assertTrue(statuses.contains(app.getString(R.string.chong_qi_zhong)));
        assertTrue("Settings closes for the restart", settings.isFinishing());
        // Frame type 14 follows the light switch click, as the refusal test shows. Here it never
        // reached the tag, because the click was held back while the upgrade ran.
        assertFalse(rex.frameTypes().contains(14));

        byte[] asset = read(Callback.IMAGE_FILE);
        byte[] sent = rex.firmwareImage();
        // The tag got one byte more than the asset, and the asset is the leading part of what it
        // got.
        assertEquals(asset.length + 1, sent.length);
        assertArrayEquals(asset, Arrays.copyOf(sent, asset.length));
        // After the restart the tag must connect again.
        connected(main);
    }

    @Test
    public void aRefusedImageStopsTheUpgradeWithAnError() {
        waitFor("connected", () -> about.findViewById(R.id.upgrade).isEnabled());
        rex.noise = true;
        about.findViewById(R.id.upgrade).performClick();
        waitFor("the tag's refusal", () -> text(about, R.id.upgrade_statue).equals(app.getString(R.string.about_upgrade_error, 4)));
        // After the refusal the button is enabled again, so another try is possible.
        assertTrue(about.findViewById(R.id.upgrade).isEnabled());
        main.findViewById(R.id.light_switch).performClick();
        // Without a running upgrade, the light switch message gets through as type 14.
        waitFor("messages flow again", () -> rex.frameTypes().contains(14));
    }

    private byte[] read(String asset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(asset)) {
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream. With a non-empty buffer it never returns 0
            // before that, so the loop reads the whole asset in chunks of up to 1 KB.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Adds each text the watched view takes, in order, to the list it shares with the test. Only
     * afterTextChanged records anything.
     */
    private static class Recorder implements TextWatcher {
        private final List<String> texts;

        Recorder(List<String> texts) {
            this.texts = texts;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            texts.add(s.toString());
        }
    }
}
