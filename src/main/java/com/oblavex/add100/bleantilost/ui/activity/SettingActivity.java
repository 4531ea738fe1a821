/*
 * Settings screen for one bound device, chosen by the "deviceMac" intent extra. initData loads the
 * bound device, its stored DeviceSetting and its pet from the DAOs. initView then fills the Widget
 * view holder from them and wires all listeners. Each toggle or distance choice re-reads the
 * setting by MAC, writes changed fields back through DeviceSettingDao, and for the alarm switch,
 * vibrate and ring switches and distance also posts a FollowSettingEvent on EventBus. initData must
 * run before initView, and the EventBus registration in onCreate is paired with the unregister in
 * onDestroy.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.BleService;
import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.BleMessage;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.event.APPExitEvent;
import com.oblavex.add100.bleantilost.event.BleReciverMessageEvent;
import com.oblavex.add100.bleantilost.event.ConnectStateEvent;
import com.oblavex.add100.bleantilost.event.FollowSettingEvent;
import com.oblavex.add100.bleantilost.event.UpgradeEvent;
import com.oblavex.add100.bleantilost.ui.view.MyAvatarView;
import com.oblavex.add100.bleantilost.utils.BleUtils;
import com.oblavex.add100.bleantilost.utils.LogUtil;
import com.oblavex.media.select.AudioSelectActivity;
import com.oblavex.media.select.bean.DeviceMedia;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseBleServiceActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * View holder whose field initializers call findViewById, so it is built in initView, after
     * setContentView.
     */
    private Widget widget;
    /**
     * Null when the extra is absent; device, setting and pet then stay null and the screen shows
     * the unbound state.
     */
    private String mac;

    private DeviceSetting setting;
    /**
     * Seeded from the "isConn" extra and kept current by onConnectChange; it decides whether
     * unbind is sent or refused.
     */
    private boolean isConnect = false;
    private BindDevice device;
    private Pet pet;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initView reads device, pet and setting, so the data has to be loaded first.
        initData();
        initView();
        // Registered after initView so the subscriber methods, which touch widget, never find it
        // null.
        EventBus.getDefault().register(this);
    }

    private void initData() {
        mac = getIntent().getStringExtra("deviceMac");
        if (mac != null) {
            isConnect = getIntent().getBooleanExtra("isConn", false);
            device = BindDeviceDao.queryByMac(mac);
            setting = DeviceSettingDao.findByMac(mac);
            // The bound pet id is kept on the device as a string and parsed to an int for the pet
            // lookup.
            pet = PetDao.findById(Integer.parseInt(device.getBindPetId()));
        }
    }

    private void initView() {
        HeadWieget head = new HeadWieget();
        head.linear.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        head.title.setText("设置");
        widget = new Widget();
        widget.warn_switch.setOnCheckedChangeListener(this);
        widget.vibrate_switch.setOnCheckedChangeListener(this);
        widget.ring_switch.setOnCheckedChangeListener(this);
        widget.language.setOnClickListener(this);
        widget.ring_select.setOnClickListener(this);
        widget.about.setOnClickListener(this);
        widget.unbind.setOnClickListener(this);
        widget.quit.setOnClickListener(this);
        widget.onlieshop.setOnClickListener(this);
        // Without a bound device the alarm section is hidden, the alarm switch is unchecked and
        // the avatar is cleared.
        if (device == null) {
            widget.warn_switch.setChecked(false);
            widget.warn_linear.setVisibility(View.GONE);
            widget.image.setImagePath(null);
        } else {
            widget.device.setText(device.getName());
            widget.name.setText(pet.getName());
            widget.image.setImagePath(pet.getImagePath());
            widget.warn_switch.setChecked(setting.isWarn_enable());
            widget.vibrate_switch.setChecked(setting.isWarn_vibrate());
            widget.ring_switch.setChecked(setting.isWarn_ring());
            if (setting.getRingPath() != null) {
                // Shows only the last path segment, for example "/sdcard/ring/a.mp3" gives
                // "a.mp3"; with no slash, lastIndexOf returns -1, so the whole path is shown.
                String name = setting.getRingPath().substring(setting.getRingPath().lastIndexOf("/") + 1);
                widget.ring_name.setText(name);
            } else
                widget.ring_name.setText(R.string.setting_default_ring);
            // The listener is attached before the saved distance is restored below, so that
            // restore fires it once and rewrites the same values and posts one event.
            widget.warn_distance.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Re-read by MAC so fields changed elsewhere since initData are not
                    // overwritten with stale values.
                    setting =DeviceSettingDao.findByMac(mac);
                    // Each level maps to a fixed safe gap: 1 to 5.0, 2 to 10.0, 3 to 15.0. An
                    // unknown id leaves both values unchanged but still saves and posts.
                    switch (checkedId) {
                        case R.id.close://近
                            setting.setWarn_distance(DeviceSetting.DISTANCE_NEARBY);
                            setting.setSafeGap(DeviceSetting.DISTANCE_GAP_NEARBY);
                            break;
                        case R.id.middle://中
                            setting.setWarn_distance(DeviceSetting.DISTANCE_MIDDLE);
                            setting.setSafeGap(DeviceSetting.DISTANCE_GAP_MIDDLE);
                            break;
                        case R.id.far://远
                            setting.setWarn_distance(DeviceSetting.DISTANCE_FARAWAY);
                            setting.setSafeGap(DeviceSetting.DISTANCE_GAP_FARAWAY);
                            break;
                    }
                    DeviceSettingDao.update(setting);
                    postFollowSetting();
                }
            });
            // A stored value outside 1..3 leaves no radio button checked.
            switch (setting.getWarn_distance()) {
                case DeviceSetting.DISTANCE_NEARBY:
                    widget.dis_nearby.setChecked(true);
                    break;
                case DeviceSetting.DISTANCE_MIDDLE:
                    widget.dis_mid.setChecked(true);
                    break;
                case DeviceSetting.DISTANCE_FARAWAY:
                    widget.dis_far.setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches on the id of the checkbox that changed, and every branch re-reads the setting
        // before it writes.
        switch (buttonView.getId()) {
            case R.id.warn_switch:
                // With no device, checking the box shows a message and unchecks it again. That
                // re-enters this method with isChecked false, which does nothing.
                if (device == null) {
                    if (isChecked) {
                        showMsg("打开失败","请绑定设备后再试");
                        widget.warn_switch.setChecked(false);
                    }
                } else {
                    setting = DeviceSettingDao.findByMac(mac);
                    if (!isChecked) {
                        widget.warn_linear.setVisibility(View.GONE);
                    } else {
                        widget.warn_linear.setVisibility(View.VISIBLE);
                    }
                    // Saves only on a real change but always posts the event. The event carries
                    // this same setting object, so this activity's own onSettingChage sees equal
                    // values and does not flip the box back.
                    if (setting.isWarn_enable() != isChecked) {
                        setting.setWarn_enable(isChecked);
                        DeviceSettingDao.update(setting);
                    }
                    postFollowSetting();
                }
                break;
            case R.id.vibrate:
                setting =DeviceSettingDao.findByMac(mac);
                if (setting.isWarn_vibrate() != isChecked) {
                    setting.setWarn_vibrate(isChecked);
                    DeviceSettingDao.update(setting);
                }
                // FollowService's own copy of the setting decides whether the alarm is raised.
                postFollowSetting();
                break;
            case R.id.ring_switch://铃声开关
                setting =DeviceSettingDao.findByMac(mac);
                // The ring picker row is shown only while the ring switch is on.
                if (isChecked)
                    widget.ring_select.setVisibility(View.VISIBLE);
                else {
                    widget.ring_select.setVisibility(View.GONE);
                }
                LogUtil.i("设置", "铃声" + (isChecked ? "开" : "关"));
                if (setting.isWarn_ring() != isChecked) {
                    setting.setWarn_ring(isChecked);
                    DeviceSettingDao.update(setting);
                }
                // FollowService's own copy of the setting decides whether the alarm is raised.
                postFollowSetting();
                break;
        }
    }

    /**
     * Hands the tag's setting, as just stored, to FollowService and this screen.
     */
    private void postFollowSetting() {
        FollowSettingEvent e = new FollowSettingEvent();
        e.setMac(device.getMac());
        e.setSetting(setting);
        EventBus.getDefault().post(e);
    }

    @Override
    protected void onConnectChange(ConnectStateEvent event) {
        super.onConnectChange(event);
        // Reacts only to events for this device's MAC; any state other than STATE_CONNECTED counts
        // as disconnected.
        if (device != null && device.getMac().equals(event.getDevice().getAddress())) {
            if (event.getState() == BluetoothGatt.STATE_CONNECTED) {
                isConnect = true;
            } else {
                isConnect = false;
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingChage(FollowSettingEvent event) {
        if (event.getSetting().isWarn_enable() != setting.isWarn_enable()) {
            if (setting.isWarn_enable())
                widget.warn_switch.setChecked(false);
            else
                widget.warn_switch.setChecked(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpgrade(UpgradeEvent event) {
        if (event.getStatue() == 1)
            finish();
    }


    /**
     * Uses request code 1. onActivityResult does not check the code, so this is the only result it
     * expects.
     */
    private void pickAudio() {
        Intent intent = new Intent(this, AudioSelectActivity.class);
        this.startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language://语言
                startMeActivity(LanuageActivity.class);
                break;
            case R.id.ring_select://选择铃声
                pickAudio();
                break;
            case R.id.onlieshop://进入商城
            {
                // Opens the shop address in whatever app handles ACTION_VIEW for it.
                Uri uri = Uri
                        .parse("https://petshop.example");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
            break;
            case R.id.about://关于
            {
                // AboutActivity gets a null "address" when no device is bound.
                String add = null;
                if (device != null)
                    add = device.getMac();
                Bundle b = new Bundle();
                b.putString("address", add);
                startMeActivity(AboutActivity.class, b);
            }
            break;

            case R.id.quit://退出应用
                // Stops BleService, tells subscribers through APPExitEvent that the app is
                // exiting, then closes this screen.
                Intent intent = new Intent(this, BleService.class);
                stopService(intent);
                APPExitEvent e = new APPExitEvent();
                EventBus.getDefault().post(e);
                finish();
                break;
            case R.id.unbind://解绑
                if (device == null) {
                    showMsg(getString(R.string.setting_error), getString(R.string.setting_bind));
                    return;
                } else {
                    // The unbind request is only written while connected. Its length is the number
                    // of comma-separated SN parts, so an SN of "01,02,03" gives 3, and its value
                    // is the SN converted by BleUtils.strToBytes. The device's type 5 reply is
                    // handled in onGetBleMessage.
                    if (isConnect) {
                        BleMessage message = new BleMessage();
                        message.setType(4);
                        message.setLength(device.getSN().split(",").length);
                        message.setValue(BleUtils.strToBytes(device.getSN()));
                        getBleService().write(device.getMac(), message);

                    } else {//未连接
                        showMsg(getString(R.string.setting_error), getString(R.string.setting_connect));
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; data and its "media" extra are read directly.
        if (RESULT_OK == resultCode) {
            DeviceMedia deviceMedia = (DeviceMedia) data.getSerializableExtra("media");
            // Shows the media's display name, while initView shows the last path segment of the
            // stored path, so the two labels can differ.
            widget.ring_name.setText(deviceMedia.getDisplay_name());
            setting.setRingPath(deviceMedia.getData());
            DeviceSettingDao.update(setting);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onGetBleMessage(BleReciverMessageEvent bleReciverMessageEvent) {
        super.onGetBleMessage(bleReciverMessageEvent);
        // Ignores messages from other devices by comparing with the MAC stored in the setting.
        if (bleReciverMessageEvent.getMacAddress().equals(setting.getMAC()))
            switch (bleReciverMessageEvent.getMessage().getType()) {
                // A type 5 message with a true value closes this screen.
                case 5:
                    if (bleReciverMessageEvent.getMessage().getBooleanValue()) {
                        finish();
                    }
                    break;
            }
    }


    /**
     * Field initializers run findViewById when this holder is constructed, so it may only be
     * created after setContentView. It looks views up by id and does not create them.
     */
    private class Widget {
        MyAvatarView image = (MyAvatarView) findViewById(R.id.image);
        TextView name = (TextView) findViewById(R.id.name);
        TextView device = (TextView) findViewById(R.id.device_name);
        CheckBox warn_switch = (CheckBox) findViewById(R.id.warn_switch);
        RadioGroup warn_distance = (RadioGroup) findViewById(R.id.warn_distance);
        CheckBox vibrate_switch = (CheckBox) findViewById(R.id.vibrate);
        CheckBox ring_switch = (CheckBox) findViewById(R.id.ring_switch);
        View ring_select = findViewById(R.id.ring_select);
        TextView ring_name = (TextView) findViewById(R.id.ring_name);
        View onlieshop = findViewById(R.id.onlieshop);
        View language = findViewById(R.id.language);
        View about = findViewById(R.id.about);
        Button quit = (Button) findViewById(R.id.quit);
        Button unbind = (Button) findViewById(R.id.unbind);
        View warn_linear = findViewById(R.id.warn_linear);
        RadioButton dis_far = (RadioButton) findViewById(R.id.far);
        RadioButton dis_mid = (RadioButton) findViewById(R.id.middle);
        RadioButton dis_nearby = (RadioButton) findViewById(R.id.close);

    }


}
