package com.oblavex.add100.bleantilost.bean;

/**
 * One frame of the tag's protocol: a type, the length of the value and the value bytes.
 */
public class BleMessage {
    private int type;
    private int length;
    private byte[] value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * The tag's yes or no: true when the first byte is 1.
     */
    public boolean getBooleanValue() {
        return value != null && value.length > 0 && value[0] == 1;
    }

    /**
     * The value as comma-separated unsigned decimals, such as "12,34,56", the form
     * BleUtils.strToBytes reads back.
     */
    public String getStringValue() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(value[i] & 0xFF);
        }
        return builder.toString();
    }
}
