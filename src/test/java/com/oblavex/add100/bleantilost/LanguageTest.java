/*
 * Walks from the main screen through Settings to the language screen and switches to Chinese. It
 * checks that the choice is stored, that the open screens finish, and that a new main screen shows
 * Chinese text. It then checks that a simulated restart in an English locale still comes up in
 * Chinese.
 */
package com.oblavex.add100.bleantilost;

import android.widget.RadioButton;

import com.oblavex.add100.bleantilost.ui.activity.LanuageActivity;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.activity.SettingActivity;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The language, switched at once and kept at the next start. */
public class LanguageTest extends AppTest {

    @Test
    public void switchesToChineseAtOnceAndKeepsItAtTheNextStart() {
        MainActivity main = main();
        // Before the switch, the title reads the English no-device text.
        waitFor("English", () -> text(main, R.id.head_title).equals("No device"));
        main.findViewById(R.id.setting).performClick();
        SettingActivity settings = follow(main, SettingActivity.class);
        settings.findViewById(R.id.language).performClick();
        LanuageActivity language = follow(settings, LanuageActivity.class);
        assertTrue(((RadioButton) language.findViewById(R.id.english)).isChecked());

        language.findViewById(R.id.chinese).performClick();
        language.findViewById(R.id.head_right_tv).performClick();
        assertEquals(XmlSettingUtils.LANGUAGE_CHINESE, XmlSettingUtils.getLanguage());
        // Both earlier screens must finish, so no screen stays in the old language.
        assertTrue("the screens close for the new language", main.isFinishing() && settings.isFinishing());
        MainActivity chinese = follow(language, MainActivity.class);
        waitFor("Chinese at once", () -> text(chinese, R.id.head_title).equals("无设备"));

        // The next start: a new process begins in the phone's own language, English here.
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("No device", app.getString(R.string.no_device));
        // Re-running the application's onCreate stands in for the next start, which must reapply
        // the stored Chinese setting.
        app.onCreate();
        MainActivity restarted = main();
        waitFor("Chinese again", () -> text(restarted, R.id.head_title).equals("无设备"));
    }
}
