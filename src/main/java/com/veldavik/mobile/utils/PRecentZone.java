package com.veldavik.mobile.utils;

/**
 * A recently used or nearby zone: its number and name.
 */
public class PRecentZone {

    private final String number;
    private final String name;

    public PRecentZone(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
