/*
 * Stand-in for the pet tag, a BLE device (see shared TAG.md): a run places tags in range with a
 * MAC, name, SN, distance and battery, moves them, takes them out of range, and reads back every
 * frame each one was sent. Every answer is computed from what the tag was sent and its own state:
 * the main characteristic's protocol, the RSSI of its distance, its firmware revision and the
 * SPOTA firmware upgrade. Robolectric's Bluetooth shadows in this folder (ShadowTagDevice,
 * ShadowTagGatt, ShadowTagScanner) connect the app to it; all callbacks come from one radio thread.
 */
package com.oblavex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Tag {

    static final UUID MAIN_SERVICE = UUID.fromString("1DF4E3EE-B21A-5DCD-BB8A-446E2978A5E0");
    static final UUID MAIN_CHARACT = UUID.fromString("D0D645AB-A5C1-5805-BCFA-F57D2113A2D3");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID SPOTA_SERVICE = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    static final UUID SPOTA_MEM_DEV = UUID.fromString("8082CAA8-41A6-4021-91C6-56F9B954CC34");
    static final UUID SPOTA_GPIO_MAP = UUID.fromString("724249F0-5EC3-4B5F-8804-42345AF08651");
    static final UUID SPOTA_MEM_INFO = UUID.fromString("6C53DB25-47A1-45FE-A022-7C92FB334FD4");
    static final UUID SPOTA_PATCH_LEN = UUID.fromString("9D84B9A3-000C-49D8-9183-855B673FDA31");
    static final UUID SPOTA_PATCH_DATA = UUID.fromString("457871E8-D516-4CA1-9116-57D0B17B9CB2");
    static final UUID SPOTA_SERV_STATUS = UUID.fromString("5F78DF94-798C-46F5-990A-B3EB6A065C88");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** SPOTA statuses: image started, accepted, check byte wrong, patch too long, unknown memory. */
    static final int SPOTA_IMG_STARTED = 0x10;
    static final int SPOTA_CMP_OK = 0x02;
    static final int SPOTA_CRC_ERR = 0x04;
    static final int SPOTA_PATCH_LEN_ERR = 0x05;
    static final int SPOTA_INVAL_MEM_TYPE = 0x08;

    private static final List<Tag> TAGS = new CopyOnWriteArrayList<>();
    static final Set<ScanCallback> SCANS = new CopyOnWriteArraySet<>();
    static ExecutorService radio = Executors.newSingleThreadExecutor();

    public final String mac;
    public final String name;
    public volatile byte[] sn;
    public volatile double metres;
    public volatile int battery;
    public volatile boolean lightOn = true;
    public volatile int color = 1;
    public volatile String firmware = "1.0.0";
    /** When set, the link turns every write away, as a busy or failing radio does. */
    public volatile boolean refusesWrites;
    /** When set, one bit of the next patch data the tag receives is flipped, as radio noise would. */
    public volatile boolean noise;
    private volatile boolean inRange = true;
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    final Set<ShadowTagGatt> links = new CopyOnWriteArraySet<>();

    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private int patchLength;
    private byte[] firmwareImage;

    private Tag(String mac, String name, byte[] sn, double metres, int battery) {
        this.mac = mac;
        this.name = name;
        this.sn = sn;
        this.metres = metres;
        this.battery = battery;
    }

    /** Places a tag in range; sn is written as the app stores it, such as "12,34,56". */
    public static Tag place(String mac, String name, String sn, double metres, int battery) {
        Tag tag = new Tag(mac, name, bytes(sn), metres, battery);
        TAGS.add(tag);
        tag.advertise();
        return tag;
    }

    public static Tag find(String mac) {
        for (Tag tag : TAGS) {
            if (tag.mac.equals(mac)) {
                return tag;
            }
        }
        return null;
    }

    /** A scan starts: every tag in range is reported to it, and later ones when they come. */
    static void scan(ScanCallback scan) {
        SCANS.add(scan);
        for (Tag tag : TAGS) {
            tag.report(scan);
        }
    }

    /** Takes every tag away and ends every scan, as between two runs. */
    public static void reset() {
        for (Tag tag : TAGS) {
            for (ShadowTagGatt link : tag.links) {
                link.closed = true;
            }
        }
        radio.shutdown();
        try {
            radio.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        radio.shutdownNow();
        radio = Executors.newSingleThreadExecutor();
        TAGS.clear();
        SCANS.clear();
    }

    static byte[] bytes(String sn) {
        String[] parts = sn.split(",");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return bytes;
    }

    public boolean isInRange() {
        return inRange;
    }

    /** Takes the tag out of range: its links drop and scans no longer see it. */
    public void leave() {
        inRange = false;
        for (ShadowTagGatt link : links) {
            link.drop();
        }
    }

    /** Brings the tag back into range, where running scans find it again. */
    public void comeBack() {
        inRange = true;
        advertise();
    }

    /** Every frame the tag was sent on its main characteristic, oldest first. */
    public List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** The types of the frames it was sent, oldest first. */
    public List<Integer> frameTypes() {
        List<Integer> types = new ArrayList<>();
        for (byte[] frame : frames) {
            types.add((frame[0] & 0xFF) | (frame[1] & 0xFF) << 8);
        }
        return types;
    }

    /** The image of the last upgrade that the tag accepted, check byte included; null before. */
    public byte[] firmwareImage() {
        return firmwareImage;
    }

    public boolean isConnected() {
        return !links.isEmpty();
    }

    void advertise() {
        for (final ScanCallback scan : SCANS) {
            report(scan);
        }
    }

    void report(final ScanCallback scan) {
        // With the phone's Bluetooth off no scan sees anything.
        if (!inRange || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        radio.execute(new Runnable() {
            @Override
            public void run() {
                if (SCANS.contains(scan)) {
                    scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(device, null, rssi(), SystemClock.elapsedRealtimeNanos()));
                }
            }
        });
    }

    /** The RSSI that the app's formula turns back into this tag's distance. */
    int rssi() {
        return (int) Math.round(-(68 + 30 * Math.log10(metres)));
    }

    /** The services a connected app discovers, with fresh characteristic objects for each link. */
    static List<BluetoothGattService> services() {
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int perm = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattService main = new BluetoothGattService(MAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(new BluetoothGattCharacteristic(MAIN_CHARACT, rw, perm));
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattService spota = new BluetoothGattService(SPOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{SPOTA_MEM_DEV, SPOTA_GPIO_MAP, SPOTA_MEM_INFO, SPOTA_PATCH_LEN, SPOTA_PATCH_DATA}) {
            spota.addCharacteristic(new BluetoothGattCharacteristic(uuid, rw, perm));
        }
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(SPOTA_SERV_STATUS,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        status.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        spota.addCharacteristic(status);
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(main);
        services.add(info);
        services.add(spota);
        return services;
    }

    /**
     * A frame written to the main characteristic; returns the answer frame the app reads back, or
     * null for a type the tag does not know.
     */
    synchronized byte[] onMainFrame(byte[] frame) {
        frames.add(frame.clone());
        int type = (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8;
        int length = frame.length < 4 ? 0 : (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
        byte[] value = Arrays.copyOfRange(frame, Math.min(4, frame.length), Math.min(4 + length, frame.length));
        boolean mySn = Arrays.equals(value, sn);
        switch (type) {
            case 1:
                return frame(2, sn);
            case 3:
                return frame(3, flag(mySn));
            case 6:
                return frame(7, flag(mySn));
            case 4:
                return frame(5, flag(mySn));
            case 12:
                return frame(13, new byte[]{(byte) battery});
            case 14:
                lightOn = value[0] == 1;
                return frame(15, flag(true));
            case 16:
                boolean known = value[0] >= 1 && value[0] <= 7;
                if (known) {
                    color = value[0];
                }
                return frame(17, flag(known));
            case 18:
                return frame(19, new byte[]{(byte) color, (byte) (lightOn ? 1 : 2)});
            default:
                return null;
        }
    }

    private static byte[] flag(boolean yes) {
        return new byte[]{(byte) (yes ? 1 : 0)};
    }

    private static byte[] frame(int type, byte[] value) {
        byte[] frame = new byte[4 + value.length];
        frame[0] = (byte) type;
        frame[1] = (byte) (type >> 8);
        frame[2] = (byte) value.length;
        frame[3] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, frame, 4, value.length);
        return frame;
    }

    /**
     * A write to a SPOTA characteristic; returns the status to notify, -1 for none, or -2 when the
     * tag reboots into the received image.
     */
    synchronized int onSpotaWrite(UUID uuid, byte[] value) {
        if (uuid.equals(SPOTA_MEM_DEV)) {
            int memory = value[3] & 0xFF;
            if (memory == 0x13) {
                image.reset();
                return SPOTA_IMG_STARTED;
            } else if (memory == 0xFE) {
                byte check = 0;
                for (byte b : image.toByteArray()) {
                    check ^= b;
                }
                if (check != 0) {
                    return SPOTA_CRC_ERR;
                }
                firmwareImage = image.toByteArray();
                return SPOTA_CMP_OK;
            } else if (memory == 0xFD) {
                return -2;
            }
            return SPOTA_INVAL_MEM_TYPE;
        } else if (uuid.equals(SPOTA_PATCH_LEN)) {
            patchLength = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            block.reset();
        } else if (uuid.equals(SPOTA_PATCH_DATA)) {
            byte[] data = value.clone();
            if (noise) {
                noise = false;
                data[0] ^= 1;
            }
            block.write(data, 0, data.length);
            if (block.size() > patchLength) {
                return SPOTA_PATCH_LEN_ERR;
            }
            if (block.size() == patchLength) {
                image.write(block.toByteArray(), 0, patchLength);
                block.reset();
                return SPOTA_CMP_OK;
            }
        }
        return -1;
    }
}
