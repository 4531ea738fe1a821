/*
 * Lets the user pick a light color for the device whose MAC comes from the intent, and sends it to
 * the device only when Save is tapped. A tap updates the in-memory setting and selectColor;
 * switchColor writes a one-byte type 16 message. A type 17 reply with a true value saves the
 * setting, posts LightColorChange and closes the screen, while a false value shows a failure
 * toast. If the current device disconnects, the screen closes.
 */
package com.oblavex.add100.bleantilost.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.oblavex.add100.bleantilost.FollowService;
import com.oblavex.add100.bleantilost.R;
import com.oblavex.add100.bleantilost.bean.BleMessage;
import com.oblavex.add100.bleantilost.bean.DeviceSetting;
import com.oblavex.add100.bleantilost.db.DeviceSettingDao;
import com.oblavex.add100.bleantilost.event.BleReciverMessageEvent;
import com.oblavex.add100.bleantilost.event.LightColorChange;
import com.oblavex.add100.bleantilost.event.MessageEvent;
import com.oblavex.add100.bleantilost.ui.view.ColorSelectLayout;
import com.oblavex.add100.bleantilost.utils.BleUtils;
import com.oblavex.add100.bleantilost.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置颜色
 *
 */
public class ColorSelectActivity extends BaseBleServiceActivity implements View.OnClickListener {
    private String deviceMac;
    private DeviceSetting setting;
    /**
     * -1 means no color was tapped on this screen; Save does nothing in that case.
     */
    private int selectColor = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        initData();
        initView();
    }

    private void initData() {
        deviceMac = getIntent().getStringExtra("deviceMac");
        // The stored setting for this MAC; it is changed in memory on tap and written to the
        // database only after the device confirms.
        setting = DeviceSettingDao.findByMac(deviceMac);
    }

    private void initView() {
        HeadWieget head = new HeadWieget();
        head.title.setText(R.string.color_title);
        head.rightIV.setVisibility(View.GONE);
        head.right_tv.setVisibility(View.VISIBLE);
        head.right_tv.setText(R.string.save);
        head.right_tv.setOnClickListener(this);
        final ColorSelectLayout layout = (ColorSelectLayout) findViewById(R.id.select);
        layout.setOnColorSelectClick(new ColorSelectLayout.OnColorSelectClick() {

            @Override
            public void colorItemClick(int id) {
                LogUtil.i("颜色选择", "选择了" + id);
                setting.setLight_color(id);
                layout.setSelectColor(id);
                selectColor = id;
            }
        });
        // The stored color is highlighted first.
        layout.setSelectColor(setting.getLight_color());
        // Registered at the end of initView and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChange(MessageEvent event) {
        // Events that arrive while the screen is not showing are dropped.
        if (!isActivityShowing()) {
            return;
        }
        // Event type 12 marks a failed send and shows a warning.
        if (event.getEventType() == 12) {// 发送信息失败
            showMsg("Warn", getString(R.string.oprate_error));
        }
    }

    /**
     * 设置颜色
     */
    private void switchColor(int color) {
        // A tag past its safe distance shows the warning without sending anything.
        if (FollowService.getStatue() == FollowService.OUT) {
            showMsg("jingao", getString(R.string.qing_lian_jie_she_bei));
        } else {
            BleMessage bleMessage = new BleMessage();
            bleMessage.setType(16);
            bleMessage.setLength(1);
            // The color id is sent as a single byte, which matches the length of 1.
            bleMessage.setValue(BleUtils.int8Tobyte(color));
            // A false result means the message was not written, and the same warning is shown.
            boolean isSend = getBleService().write(deviceMac, bleMessage);
            if (!isSend) {
                showMsg("jingao", getString(R.string.qing_lian_jie_she_bei));
            }
        }
    }

    @Override
    protected void onGetBleMessage(BleReciverMessageEvent event) {
        super.onGetBleMessage(event);
        if (event.getMacAddress().equals(deviceMac)) {
            BleMessage msg = event.getMessage();
            switch (msg.getType()) {
                case 17:
                    // Type 17 carries the device's yes/no answer to the color change.
                    if (msg.getBooleanValue()) {
                        setting.setLight_color(selectColor);
                        DeviceSettingDao.update(setting);
                        showToast(getString(R.string.color_success));

                        // Other screens get the saved color through this event before this screen
                        // closes.
                        LightColorChange colorChange = new LightColorChange();
                        colorChange.setSelectColor(setting.getLight_color());
                        EventBus.getDefault().post(colorChange);
                        finish();
                    } else {
                        showToast(getString(R.string.color_fail));
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCureenDeviceDisconnect() {
        super.onCureenDeviceDisconnect();
        showToast(getString(R.string.device_disconnect));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_right_tv:
                if (selectColor > -1) {
                    switchColor(selectColor);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the image loader's in-memory cache as the screen goes away.
        ImageLoader.getInstance().clearMemoryCache();
        EventBus.getDefault().unregister(this);
    }
}
