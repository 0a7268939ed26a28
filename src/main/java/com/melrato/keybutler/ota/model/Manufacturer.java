/*
 * Manufacturer record whose code_name maps onto the Code enum.
 */
package com.melrato.keybutler.ota.model;

public class Manufacturer {
    public int id;
    public String name;
    public String code_name;
    public boolean is_terminated;
    public String website;
    public String icon_url;

    public enum Code {
        melrato, cal_royal, codelocks, dandy, power_tek, leon, fu_hsing, scg,
    }

    /**
     * Exact, case-sensitive match on the constant name; returns null for an unknown or null
     * code_name.
     */
    public Code code() {
        for (Code c : Code.values()) {
            if (c.name().equals(code_name))
                return c;
        }
        return null;
    }
}
