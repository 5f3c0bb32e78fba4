/*
 * Holds the state of the current parking flow in static fields, so every caller of these accessors
 * reads and writes one shared, process-wide copy. Most members are plain getters and setters. The
 * few with logic are these: setZone and setParentZone log the zone they store, getValidationCode
 * turns an empty code into null, and getCurrentZoneCashOffers falls back to an empty list when no
 * zone is selected. resetParkingFlow drops the zone choice and shortcuts and resets two
 * controllers, and clear runs it first and then returns most other fields to their starting
 * values.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

    /**
     * -1 marks that no duration has been chosen, and clear puts this value back, so readers should
     * treat a negative result as unset.
     */
    private static int                  durationInSeconds       = -1;
    private static String               licensePlateNumber;
    private static String               licensePlateState;
    private static String               spaceNumber;
    private static String               validationcode;
    private static String               paymentOptions;
    private static PVehicle             currentSelectedVehicle;
    /**
     * Uses the same -1 unset marker as durationInSeconds and is restored to it by clear.
     */
    private static int                  logOffTimeInSeconds     = -1;
    private static PZone                zone;
    private static PZone                parentzone;
    /**
     * clear does not touch this field, so a zone item stays set across a clear until setZoneItem
     * replaces it.
     */
    private static ZoneItem             zoneItem;
    private static boolean              parkerHasSetCard = false;
    private static boolean              startParking            = false;
    private static boolean              startParkingAttempt     = false;
    private static boolean              renewParkingAttempt     = false;
    /**
     * Boxed so it can be null when no renewal entry is targeted; clear sets it back to null.
     */
    private static Integer              renewParkingEntryId;
    private static String               billingTypeId;
    private static String               currentFamilyId;
    private static PParkerZoneCash      whitelabelZoneCashAccount;
    private static FamilyZoneCash       familyZoneCashAccount;
    /**
     * Neither this count nor currentMemberFamilyCount is reset by clear, so both keep their last
     * set values across a clear.
     */
    private static int                  currentNumberFamiliesMember;
    private static int                  currentMemberFamilyCount;
    private static String               zcBillingType;
    private static Date                 exitTime;
    private static Date                 entryTime;
    private static Intent               afterLoginIntent;
    private static String               redirectBackTo;

    /**
     * Final and returned as-is by getParkedSessions, so callers edit this shared list directly.
     * clear empties it in place rather than replacing it, which keeps references obtained earlier
     * pointing at the live list.
     */
    private static final ArrayList<PSession> parkedSessions = new ArrayList<>();
    /**
     * Like parkedSessions, this is handed out directly by getShortcuts and emptied in place, here
     * by resetParkingFlow.
     */
    private static final ArrayList<PShortcut> shortcuts = new ArrayList<>();

    public static String getRedirectBackTo() {
        return redirectBackTo;
    }

    public static void setRedirectBackTo(String redirectBackTo) {
        Session.redirectBackTo = redirectBackTo;
    }

    public static String getLicensePlateState() {
        return licensePlateState;
    }

    public static void setLicensePlateState(String licensePlateState) {
        Session.licensePlateState = licensePlateState;
    }

    public static String getLicensePlateNumber() {
        return licensePlateNumber;
    }

    public static void setLicensePlateNumber(String licensePlateNumber) {
        Session.licensePlateNumber = licensePlateNumber;
    }

    public static int getDurationInSeconds() {
        return durationInSeconds;
    }

    static void setDurationInSeconds(int durationInSeconds) {
        Session.durationInSeconds = durationInSeconds;
    }

    public static PVehicle getCurrentVehicle() {
        return currentSelectedVehicle;
    }

    public static void setCurrentVehicle(PVehicle vehicle) {
        currentSelectedVehicle = vehicle;
    }

    public static Date getExitTime() {
        return exitTime;
    }

    public static void setExitTime(Date exitTime) {
        Session.exitTime = exitTime;
    }

    public static Date getEntryTime() {
        return entryTime;
    }

    public static void setEntryTime(Date entryTime) {
        Session.entryTime = entryTime;
    }

    static int getLogOffTimeInSeconds() {
        return logOffTimeInSeconds;
    }

    public static void setLogOffTimeInSeconds(int logOffTimeInSeconds) {
        Session.logOffTimeInSeconds = logOffTimeInSeconds;
    }

    public static boolean parkerHasSetCard() {
        return parkerHasSetCard;
    }

    public static void setParkerHasSetCard(boolean parkerHasSetCard) {
        Session.parkerHasSetCard = parkerHasSetCard;
    }

    public static String getSpaceNumber() {
        return spaceNumber;
    }

    public static PZone getZone() {
        return zone;
    }

    public static PZone getParentZone() {
        return parentzone;
    }

    public static void setZoneItem(ZoneItem zoneItem) {
        Session.zoneItem = zoneItem;
    }

    public static ZoneItem getZoneItem() {
        return zoneItem;
    }

    /**
     * Logs the zone's name and number only for a non-null zone; a null is stored without logging
     * and leaves no zone selected.
     */
    public static void setZone(PZone zone) {
        if (zone != null) {
            PLog.i("Session Class", "setZone() called");
            PLog.i("Session Class", "zoneName: " + zone.getName() + "(" + zone.getZoneNumber() + ")");
        }
        Session.zone = zone;
    }

    /**
     * Same logging rule as setZone, applied to the parent zone field.
     */
    public static void setParentZone(PZone zone) {
        if (zone != null) {
            PLog.i("Session Class", "setParentZone() called");
            PLog.i("Session Class", "zoneName: " + zone.getName() + "(" + zone.getZoneNumber() + ")");
        }
        Session.parentzone = zone;
    }

    public static void setSpaceNumber(String spaceNumber) {
        Session.spaceNumber = spaceNumber;
    }

    public static String getBillingTypeId() {
        return billingTypeId;
    }

    public static void setBillingTypeId(String billingTypeId) {
        Session.billingTypeId = billingTypeId;
    }

    /**
     * Treats an empty code like no code, so callers need only a null check: both "" and null come
     * back as null.
     */
    public static String getValidationCode() {
        if (validationcode != null && validationcode.length()>0) {
            return validationcode;
        }
        return null;
    }

    public static void setValidationCode(String validationcode) {
        Session.validationcode = validationcode;
    }


    public static String getPaymentOptions() {
        return paymentOptions;
    }

    public static void setPaymentOptions(String payMentOptions) {
        paymentOptions = payMentOptions;
    }


    public static boolean isStartParking() {
        return startParking;
    }

    public static boolean isStartParkingAttempt() {
        return startParkingAttempt;
    }

    public static boolean isRenewParkingAttempt() {
        return renewParkingAttempt;
    }

    public static Integer getRenewParkingEntryId() {
        return renewParkingEntryId;
    }

    public static void setRenewParkingEntryId(Integer renewParkingEntryId) {
        Session.renewParkingEntryId = renewParkingEntryId;
    }

    public static void setStartParking(boolean startParking) {
        Session.startParking = startParking;
    }

    public static void setStartParkingAttempt(boolean startParkingAttempt) {
        Session.startParkingAttempt = startParkingAttempt;
    }

    public static void setRenewParkingAttempt(boolean renewParkingAttempt) {
        Session.renewParkingAttempt = renewParkingAttempt;
    }

    static Intent getAfterLoginIntent() {
        return afterLoginIntent;
    }

    public static void setAfterLoginIntent(Intent afterLoginIntent) {
        Session.afterLoginIntent = afterLoginIntent;
    }

    public static PParkerZoneCash getWhitelabelZoneCashAccount() {
        return whitelabelZoneCashAccount;
    }

    public static void setWhitelabelZoneCashAccount(PParkerZoneCash whitelabelZoneCashAccount) {
        Session.whitelabelZoneCashAccount = whitelabelZoneCashAccount;
    }

    static FamilyZoneCash getFamilyZoneCashAccount() {
        return familyZoneCashAccount;
    }

    static void setFamilyZoneCashAccount(FamilyZoneCash familyZoneCashAccount) {
        Session.familyZoneCashAccount = familyZoneCashAccount;
    }

    static String getCurrentFamilyId() {
        return currentFamilyId;
    }

    public static void setCurrentFamilyId(String id) {
        currentFamilyId = id;
    }

    static void clearCurrentFamilyId() {
        currentFamilyId = null;
    }

    /**
     * A family counts as paying whenever a family id is set; clearCurrentFamilyId and clear both
     * end that state.
     */
    static boolean isPayingWithFamily() {
        return currentFamilyId != null;
    }

    public static int getCurrentFamilyCount() {
        return currentNumberFamiliesMember;
    }

    public static void setCurrentFamilyCount(int count) {
        currentNumberFamiliesMember = count;
    }

    public static int getCurrentMemberFamilyCount() {
        return currentMemberFamilyCount;
    }

    public static void setCurrentMemberFamilyCount(int count) {
        currentMemberFamilyCount = count;
    }

    static void setZCBillingType(String billingType) {
        zcBillingType = billingType;
    }

    static String getZCBillingType() {
        return zcBillingType;
    }

    /**
     * Returns the selected zone's offers, or else a new empty list so callers can iterate without
     * a null check; adding to that empty list changes nothing in the session.
     */
    public static List<PZoneCashOffer> getCurrentZoneCashOffers() {
        if (getZone() != null) {
            return getZone().getZoneCashOffers();
        }
        return new ArrayList<>();
    }


    /**
     * Returns the live list, not a copy, so changes made by the caller are seen by every other
     * reader.
     */
    public static ArrayList<PSession> getParkedSessions() {
        return parkedSessions;
    }

    public static ArrayList<PShortcut> getShortcuts() {
        return shortcuts;
    }

    // Resets the zone selection, shortcuts and the gated / additional info controllers
    public static void resetParkingFlow() {
        // Only the zone pair, shortcuts and the two controllers are reset here; vehicle, plate,
        // payment and timing fields survive until clear.
        zone = null;
        parentzone = null;
        shortcuts.clear();

        GatedSessionController.getInstance().reset();
        AdditionalInfoItemController.getInstance().reset();
    }

    // Resets the parking flow and all stored session state
    public static void clear() {
        // Runs resetParkingFlow first, so a full clear also drops the zone, parent zone, shortcuts
        // and both controller states before the remaining fields return to their defaults.
        resetParkingFlow();
        // The two second-count fields go back to -1, not 0, to match their initial unset value.
        durationInSeconds               = -1;
        zcBillingType                   = null;
        logOffTimeInSeconds             = -1;
        parkerHasSetCard                = false;
        startParking                    = false;
        startParkingAttempt             = false;
        renewParkingAttempt             = false;
        renewParkingEntryId             = null;
        billingTypeId                   = null;
        licensePlateNumber              = null;
        licensePlateState               = null;
        paymentOptions                  = null;
        redirectBackTo                  = null;
        spaceNumber                     = null;
        validationcode                  = null;
        currentFamilyId                 = null;
        whitelabelZoneCashAccount       = null;
        familyZoneCashAccount           = null;
        currentSelectedVehicle          = null;
        exitTime                        = null;
        entryTime                       = null;
        afterLoginIntent                = null;
        // Emptied in place because the list is final and may still be held by callers of
        // getParkedSessions.
        parkedSessions.clear();
    }
}
