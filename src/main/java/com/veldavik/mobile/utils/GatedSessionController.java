/*
 * Keeps one shared, eagerly created instance for the whole process. Its ticket id and confirmation
 * items stay set across screens until reset clears both, and the setters change each value on its
 * own.
 */
package com.veldavik.mobile.utils;

import org.json.JSONArray;

/**
 * Gated parking state of the current parking flow: the scanned gate ticket and the confirmation
 * items of its quote.
 */
public class GatedSessionController {

    private static final GatedSessionController instance = new GatedSessionController();

    private String ticketId;
    private JSONArray confirmationItems;

    private GatedSessionController() {
    }

    public static GatedSessionController getInstance() {
        return instance;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * An empty id counts as no ticket, the same as null.
     */
    public boolean hasTicket() {
        return ticketId != null && !ticketId.isEmpty();
    }

    public JSONArray getConfirmationItems() {
        return confirmationItems;
    }

    public void setConfirmationItems(JSONArray confirmationItems) {
        this.confirmationItems = confirmationItems;
    }

    /**
     * Afterwards hasTicket is false and getConfirmationItems returns null.
     */
    public void reset() {
        ticketId = null;
        confirmationItems = null;
    }
}
