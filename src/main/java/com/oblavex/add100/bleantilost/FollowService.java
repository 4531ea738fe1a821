/*
 * Tracks how far each followed Bluetooth tag is from the phone and raises an alarm when it strays
 * or drops. For each followed address a Timer asks BleService once a second to read RSSI, and
 * addRssiData queues each reading to a private looper thread. Every 5 seconds a second Timer makes
 * that thread turn the collected readings into a distance, compare it with the saved safe gap and
 * post a FollowGapEvent. The three maps are changed on that looper thread through Handler messages
 * and posted runnables, so their updates are serialized, and the EventBus subscribers hand their
 * work to it.
 */
package com.oblavex.add100.bleantilost;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.bean.GattConnect;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.event.ConnectStateEvent;
import com.oblavex.add100.bleantilost.event.FollowEvent;
import com.oblavex.add100.bleantilost.event.FollowGapEvent;
import com.oblavex.add100.bleantilost.event.FollowSettingEvent;
import com.oblavex.add100.bleantilost.event.OnSerachEvent;
import com.oblavex.add100.bleantilost.ui.activity.NoticeActivity;
import com.oblavex.add100.bleantilost.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;


public class FollowService extends Service {

    /**
     * Message.what codes for followThread's handler.
     */
    public static final int ADD_RSSI = 1;
    public static final int CALCULATION = 2;
    public static final int CONNECT_CHANGE = 11;
    public static final int FOLLOW_START = 21;
    public static final int FOLLOW_STOP = 22;



    /**
     * Maps each address to its per-device polling Timer; a key being present is what marks a
     * device as followed, checked before starting and in CONNECT_CHANGE.
     */
    private volatile Map<String, Timer> followTask;

    /**
     * key：设备地址;value:设备rssi值
     */
    private HashMap<String, List> allDeviceRssi;
    /**
     * Fires every 5 seconds to trigger CALCULATION; cancelled in onDestroy.
     */
    private Timer calculationTask;

    /**
     * Bound to the looper of the thread started in onCreate; map changes are routed through it.
     */
    private Handler followThread = null;

    private BleService bleService;

    /**
     * Latest settings per followed address, read by CALCULATION and onSerachEvent, filled by
     * startFollow and onDeviceSettingChange.
     */
    private Map<String, DeviceSetting> deviceSetting;
    /**
     * FOLLOWING or OUT, overwritten for each device measured in CALCULATION, so it reflects the
     * last device processed in a round.
     */
    private static int statue;
    public static final int FOLLOWING =1;
    public static final int OUT =2;

    public static int getStatue(){
        return statue;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Local binder that hands clients this service instance directly.
     */
    public class MyBinder extends Binder {
        public FollowService getService() {
            return FollowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The maps are created before the looper thread starts, since handler code reads them.
        allDeviceRssi = new HashMap<>();
        deviceSetting = new HashMap<>();
        followTask = new HashMap<>();
        // The thread prepares a Looper, creates MyHandler on it so messages are handled there,
        // then loops until onDestroy quits the looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                followThread = new MyHandler();
                Looper.loop();
            }
        }).start();

        //5秒钟后开始，每5秒计算一次蓝牙路由
        calculationTask = new Timer();
        calculationTask.scheduleAtFixedRate(new CalculationThread(), 5 * 1000, 5 * 1000);
        // Registration enables the @Subscribe methods below; it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }


    private class MyHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //添加rssi值
                case ADD_RSSI:
                    // obj is built by addRssiData as {address, boxed rssi}.
                    Object[] objs = (Object[]) msg.obj;
                    String macAdress = (String) objs[0];
                    int rssi = (int) objs[1];
                    // Lists are created lazily per address and kept after stopFollow, which only
                    // clears them.
                    List<Integer> deviceRssi = allDeviceRssi.get(macAdress);
                    if (deviceRssi == null) {
                        deviceRssi = new ArrayList<>();
                        allDeviceRssi.put(macAdress, deviceRssi);
                    }
                    deviceRssi.add(rssi);
                    break;
                //计算路由并判断是否需要报警
                case CALCULATION:
                    for (String deviceMac : allDeviceRssi.keySet()) {
                        DeviceSetting setting = deviceSetting.get(deviceMac);
                        List<Integer> deviceRssis = allDeviceRssi.get(deviceMac);
                        // A device with no samples since the last run is skipped; the others are
                        // still measured this round.
                        if (!deviceRssis.isEmpty()) {
                            double gap = calculationGap(deviceRssis);
                            // Clearing here means each round uses only readings gathered since the
                            // previous one; calculationGap has already sorted and trimmed this
                            // list in place.
                            deviceRssis.clear();
                            // The alarm fires only when warnings are enabled, ring or vibrate is
                            // on, and the gap exceeds the safe gap; e.g. gap 1.71 with safe gap
                            // 1.5 counts as out of range.
                            FollowGapEvent event = new FollowGapEvent();
                            //超出设置安全距离
                            if (setting.isWarn_enable() && (setting.isWarn_ring()
                                    || setting.isWarn_vibrate()) && gap > setting.getSafeGap()) {
                                //需要铃声或振动提醒
                                dowhenOutAre(deviceMac, false);
                                event.setOutAres(true);
                                statue=OUT;
                            }else {
                                event.setOutAres(false);
                                statue=FOLLOWING;
                            }
                            event.setDeviceAdress(deviceMac);
                            event.setGap(gap);
                            // Posted for every measured device, in or out of range.
                            EventBus.getDefault().post(event);
                        }

                    }
                    break;
                case CONNECT_CHANGE:
                    final ConnectStateEvent connectstateEvent = (ConnectStateEvent) msg.obj;
                    String changeMac = connectstateEvent.getDevice().getAddress();
                    // Only addresses with a polling Timer are handled; for any other address,
                    // handling ends here.
                    if (followTask.get(changeMac) == null) {
                        //设备不在随行里面所以不用关心
                        LogUtil.i("随行", "设备不在随行状态不理会");
                        return;
                    }
                    switch (connectstateEvent.getState()) {
                        case BluetoothGatt.STATE_CONNECTED:
                            DeviceSetting deviceSetting = DeviceSettingDao.findByMac(changeMac);
                            //连接成功后读取rssi值进行位置监测
                            startFollow(changeMac, deviceSetting);
                            break;
                        case BluetoothGatt.STATE_DISCONNECTED:
                            // Listeners get state 2 and the alarm launches with disconnect=true
                            // before stopFollow queues the Timer's removal.
                            broadCastFollowEvent(changeMac, 2);
                            dowhenOutAre(connectstateEvent.getDevice().getAddress(), true);
                            stopFollow(changeMac);
                            break;
                    }
                    break;
                case FOLLOW_STOP:
                    //关闭随行
                    String stopMac = (String) msg.obj;
                    stopFollow(stopMac);
                    break;
            }
        }
    }


    /**
     * 计算路由
     * 多于3个值时，排序后去掉最大和最小各一个，再用剩余数值的平均值计算距离
     *
     * @return 计算出的距离，没有数据时为1
     */
    private double calculationGap(List<Integer> rssis) {
        if (rssis.isEmpty()) {
            return 1;
        }
        // Sorting puts the weakest (most negative) value first; e.g. [-80,-70,-75,-72,-90] becomes
        // [-90,-80,-75,-72,-70], then is trimmed to [-80,-75,-72].
        Collections.sort(rssis);
        if (rssis.size() > 3) {
            rssis.remove(0);
            rssis.remove(rssis.size() - 1);
        }
        // Sum -227 over 3 gives -75 by integer division (truncating toward zero), abs 75, and
        // 10^((75-68)/30) ≈ 1.71; an average of exactly -68 yields 1.
        int sum = 0;
        for (Integer rssi : rssis) {
            sum += rssi;
        }
        //根据公式由平均信号强度计算出距离
        return Math.pow(10, (Math.abs(sum / rssis.size()) - 68) / (10.0 * 3.0));
    }

    /**
     * 添加rssi值
     *
     * @param macAddress 设备地址
     * @param rssi       rssi值
     */
    public void addRssiData(String macAddress, int rssi) {
        // Only queues the reading; the list is appended on followThread, so callers on any thread
        // never touch allDeviceRssi.
        Message addMsg = followThread.obtainMessage(ADD_RSSI);
        addMsg.obj = new Object[]{macAddress, rssi};
        addMsg.sendToTarget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts a stop for every followed device before the looper is told to quit.
        stopAllFollow();
        calculationTask.cancel();
        if (followThread != null) {
            // Safely, so the stopFollow runnables just posted still cancel their timers.
            followThread.getLooper().quitSafely();
        }
        EventBus.getDefault().unregister(this);
    }

    private void stopAllFollow() {
        // Keys are copied first so the loop never walks the live map while followThread removes
        // entries from it.
        List<String> address = new ArrayList<>();
        for (String mac : followTask.keySet()) {
            address.add(mac);
        }
        for (String mac : address) {
            stopFollow(mac);
        }
    }


    /**
     * Tells listeners a device's follow state, for example 1 when following starts and 2 on
     * disconnect.
     */
    private void broadCastFollowEvent(String address, int state) {
        FollowEvent followEvent = new FollowEvent();
        followEvent.setMacAddress(address);
        followEvent.setState(state);
        EventBus.getDefault().post(followEvent);
    }

    public void dowhenOutAre(String macAddress, boolean disconnect) {
        LogUtil.i("随行", "超出安全距离");
        // State 3 is posted every time, even when the alarm screen is already open; only the
        // screen launch is skipped then.
        FollowEvent followEvent = new FollowEvent();
        followEvent.setMacAddress(macAddress);
        followEvent.setState(3);
        EventBus.getDefault().post(followEvent);

        if (NoticeActivity.isShowing) {
            LogUtil.i("随行", "提醒界面显示中,不需要铃声提醒");
            return;
        }
        // Settings are re-read from DeviceSettingDao rather than the cached map, and the screen
        // opens only if ring or vibrate is on.
        DeviceSetting setting = DeviceSettingDao.findByMac(macAddress);
          if (setting.isWarn_ring() || setting.isWarn_vibrate()) {
            Intent intent = new Intent(this, NoticeActivity.class);
            intent.putExtra("deviceMac", macAddress);
            intent.putExtra("disconnect", disconnect);
            // NEW_TASK is required to start an activity from a Service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * Hands every link change to followThread, where CONNECT_CHANGE raises the disconnect alarm
     * of a followed tag that drops.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onConnectStateChange(ConnectStateEvent event) {
        followThread.obtainMessage(CONNECT_CHANGE, event).sendToTarget();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSerachEvent(OnSerachEvent event) {
        switch (event.getStatue()) {
            //在线扫描完成后，开启剩余未添加随行设备的随行
            case OnSerachEvent.START:
                for (String mac : BleService.getGattConnects().keySet()) {
                    GattConnect gattConnect = BleService.getGattConnects().get(mac);
                    if (gattConnect.getmConnectionState() == BluetoothGatt.STATE_CONNECTED
                            && followTask.get(mac) == null) {
                        //连接成功后读取rssi值进行位置监测
                        DeviceSetting deviceSetting = DeviceSettingDao.findByMac(mac);
                        startFollow(mac, deviceSetting);
                    }
                }
                break;
            case OnSerachEvent.STOP:
                //关闭没有开启随行开关的设备
                List<String> offFollow = new ArrayList<>();
                // Addresses are collected first; stopFollow only posts, so the removal happens
                // later on followThread.
                for (String address : followTask.keySet()) {
                    DeviceSetting set = deviceSetting.get(address);
                    if (!set.isWarn_enable()) {
                        offFollow.add(address);
                    }
                }
                //遍历关闭没有开启随行开关的设备
                for (String address : offFollow) {
                    stopFollow(address);
                }
                break;
        }
    }


    /**
     * Runs on the Timer's thread and only posts CALCULATION, so the computation is serialized with
     * ADD_RSSI messages on followThread.
     */
    class CalculationThread extends TimerTask {
        @Override
        public void run() {
            Message calculMsg = followThread.obtainMessage(CALCULATION);
            calculMsg.sendToTarget();
        }
    }

    /**
     * One per followed address; it runs on its Timer's thread and only forwards a read request to
     * BleService.threadHand.
     */
    class FollowRead extends TimerTask {

        /**
         * volatile because it is set on followThread and read on the Timer thread.
         */
        private volatile String address;

        @Override
        public void run() {
            Message rssiMsg = BleService.threadHand.obtainMessage(BleService.REQUEST_READ_RSSI);
            rssiMsg.obj = address;
            rssiMsg.sendToTarget();
        }
    }


    public void startFollow(final String address, final DeviceSetting setting) {
        // The work runs on followThread so the check and map updates cannot interleave with
        // stopFollow or the handler; an address already followed is left as is, settings included.
        followThread.post(new Runnable() {
            @Override
            public void run() {
                if (followTask.get(address) == null) {
                    Timer timer = new Timer();
                    FollowRead followRead = new FollowRead();
                    followRead.address = address;
                    // Polls the device once a second from time zero by posting REQUEST_READ_RSSI with
                    // the address to BleService.threadHand.
                    timer.scheduleAtFixedRate(followRead, 0, 1000);
                    // The settings are stored for CALCULATION before listeners get state 1.
                    deviceSetting.put(address, setting);
                    if (followTask.get(address) != null) {
                        broadCastFollowEvent(address, 5);
                    } else {
                        broadCastFollowEvent(address, 1);
                        followTask.put(address, timer);
                    }
                }
            }
        });
    }


    public void stopFollow(final String address) {
        followThread.post(new Runnable() {
            @Override
            public void run() {
                // Clears pending readings so a later restart begins with a fresh window, then
                // cancels the Timer, which stops further RSSI read requests.
                Timer timer = followTask.get(address);
                if (timer != null) {
                    // A followed device that never received a reading has no RSSI list yet.
                    List rssis = allDeviceRssi.get(address);
                    if (rssis != null) {
                        rssis.clear();
                    }
                    timer.cancel();
                    followTask.remove(address);
                }
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceSettingChange(final FollowSettingEvent event) {
        final DeviceSetting setting = event.getSetting();
        // Disabling stops following; enabling starts it and then refreshes the stored settings.
        if (!setting.isWarn_enable()) {
            stopFollow(event.getMac());
        } else {
            startFollow(event.getMac(), setting);
            // Queued after startFollow's runnable, so it sees the Timer that runnable may add;
            // this is what updates settings for a device already followed, which startFollow
            // leaves unchanged.
            followThread.post(new Runnable() {
                @Override
                public void run() {
                    if (followTask.get(event.getMac()) != null) {
                        deviceSetting.put(event.getMac(), setting);
                    }
                }
            });
        }
    }

    public void setBleService(BleService bleService) {
        this.bleService = bleService;
    }

}
