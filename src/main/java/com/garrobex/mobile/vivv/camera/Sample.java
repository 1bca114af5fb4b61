/*
 * Holds one picked color with its tolerance and writes it as a "color,offset" string that the
 * string constructor parses back.
 */
package com.garrobex.mobile.vivv.camera;

import android.text.TextUtils;

import java.io.Serializable;

public class Sample implements Serializable {
    private static final String SEPARATOR = ",";

    private int color;
    private float offset;

    public Sample(int color, float offset) {
        this.color = color;
        this.offset = offset;
    }

    /**
     * A null or empty string leaves color and offset at 0; otherwise the first two comma-separated
     * fields must parse.
     */
    public Sample(String values) {
        if (!TextUtils.isEmpty(values)) {
            String[] splitResults = values.split(SEPARATOR);
            this.color = Integer.parseInt(splitResults[0]);
            this.offset = Float.parseFloat(splitResults[1]);
        }
    }

    public int getColor() {
        return color;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return Integer.toString(color) + SEPARATOR + Float.toString(offset);
    }
}
