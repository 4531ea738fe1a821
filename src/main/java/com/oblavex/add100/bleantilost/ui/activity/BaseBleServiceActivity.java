/*
 * Extends the base screen with a bound BleService and delivery of Bluetooth messages. onCreate
 * binds the service with BIND_AUTO_CREATE and registers an inner BleEvent subscriber, and
 * onDestroy unbinds the service and unregisters the subscriber, so both stay paired over the
 * activity's life. Each BleReciverMessageEvent reaches onGetBleMessage on the main thread, and
 * subclasses override the empty hooks to react.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.oblavex.add100.bleantilost.BleService;
import com.oblavex.add100.bleantilost.event.BleReciverMessageEvent;
import com.oblavex.add100.bleantilost.event.ConnectStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseBleServiceActivity extends BaseActivity {

    /**
     * Null until onServiceConnected runs and null again after the service disconnects, so callers
     * of getBleService must check for null.
     */
    private BleService bleService;
    private ServiceConnection conn;
    private BleEvent bleEvent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initService();
        bleEvent = new BleEvent();
        EventBus.getDefault().register(bleEvent);
    }

    protected void onServiceConnect() {

    }

    private void initService() {
        Intent intent = new Intent(this, BleService.class);
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be the service's MyBinder, which hands back the service
                // instance. After storing it, the onServiceConnect hook tells subclasses the
                // service is ready.
                BleService.MyBinder binder = (BleService.MyBinder) service;
                bleService = binder.getBleService();
                onServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bleService = null;
            }
        };
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    protected void onGetBleMessage(BleReciverMessageEvent event) {

    }

    protected void onConnectChange(ConnectStateEvent event) {

    }

    protected BleService getBleService() {
        return bleService;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(conn);
        EventBus.getDefault().unregister(bleEvent);
    }

    /**
     * Marked as a main-thread subscriber for ConnectStateEvent; it passes the event to
     * onConnectChange.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectChangeEvent(ConnectStateEvent event) {
        onConnectChange(event);
    }

    public class BleEvent {

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onBleMessageReceiver(BleReciverMessageEvent event) {
            onGetBleMessage(event);
        }

    }

}
