/*
 * Runs Bluetooth LE work for the anti-loss tags: scanning, connecting by MAC, writing framed
 * messages to the main characteristic and reading each reply back, and posting every outcome as an
 * EventBus event. onCreate starts two looper threads: threadHand handles RSSI reads, scan timeouts
 * and delayed tasks, and bleThread carries characteristic writes. Each GATT link lives in the
 * static gattConnects map keyed by MAC, and MyGattCallBack fills that map when a link reports
 * connected. initialize() must run before connect or scanning, because it sets the adapter and the
 * Reconnect helper. Dropped links go to Reconnect, which rescans for lost MACs, and traffic
 * outside the main characteristic goes to the fota callback.
 */
package com.oblavex.add100.bleantilost;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.oblavex.add100.bleantilost.bean.BindDevice;
import com.oblavex.add100.bleantilost.bean.BleMessage;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.GattConnect;
import com.oblavex.add100.bleantilost.db.BindDeviceDao;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.event.BleReciverMessageEvent;
import com.oblavex.add100.bleantilost.event.BleScanEvent;
import com.oblavex.add100.bleantilost.event.ConnectStateEvent;
import com.oblavex.add100.bleantilost.event.DeviceDiscoverEvent;
import com.oblavex.add100.bleantilost.event.MessageEvent;
import com.oblavex.add100.bleantilost.event.ServiceDiscoverEvent;
import com.oblavex.add100.bleantilost.fota.Callback;
import com.oblavex.add100.bleantilost.fota.FotaStatics;
import com.oblavex.add100.bleantilost.utils.BleUtils;
import com.oblavex.add100.bleantilost.utils.LogUtil;
import com.oblavex.add100.bleantilost.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Bound service: clients get the instance through MyBinder from onBind and call its public methods
 * directly.
 */
public class BleService extends Service {

    private static final String TAG = "BleService";
    private MyBinder myBinder = new MyBinder();
    /**
     * Message code for threadHand; msg.obj must be the MAC String, and the RSSI read is only
     * issued while that device is connected.
     */
    public static final int REQUEST_READ_RSSI = 0x01;
    private static final int CHARA_READ = 11;
    private static final int START_SCAN = 12;
    /**
     * Sent to threadHand 60 s after startScan; handling it stops the user scan.
     */
    private static final int END_SCAN = 13;
    /**
     * bleThread message whose obj is an Object[] of {mac, characteristic, frame}.
     */
    private static final int WRITE_CHA = 14;


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds only the most recent connectGatt result; the per-device handles used for reads and
     * writes come from gattConnects instead.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * A non-null scan callback is how stopScan and startScan tell that a user scan is running.
     */
    private BluetoothAdapter.LeScanCallback scanCallbackOld;

    private ScanCallback scanCallback;

    /**
     * Static so that the static read and write and getGattConnects can use it; entries are added
     * in onConnectionStateChange on connect and removed by disconnect.
     */
    private static volatile Map<String, GattConnect> gattConnects = new ConcurrentHashMap<>();

    private int retryTime = 0;

    /**
     * Assigned on the thread started in onCreate, so it is only usable once that thread has
     * prepared its looper and built the handler.
     */
    static Handler threadHand = null;

    /**
     * While true, the static write refuses every write to the main characteristic and returns
     * false.
     */
    private static boolean isUpdating = false;

    //重连
    private Reconnect reConnect;

    //跟随
    private FollowService followService;

    /**
     * Kept so onDestroy can unbind the same connection it bound.
     */
    private ServiceConnection followConnection;

    private BroadcastReceiver blueToothReciver;

    /**
     * Handler on the second looper thread; write(mac, BleMessage) queues here, so the blocking
     * retry loop of the static write never runs on the caller's thread.
     */
    private Handler bleThread;

    private volatile byte cacheCmd;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance is returned to every client.
        return myBinder;
    }


    /**
     * Setup order: start the two looper threads, bind FollowService, then listen for adapter
     * on/off changes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化handler
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The looper must be prepared before a Handler can be bound to it; loop() then
                // blocks this thread for good, processing messages.
                Looper.prepare();
                threadHand = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case REQUEST_READ_RSSI:
                                //读取Rssi
                                String macAddress = (String) msg.obj;
                                // The RSSI result arrives later in onReadRemoteRssi and is handed
                                // to followService.
                                GattConnect connect = findDeviceByAdress(macAddress);
                                if (connect != null && connect.getmConnectionState() == BluetoothGatt.STATE_CONNECTED)
                                    connect.getBluetoothGatt().readRemoteRssi();
                                break;
                            case END_SCAN:
                                //超时关闭
                                stopScan();
                                break;
                        }
                    }
                };
                Looper.loop();
            }
        }.start();

        //初始化BleThread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The no-argument Handler binds to the current thread's looper, which is why
                // Looper.prepare runs just before.
                bleThread = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what){
                            case WRITE_CHA:
                                Object[] o = (Object[]) msg.obj;
                                String mac = (String) o[0];
                                BluetoothGattCharacteristic cha = (BluetoothGattCharacteristic) o[1];
                                // The frame travels with the message and is set here, on the one
                                // thread that writes the shared characteristic.
                                cha.setValue((byte[]) o[2]);
                                // Runs the static synchronized write with its retries and sleeps,
                                // which blocks only this thread.
                                write(mac,cha);
                                break;
                        }
                    }
                };
                Looper.loop();
            }
        }).start();


        //绑定FollowService
        Intent intent = new Intent(this, FollowService.class);
        // followService stays null until this callback runs, and addFollowDevice,
        // removeFollowDevice, onReadRemoteRssi and reconnect handling all dereference it.
        followConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                FollowService.MyBinder myBinder = (FollowService.MyBinder) service;
                followService = myBinder.getService();
                followService.setBleService(BleService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                followService = null;
            }
        };
        // BIND_AUTO_CREATE starts FollowService if it is not running yet.
        bindService(intent, followConnection, BIND_AUTO_CREATE);

        //注册蓝牙广播
        blueToothReciver = new BlueToothSwitchReciver();
        // The receiver only hears adapter state transitions; only STATE_ON leads to any action.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(blueToothReciver, filter);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanDevicesUplollipop() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                DeviceDiscoverEvent event = new DeviceDiscoverEvent();
                event.setDevice(result.getDevice());
                EventBus.getDefault().post(event);
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
    }

    /**
     * Pre-Lollipop path using the legacy adapter scan API, with the same event posting.
     */
    private void scanDevicesLowLollipop() {
        scanCallbackOld = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                DeviceDiscoverEvent event = new DeviceDiscoverEvent();
                event.setDevice(device);
                EventBus.getDefault().post(event);
            }
        };
        mBluetoothAdapter.startLeScan(scanCallbackOld);
    }

    /**
     * Any pending END_SCAN is removed first so an earlier timer cannot cut the new scan short; the
     * start runs on threadHand, and a fresh 60 s timeout is queued. If the adapter is off nothing
     * starts, and the later timeout finds no callback and does nothing.
     */
    public void startScan() {
        threadHand.removeMessages(END_SCAN);
        threadHand.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothAdapter.isEnabled()) {
                    // Stops a running scan before starting another, so only one scan callback is
                    // ever registered.
                    if (scanCallback != null || scanCallbackOld != null) {
                        stopScan();
                    }
                    BleScanEvent bleScanEvent = new BleScanEvent();
                    // Status 1 is posted as a scan begins; stopScan posts status 2.
                    bleScanEvent.setStatue(1);
                    EventBus.getDefault().post(bleScanEvent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        scanDevicesUplollipop();
                    } else {
                        scanDevicesLowLollipop();
                    }
                }
            }
        });
        //启动定时器等待扫描结束
        Message message = Message.obtain(threadHand);
        message.what = END_SCAN;
        // 60000 ms, so each user scan lasts at most 60 s unless restarted.
        threadHand.sendMessageDelayed(message, 60000);
    }

    /**
     * Does nothing when no scan callback is set; otherwise it stops the API matching the SDK
     * level, clears both callbacks so repeated calls are no-ops, and posts status 2 once. While
     * the adapter is off there is no LE scanner, and the scan has ended with the adapter.
     */
    public void stopScan() {
        if (scanCallback != null || scanCallbackOld != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                mBluetoothAdapter.stopLeScan(scanCallbackOld);
            }
            scanCallback = null;
            scanCallbackOld = null;
            BleScanEvent bleScanEvent = new BleScanEvent();
            bleScanEvent.setStatue(2);
            EventBus.getDefault().post(bleScanEvent);
        }
    }

    /**
     * Only does work while mBluetoothManager is null; returns false when the system gives no
     * Bluetooth manager or no adapter, and true once both exist.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                return false;
            }
            reConnect = new Reconnect();
        }
        return true;
    }

    /**
     * MAC of the connection attempt in flight, or empty for none; a second connect for the same
     * MAC is refused until the state callback or the 20 s timer clears it.
     */
    private String connectingMac = "";

    /**
     * Returns false for a MAC already being connected, a missing adapter or a null MAC, and true
     * when already connected or when an attempt was queued. True does not mean connected: the
     * result comes through MyGattCallBack.
     */
    public boolean connect(String mac) {
        if (connectingMac.equals(mac)) {
            return false;
        }
        if (mBluetoothAdapter == null || mac == null) {
            return false;
        }
        GattConnect gattConnect = null;
        if (gattConnects.containsKey(mac)) {
            gattConnect = gattConnects.get(mac);
        }
        // An existing connected link short-circuits, so no second GATT client is opened for that
        // MAC.
        if (gattConnect != null && gattConnect.getmConnectionState() == BluetoothProfile.STATE_CONNECTED)
            return true;
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        if (device == null) {
            return false;
        }
        gattConnect = new GattConnect();
        gattConnect.setmBluetoothDeviceAddress(mac);
        final MyGattCallBack gattCallBack = new MyGattCallBack();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // autoConnect is false, so this is a direct attempt rather than a background wait
                // for the device.
                mBluetoothGatt = device.connectGatt(BleService.this, false, gattCallBack);
            }
        });
        connectingMac = mac;

        // Clears the in-flight guard after 20000 ms even when no state callback arrives, so the
        // MAC can be retried.
        threadHand.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectingMac = "";
            }
        }, 20000);

        return true;
    }

    /**
     * The map entry is removed first whatever its state, so a device that is not connected is
     * simply forgotten. Only a connected link is closed, on the main thread, together with any
     * user scan. Because the entry is gone, Reconnect will not rescan for this MAC if a disconnect
     * callback arrives.
     */
    public void disconnect(String adress) {
        final GattConnect connect = findDeviceByAdress(adress);
        if (connect != null)
            gattConnects.remove(connect.getmBluetoothDeviceAddress());
        if (mBluetoothAdapter == null || connect == null || connect.getmConnectionState() != BluetoothGatt.STATE_CONNECTED)
            return;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopScan();
                connect.getBluetoothGatt().close();
            }
        });
    }

    /**
     * Sets the gate checked by the static write.
     */
    public static void setIsUpdating(boolean isUpdating) {
        BleService.isUpdating = isUpdating;
    }

    /**
     * Static synchronized, so it locks the class and not the instance that write(mac, BleMessage)
     * locks. It tries up to 3 times with a 100 ms sleep after each failure, so a total failure
     * takes about 300 ms. A MAC that disconnect removed from gattConnects meanwhile returns false.
     */
    public synchronized static boolean write(String mac, BluetoothGattCharacteristic characteristic) {
        LogUtil.i("发送", "发送数据" + System.currentTimeMillis());
        boolean result = false;
        GattConnect gattConnect = gattConnects.get(mac);
        if (gattConnect == null)
            return false;
        // While an update is flagged, main-characteristic writes fail at once with no retry and no
        // disconnect.
        if (isUpdating && characteristic.getUuid().equals(Statics.MAIN_CHARACT))
            return false;
        for (int i = 0; i < 3; i++) {
            if (result) {
                break;
            } else {
                result = gattConnect.getBluetoothGatt().writeCharacteristic(characteristic);
                if (!result)
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        }
        // A failed main-characteristic write is posted as MessageEvent 12 and drops the link; the
        // resulting STATE_DISCONNECTED goes through Reconnect, which rescans and reconnects.
        if (!result && characteristic.getUuid().equals(Statics.MAIN_CHARACT)) {
            LogUtil.i("发送", "发送失败了");
            MessageEvent failed = new MessageEvent();
            failed.setEventType(12);
            EventBus.getDefault().post(failed);
            //断掉连接,然后重连
            gattConnect.getBluetoothGatt().disconnect();
        }
        return result;
    }

    /**
     * Same 3-try, 100 ms retry loop as write, plus one more 100 ms sleep in every case. Returns
     * false at once for an unknown MAC. The value itself arrives later in onCharacteristicRead,
     * and a failed read on any characteristic disconnects the link.
     */
    public static boolean read(String mac, BluetoothGattCharacteristic characteristic) {
        GattConnect gattConnect = gattConnects.get(mac);
        if (gattConnect == null)
            return false;
        boolean result = false;
        for (int i = 0; i < 3; i++) {
            if (result) {
                break;
            } else {
                result = gattConnect.getBluetoothGatt().readCharacteristic(characteristic);
                if (!result)
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!result) {
            LogUtil.i("接收", "接收失败了");
            //断开重连
            gattConnect.getBluetoothGatt().disconnect();
        }
        return result;
    }

    /**
     * Builds the frame as 2 bytes of type, 2 bytes of length, then the payload. Type 6 with length
     * 3 and value {a,b,c} gives 7 bytes: type, length, a, b, c. With length 0 only 4 bytes are
     * sent and bytes 2–3 stay zero. Returns true once the write is queued on bleThread, not when
     * it completes.
     */
    public synchronized boolean write(String mac, BleMessage message) {
        GattConnect gattConnect = gattConnects.get(mac);
        // Only a connected entry is written to; an unknown or dropped MAC returns false before any
        // frame is built.
        if (gattConnect == null || gattConnect.getmConnectionState() != BluetoothProfile.STATE_CONNECTED)
            return false;
        BluetoothGattService mainService = gattConnect.getBluetoothGatt().getService(Statics.MAIN_SERVICE);
        if (mainService == null) {
            LogUtil.i("发送消息", "发送失败 找不到服务");
            return false;
        }
        BluetoothGattCharacteristic mainIO = mainService.getCharacteristic(Statics.MAIN_CHARACT);
        if (mainIO == null) {
            LogUtil.i("发送消息", "发送失败找不到特征值");
            return false;
        }
        LogUtil.i("-", "------------------------------------------------start----------------------------------------------");
        LogUtil.i("发送", "准备发送" + System.currentTimeMillis());
        LogUtil.i("发送 Device 信息", " name:" + gattConnect.getBluetoothGatt().getDevice().getName() + "mac:" + gattConnect.getmBluetoothDeviceAddress());
        LogUtil.i("发送 Message 信息", "type:" + message.getType());
        // The buffer is sized from getLength, and arraycopy throws if the value array is longer
        // than that declared length.
        byte[] values = new byte[4 + message.getLength()];
        System.arraycopy(BleUtils.intTo16byte(message.getType()), 0, values, 0, 2);
        if (message.getLength() != 0) {
            System.arraycopy(BleUtils.intTo16byte(message.getLength()), 0, values, 2, 2);
            System.arraycopy(message.getValue(), 0, values, 4, message.getValue().length);
        }
        LogUtil.i("发送字节", Arrays.toString(values));
        // A Message carries a single obj, so the MAC, the characteristic and the frame travel
        // together as an array; bleThread alone sets the frame on the shared characteristic, so
        // writes from other threads cannot overwrite a frame before it is sent.
        Object[] objects = {mac,mainIO,values};
        Message bleMessage = bleThread.obtainMessage();
        bleMessage.what = WRITE_CHA;
        bleMessage.obj = objects;
        bleMessage.sendToTarget();
        return true;
    }

    private GattConnect findDeviceByAdress(String mac) {
        return gattConnects.get(mac);
    }

    private static volatile boolean isReading = false;

    /**
     * followService is null until the bind started in onCreate completes, so callers must wait for
     * it.
     */
    public void addFollowDevice(String mac, DeviceSetting deviceSetting) {
        //添加进跟随锁串
        followService.startFollow(mac, deviceSetting);
    }

    public void removeFollowDevice(String mac) {
        //删除出了跟随锁串
        followService.stopFollow(mac);
    }

    /**
     * Tracks MACs that dropped unexpectedly and runs repeated scans until each one reconnects.
     */
    private class Reconnect{

        /**
         * MACs that reported disconnected and have not yet reported connected again.
         */
        private List<String> disconnectDevice = new ArrayList<>();
        private ScanCallback callback;
        private BluetoothAdapter.LeScanCallback callbackOld;
        /**
         * Loop flag for startScanTask; cleared once the disconnect list is empty.
         */
        private boolean mNeedScan = false;
        private long lastScanTime = 0;

        /**
         * Returns without scanning when nothing is lost or the adapter is off. Otherwise it stops
         * any earlier reconnect scan, starts a balanced-mode scan that calls connect for each
         * listed MAC it sees, and caps the scan at 60 s.
         */
        private void scanDevice() {
            mNeedScan = true;
            if (disconnectDevice == null || disconnectDevice.isEmpty() || !mBluetoothAdapter.isEnabled())
                return;
            lastScanTime = System.currentTimeMillis();
            stopDisconnectScanDevice();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                callback = new ScanCallback() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        String mac = result.getDevice().getAddress();
                        LogUtil.i("重连服务", "发现设备" + result.getDevice().getName());
                        if (disconnectDevice.contains(mac)) {
                            LogUtil.i("重连服务", "发现掉线设备" + result.getDevice().getName() + "开始重连");
                            // Repeated sightings while an attempt is in flight are turned away by
                            // connect's connectingMac guard.
                            connect(mac);
                        }
                    }
                };
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, callback);
            } else {
                callbackOld = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        String mac = device.getAddress();
                        if (disconnectDevice.contains(mac)) {
                            connect(mac);
                        }
                        LogUtil.i("重连服务", "发现设备" + device.getName());
                    }
                };
                mBluetoothAdapter.startLeScan(callbackOld);
            }

            // 1000 * 60 ms, so each reconnect scan window is 60 s.
            threadHand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopDisconnectScanDevice();
                }
            }, 1000 * 60);
        }

        /**
         * On a pool thread, scans then sleeps 120000 ms and repeats while mNeedScan holds, giving
         * a 60 s scan in every 2-minute cycle.
         */
        private void startScanTask(){
            ThreadUtils.getPool().execute(new Runnable() {
                @Override
                public void run() {
                    while (mNeedScan){
                        scanDevice();
                        LogUtil.i("Bleserbice","执行掉线扫描任务");
                        try {
                            Thread.sleep(120000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Only stops anything while the adapter is enabled; the callbacks are left set.
         */
        public void stopDisconnectScanDevice() {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (callback != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
                    }
                }
                if (callbackOld != null) {
                    mBluetoothAdapter.stopLeScan(callbackOld);
                }
            }
        }

        /**
         * A disconnect is tracked only for MACs still in gattConnects, so links removed through
         * disconnect() are not rescanned, and a MAC is listed once however often it drops. On
         * reconnect of a tracked MAC it sends message type 6 carrying the bound SN, stops tracking
         * the MAC, restarts following when warnings are enabled, and ends scanning once nothing is
         * left; a tag not bound yet has no SN and no setting, so it gets neither. An SN of
         * "12,34,56" gives length 3 from the comma split.
         */
        public void disConnect(String mac, int newState) {
            GattConnect gattConnect = gattConnects.get(mac);
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (gattConnect != null && !disconnectDevice.contains(mac)) {
                        disconnectDevice.add(mac);
                        LogUtil.i("蓝牙服务","设备"+mac+"掉线");
                        mNeedScan = true;
                        startScanTask();
                    }
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    if (disconnectDevice.contains(mac)) {
                        BindDevice bindDevice = BindDeviceDao.queryByMac(mac);
                        if (bindDevice != null) {
                            BleMessage message = new BleMessage();
                            message.setType(6);
                            message.setLength(bindDevice.getSN().split(",").length);
                            message.setValue(BleUtils.strToBytes(bindDevice.getSN()));
                            // onConnectionStateChange stores the connected state before calling
                            // here, so the connected check inside write passes.
                            write(mac, message);
                        }
                        disconnectDevice.remove(mac);
                        LogUtil.i("重连服务", "设备" + mac + "重连成功");
                        //切换跟随
                        DeviceSetting setting = DeviceSettingDao.findByMac(mac);
                        if (setting != null && setting.isWarn_enable()) {
                            followService.startFollow(mac, setting);
                        }
                        if (disconnectDevice.isEmpty()) {
                            mNeedScan = false;
                            stopDisconnectScanDevice();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A new instance is created for each connect call; it routes main-characteristic traffic to
     * this service and the rest to fotaCallBack.
     */
    private class MyGattCallBack extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            GattConnect gattConnect = gattConnects.get(gatt.getDevice().getAddress());
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                if (gattConnect == null) {
                    gattConnect = new GattConnect();
                }
                gattConnect.setBluetoothGatt(gatt);
                gattConnect.setmBluetoothDeviceAddress(gatt.getDevice().getAddress());
                gattConnects.put(gatt.getDevice().getAddress(), gattConnect);
                gatt.discoverServices();
            }
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // The entry stays in the map with the disconnected state, which is what lets
                // Reconnect decide to rescan for it.
                gatt.close();
            }
            if (gattConnect != null)
                gattConnect.setmConnectionState(newState);
            reConnect.disConnect(gatt.getDevice().getAddress(), newState);
            ConnectStateEvent event = new ConnectStateEvent();
            event.setState(newState);
            event.setDevice(gatt.getDevice());
            EventBus.getDefault().post(event);
            LogUtil.i(TAG, "蓝牙状态有变");
            fotaCallBack.onConnectionStateChange(gatt, status, newState);
            connectingMac = "";
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (!characteristic.getUuid().equals(Statics.MAIN_CHARACT)) {
                fotaCallBack.onCharacteristicWrite(gatt, characteristic, status);
                return;
            }
            read(gatt.getDevice().getAddress(), characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            int type = -1;
            if (characteristic.getUuid().equals(Statics.MAIN_CHARACT)) {
                type = 1;
            } else {
                type = 2;
            }
            switch (type) {
                case 1:
                    isReading = false;
                    byte[] rawValue = characteristic.getValue();
                    if (rawValue == null || rawValue.length < 4) {
                        LogUtil.i("接收", "接收数据长度不正确");
                        break;
                    }
                    int messageType = BleUtils.bytesToInt(rawValue, 0);
                    int length = BleUtils.bytesToInt(rawValue, 2);
                    if (length < 0 || length > rawValue.length - 4) {
                        LogUtil.i("接收", "接收数据长度不正确");
                        break;
                    }
                    byte[] values = new byte[length];
                    System.arraycopy(rawValue, 4, values, 0, length);
                    BleMessage message = new BleMessage();
                    message.setType(messageType);
                    message.setLength(length);
                    message.setValue(values);
                    LogUtil.i("-", "----------------------------------------------start----------------------------------------------");
                    LogUtil.i("接收 Device 信息", "name" + gatt.getDevice().getName() + " mac:" + gatt.getDevice().getAddress());
                    LogUtil.i("接收 Messge 信息", "type=" + messageType + "  content=" + Arrays.toString(message.getValue()));
                    LogUtil.i("接收字节", Arrays.toString(characteristic.getValue()));
                    LogUtil.i("-", "----------------------------------------------end----------------------------------------------");
                    // The MAC comes from the map entry; a reply from a link that disconnect() has
                    // already dropped is not passed on.
                    GattConnect replied = gattConnects.get(gatt.getDevice().getAddress());
                    if (replied == null) {
                        LogUtil.i("接收", "设备已断开");
                        break;
                    }
                    BleReciverMessageEvent event = new BleReciverMessageEvent();
                    event.setMacAddress(replied.getmBluetoothDeviceAddress());
                    event.setMessage(message);
                    event.setDevice(gatt.getDevice());
                    EventBus.getDefault().post(event);
                    break;
                case 2:
                    fotaCallBack.onCharacteristicRead(gatt, characteristic, status);
                    break;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification, from any characteristic, goes to fota.
            fotaCallBack.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only writes to the SPOTA descriptor are forwarded; other descriptor writes are
            // ignored.
            if (descriptor.getUuid().equals(FotaStatics.SPOTA_DESCRIPTOR_UUID)) {
                fotaCallBack.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Results of REQUEST_READ_RSSI reads end up here as follow samples.
            followService.addRssiData(gatt.getDevice().getAddress(), rssi);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            ServiceDiscoverEvent event = new ServiceDiscoverEvent();
            event.setMac(gatt.getDevice().getAddress());
            EventBus.getDefault().post(event);
            LogUtil.i("pet", "发现服务");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScan();
        disconnectAll();
        unregisterReceiver(blueToothReciver);
        unbindService(followConnection);
        // The looper threads end once the work already due is done, and so does the reconnect
        // loop after its sleep.
        threadHand.getLooper().quitSafely();
        bleThread.getLooper().quitSafely();
        if (reConnect != null) {
            reConnect.mNeedScan = false;
        }
    }

    /**
     * Local binder that returns the service instance itself, so clients must run in the same
     * process.
     */
    public class MyBinder extends Binder {
        public BleService getBleService() {
            return BleService.this;
        }
    }

    /**
     * Receives all GATT traffic that is not on the main characteristic.
     */
    private Callback fotaCallBack = new Callback();

    public Callback getFotaCallBack() {
        return fotaCallBack;
    }


    /**
     * Only STATE_ON acts: 2 s later, on threadHand, it runs a reconnect scan for dropped devices;
     * the other states are only logged.
     */
    private class BlueToothSwitchReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogUtil.i("aaa", "STATE_OFF 手机蓝牙关闭");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogUtil.i("aaa", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogUtil.i("aaa", "STATE_ON 手机蓝牙开启");
                        threadHand.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reConnect.scanDevice();
                            }
                        }, 2000);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogUtil.i("aaa", "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }
            }
        }
    }


    /**
     * Returns the live shared map itself, so callers see and affect the service's entries.
     */
    public static Map<String, GattConnect> getGattConnects() {
        return gattConnects;
    }


    /**
     * Collects the connected MACs first and disconnects afterwards, because disconnect removes
     * entries from the map being iterated. Entries that are not connected are left in the map.
     */
    private void disconnectAll() {
        List<String> macs = new ArrayList<>();
        Set<String> strings = gattConnects.keySet();
        for (String mac : strings) {
            GattConnect gattConnect = gattConnects.get(mac);
            if (gattConnect.getmConnectionState() == BluetoothGatt.STATE_CONNECTED) {
                macs.add(mac);
            }
        }
        for (String mac : macs) {
            disconnect(mac);
        }
    }



}
