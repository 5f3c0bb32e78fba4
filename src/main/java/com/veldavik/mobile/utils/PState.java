package com.veldavik.mobile.utils;

/**
 * A state of the citation lookup form. toString gives the name, which the state spinner shows.
 */
public class PState {

    private final int id;
    private final String name;
    private final String abbr;

    public PState(int id, String name, String abbr) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
    }

    public int getId() {
        return id;
    }

    public String getAbbr() {
        return abbr;
    }

    @Override
    public String toString() {
        return name;
    }
}
