/*
 * Value object for one preview filter: an integer key, a display name, that name lowercased once
 * in the default locale, and a thumbnail drawable id. The key constants 0 through 7 double as
 * indexes into the application's filter table. Equality and hash code use only the key, so two
 * filters with the same key but different names count as the same filter in sets, maps and list
 * lookups.
 */
package com.garrobex.mobile.vivv.camera;

import java.io.Serializable;
import java.util.Locale;

/**
 * This class defines an OpenGL filter
 */
public class CameraFilter implements Serializable{
    private String name;
    private String nameLowercase;
    private int drawableId;
    public static final int FILTER_KEY_NORMAL = 0;
    public static final int FILTER_KEY_GRAYSCALE = 1;
    public static final int FILTER_KEY_NEGATIVE = 2;
    public static final int FILTER_KEY_BRIGHT = 3;
    public static final int FILTER_KEY_DARK = 4;
    public static final int FILTER_KEY_SOLARIZE = 5;
    public static final int FILTER_KEY_SEPIA = 6;
    public static final int FILTER_KEY_AQUA = 7;

    /**
     * The constructor always overwrites this default with the key it is given.
     */
    private int filterKey = FILTER_KEY_NORMAL;
    public CameraFilter(int key, String name, int imageId){
        this.filterKey = key;
        this.drawableId = imageId;
        this.name = name;
        // name must be non-null; the lowercase copy uses the locale current at construction and is
        // not refreshed if the locale changes later.
        nameLowercase = name.toLowerCase(Locale.getDefault());
    }

    public int getDrawableId() { return this.drawableId; }

    public boolean isNormal(){
        return this.filterKey == FILTER_KEY_NORMAL;
    }

    public boolean isGreyScale(){
        return this.filterKey == FILTER_KEY_GRAYSCALE;
    }

    public String getName(){
        return name;
    }

    public String getNameLowercase() {
        return nameLowercase;
    }

    public int getFilterKey(){
        return filterKey;
    }

    @Override
    public String toString() {
        return "filter key "  + filterKey;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CameraFilter){
            CameraFilter compared = (CameraFilter)obj;
            return compared.filterKey == this.filterKey;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returning the key keeps hashCode consistent with equals, which also compares only the
        // key.
        return filterKey;
    }
}
