/*
 * About: the app's version, the bound tag's MAC (the "address" extra, null when none is bound),
 * the tag's firmware version read over GATT while it is connected, and the firmware upgrade, which
 * is enabled only while the tag is connected and runs through BleService's fota callback.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblavex.add100.bleantilost.BleService;
import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.GattConnect;
import com.oblavex.add100.bleantilost.event.ConnectStateEvent;
import com.oblavex.add100.bleantilost.event.FotaMessageEvent;
import com.oblavex.add100.bleantilost.event.UpgradeEvent;
import com.oblavex.add100.bleantilost.fota.FotaStatics;
import com.oblavex.add100.bleantilost.utils.ThreadUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends BaseBleServiceActivity implements View.OnClickListener {

    /**
     * Null when no tag is bound; connectedTag then always returns null, which keeps the upgrade
     * disabled and skips the firmware read.
     */
    private String address;
    private TextView firmware;
    private TextView upgradeStatue;
    private Button upgrade;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        HeadWieget head = new HeadWieget();
        head.title.setText(R.string.about_title);
        head.rightIV.setVisibility(View.GONE);
        address = getIntent().getStringExtra("address");
        String version;
        try {
            // If the package lookup fails, version is an empty string and the label still shows.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.app_version)).setText(getString(R.string.about_version, version));
        ((TextView) findViewById(R.id.device_mac)).setText(address == null
                ? getString(R.string.about_no_device) : getString(R.string.about_mac, address));
        firmware = (TextView) findViewById(R.id.firmware_version);
        upgradeStatue = (TextView) findViewById(R.id.upgrade_statue);
        upgrade = (Button) findViewById(R.id.upgrade);
        upgrade.setOnClickListener(this);
        // Unregistered only in onDestroy, so FotaMessageEvent and UpgradeEvent update this screen
        // while it exists, even when it is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onServiceConnect() {
        super.onServiceConnect();
        readFirmware();
    }

    @Override
    protected void onConnectChange(ConnectStateEvent event) {
        super.onConnectChange(event);
        // Any link change of the shown tag, connect or disconnect, runs the check again; on a
        // disconnect readFirmware only disables the upgrade button.
        if (event.getDevice().getAddress().equals(address)) {
            readFirmware();
        }
    }

    private GattConnect connectedTag() {
        // Looks the tag up by MAC in BleService's shared map; a missing entry and any state other
        // than STATE_CONNECTED both give null.
        GattConnect connect = address == null ? null : BleService.getGattConnects().get(address);
        return connect != null && connect.getmConnectionState() == BluetoothProfile.STATE_CONNECTED ? connect : null;
    }

    /**
     * Enables the upgrade while the tag is connected and then reads its firmware revision, whose
     * value comes back through the fota callback as FotaMessageEvent.
     */
    private void readFirmware() {
        final GattConnect connect = connectedTag();
        upgrade.setEnabled(connect != null);
        if (connect == null) {
            return;
        }
        // If the tag has no device information service, the read is skipped and the firmware label
        // stays as the layout set it, while the upgrade stays enabled.
        final BluetoothGattService info = connect.getBluetoothGatt().getService(FotaStatics.DEVICE_INFO_SERVICE_UUID);
        if (info != null) {
            // BleService.read sleeps between tries, so it runs off the main thread.
            ThreadUtils.getPool().execute(new Runnable() {
                @Override
                public void run() {
                    BleService.read(address, info.getCharacteristic(FotaStatics.FIRMWARE_REVISION_UUID));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        GattConnect connect = connectedTag();
        // startUpdate returns false when the tag lacks SPOTA, an upgrade is already running or the
        // image can't be read; the button and label then stay unchanged.
        if (connect != null && getBleService() != null
                && getBleService().getFotaCallBack().startUpdate(connect.getBluetoothGatt())) {
            upgrade.setEnabled(false);
            // Later values come from PROGRESS events, which give the acknowledged bytes times 100
            // over the image length; for example, 480 of 1000 bytes shows 48.
            upgradeStatue.setText(getString(R.string.about_progress, 0));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFotaMessage(FotaMessageEvent event) {
        // Called on the main thread; any type other than these three changes nothing.
        switch (event.type) {
            case FotaMessageEvent.FIREWAORK_VERSION:
                firmware.setText(getString(R.string.about_firmware, event.object.get("version")));
                break;
            case FotaMessageEvent.PROGRESS:
                upgradeStatue.setText(getString(R.string.about_progress, (Integer) event.object.get("progress")));
                break;
            case FotaMessageEvent.ERROR:
                upgradeStatue.setText(getString(R.string.about_upgrade_error, (Integer) event.object.get("status")));
                // A status of -1 means the link failed, not a code from the tag; the button comes
                // back only if the tag is still connected.
                upgrade.setEnabled(connectedTag() != null);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpgrade(UpgradeEvent event) {
        // 1 is posted when the tag disconnects after the reboot command; a later reconnect goes
        // through onConnectChange, which enables the button again.
        if (event.getStatue() == 1) {
            upgradeStatue.setText(R.string.about_upgrade_done);
            upgrade.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
