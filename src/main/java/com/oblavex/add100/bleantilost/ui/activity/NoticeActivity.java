/*
 * Alarm screen for one bound device, named by the "deviceMac" extra, that uses its stored setting,
 * binding record and pet. It shows the pet name with a disconnect or out-of-area message, then
 * starts a vibration loop on a thread pool and a looping ringtone, each only when enabled. stop()
 * sets a volatile flag that ends the loop and stops the player. It runs from onPause, from both
 * buttons, and when a FollowGapEvent for this device reports a gap below the safe gap. The static
 * isShowing flag is true from onCreate until onPause.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.event.FollowGapEvent;
import com.oblavex.add100.bleantilost.event.FollowSettingEvent;
import com.oblavex.add100.bleantilost.utils.LogUtil;
import com.oblavex.add100.bleantilost.utils.StringUtils;
import com.oblavex.add100.bleantilost.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {

    private MediaPlayer mp;
    /**
     * Volatile because the pool thread reads it while the UI thread writes it; it is only ever set
     * to true, which ends the vibration loop after the current sleep.
     */
    private volatile boolean stop = false;
    private String deviceMac;
    private DeviceSetting setting;
    /**
     * Static, so other classes can read it; set true at the end of onCreate and false in onPause.
     */
    public static boolean isShowing = false;
    private Pet pet;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        deviceMac = getIntent().getStringExtra("deviceMac");
        setting = DeviceSettingDao.findByMac(deviceMac);
        BindDevice device = BindDeviceDao.queryByMac(deviceMac);
        // The pet is found through the binding record's pet id, which is parsed as an int.
        pet = PetDao.findById(Integer.parseInt(device.getBindPetId()));
        initUI();
        if (setting.isWarn_vibrate()) {
            ThreadUtils.getPool().execute(new ViberateThread());
        }
        if (setting.isWarn_ring()) {
            ringWarn(setting);
            LogUtil.i("防丢", "开始铃声");
        } else {
            LogUtil.i("防丢", "未开启铃声");
        }
        TextView know = (TextView) findViewById(R.id.know);
        know.setOnClickListener(this);
        TextView close = (TextView) findViewById(R.id.close);
        close.setOnClickListener(this);
        isShowing = true;
        EventBus.getDefault().register(this);
    }

    private void initUI() {
        // If the extra is missing it defaults to false, and the out-of-area text is shown.
        boolean isDisconnect = this.getIntent().getBooleanExtra("disconnect", false);
        TextView content = (TextView) findViewById(R.id.content);
        if (isDisconnect) {
            content.setText(pet.getName() + getResources().getString(R.string.notice_disconnect));
        } else {
            content.setText(pet.getName() + getResources().getString(R.string.notice_out_are));
        }
    }

    private void ringWarn(DeviceSetting setting) {
        boolean defaultRing = false;
        // The default ringtone is used when the ring path is empty or names a file that does not
        // exist.
        if (StringUtils.isExpmty(setting.getRingPath())) {
            defaultRing = true;
        } else {
            File file = new File(setting.getRingPath());
            if (!file.exists()) {
                defaultRing = true;
            }
        }
        mp = new MediaPlayer();
        if (defaultRing) {
            Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // The cursor over the default ringtone is read only for logging its columns; a
            // provider may give none.
            Cursor cursor = this.getContentResolver().query(defaultRingtone, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    for (int m = 0; m < cursor.getColumnCount(); m++) {
                        LogUtil.i("铃声", cursor.getColumnName(m) + cursor.getString(m));
                    }
                }
                cursor.close();
            }

            try {
                mp.setDataSource(this, defaultRingtone);
                mp.prepare();
                // Restarting on completion loops the sound until stop() stops the player.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mp.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mp.setDataSource(setting.getRingPath());
                mp.prepare();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mp.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class ViberateThread implements Runnable {

        @Override
        public void run() {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Each pass vibrates for 300 ms and sleeps 700 ms, about one pulse per second; an
            // interrupt is printed and the loop continues.
            while (!stop) {
                vibrator.vibrate(300);
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void stop() {
        stop = true;
        if (mp != null) {
            mp.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground always silences the alarm.
        stop();
        isShowing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // stop() only stops the player; its audio resources go with the screen.
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.know:
                stop();
                finish();
                break;
            case R.id.close:
                // Close turns warnings off for this device, saves the setting and posts it with
                // the MAC before stopping the alarm.
                setting.setWarn_enable(false);
                DeviceSettingDao.update(setting);
                FollowSettingEvent event = new FollowSettingEvent();
                event.setSetting(setting);
                event.setMac(deviceMac);
                EventBus.getDefault().post(event);
                stop();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on a background thread; with a safe gap of 10, a gap of 8 stops the alarm and closes
     * the screen, while 10 or more leaves it running.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReciverGapEvent(FollowGapEvent event) {
        if (event.getDeviceAdress().equals(deviceMac)) {
            if (event.getGap() < setting.getSafeGap()) {
                stop();
                finish();
            }
        }
    }
}
