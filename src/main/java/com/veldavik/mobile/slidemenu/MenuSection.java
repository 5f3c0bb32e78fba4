/*
 * Keys for the slide menu's sections, each holding a string equal to its constant name and
 * compared case-sensitively.
 */
package com.veldavik.mobile.slidemenu;

public enum MenuSection {

    FacebookProfile("FacebookProfile"),
    Help("Help"),
    Links("Links"),
    Parking("Parking"),
    Settings("Settings"),
    TransitLink("TransitLink");

    private final String name;
    MenuSection(String name) {
        this.name = name;
    }
    /**
     * A null argument returns false.
     */
    public boolean equalsName(String otherName) {
        return this.name.equals(otherName);
    }
    public String toString() {
        return this.name;
    }
}
