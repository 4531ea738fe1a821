/*
 * Carries one selected colour as an int, which is zero until set.
 */
package com.oblavex.add100.bleantilost.event;

public class LightColorChange {
    private int selectColor;

    public int getSelectColor() {
        return selectColor;
    }

    public void setSelectColor(int selectColor) {
        this.selectColor = selectColor;
    }
}
