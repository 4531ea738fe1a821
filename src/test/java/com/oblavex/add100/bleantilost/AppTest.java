package com.oblavex.add100.bleantilost;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.db.MyDBHelp;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.ui.activity.MainActivity;
import com.oblavex.add100.bleantilost.ui.activity.NoticeActivity;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;
import com.oblavex.stubs.AndroidHost;
import com.oblavex.stubs.Tag;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone with Bluetooth and BLE on and the location permission granted, running the app's
 * services; after each test the process ends, taking the app's static state with it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Frames come only as the looper's clock is run on (tick), so endless animations end too.
        ShadowChoreographer.setPaused(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        AndroidHost.runServices();
    }

    @After
    public void endProcess() {
        // Screens left open would go on running their timers against the next test's tags.
        for (ActivityController<?> screen : SCREENS.values()) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        AndroidHost.stop();
        Tag.reset();
        SCREENS.clear();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(MyDBHelp.class, "helper", null);
        ReflectionHelpers.setStaticField(XmlSettingUtils.class, "sharedPreferences", null);
        ReflectionHelpers.setStaticField(FollowService.class, "statue", 0);
        BleService.getGattConnects().clear();
        BleService.setIsUpdating(false);
        NoticeActivity.isShowing = false;
        ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper and its clock on by 20 ms, in about 20 ms of real time. */
    protected static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, as the phone would, until the condition holds; fails after 15 s. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                tick();
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("waited in vain for " + what);
    }

    /** Runs the main looper for this many milliseconds. */
    protected static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    protected MainActivity main() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** Waits for the main screen's status to read this string. */
    protected static void status(MainActivity main, int string) {
        String expected = main.getString(string);
        waitFor("status " + expected, () -> text(main, R.id.statue).equals(expected));
    }

    /** Waits until the main screen shows its tag connected and has taken its token's answer. */
    protected static void connected(MainActivity main) {
        status(main, R.string.connected);
        waitFor("the token taken", () -> ReflectionHelpers.getField(main, "isConnect"));
    }

    private static final Map<Activity, ActivityController<?>> SCREENS = new HashMap<>();

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** Android destroys the screen and makes it anew from its saved state, as it may while away. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreate(T screen) {
        Bundle saved = new Bundle();
        SCREENS.remove(screen).pause().saveInstanceState(saved).stop().destroy();
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(saved);
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** Takes a finished screen through onPause to onDestroy, as Android does after finish(). */
    protected static void closed(Activity screen) {
        waitFor("finished", screen::isFinishing);
        SCREENS.get(screen).pause().stop().destroy();
    }

    /** Launches the screen that this one started last, with the intent it was given. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + ", started " + intent);
        }
        return launch(screen, intent);
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString() : null;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static Pet pet(String name) {
        Pet pet = new Pet();
        pet.setName(name);
        pet.setAge("3");
        pet.setSex(1);
        PetDao.add(pet);
        return pet;
    }

    /** Stores a tag bound to a new pet as the bind screen does, and makes it the last used one. */
    protected static Pet bound(Tag tag, String petName) {
        Pet pet = pet(petName);
        pet.setBindStatue("1");
        PetDao.update(pet);
        BindDevice device = new BindDevice();
        device.setMac(tag.mac);
        device.setName(tag.name);
        device.setSN(sn(tag));
        device.setBindDate(new Date());
        device.setBindPetId(pet.getId() + "");
        BindDeviceDao.add(device);
        DeviceSetting setting = new DeviceSetting();
        setting.setMAC(tag.mac);
        setting.setLight_open(true);
        setting.setLight_color(1);
        setting.setWarn_distance(2);
        setting.setSafeGap(10);
        setting.setWarn_enable(true);
        setting.setWarn_ring(true);
        setting.setWarn_vibrate(true);
        DeviceSettingDao.add(setting);
        XmlSettingUtils.setDefalutMac(tag.mac);
        return pet;
    }

    /** Stores the tag's alarm, ring and vibrate switches as Settings would. */
    protected static void switches(Tag tag, boolean warn, boolean ring, boolean vibrate) {
        DeviceSetting setting = DeviceSettingDao.findByMac(tag.mac);
        setting.setWarn_enable(warn);
        setting.setWarn_ring(ring);
        setting.setWarn_vibrate(vibrate);
        DeviceSettingDao.update(setting);
    }

    /** The one colour of the pictures that photo writes. */
    private static final int PHOTO = Color.rgb(20, 160, 60);

    /** Writes a real picture into the file, as a camera would; it takes native graphics. */
    protected static File photo(File file) throws IOException {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PHOTO);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected static boolean isPhoto(Bitmap bitmap) {
        return bitmap != null && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == PHOTO;
    }

    /** Waits until the image view shows a picture that photo wrote. */
    protected static void showsPhoto(ImageView view) {
        waitFor("the photo shown", () -> view.getDrawable() instanceof BitmapDrawable
                && isPhoto(((BitmapDrawable) view.getDrawable()).getBitmap()));
    }

    protected static String sn(Tag tag) {
        StringBuilder sn = new StringBuilder();
        for (byte b : tag.sn) {
            sn.append(sn.length() == 0 ? "" : ",").append(b & 0xFF);
        }
        return sn.toString();
    }
}
