/*
 * Static helpers that convert between byte arrays, ints and chars, with two-byte values stored low
 * byte first.
 */
package com.oblavex.add100.bleantilost.utils;

public class BleUtils {
    /**
     * 从第offset字节开始，取两个字节（低位在前）转成int
     * @param src
     * @param offset
     * @return
     */
    public static int bytesToInt(byte[] src, int offset)
    {
        // The masks stop sign extension, so {0x34, 0x12} gives 0x1234 = 4660 and the result always
        // lies in 0–65535.
        return (src[offset]&0xFF)
                |((src[offset+1]&0xFF)<<8);
    }

    public static char byteToChar(byte[] b,int offset){
        return (char) (b[offset]&0xFF);
    }

    public static byte[] strToBytes(String str){
        String[] mysn = str.split(",");
        byte[] bytes = new byte[mysn.length];
        for(int i = 0 ; i < bytes.length ;i ++) {
            // Each field must be a plain decimal; "1,200,300" keeps the low 8 bits of each, giving
            // bytes for 1, 200 and 44.
            int j = Integer.parseInt(mysn[i], 10);
            bytes[i] = (byte) (j & 0xFF);
        }
        return bytes;
    }


    public static byte[] intTo16byte(int number){
        byte[] bytes = new byte[2];
        // Low byte first, matching bytesToInt; bits above the sixteenth are dropped.
        bytes[0] = (byte) (number & 0xFF);
        bytes[1] = (byte) (number >> 8);
        return bytes;
    }

    public static byte[] int8Tobyte(int number){
        byte[] bytes = new byte[1];
        bytes[0] = (byte) (number & 0xFF);
        return bytes;
    }
}
