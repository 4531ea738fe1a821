/*
 * Tests the tag's light colour screen against a fake tag, with native graphics so the colour-wheel
 * bitmaps decode and have real sizes. Each test starts from the setup's bound, connected Rex.
 * touchColour finds a segment by geometry and then confirms the layout's private selectColor. A
 * successful save updates the tag, the stored setting, a toast and the main screen's device image.
 * A refused write, a dropped link and an absent link each take a different error path.
 */
package com.oblavex.add100.bleantilost;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.ui.activity.ColorSelectActivity;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.view.ColorSelectLayout;
import com.oblavex.stubs.Tag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The tag's light colour, refused without a connection, and the screen's error paths. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorTest extends AppTest {

    /**
     * The fake tag: tests set refusesWrites and call leave() on it, and read color to see what the
     * device received.
     */
    private Tag rex;
    private MainActivity main;

    @Before
    public void connected() {
        // The tests expect Rex's colour to start at 1; the untouched-screen and failed-send checks
        // rely on that.
        rex = Tag.place("C8:FD:19:00:00:01", "MPET-01", "12,34,56", 2, 90);
        bound(rex, "Rex");
        main = main();
        connected(main);
    }

    @Test
    public void savesTheColourTheTagTakes() {
        // Pausing the image loader keeps the colour layers empty, so the first touch lands before
        // any picture exists.
        ImageLoader.getInstance().pause();
        main.findViewById(R.id.device).performClick();
        ColorSelectActivity color = follow(main, ColorSelectActivity.class);
        // A touch before the colour pictures are loaded picks nothing: the stored colour stays.
        ColorSelectLayout layout = (ColorSelectLayout) color.findViewById(R.id.select);
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(1, (int) ReflectionHelpers.getField(layout, "selectColor"));
        // Resuming lets the layers load; touchColour waits for them before touching.
        ImageLoader.getInstance().resume();
        touchColour(color, 3);
        color.findViewById(R.id.head_right_tv).performClick();
        waitFor("the colour saved", color::isFinishing);
        // Colour 3 must reach the tag, the settings table and, later, the main screen's
        // main_device_3 image.
        assertEquals(3, rex.color);
        assertEquals(3, DeviceSettingDao.findByMac(rex.mac).getLight_color());
        assertEquals(app.getString(R.string.color_success), ShadowToast.getTextOfLatestToast());
        waitFor("the main screen in blue", () -> shadowOf(((ImageView) main.findViewById(R.id.device)).getDrawable())
                .getCreatedFromResId() == R.drawable.main_device_3);
    }

    @Test
    public void warnsWhenTheTagIsNotConnectedOrFailsAndClosesWhenItDrops() {
        ColorSelectActivity color = colourScreen();
        // Every write now fails, so the save produces the operate-error dialog and the tag's
        // colour stays 1.
        rex.refusesWrites = true;
        touchColour(color, 5);
        color.findViewById(R.id.head_right_tv).performClick();
        waitFor("the failed send", () -> app.getString(R.string.oprate_error).equals(dialogText()));
        assertEquals(1, rex.color);

        // The failed send drops the link, and the screen closes with its tag.
        waitFor("closed with its tag", color::isFinishing);
        assertEquals(app.getString(R.string.device_disconnect), ShadowToast.getTextOfLatestToast());

        // Writes are allowed again, so the next part tests only the missing link.
        rex.refusesWrites = false;
        rex.leave();
        waitFor("the link down", () -> BleService.getGattConnects().get(rex.mac).getmConnectionState() == 0);
        run(300);
        status(main, R.string.conecte_dis);

        // A fresh screen opened while disconnected: saving is refused with the please-connect
        // dialog and the screen stays open.
        ColorSelectActivity again = colourScreen();
        touchColour(again, 2);
        again.findViewById(R.id.head_right_tv).performClick();
        assertEquals(app.getString(R.string.qing_lian_jie_she_bei), dialogText());
        assertFalse(again.isFinishing());
    }

    /**
     * Opens the colour screen for Rex by passing its MAC in the deviceMac extra.
     */
    private ColorSelectActivity colourScreen() {
        return launch(ColorSelectActivity.class, new Intent(app, ColorSelectActivity.class).putExtra("deviceMac", rex.mac));
    }

    /** Touches the middle of colour c's segment, as a finger would. */
    private static void touchColour(ColorSelectActivity screen, int c) {
        ColorSelectLayout layout = (ColorSelectLayout) screen.findViewById(R.id.select);
        List<ImageView> layers = ReflectionHelpers.getField(layout, "imageViews");
        // Waits until every layer holds a decoded bitmap and has been laid out, because the
        // geometry below needs both.
        waitFor("the colour layers", () -> {
            for (ImageView layer : layers) {
                if (!(layer.getDrawable() instanceof BitmapDrawable) || layer.getHeight() == 0) {
                    return false;
                }
            }
            return true;
        });
        // Layers are indexed from 0 while colours run from 1.
        ImageView layer = layers.get(c - 1);
        Drawable image = layer.getDrawable();
        // Seven segments around the wheel; angle is the middle of segment c, measured clockwise
        // from the top, so c = 1 gives π/7, about 0.45 rad.
        double angle = (c - 0.5) * 2 * Math.PI / 7;
        // Places the touch 70 percent of the way from the centre to the image's edge.
        double radius = 0.7 * image.getIntrinsicWidth() / 2;
        // Sine for x and minus cosine for y turn the angle into bitmap pixels from the image
        // centre, with y growing downward.
        double x = image.getIntrinsicWidth() / 2.0 + radius * Math.sin(angle);
        double y = image.getIntrinsicHeight() / 2.0 - radius * Math.cos(angle);
        long now = SystemClock.uptimeMillis();
        // Bitmap coordinates are scaled to the layer's on-screen size, and the layout's left
        // padding is added to x only.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                (float) (x * layer.getWidth() / image.getIntrinsicWidth() + layout.getPaddingLeft()),
                (float) (y * layer.getHeight() / image.getIntrinsicHeight()), 0));
        // Confirms the touch picked c before the caller saves.
        assertEquals(c, (int) ReflectionHelpers.getField(layout, "selectColor"));
    }
}
