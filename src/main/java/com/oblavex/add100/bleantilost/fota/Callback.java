package com.oblavex.add100.bleantilost.fota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.oblavex.add100.bleantilost.BleService;
import com.oblavex.add100.bleantilost.MyApplication;
import com.oblavex.add100.bleantilost.UpdateManager;
import com.oblavex.add100.bleantilost.event.FotaMessageEvent;
import com.oblavex.add100.bleantilost.event.UpgradeEvent;
import com.oblavex.add100.bleantilost.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Takes the GATT traffic that is not on the main characteristic: the firmware version read and
 * the firmware upgrade over SPOTA. The upgrade turns the status notifications on, then writes the
 * memory device, the GPIO map and the patch length, sends the image (assets/firmware.img followed
 * by its check byte, the XOR of all its bytes) in blocks of patch data, 20 bytes a write, waits for
 * the tag's status after each block, then writes end and reboot. The tag's statuses arrive as
 * notifications of SPOTA_SERV_STATUS. Progress, errors and the version are posted as
 * FotaMessageEvent; the tag going down for its reboot is posted as UpgradeEvent 1.
 */
public class Callback {

    public static final String IMAGE_FILE = "firmware.img";
    /**
     * Memory device values: the image goes to SPI flash, image bank 0; END and REBOOT close it.
     */
    private static final int MEM_DEV_SPI = 0x13000000;
    private static final int MEM_DEV_END = 0xFE000000;
    private static final int MEM_DEV_REBOOT = 0xFD000000;
    /**
     * MISO, MOSI, CS and SCK pins of the tag's flash.
     */
    private static final int GPIO_MAP = 0x05060300;
    private static final int BLOCK_SIZE = 240;
    private static final int CHUNK_SIZE = 20;
    /**
     * Statuses of the tag: image started, block or image accepted.
     */
    private static final int STATUS_IMG_STARTED = 0x10;
    private static final int STATUS_CMP_OK = 0x02;

    private static final int STEP_IDLE = 0;
    private static final int STEP_NOTIFY = 1;
    private static final int STEP_MEM_DEV = 2;
    private static final int STEP_GPIO = 3;
    private static final int STEP_PATCH_LEN = 4;
    private static final int STEP_DATA = 5;
    private static final int STEP_END = 6;
    private static final int STEP_REBOOT = 7;

    private volatile int step = STEP_IDLE;
    private String mac;
    private byte[] image;
    /**
     * Offset of the block being sent and of the next chunk inside the image.
     */
    private int blockStart;
    private int chunkStart;

    /**
     * Starts the upgrade of the connected tag behind gatt; false when it has no SPOTA service or
     * an upgrade is already running.
     */
    public synchronized boolean startUpdate(BluetoothGatt gatt) {
        BluetoothGattCharacteristic status = characteristic(gatt, UpdateManager.UUIDS.SPOTA_SERV_STATUS);
        if (step != STEP_IDLE || status == null) {
            return false;
        }
        try {
            image = readImage();
        } catch (IOException e) {
            LogUtil.i("升级", "读取固件失败" + e);
            return false;
        }
        mac = gatt.getDevice().getAddress();
        blockStart = 0;
        BleService.setIsUpdating(true);
        step = STEP_NOTIFY;
        gatt.setCharacteristicNotification(status, true);
        BluetoothGattDescriptor descriptor = status.getDescriptor(FotaStatics.SPOTA_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
        return true;
    }

    /**
     * The image file with its check byte appended.
     */
    private static byte[] readImage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = MyApplication.getInstance().getAssets().open(IMAGE_FILE);
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        byte check = 0;
        for (byte b : out.toByteArray()) {
            check ^= b;
        }
        out.write(check);
        return out.toByteArray();
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState != BluetoothProfile.STATE_DISCONNECTED || step == STEP_IDLE
                || !gatt.getDevice().getAddress().equals(mac)) {
            return;
        }
        if (step == STEP_REBOOT) {
            finish();
            UpgradeEvent event = new UpgradeEvent();
            event.setStatue(1);
            EventBus.getDefault().post(event);
        } else {
            fail(-1);
        }
    }

    public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (step == STEP_NOTIFY) {
            step = STEP_MEM_DEV;
            writeInt(gatt, UpdateManager.UUIDS.SPOTA_MEM_DEV, MEM_DEV_SPI);
        }
    }

    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS && step != STEP_IDLE) {
            fail(-1);
            return;
        }
        String uuid = characteristic.getUuid().toString().toUpperCase();
        if (step == STEP_GPIO && uuid.equals(UpdateManager.UUIDS.SPOTA_GPIO_MAP)) {
            sendPatchLength(gatt);
        } else if (step == STEP_PATCH_LEN && uuid.equals(UpdateManager.UUIDS.SPOTA_PATCH_LEN)) {
            step = STEP_DATA;
            sendChunk(gatt);
        } else if (step == STEP_DATA && uuid.equals(UpdateManager.UUIDS.SPOTA_PATCH_DATA)
                && chunkStart < blockEnd()) {
            sendChunk(gatt);
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(FotaStatics.FIRMWARE_REVISION_UUID)) {
            post(FotaMessageEvent.FIREWAORK_VERSION, "version", characteristic.getStringValue(0));
        }
    }

    public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (step == STEP_IDLE || !characteristic.getUuid().toString().equalsIgnoreCase(UpdateManager.UUIDS.SPOTA_SERV_STATUS)) {
            return;
        }
        int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (step == STEP_MEM_DEV && value == STATUS_IMG_STARTED) {
            step = STEP_GPIO;
            writeInt(gatt, UpdateManager.UUIDS.SPOTA_GPIO_MAP, GPIO_MAP);
        } else if (step == STEP_DATA && value == STATUS_CMP_OK) {
            blockStart = blockEnd();
            post(FotaMessageEvent.PROGRESS, "progress", blockStart * 100 / image.length);
            if (blockStart < image.length) {
                sendPatchLength(gatt);
            } else {
                step = STEP_END;
                writeInt(gatt, UpdateManager.UUIDS.SPOTA_MEM_DEV, MEM_DEV_END);
            }
        } else if (step == STEP_END && value == STATUS_CMP_OK) {
            step = STEP_REBOOT;
            writeInt(gatt, UpdateManager.UUIDS.SPOTA_MEM_DEV, MEM_DEV_REBOOT);
        } else {
            fail(value);
        }
    }

    private int blockEnd() {
        return Math.min(blockStart + BLOCK_SIZE, image.length);
    }

    private void sendPatchLength(BluetoothGatt gatt) {
        step = STEP_PATCH_LEN;
        chunkStart = blockStart;
        BluetoothGattCharacteristic length = characteristic(gatt, UpdateManager.UUIDS.SPOTA_PATCH_LEN);
        length.setValue(blockEnd() - blockStart, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        BleService.write(mac, length);
    }

    private void sendChunk(BluetoothGatt gatt) {
        int end = Math.min(chunkStart + CHUNK_SIZE, blockEnd());
        byte[] chunk = new byte[end - chunkStart];
        System.arraycopy(image, chunkStart, chunk, 0, chunk.length);
        chunkStart = end;
        BluetoothGattCharacteristic data = characteristic(gatt, UpdateManager.UUIDS.SPOTA_PATCH_DATA);
        data.setValue(chunk);
        BleService.write(mac, data);
    }

    private void writeInt(BluetoothGatt gatt, String uuid, int value) {
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid);
        characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        BleService.write(mac, characteristic);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
        BluetoothGattService spota = gatt.getService(FotaStatics.SPOTA_SERVICE_UUID);
        return spota == null ? null : spota.getCharacteristic(UUID.fromString(uuid));
    }

    /**
     * Stops the upgrade and posts the tag's status, or -1 when the link failed.
     */
    private void fail(int status) {
        finish();
        post(FotaMessageEvent.ERROR, "status", status);
    }

    private void finish() {
        step = STEP_IDLE;
        BleService.setIsUpdating(false);
    }

    private static void post(String type, String key, Object value) {
        FotaMessageEvent event = new FotaMessageEvent();
        event.type = type;
        Map<String, Object> object = new HashMap<>();
        object.put(key, value);
        event.object = object;
        EventBus.getDefault().post(event);
    }
}
