/*
 * Runs the main screen of a Bluetooth LE tag app. It first checks for BLE support, that Bluetooth
 * is on and that location permission is held; then it loads the bound devices, starts and binds
 * BleService, schedules battery polling and wires up the views. Once the service binds,
 * switchToDevice picks the device to show, which is the stored default or else the first bound
 * one, and either queries it if connected or starts a scan. The inner EventObserve takes EventBus
 * events: it connects discovered bound tags, sends each tag its SN as a token after service
 * discovery, and on the token reply starts following and queries state; battery, light and unbind
 * replies update stored settings and views. The fields selectDevice, setting, isConnect and
 * retryTime are shared by the click handlers, the battery timer thread and these event handlers.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.BleService;
import com.oblavex.add100.bleantilost.FollowService;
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
import com.oblavex.add100.bleantilost.event.CurrentDeviceDisconnectEvent;
import com.oblavex.add100.bleantilost.event.DeviceDiscoverEvent;
import com.oblavex.add100.bleantilost.event.LightColorChange;
import com.oblavex.add100.bleantilost.event.MessageEvent;
import com.oblavex.add100.bleantilost.event.PetNameChangeEvent;
import com.oblavex.add100.bleantilost.event.ServiceDiscoverEvent;
import com.oblavex.add100.bleantilost.event.UnbindEvent;
import com.oblavex.add100.bleantilost.event.UpgradeEvent;
import com.oblavex.add100.bleantilost.ui.adapt.DeviceAdapt;
import com.oblavex.add100.bleantilost.ui.view.BaterryView;
import com.oblavex.add100.bleantilost.utils.BleUtils;
import com.oblavex.add100.bleantilost.utils.LogUtil;
import com.oblavex.add100.bleantilost.utils.StringUtils;
import com.oblavex.add100.bleantilost.utils.ThreadUtils;
import com.oblavex.add100.bleantilost.utils.XmlSettingUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code shared by the enable-Bluetooth intent and the permission request;
     * onActivityResult and onRequestPermissionsResult both check it before running the setup
     * sequence.
     */
    private static final int REQUEST_BLUETOOTH_OPEN = 0x3e9;
    /**
     * Holds views looked up by id, so it is built in initView after setContentView; bindService
     * delivers onServiceConnected later on the main thread, so widget exists by the time
     * switchToDevice first uses it.
     */
    private Widget widget;
    /**
     * Null until the service binds, and null again after onServiceDisconnected; switchToDevice and
     * getBaterry check it before writing.
     */
    private BleService bleService;
    private ServiceConnection conn;
    /**
     * Set when switchToDevice finds the current tag connected or when its token is accepted;
     * cleared when a scan starts, on an unbind reply and in onCureenDeviceDisconnect. It gates
     * battery polling and is passed to SettingActivity as "isConn".
     */
    private boolean isConnect = false;
    /**
     * Registered at the end of initView and unregistered in onDestroy, so no handler runs before
     * the views exist.
     */
    private EventObserve eventObserve;

    /**
     * Cached list of bound devices; isBindDevice and the type 2 and type 5 replies reload it, and
     * onDeviceDiscover reads it on a background thread to decide what to connect.
     */
    private List<BindDevice> allDevices;
    /**
     * The tag whose state the screen shows; null when nothing is bound or right after the current
     * tag is unbound.
     */
    private BindDevice selectDevice;
    private PopupWindow devicePopup;
    private HeadWieget headWieget;

    /**
     * Settings and pet of selectDevice, loaded in switchToDevice; setting is also replaced by a
     * type 19 reply for the current tag and by LightColorChange.
     */
    private DeviceSetting setting;
    private Pet pet;
    /**
     * Created once and cancelled in onDestroy; its thread calls getBaterry.
     */
    private Timer baterryTimer;
    /**
     * How often a refused token was sent again; authInvalid unbinds the tag once it reaches 3.
     * A taken token and that unbinding set it back to 0.
     */
    private int retryTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without BLE the screen closes before anything is set up, which is why onDestroy
        // null-checks conn, eventObserve and baterryTimer.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
        } else {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            // With Bluetooth off, setup waits for onActivityResult with REQUEST_BLUETOOTH_OPEN.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, REQUEST_BLUETOOTH_OPEN);
            } else {
                // If permission is missing, judgePermission asks for it and returns false;
                // onRequestPermissionsResult then runs the same four steps. The battery timer
                // first fires after 10 s, long after initView has run.
                if (judgePermission()) {
                    initData();
                    initService();
                    startBateeryTask();
                    initView();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    private void initService() {
        Intent intent = new Intent(this, BleService.class);
        // The service is started as well as bound, so it keeps running after onDestroy unbinds it.
        startService(intent);
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is unwrapped to the service instance; initialize is called before
                // switchToDevice scans or writes through it.
                BleService.MyBinder binder = (BleService.MyBinder) service;
                bleService = binder.getBleService();
                bleService.initialize();
                // An empty or unknown stored MAC falls through to the first bound device in
                // switchToDevice.
                switchToDevice(XmlSettingUtils.getdefaultMac());//初始化连接上次设备
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bleService = null;
            }
        };
        bindService(intent, conn, Service.BIND_AUTO_CREATE);
    }

    private void initData() {
        // Must run before the service binds, because onDeviceDiscover iterates allDevices once
        // scans start.
        allDevices = BindDeviceDao.queryAll();
    }

    private void initView() {
        headWieget = new HeadWieget();
        // The header's right icon opens pet linking through onClick's head_right_iv case, and
        // tapping the title area opens the bound-device popup.
        headWieget.rightIV.setImageResource(R.drawable.main_bind);
        headWieget.device_more.setVisibility(View.VISIBLE);
        headWieget.linear.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        headWieget.rightIV.setOnClickListener(this);
        headWieget.title_lieanr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceList();
            }
        });
        headWieget.left.setVisibility(View.INVISIBLE);

        widget = new Widget();
        widget.pet.setOnClickListener(this);
        widget.device.setOnClickListener(this);
        widget.lightSwitch.setOnClickListener(this);
        widget.search.setOnClickListener(this);
        widget.setting.setOnClickListener(this);
        widget.statue.setOnClickListener(this);
        eventObserve = new EventObserve();
        EventBus.getDefault().register(eventObserve);
    }

    /**
     * Below API 23 install-time permissions suffice. Otherwise, if coarse location is missing, it
     * requests location and external storage together and returns false; the answer arrives in
     * onRequestPermissionsResult. Only location is checked here.
     */
    private boolean judgePermission() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT < 23) {
            granted = true;
        } else {
            int checkLocal = ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            //=========================权限未获得=============================
            if (checkLocal != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_BLUETOOTH_OPEN);
            } else {
                granted = true;
            }
        }

        return granted;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_BLUETOOTH_OPEN) {
            // grantResults follows the order of the requested array, so index 0 is location;
            // storage being refused does not block setup.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Rechecks, which now returns true, and then runs the same setup as onCreate.
                if (judgePermission()) {
                    initData();
                    initService();
                    startBateeryTask();
                    initView();
                }
            } else {
                // The rationale is offered when the user has refused before but not chosen never
                // to be asked again; then an error dialog appears besides the toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    showMsg("error", getString(R.string.no_permission));
                }

                showToast(getString(R.string.no_permission));
            }
        }
    }

    /**
     * Shows and remembers the tag for the given MAC. An empty address keeps the current
     * selectDevice, and an unknown MAC or a null selection falls back to the first bound device.
     * For example, a stored MAC no longer bound makes queryByMac return null, so
     * bindDevices.get(0) is shown and becomes the new default.
     */
    private void switchToDevice(String address) {
        // Before the service binds nothing can be scanned or written, so the user is told to wait.
        if (bleService == null) {
            showMsg("error", "正在初始化中,请稍候");
            return;
        } else {
            // The battery shows 0 until a type 13 reply for the new tag arrives.
            widget.baterryView.setPower(0);//初始化电量
        }
        if (!StringUtils.isExpmty(address)) {
            selectDevice = BindDeviceDao.queryByMac(address);
        }
        if (selectDevice == null) {
            LogUtil.i("切换设备", address);
            //没有默认的连接设备
            List<BindDevice> bindDevices = BindDeviceDao.queryAll();
            // With no bound devices the screen shows the unbound state and returns, leaving the
            // stored default MAC, setting and pet untouched.
            if (bindDevices.isEmpty()) {
                headWieget.title.setText(R.string.no_device);
                widget.statue.setText(R.string.connect_not);
                widget.device.setImageResource(R.drawable.device_close);
                widget.baterryView.setPower(0);
                widget.lightSwitch.setImageResource(R.drawable.light_off);
                return;
            } else {
                selectDevice = bindDevices.get(0);
            }
        }
        // getGattConnects is keyed by MAC; a missing entry means no connection was ever opened for
        // that tag.
        GattConnect gattConnect = BleService.getGattConnects().get(selectDevice.getMac());
        // A connected tag has its colour and battery queried directly; otherwise a scan is
        // started, and onDeviceDiscover then connects bound devices.
        if (gattConnect != null && gattConnect.getmConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            widget.statue.setText(R.string.main_connected);
            isConnect = true;
            getDeviceColor();
            getBaterry();
        } else {
            bleService.startScan();
            isConnect = false;
        }
        // Stores the device chosen, the fallback one too, so the next start reselects it.
        XmlSettingUtils.setDefalutMac(selectDevice.getMac());
        setting = DeviceSettingDao.findByMac(selectDevice.getMac());
        // The pet id is stored as a string on the bound device and parsed here.
        pet = PetDao.findById(Integer.parseInt(selectDevice.getBindPetId()));
        headWieget.title.setText(pet.getName());
        // setLightSrc also redraws the tag image from setting's colour.
        setLightSrc(setting.isLight_open());
    }

    /**
     * Type 18 carries no value; the tag answers with type 19, whose colour and on/off bytes
     * onBleMessageReceiver stores and shows.
     */
    private void getDeviceColor() {
        BleMessage bleMessage = new BleMessage();
        bleMessage.setType(18);
        bleService.write(selectDevice.getMac(), bleMessage);
    }

    /**
     * light_color runs from 1 to 7 and picks main_device_1 to main_device_7; for example colour 3
     * gives index 2, main_device_3.
     */
    private void resetDeviceColor() {
        int light_color = setting.getLight_color();
        widget.device.setImageResource(new int[]{R.drawable.main_device_1,
                R.drawable.main_device_2,
                R.drawable.main_device_3,
                R.drawable.main_device_4,
                R.drawable.main_device_5,
                R.drawable.main_device_6,
                R.drawable.main_device_7
        }[light_color - 1]);
    }

    /**
     * When the stored setting has the light on, a type 16 message with length 1 carries the bytes
     * from getLightByte; otherwise openLight(false) sends the type 14 off command.
     */
    private void syncSetting(String mac) {
        DeviceSetting setting = DeviceSettingDao.findByMac(mac);
        BleMessage msg = new BleMessage();
        if (setting.isLight_open()) {
            msg.setType(16);
            msg.setLength(1);
            msg.setValue(setting.getLightByte());
        } else {
            openLight(false);
        }
        bleService.write(mac, msg);
    }

    /**
     * Removes a tag on this side: it disconnects, deletes the bound device and its settings, marks
     * its pet unbound and posts UnbindEvent for other screens.
     */
    private void unbindDevice(String mac) {
        bleService.disconnect(mac);
        // Read before the delete, since its bindPetId is needed afterwards to free the pet.
        BindDevice device = BindDeviceDao.queryByMac(mac);
        BindDeviceDao.deleteByMac(mac);
        DeviceSettingDao.deleteByMac(mac);
        Pet pet = PetDao.findById(Integer.parseInt(device.getBindPetId()));
        // Pets with status "1" are the ones showDeviceList offers, so "0" drops this pet from the
        // popup.
        pet.setBindStatue("0");
        PetDao.update(pet);
        UnbindEvent unbindEvent = new UnbindEvent();
        unbindEvent.setMac(mac);
        EventBus.getDefault().post(unbindEvent);
        if (selectDevice.getMac().equals(mac)) {
            //已解绑当前绑定设备
            selectDevice = null;
            // Clearing selectDevice first matters: with an empty address switchToDevice keeps a
            // non-null selection, so it would keep showing the removed tag instead of falling back
            // to another bound one or the unbound state.
            switchToDevice("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Returning true consumes Back, so the screen closes only through the confirm button of
        // the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmdMsg("tip", getString(R.string.tui_chu_ti_shi), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDialog();
                    finish();
                }
            });
            ret = true;
        } else {

            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Its field initialisers run findViewById when it is constructed, so an instance made before
     * setContentView would hold null views.
     */
    private class Widget {
        BaterryView baterryView = (BaterryView) findViewById(R.id.baterry);
        CircleImageView lightSwitch = (CircleImageView) findViewById(R.id.light_switch);
        ImageView pet = (ImageView) findViewById(R.id.pet);
        ImageView search = (ImageView) findViewById(R.id.search);
        ImageView setting = (ImageView) findViewById(R.id.setting);
        TextView statue = (TextView) findViewById(R.id.statue);
        ImageView device = (ImageView) findViewById(R.id.device);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.statue:
                // Tapping the status text starts a manual connect for the current tag when it is
                // neither connected nor connecting.
                if (selectDevice != null) {
                    GattConnect gattConnect = BleService.getGattConnects().get(selectDevice.getMac());
                    // Only a tag neither connected nor connecting gets a manual connect.
                    if (gattConnect != null && (gattConnect.getmConnectionState() == BluetoothProfile.STATE_CONNECTED || gattConnect.getmConnectionState() == BluetoothProfile.STATE_CONNECTING)) {
                        // already connected or connecting
                    } else {
                        bleService.connect(selectDevice.getMac());
                        widget.statue.setText(R.string.connect_retry);
                        //连接超时时间
                        ThreadUtils.getPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(60 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Handler mainHandler = new Handler(getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tag may have been unbound within the minute.
                                        if (selectDevice == null) {
                                            return;
                                        }
                                        GattConnect reTryConnect = BleService.getGattConnects().get(selectDevice.getMac());
                                        // After 60 s a missing or unconnected GattConnect shows
                                        // the disconnected text; a connected tag keeps whatever
                                        // the event handlers have set.
                                        if (reTryConnect == null || reTryConnect.getmConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                                            widget.statue.setText(R.string.conecte_dis);
                                        }
                                    }
                                });
                            }
                        });

                    }
                }
                break;
            case R.id.device:
                if (selectDevice == null) {
                    showMsg("", getString(R.string.qing_xian_bang_ding));
                    break;
                }
                // The colour screen gets the tag's MAC under "deviceMac".
                Intent colorIntent = new Intent(this, ColorSelectActivity.class);
                colorIntent.putExtra("deviceMac", selectDevice.getMac());
                startActivity(colorIntent);
                break;
            case R.id.light_switch:
                // A tag past its safe distance blocks the light toggle with the connect-device warning.
                if (FollowService.getStatue() == FollowService.OUT) {
                    showMsg("jingao", getString(R.string.qing_lian_jie_she_bei));
                    break;
                } else if (selectDevice == null) {
                    showMsg("", getString(R.string.qing_xian_bang_ding));
                    break;
                }
                // Reads the stored state fresh rather than the setting field. Neither the stored
                // setting nor the icon changes here; both follow the next type 19 reply.
                DeviceSetting setting = DeviceSettingDao.findByMac(selectDevice.getMac());
                openLight(!setting.isLight_open());
                break;
            case R.id.pet:
                Intent intent = new Intent(this, PetSelectActivity.class);
                startActivity(intent);
                break;
            case R.id.search:
                startMeActivity(SearchActivity.class);
                break;
            case R.id.setting:
                Intent setIntent = new Intent(this, SettingActivity.class);
                // Without a selected tag SettingActivity starts with no extras.
                if (selectDevice != null) {
                    setIntent.putExtra("deviceMac", selectDevice.getMac());
                    setIntent.putExtra("isConn", isConnect);
                }
                startActivity(setIntent);
                break;
            case R.id.head_right_iv:
                startMeActivity(PetLinkActivity.class);
                break;
        }
    }

    /**
     * Type 14 with one byte switches the light: 0x01 on, 0x02 off, the same 2-means-off code a
     * type 19 reply uses. write returns false when nothing was sent, which shows the
     * connect-device warning.
     */
    private void openLight(boolean isOpen) {
        boolean isSend;
        if (!isOpen) {
            BleMessage bleMessage = new BleMessage();
            bleMessage.setType(14);
            bleMessage.setLength(1);
            bleMessage.setValue(new byte[]{0x02});
            isSend = bleService.write(selectDevice.getMac(), bleMessage);
        } else {
            BleMessage bleMessage = new BleMessage();
            bleMessage.setType(14);
            bleMessage.setLength(1);
            bleMessage.setValue(new byte[]{0x01});
            isSend = bleService.write(selectDevice.getMac(), bleMessage);
        }
        if (!isSend) {
            showMsg("jingao", getString(R.string.qing_lian_jie_she_bei));
        }
    }

    private void setLightSrc(boolean isOpen) {

        if (isOpen) {
            widget.lightSwitch.setImageResource(R.drawable.light_on);
        } else {
            widget.lightSwitch.setImageResource(R.drawable.light_off);

        }
        // The colour is stored as 1 to 7, so subtracting 1 gives switchDeviceColor's index 0 to 6;
        // index 7, device_close, is never reached from here.
        switchDeviceColor(setting.getLight_color() - 1);
    }

    private void showDeviceList() {
        // Any open popup is dismissed first so repeated taps do not stack popups.
        if (devicePopup != null) {
            devicePopup.dismiss();
        }
        // Lists pets with bind status "1"; with none the tap does nothing.
        final List<Pet> devices = PetDao.queryByStatue("1");
        if (!devices.isEmpty()) {
            View v = getLayoutInflater().inflate(R.layout.dialog_device, null);
            ListView listView = (ListView) v.findViewById(R.id.listview);
            DeviceAdapt adapter = new DeviceAdapt(this, devices);
            listView.setAdapter(adapter);
            listView.setFocusable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    devicePopup.dismiss();
                    Pet pet = (Pet) parent.getItemAtPosition(position);
                    // Pets map to tags through the pet id as a string; the switch only happens
                    // when the chosen tag differs from the shown one.
                    BindDevice device = BindDeviceDao.queryByPetId("" + pet.getId());
                    if (device != null) {
                        if (selectDevice == null || !selectDevice.getMac().equals(device.getMac())) {
                            switchToDevice(device.getMac());
                        }
                    }
                }
            });
            // The popup is as wide as the title area it drops down from.
            devicePopup = new PopupWindow(v, headWieget.title_lieanr.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            devicePopup.setContentView(v);
            devicePopup.setTouchable(true);
            devicePopup.setFocusable(true);
            // A background drawable is set so that outside touches can dismiss the popup on older
            // platform versions.
            devicePopup.setBackgroundDrawable(new BitmapDrawable());
            devicePopup.setOutsideTouchable(true);
            devicePopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch outside the popup dismisses it and is consumed.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        devicePopup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            devicePopup.showAsDropDown(headWieget.title_lieanr, 0, 0);
        }
    }

    /**
     * Runs after a tag accepts its token; only tags with warnings enabled are handed to the
     * service with their settings for following.
     */
    private void startFollow(String mac) {
        DeviceSetting set = DeviceSettingDao.findByMac(mac);
        if (set.isWarn_enable()) {
            bleService.addFollowDevice(mac, set);
        }
    }

    private void startBateeryTask() {
        if (baterryTimer == null) {
            baterryTimer = new Timer();
        }
        // The first poll comes 10 s after scheduling and then one every 2 s, e.g. at 10 s, 12 s,
        // 14 s. It runs on the Timer's own thread.
        long delay = 10000;
        long intervalPeriod = 2000;
        // schedules the task to be run in an interval
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                getBaterry();
            }
        };
        baterryTimer.scheduleAtFixedRate(task, delay, intervalPeriod);
    }

    /**
     * Type 12 requests battery, and the reply arrives as type 13. It is sent only when the current
     * device is connected and isConnect is set.
     */
    private void getBaterry() {
        // A copy, since an unbind on the main thread can clear selectDevice meanwhile.
        BindDevice device = selectDevice;
        // Sends only if the service is bound, a tag is selected, it has a GattConnect, isConnect
        // is set and the link is connected; any failed check skips that poll silently.
        if (bleService != null && device != null && BleService.getGattConnects().get(device.getMac()) != null && isConnect &&
                BleService.getGattConnects().get(device.getMac()).getmConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            BleMessage message = new BleMessage();
            message.setType(12);
            bleService.write(device.getMac(), message);
        }
    }

    /**
     * Reloads allDevices from the database on every call so a tag bound moments ago counts;
     * returns false when nothing matches or nothing is bound.
     */
    private boolean isBindDevice(String mac) {
        boolean result = false;
        allDevices = BindDeviceDao.queryAll();
        for (BindDevice d : allDevices) {
            if (d.getMac().equals(mac)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Dereferences selectDevice, so it needs a selected tag.
     */
    private boolean isSelectDevice(String mac) {

        return selectDevice.getMac().equals(mac);
    }


   /**
    * Handles a refused token. With one counter for all tags, refusals 1 to 3 resend the same SN
    * token and raise retryTime to 1, 2 and 3; the fourth refusal finds retryTime at 3, resets it
    * and unbinds the tag with a toast.
    */
   private void authInvalid(String address) {
        if (retryTime < 3) {
            //auth failed
            retryTime++;
            BindDevice device = BindDeviceDao.queryByMac(address);
            BleMessage bleMessage = new BleMessage();
            bleMessage.setType(6);
            // The length is the count of comma-separated SN parts, e.g. "1,2,3" gives 3, and the
            // value is the SN converted by BleUtils.strToBytes.
            bleMessage.setLength(device.getSN().split(",").length);
            bleMessage.setValue(BleUtils.strToBytes(device.getSN()));
            bleService.write(address, bleMessage);
        } else {
            BindDevice device = BindDeviceDao.queryByMac(address);
            showToast(device.getName() + getString(R.string.unbind_auto));
            retryTime = 0;
            unbindDevice(address);
        }
    }

    /**
     * Index 0 to 6 selects the seven colour images and index 7 the closed-device image.
     */
    private void switchDeviceColor(int color) {
        widget.device.setImageResource(new int[]{R.drawable.main_device_1,
                R.drawable.main_device_2,
                R.drawable.main_device_3,
                R.drawable.main_device_4,
                R.drawable.main_device_5,
                R.drawable.main_device_6,
                R.drawable.main_device_7,
                R.drawable.device_close
        }[color]);
    }

    @Override
    protected void onCureenDeviceDisconnect() {
        super.onCureenDeviceDisconnect();
        // Stops getBaterry from polling until a token is accepted again or switchToDevice finds
        // the tag connected.
        isConnect = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each resource is null if setup never ran, e.g. no BLE, Bluetooth refused or permission
        // refused.
        if (conn != null) {
            unbindService(conn);
        }
        if (eventObserve != null) {
            EventBus.getDefault().unregister(eventObserve);
        }
        if (baterryTimer != null) {
            baterryTimer.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, including refusing to turn Bluetooth on, shows an error dialog whose
        // button closes the screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_BLUETOOTH_OPEN) {
                if (judgePermission()) {
                    initData();
                    initService();
                    startBateeryTask();
                    initView();
                }
            }
        } else {
            showMsg(getResources().getString(R.string.dialog_oerror), getString(R.string.error_openbluetooth), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Kept apart from the activity as the single EventBus subscriber. Most handlers run on the
     * main thread; onDeviceDiscover runs on a background thread.
     */
    public class EventObserve {
        /**
         * The last service discovery that sent a token, kept for each tag's MAC on its own.
         */
        private final Map<String, Long> lastDiscoverTime = new HashMap<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onChange(MessageEvent event) {
            // Ignored while the screen is not showing; event type 12 shows the operation-error
            // dialog.
            if (!isActivityShowing()) return;
            switch (event.getEventType()) {
                case 12:
                    showMsg("Warn", getString(R.string.oprate_error));
                    break;
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDeviceScanChange(BleScanEvent event) {
            // A connected current tag keeps its label, so scan status 1 (scanning) and 2 (not
            // found) only show while it is unconnected.
            if (selectDevice != null) {
                GattConnect gattConnect = BleService.getGattConnects().get(selectDevice.getMac());
                if (gattConnect != null && gattConnect.getmConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                switch (event.getStatue()) {
                    case 1:
                        widget.statue.setText(R.string.scaning);
                        break;
                    case 2:
                        // The scan ended without connecting the current device.
                        widget.statue.setText(R.string.main_not_found);
                        break;
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onUpdradeSuccess(UpgradeEvent upgradeEvent) {
            // Status 1 shows the restarting text.
            if (upgradeEvent.getStatue() == 1) {
                widget.statue.setText(R.string.chong_qi_zhong);
            }
        }

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void onDeviceDiscover(DeviceDiscoverEvent event) {
            // Connects every bound tag a scan finds, not just the selected one; for example,
            // discovering two bound tags connects both.
            for (BindDevice d : allDevices) {
                if (d.getMac().equals(event.getDevice().getAddress())) {
                    bleService.connect(event.getDevice().getAddress());
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDeviceConnectChange(ConnectStateEvent event) {
            // Only the current tag changes the label. Connected is just logged, since
            // onDiscoverService and the type 7 reply set the connected text.
            if (selectDevice != null && isSelectDevice(event.getDevice().getAddress())) {
                switch (event.getState()) {
                    case BluetoothProfile.STATE_CONNECTED:
                        LogUtil.i("连接信息", "设备" + event.getDevice().getName() + "连接成功");
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        LogUtil.i("连接信息", "设备" + event.getDevice().getName() + "连接中");
                        widget.statue.setText(R.string.connecting);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        LogUtil.i("连接信息", "设备" + event.getDevice().getName() + "断开连接");
                        widget.statue.setText(R.string.conecte_dis);
                        CurrentDeviceDisconnectEvent disconnectEvent = new CurrentDeviceDisconnectEvent();
                        // Other subscribers learn that the shown tag dropped its link.
                        EventBus.getDefault().post(disconnectEvent);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDiscoverService(ServiceDiscoverEvent event) {
            // Any bound device's service discovery triggers authentication, throttled to one per 5
            // s for each device.
            if (!isBindDevice(event.getMac())) return;
            // Example: discoveries at 0 ms and 3000 ms send one token, since 3000 < 5000; another
            // at 6000 ms sends again.
            Long last = lastDiscoverTime.get(event.getMac());
            if (last != null && System.currentTimeMillis() - last < 5000) return;
            lastDiscoverTime.put(event.getMac(), System.currentTimeMillis());
            BleMessage bleMessage = new BleMessage();
            bleMessage.setType(6);
            // The token is the discovered device's own SN.
            BindDevice discovered = BindDeviceDao.queryByMac(event.getMac());
            bleMessage.setLength(discovered.getSN().split(",").length);
            bleMessage.setValue(BleUtils.strToBytes(discovered.getSN()));
            bleService.write(event.getMac(), bleMessage);
            // Only the shown tag's label changes; other tags authenticate in the background.
            if (selectDevice != null && event.getMac().equals(selectDevice.getMac())) {
                widget.statue.setText(R.string.connected);
            }
        }

        /**
         * Priority 100 makes EventBus deliver this before lower-priority subscribers to the same
         * event on the same thread mode. It sends the token, then shows the new tag and stores it
         * as the default.
         */
        @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
        public void onBindNewDevice(BindNewDeviceEvent event) {
            BindDevice device = BindDeviceDao.queryByMac(event.getMac());
            BleMessage bleMessage = new BleMessage();
            bleMessage.setType(6);
            bleMessage.setLength(device.getSN().split(",").length);
            bleMessage.setValue(BleUtils.strToBytes(device.getSN()));
            bleService.write(device.getMac(), bleMessage);
            switchToDevice(event.getMac());
        }

        @Subscribe(priority = 0, threadMode = ThreadMode.MAIN)
        public void onBleMessageReceiver(BleReciverMessageEvent event) {
            BleMessage msg = event.getMessage();
            // Dispatches tag replies by message type: 2 reloads the device list, 7 is the token
            // result, 5 the unbind result, 13 battery, 15 a success flag that leads to a state
            // query, and 19 the light state.
            switch (msg.getType()) {
                case 2:
                    allDevices = BindDeviceDao.queryAll();
                    // An empty address keeps the current selection, or falls back to the first
                    // bound tag if there is none.
                    switchToDevice("");
                    break;
                case 7:
                    //token验证消息处理
                    if (msg.getBooleanValue()) {
                        // An accepted token resets the retry count, starts following and asks for
                        // the light state; only the shown tag also sets isConnect and requests the
                        // battery at once.
                        retryTime = 0;
                        startFollow(event.getMacAddress());
                        getDeviceColor();
                        if (isSelectDevice(event.getMacAddress())) {
                            isConnect = true;
                            getBaterry();
                            widget.statue.setText(R.string.connected);
                        }
                    } else {
                        authInvalid(event.getMacAddress());
                    }
                    break;
                case 5:
                    //解绑消息处理
                    if (msg.getBooleanValue()) {
                        if (setting.isWarn_enable()) {
                            bleService.removeFollowDevice(setting.getMAC());//解绑将守护服务停掉
                        }
                        //解绑成功
                        LogUtil.i("解绑", event.getDevice().getName() + "解绑成功");
                        showToast(getString(R.string.unbind_success));
                        isConnect = false;
                        // unbindDevice already switches to another device when the current one is
                        // removed.
                        unbindDevice(event.getMacAddress());
                        allDevices = BindDeviceDao.queryAll();
                    } else {

                        showToast("解绑失败");
                    }
                    break;
                case 13:
                    if (isSelectDevice(event.getMacAddress())) {
                        // The first byte of the reply is passed to the battery view as the power
                        // level.
                        int power = msg.getValue()[0];
                        widget.baterryView.setPower(power);
                    }
                    break;
                case 15:
                    if (isSelectDevice(event.getMacAddress())) {
                        if (msg.getBooleanValue()) {
                            getDeviceColor();
                        }
                    }
                    break;
                case 19://灯光打开状态
                    // Byte 0 is the colour and byte 1 the state, masked to 0..255; 2 means off and
                    // any other value on. For example {3, 2} stores colour 3, light off, and for
                    // the shown tag draws main_device_3 with the off icon.
                    int deviceColor = msg.getValue()[0] & 0xFF;
                    int deviceOpen = msg.getValue()[1] & 0xFF;
                    DeviceSetting mySetting = DeviceSettingDao.findByMac(event.getMacAddress());
                    if (deviceOpen == 2) {
                        mySetting.setLight_open(false);
                    } else {
                        mySetting.setLight_open(true);
                    }
                    mySetting.setLight_color(deviceColor);
                    DeviceSettingDao.update(mySetting);
                    // Every tag's state is stored, but only the shown tag replaces setting and
                    // redraws.
                    if (mySetting.getMAC().equals(selectDevice.getMac())) {
                        setting = mySetting;
                        setLightSrc(setting.isLight_open());
                    }
                    break;
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onColorChange(LightColorChange event) {
            // Reloads the shown tag's settings from the database and redraws the light icon and
            // tag colour.
            setting  = DeviceSettingDao.findByMac(selectDevice.getMac());
            setLightSrc(setting.isLight_open());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPetNameChage(PetNameChangeEvent event) {
            // Only the shown pet's title changes; renames of other pets are ignored.
            if (pet != null && pet.getId() == event.getPetId()) {
                headWieget.title.setText(event.getNewName());
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onUpgrade(UpgradeEvent event) {
            // Status 1 shows the restarting text.
            if (event.getStatue() == 1) {
                widget.statue.setText(R.string.chong_qi_zhong);
            }
        }
    }
}
