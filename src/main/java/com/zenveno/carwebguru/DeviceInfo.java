/*
 * Copies the device's Build names into fields, turning nulls into empty strings so the getters and
 * isMType never see null. Until read() is called every field is empty, so call it first; isMType
 * is false before then.
 */
package com.zenveno.carwebguru;

import android.os.Build;

/**
 * The device's names from android.os.Build, for the about page.
 */
public class DeviceInfo {
    private String brand = "";
    private String device = "";
    private String model = "";
    private String manufacturer = "";

    /**
     * Returns false when the system gives no brand and no model.
     */
    public boolean read() {
        brand = valueOf(Build.BRAND);
        device = valueOf(Build.DEVICE);
        model = valueOf(Build.MODEL);
        manufacturer = valueOf(Build.MANUFACTURER);
        // The result is false only when both brand and model are empty; one of them is enough for
        // true.
        return !(brand.isEmpty() && model.isEmpty());
    }

    /**
     * True on MTC head units (MTCB, MTCD, MTCE ...), which name themselves so in the manufacturer
     * or model.
     */
    public boolean isMType() {
        // Upper-casing makes a lower-case prefix match too, so a model of "mtcd_px5" gives true.
        return manufacturer.toUpperCase().startsWith("MTC") || model.toUpperCase().startsWith("MTC");
    }

    public String getBrand() {
        return brand;
    }

    public String getDevice() {
        return device;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    private static String valueOf(String s) {
        return s == null ? "" : s;
    }
}
