/*
 * Keys for the slide menu's entries, each holding a string equal to its constant name, returned by
 * toString and compared case-sensitively by equalsName.
 */
package com.veldavik.mobile.slidemenu;

public enum MenuItem {

    BugReport("BugReport"),
    Chat("Chat"),
    CitationPayment("CitationPayment"),
    FamilyAccountStart("FamilyAccountStart"),
    FAQ("FAQ"),
    FastPass("FastPass"),
    Gated("Gated"),
    Help("Help"),
    InfoMap("InfoMap"),
    Login("Login"),
    Logout("Logout"),
    Options("Options"),
    ParkerHistory("ParkerHistory"),
    PaymentInfo("PaymentInfo"),
    Permits("Permits"),
    ProfilePreview("ProfilePreview"),
    PrivacyView("PrivacyView"),
    SessionView("SessionView"),
    Terms("Terms"),
    VehicleManagement("VehicleManagement"),
    Zone("Zone"),
    ZoneCash("ZoneCash");

    private final String name;

    MenuItem(String name) {
        this.name = name;
    }

    /**
     * Exact, case-sensitive match, e.g. "faq" does not equal FAQ; a null argument returns false.
     */
    public boolean equalsName(String otherName) {
        return this.name.equals(otherName);
    }

    /**
     * Returns the stored string, which here matches the constant's name.
     */
    public String toString() {
        return this.name;
    }
}
