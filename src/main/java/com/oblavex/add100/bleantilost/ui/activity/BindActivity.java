/*
 * Scans for nearby BLE devices, lists those whose name contains "MPET" or "PRXR" and that are not
 * already bound, and binds the one the user taps to the pet given in the intent. onServiceConnect
 * starts the scan, and discoveries arrive on a background thread before being added on the UI
 * thread. A tap either connects, and the ServiceDiscoverEvent handler then writes a type 1
 * message, or writes that message at once if the device is already connected. The device's type 2
 * reply drives bindNewDevice, which saves the binding, marks the pet bound, stores default
 * settings, posts BindNewDeviceEvent and finishes.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.oblavex.add100.bleantilost.BleService;
import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.BleMessage;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.GattConnect;
import com.oblavex.add100.bleantilost.bean.Pet;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.db.PetDao;
import com.oblavex.add100.bleantilost.event.BindNewDeviceEvent;
import com.oblavex.add100.bleantilost.event.BleReciverMessageEvent;
import com.oblavex.add100.bleantilost.event.BleScanEvent;
import com.oblavex.add100.bleantilost.event.ConnectStateEvent;
import com.oblavex.add100.bleantilost.event.DeviceDiscoverEvent;
import com.oblavex.add100.bleantilost.event.ServiceDiscoverEvent;
import com.oblavex.add100.bleantilost.ui.adapt.BindAdapt;
import com.oblavex.add100.bleantilost.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加绑定
 *
 */
public class BindActivity extends BaseBleServiceActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds the looked-up views; it is created in initView, after setContentView, because its
     * field initializers call findViewById.
     */
    private Widget widget;
    /**
     * Backing list of the adapter, so changes plus notifyDataSetChanged refresh the ListView; it
     * is only modified on the UI thread, but onDeviceDiscover also reads it from a background
     * thread to skip duplicates.
     */
    private List<BluetoothDevice> scanDevices;
    /**
     * Snapshot of already-bound devices, loaded once in initView and used only to hide their MACs
     * from scan results.
     */
    private List<BindDevice> bindDevices;
    private BindAdapt adapt;
    /**
     * Set by onItemClick; the message, connection and service handlers act only on events whose
     * address matches this device.
     */
    private BluetoothDevice selectDevice;
    private BindDevice newDevice;
    /**
     * Read from the "petid" extra; bindNewDevice passes it to Integer.parseInt, so it must be a
     * numeric string.
     */
    private String petId;
    /**
     * Stays 0 until a type 2 reply has been handled and is then set to 1, so a later type 3
     * message no longer shows the failure dialog.
     */
    private int step = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        initData();
        initView();
        // Registered after initView because the subscribers use widget, adapt and both lists.
        EventBus.getDefault().register(this);
    }

    private void initData() {
        petId = getIntent().getStringExtra("petid");
    }

    @Override
    protected void onServiceConnect() {
        super.onServiceConnect();
        // Scanning waits for the service connection because it goes through getBleService().
        getBleService().startScan();
    }

    private void initView() {
        HeadWieget head = new HeadWieget();
        head.title.setText(R.string.bind_add);
        head.rightIV.setVisibility(View.GONE);
        head.right_tv.setText(R.string.bind_help);
        head.right_tv.setVisibility(View.VISIBLE);
        head.right_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startMeActivity(BindHelpActivity.class);
            }
        });
        widget = new Widget();
        bindDevices = BindDeviceDao.queryAll();
        scanDevices = new ArrayList<>();
        adapt = new BindAdapt(this, scanDevices);
        widget.listView.setAdapter(adapt);
        widget.listView.setOnItemClickListener(this);
        widget.re_search_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clearing the list also clears the duplicate check in onDeviceDiscover, so
                // devices seen before can be listed again.
                scanDevices.clear();
                adapt.notifyDataSetChanged();
                getBleService().startScan();
            }
        });

        // Moves the image from x offset 100 to -100 pixels over 1 s, then back again because of
        // REVERSE, forever, giving a back-and-forth sweep.
        TranslateAnimation animation = new TranslateAnimation(100, -100, 0, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000); // 1秒钟
        animation.setRepeatCount(Animation.INFINITE); // 动画的反复次数
        animation.setRepeatMode(Animation.REVERSE);// 设置反方向执行
        widget.searching_img.startAnimation(animation);
    }

    /**
     * Runs on a background thread, so filtering happens here but the list change is posted to the
     * UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceDiscover(final DeviceDiscoverEvent event) {
        // Unnamed devices are skipped; indexOf matches the tag anywhere in the name, so a name
        // such as "XMPET01" passes.
        if (event.getDevice().getName() != null && (event.getDevice().getName().indexOf("MPET") >= 0 || event.getDevice().getName().indexOf("PRXR") >= 0)) {
            for (BindDevice bindDevice : bindDevices) {
                if (bindDevice.getMac().equals(event.getDevice().getAddress())) {
                    return;
                }
            }

            for (BluetoothDevice device : scanDevices) {
                if (device.getAddress().equals(event.getDevice().getAddress())) {
                    return;
                }
            }
            // Adding on the UI thread keeps the adapter's list from changing while the ListView
            // draws it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The searching indicator is hidden as soon as the first matching device
                    // appears.
                    widget.searching.setVisibility(View.GONE);
                    scanDevices.add(event.getDevice());
                    adapt.notifyDataSetChanged();

                }
            });
        }
    }

    /**
     * 扫描监听
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnScanEvent(BleScanEvent event) {
        // Status 1 shows the searching indicator and status 2 the re-search button; any other
        // status leaves the UI unchanged.
        switch (event.getStatue()) {
            case 1:
                widget.searching.setVisibility(View.VISIBLE);
                widget.re_search.setVisibility(View.GONE);
                break;
            case 2:
                widget.searching.setVisibility(View.GONE);
                widget.re_search.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onGetBleMessage(BleReciverMessageEvent event) {
        super.onGetBleMessage(event);
        // Only replies from the tapped device count, and none before a tap; the loading dialog
        // from onItemClick is closed for any of them.
        if (selectDevice != null && event.getMacAddress().equals(selectDevice.getAddress())) {
            hideDialog();
            BleMessage msg = event.getMessage();
            switch (event.getMessage().getType()) {
                case 2:
                    // A type 2 reply finishes the binding; step is set afterwards, so a type 3
                    // message arriving later is ignored.
                    bindNewDevice(msg);
                    step = 1;
                    break;
                case 3:
                    // A type 3 message counts as a failure only while no type 2 reply has been
                    // handled.
                    if (step == 0) {
                        showMsg(getString(R.string.bind_dialog_fail), getString(R.string.bind_fail));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectChange(ConnectStateEvent event) {
        if (selectDevice != null && event.getDevice().getAddress().equals(selectDevice.getAddress())) {
            // The states are only logged.
            switch (event.getState()) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    LogUtil.i("连接信息", "设备" + event.getDevice().getName() + "断开连接");
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    LogUtil.i("连接信息", "设备" + event.getDevice().getName() + "连接中");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    LogUtil.i("连接信息", "设备" + event.getDevice().getName() + "连接成功");
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDiscoverService(ServiceDiscoverEvent event) {
        // Once services are found on the tapped device, the same type 1 message that onItemClick
        // sends to a connected device is written, so both paths then wait for the type 2 reply.
        if (selectDevice != null && event.getMac().equals(selectDevice.getAddress())) {
            BleMessage bleMessage = new BleMessage();
            bleMessage.setType(1);
            getBleService().write(selectDevice.getAddress(), bleMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 绑定新设备
     *
     * @param ackMsg
     */
    private void bindNewDevice(BleMessage ackMsg) {
        // Answers the device with a type 3 message that echoes the reply's length and value.
        BleMessage msg = new BleMessage();
        msg.setType(3);
        msg.setLength(ackMsg.getLength());
        msg.setValue(ackMsg.getValue());
        getBleService().write(selectDevice.getAddress(), msg);

        newDevice = new BindDevice();
        newDevice.setMac(selectDevice.getAddress());
        newDevice.setBindDate(new Date());
        // The serial number is taken from the reply's string value.
        newDevice.setSN(ackMsg.getStringValue());
        newDevice.setName(selectDevice.getName());
        newDevice.setBindPetId(petId);
        BindDeviceDao.add(newDevice);
        // Marks the target pet as bound with status "1".
        Pet pet = PetDao.findById(Integer.parseInt(petId));
        pet.setBindStatue("1");
        PetDao.update(pet);

        // New bindings start with the light on in color 1, warn distance 2, safe gap 10, and
        // warning, ring and vibration enabled.
        DeviceSetting deviceSetting = new DeviceSetting();
        deviceSetting.setMAC(newDevice.getMac());
        deviceSetting.setLight_open(true);
        deviceSetting.setLight_color(DeviceSetting.LIGHT_RED);
        deviceSetting.setWarn_distance(DeviceSetting.DISTANCE_MIDDLE);
        deviceSetting.setSafeGap(DeviceSetting.DISTANCE_GAP_MIDDLE);
        deviceSetting.setWarn_enable(true);
        deviceSetting.setWarn_ring(true);
        deviceSetting.setWarn_vibrate(true);
        DeviceSettingDao.add(deviceSetting);

        // Other screens learn the new MAC through this event before this screen closes.
        BindNewDeviceEvent event = new BindNewDeviceEvent();
        event.setMac(selectDevice.getAddress());
        EventBus.getDefault().post(event);
        finish();
    }

    private class Widget {
        ListView listView = (ListView) findViewById(R.id.listView);
        View searching = findViewById(R.id.searching);
        View re_search = findViewById(R.id.re_search);
        Button re_search_btn = (Button) findViewById(R.id.re_search_btn);
        View searching_img = findViewById(R.id.searching_img);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rapid repeated taps are ignored.
        if (!isDoubleClick()) {
            selectDevice = scanDevices.get(position);
            // Looks up an existing GATT connection by MAC; only a STATE_CONNECTED one skips
            // connect and the loading dialog.
            GattConnect gattConnect = BleService.getGattConnects().get(selectDevice.getAddress());
            if (gattConnect != null && gattConnect.getmConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                BleMessage bmessage = new BleMessage();
                bmessage.setType(1);
                getBleService().write(selectDevice.getAddress(), bmessage);
            } else {
                getBleService().connect(selectDevice.getAddress());
                showLoading(getString(R.string.bang_ding_zhong));
            }

        }
    }
}
