package com.oblavex.add100.bleantilost.fota;

import java.util.UUID;

/**
 * UUIDs of the firmware upgrade (SPOTA) and of the firmware version the About screen reads.
 */
public class FotaStatics {
    public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /**
     * The client characteristic configuration descriptor of SPOTA_SERV_STATUS, written to turn its
     * notifications on.
     */
    public static final UUID SPOTA_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
