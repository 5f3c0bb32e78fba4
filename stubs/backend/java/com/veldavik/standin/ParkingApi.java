// Stand-in of the operator's backend for local runs and tests (not the operator's code): zones,
// map, rates, parking sessions, history, gated garages, validation and the citation (RMC) calls.
package com.veldavik.standin;

import static com.veldavik.standin.StandInState.error;
import static com.veldavik.standin.StandInState.find;
import static com.veldavik.standin.StandInState.item;
import static com.veldavik.standin.StandInState.obj;
import static com.veldavik.standin.StandInState.ok;
import static com.veldavik.standin.StandInState.str;
import static com.veldavik.standin.StandInState.tariff;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * zoneexists, getparkopediaspaceinfo and the three citation calls carry readable form fields and
 * use them. The other calls are encrypted: they act on the zone last looked up (zoneexists or a
 * scanned gated ticket) and on the newest active session. The chosen shortcut is not readable
 * either; the path tells a duration (calculaterate2, startparking3, extendparking4: the zone's
 * type 1 or 2 shortcut) from an exit time (the *bydatetime* paths: the zone's type 0 shortcut).
 */
final class ParkingApi {

    private final StandInState s;
    /** Entry QR tokens issued by generategatedidentifier and not yet read by an entry gate. */
    private final List<String> gateTokens = new ArrayList<>();

    ParkingApi(StandInState state) {
        s = state;
    }

    void register(Map<String, StandInServer.Handler> api, Map<String, StandInServer.Handler> citation) {
        api.put("zoneexists", this::zoneExists);
        api.put("spaceexists", f -> {
            if (s.zone == null) {
                return error(404, 404, null, null);
            }
            JsonObject zone = s.zoneJson(s.zone);
            // The space travels encrypted; a duplicate is only certain in a single-space zone.
            boolean duplicate = zone.get("issinglespacezone").getAsInt() == 1 && s.activeIn(s.zone) > 0;
            return ok("data", obj("currentlockouts", zone.get("currentlockouts"), "duplicatesession", duplicate ? "1" : "0",
                    "currentnotifications", zone.get("currentnotifications")));
        });
        api.put("lpnexists", f -> {
            if (s.zone == null) {
                return error(404, 404, null, null);
            }
            // The plate travels encrypted: the newest vehicle is the one being parked.
            JsonObject vehicle = StandInState.newest(s.array("vehicles"));
            int duplicate = 0;
            for (StandInState.Parked p : s.active()) {
                if (p.zone == s.zone && vehicle != null && str(vehicle, "lpn").equals(p.lpn)) {
                    duplicate = 1;
                }
            }
            return ok("data", obj("duplicatesession", duplicate));
        });
        api.put("getnearzoneswithoccupancy", f -> ok("data", zoneItems(null)));
        api.put("getparkopediaspaceinfo", f -> ok("data", zoneItems(f.getOrDefault("parkopedia_id", ""))));
        api.put("getnearestzonesforselection", f -> {
            // The position travels encrypted: zones are ranked from the operator's map centre.
            JsonArray zones = new JsonArray();
            for (JsonObject z : byDistance()) {
                if (zones.size() < 3) {
                    zones.add(obj("zone_id", str(z, "zoneid"), "zone_number", str(z, "number"), "zone_name", str(z, "name")));
                }
            }
            return ok("data", obj("zones", zones));
        });
        api.put("mapfilters", f -> ok("data", s.array("map_filters").deepCopy()));
        api.put("googleplacesautocomplete", f -> {
            // The typed text travels encrypted: the operator's known places are suggested.
            s.lastPlaces = s.array("places");
            JsonArray out = new JsonArray();
            for (JsonElement e : s.lastPlaces) {
                out.add(obj("place_id", str(e.getAsJsonObject(), "place_id"), "description", str(e.getAsJsonObject(), "description")));
            }
            return ok("data", out);
        });
        api.put("googleplacesdetail", f -> {
            // The place id travels encrypted: the first place of the last suggestion list.
            JsonArray places = s.lastPlaces != null ? s.lastPlaces : s.array("places");
            JsonObject p = places.get(0).getAsJsonObject();
            return ok("data", obj("geometry", obj("location", obj("lat", p.get("lat"), "lng", p.get("lng")))));
        });

        api.put("getrateshortcuts", f -> shortcuts());
        api.put("calculaterate2", f -> quote(false));
        api.put("calculateratebydatetime2", f -> quote(true));
        api.put("startparking3", f -> start(false));
        api.put("startparkingbydatetime2", f -> start(true));
        api.put("calculateextensionrate2", f -> extension(false, false));
        api.put("calculateextensionratebydatetime", f -> extension(true, false));
        api.put("extendparking4", f -> extension(false, true));
        api.put("extendparkingbydatetime3", f -> extension(true, true));
        api.put("stopparking", f -> stop());
        api.put("validate2", f -> validate());
        api.put("getparkerhistory", f -> ok("data", s.historyJson()));
        api.put("sendreceipt", f -> {
            String email = str(s.parker(), "emailaddress");
            return s.newestEnded() == null ? error(404, 404, null, null) : email == null ? error(404, 706, null, null) : ok("email", email);
        });
        api.put("parkerdispute", f -> {
            StandInState.Parked p = s.newestEnded();
            if (p == null || p.disputed) {
                return error(409, 409, null, null);
            }
            p.disputed = true;
            return ok();
        });
        api.put("queryticket", f -> ticket(false));
        api.put("payticket", f -> ticket(true));

        api.put("scangatedticket", f -> scanTicket());
        api.put("quotegatedparking", f -> s.ticket == null ? error(404, 404, null, null) : ok("confirmationitems", gatedItems()));
        api.put("startgatedparking", f -> startGated());
        api.put("generategatedidentifier", f -> {
            // The card and device travel encrypted; the token is kept for the entry gate to accept.
            String token = StandInState.token("G");
            gateTokens.add(token);
            return ok("data", obj("userToken", token));
        });

        citation.put("getstrings", f -> ok("data", s.data.getAsJsonObject("rmc").get("strings").deepCopy()));
        citation.put("getstates", f -> ok("data", s.data.getAsJsonObject("rmc").get("states").deepCopy()));
        citation.put("searchviolation", this::searchViolation);
    }

    private JsonObject zoneExists(Map<String, String> form) {
        String number = form.get("zonenumber");
        String id = form.containsKey("zoneid") ? form.get("zoneid") : form.get("zoneid[0]");
        JsonObject zone = number != null ? s.findZone("number", number.trim()) : s.findZone("zoneid", id);
        if (zone == null && number != null) {
            // The app looks a single-space zone up by its space number.
            zone = s.findZone("singlespacenumber", number.trim());
        }
        if (zone == null) {
            return error(404, 404, "Zone not found", "Zone " + (number != null ? number : id) + " does not exist.");
        }
        s.zone = zone;
        JsonObject o = s.zoneJson(zone);
        String[][] parts = {{"getcurrentlockouts", "currentlockouts"}, {"getcurrentnotifications", "currentnotifications"},
                {"getoperatorsettings", "operator_settings"}, {"getrateinfo", "rate"}, {"getzonecashoffers", "zonecashoffers"}};
        for (String[] part : parts) {
            if (!"true".equals(form.get(part[0]))) {
                o.remove(part[1]);
            }
        }
        return ok("data", o);
    }

    private List<JsonObject> byDistance() {
        double[] c = s.mapCenter();
        List<JsonObject> zones = new ArrayList<>();
        for (JsonElement e : s.array("zones")) {
            zones.add(e.getAsJsonObject());
        }
        zones.sort((a, b) -> StandInState.distanceFeet(a, c[0], c[1]) - StandInState.distanceFeet(b, c[0], c[1]));
        return zones;
    }

    /** ZoneItem rows; with ids, only the zones carrying one of those parkopedia ids. */
    private JsonArray zoneItems(String parkopediaIds) {
        double[] c = s.mapCenter();
        JsonArray out = new JsonArray();
        for (JsonObject z : byDistance()) {
            if (parkopediaIds != null && (str(z, "parkopedia_id") == null || !(',' + parkopediaIds + ',').contains(',' + str(z, "parkopedia_id") + ','))) {
                continue;
            }
            JsonObject zone = s.zoneJson(z);
            out.add(obj("zone_id", str(z, "zoneid"), "name", str(z, "name"), "number", str(z, "number"),
                    "latitude", Double.parseDouble(str(z, "latitude")), "longitude", Double.parseDouble(str(z, "longitude")),
                    "distanceinfeet", StandInState.distanceFeet(z, c[0], c[1]), "occupancy_inputmethod_id", str(zone, "occupancy_inputmethod_id"),
                    "available_spaces", zone.get("available_spaces"), "occupied_spaces", zone.get("occupied_spaces"),
                    "total_spaces", zone.get("total_spaces"), "rate", zone.get("rate")));
        }
        return out;
    }

    /** The zone the rate calls act on: the one last looked up, else the newest session's zone. */
    private JsonObject rateZone() {
        if (s.zone != null) {
            return s.zone;
        }
        StandInState.Parked p = s.newestActive();
        return p == null ? null : p.zone;
    }

    private JsonObject shortcuts() {
        JsonObject zone = rateZone();
        if (zone == null) {
            return error(404, 404, null, null);
        }
        Instant now = s.now();
        int max = s.maxSecs(zone);
        JsonArray out = new JsonArray();
        for (JsonElement e : tariff(zone).getAsJsonArray("shortcuts")) {
            JsonObject sc = e.getAsJsonObject();
            int type = sc.get("type").getAsInt();
            JsonObject o = obj("type", type, "quotedlocaltime", s.local(now), "convfeebreakbasedonthreshold", false);
            long secs;
            if (type == 0) {
                Instant until = s.untilTime(zone);
                secs = Duration.between(now, until).getSeconds();
                o.addProperty("value", s.local(until));
            } else if (type == 1) {
                secs = sc.get("valueinseconds").getAsLong();
                o.addProperty("value", "");
                o.addProperty("valueinseconds", String.valueOf(secs));
            } else {
                secs = 60L * sc.get("defaulttimeInMinutes").getAsInt();
                o.add("incrementalMinutes", sc.get("incrementalMinutes"));
                o.add("defaulttimeInMinutes", sc.get("defaulttimeInMinutes"));
                o.add("mintimeInSeconds", sc.get("mintimeInSeconds"));
                o.addProperty("maxtimeInSeconds", max);
            }
            if (secs > max) {
                continue;
            }
            int cents = s.price(zone, secs);
            o.addProperty("totalrateincents", cents);
            o.addProperty("fulldisplaydetails", sc.get("label").getAsString() + (type == 2 ? "" : " - " + s.money(cents)));
            out.add(o);
        }
        return out.size() == 0 ? error(404, 404, null, null) : ok("data", out);
    }

    /** Seconds a new session in the zone lasts when started through this path, or -1 if it has no such shortcut. */
    private long newSessionSecs(JsonObject zone, boolean byDateTime) {
        if (byDateTime) {
            Instant until = s.untilTime(zone);
            return until == null ? -1 : Duration.between(s.now(), until).getSeconds();
        }
        long secs = s.durationSecs(zone);
        return secs == 0 ? -1 : secs;
    }

    private JsonObject quote(boolean byDateTime) {
        JsonObject zone = s.zone;
        long secs = zone == null ? -1 : newSessionSecs(zone, byDateTime);
        if (secs < 0) {
            return error(404, 404, null, null);
        }
        if (secs > s.maxSecs(zone)) {
            return errorWithData(307, obj("maxparkingtimeinsecs", String.valueOf(s.maxSecs(zone))));
        }
        Instant now = s.now();
        int rate = s.price(zone, secs);
        int fee = s.convenienceFee(zone);
        JsonArray items = new JsonArray();
        items.add(item("Zone", str(zone, "number") + " - " + str(zone, "name")));
        items.add(item("Ends", s.shown(now.plusSeconds(secs))));
        items.add(item("Parking", s.money(rate)));
        items.add(item("Convenience fee", s.money(fee)));
        items.add(item("Total", s.money(rate + fee)));
        return ok("data", obj("entrytime", s.local(now), "rateincents", rate, "conveniencefeeincents", fee,
                "zonecashrechargerequired", 0, "insufficientvalidationfunds", "0", "confirmationitems", items));
    }

    private JsonObject start(boolean byDateTime) {
        JsonObject zone = s.zone;
        if (zone == null) {
            return error(404, 404, null, null);
        }
        JsonArray lockouts = s.zoneJson(zone).getAsJsonArray("currentlockouts");
        if (lockouts.size() > 0) {
            JsonObject lockout = lockouts.get(0).getAsJsonObject();
            return errorWithData(310, obj("lockoutmessage", str(lockout, "lockout_message"), "lockouttitle", str(lockout, "lockout_title")));
        }
        if (!s.canPay()) {
            return error(400, 101, null, null);
        }
        long secs = newSessionSecs(zone, byDateTime);
        if (secs < 0) {
            return error(404, 404, null, null);
        }
        if (secs > s.maxSecs(zone)) {
            return errorWithData(307, obj("maxparkingtimeinsecs", String.valueOf(s.maxSecs(zone))));
        }
        long reparkWait = reparkWaitSecs(zone);
        if (reparkWait > 0) {
            return errorWithData(313, obj("reparktime", String.valueOf(reparkWait)));
        }
        Instant now = s.now();
        StandInState.Parked p = s.park(zone, now, now.plusSeconds(secs), s.price(zone, secs) + s.convenienceFee(zone));
        return ok("data", obj("entryid", p.entryId));
    }

    /**
     * Seconds before the vehicle being parked (the newest, as in park()) may park in the zone again:
     * a zone with repark_wait_mins keeps it out that long after its last session there ended.
     */
    private long reparkWaitSecs(JsonObject zone) {
        JsonObject vehicle = StandInState.newest(s.array("vehicles"));
        if (!tariff(zone).has("repark_wait_mins") || vehicle == null) {
            return 0;
        }
        Instant now = s.now();
        long wait = 0;
        for (StandInState.Parked p : s.sessions) {
            Instant end = p.stopped != null ? p.stopped : p.exit;
            if (p.zone == zone && str(vehicle, "lpn").equals(p.lpn) && !end.isAfter(now)) {
                Instant free = end.plusSeconds(60L * tariff(zone).get("repark_wait_mins").getAsInt());
                wait = Math.max(wait, Duration.between(now, free).getSeconds());
            }
        }
        return wait;
    }

    /**
     * Looks up (pay false) or pays the ticket of the history entry these calls act on, the newest
     * ended session, as for parkerdispute: the typed number travels encrypted. None: 1101, paid: 1104.
     */
    private JsonObject ticket(boolean pay) {
        StandInState.Parked p = s.newestEnded();
        if (p == null || p.ticket == null) {
            return error(404, 1101, null, null);
        }
        if (p.ticketPaid) {
            return error(409, 1104, null, null);
        }
        p.ticketPaid = pay;
        return ok("data", p.ticket.deepCopy());
    }

    private static JsonObject errorWithData(int code, JsonObject data) {
        JsonObject o = error(400, code, null, null);
        o.add("data", data);
        return o;
    }

    /** Quotes (apply false) or applies an extension of the newest active session. */
    private JsonObject extension(boolean byDateTime, boolean apply) {
        StandInState.Parked p = s.newestActive();
        if (p == null) {
            return error(400, 303, null, null);
        }
        Instant exit = byDateTime ? s.untilTime(p.zone) : p.exit.plusSeconds(s.durationSecs(p.zone));
        if (exit == null || !exit.isAfter(p.exit)) {
            return error(400, 400, null, "The chosen time is not after the current end of the session.");
        }
        if (Duration.between(p.entry, exit).getSeconds() > s.maxSecs(p.zone)) {
            return apply ? errorWithData(307, obj("maxparkingtimeinsecs", String.valueOf(s.maxSecs(p.zone)))) : error(400, 700, null, null);
        }
        int cents = s.price(p.zone, Duration.between(p.exit, exit).getSeconds());
        if (apply) {
            p.exit = exit;
            p.feeCents += cents;
            return ok("data", obj("entryid", p.entryId));
        }
        JsonArray items = new JsonArray();
        items.add(item("Zone", str(p.zone, "number") + " - " + str(p.zone, "name")));
        items.add(item("New end", s.shown(exit)));
        items.add(item("Extension", s.money(cents)));
        return ok("confirmationitems", items, "zonecashrechargerequired", 0);
    }

    /** Stops the newest active session: a cancel (no charge) within the zone's grace time, a stop after it. */
    private JsonObject stop() {
        StandInState.Parked p = s.newestActive();
        if (p == null) {
            return error(302, 302, null, null);
        }
        if (s.zoneJson(p.zone).get("enablestopparking").getAsInt() != 1) {
            return error(400, 854, null, null);
        }
        Instant now = s.now();
        boolean cancel = Duration.between(p.entry, now).getSeconds() <= tariff(p.zone).get("grace_secs").getAsInt();
        p.stopped = now;
        p.exit = now;
        if (cancel) {
            p.feeCents = 0;
            return ok("data", obj("command", "CANCEL"));
        }
        return ok("data", obj("command", "STOP", "confirmationitems", s.sessionItems(p)));
    }

    /** The code travels encrypted: the next unused code of data.json validates the newest active session. */
    private JsonObject validate() {
        StandInState.Parked p = s.newestActive();
        JsonArray codes = s.array("validation_codes");
        if (p == null || codes.size() == 0) {
            return error(404, 404, null, null);
        }
        p.validatedCents += codes.remove(0).getAsJsonObject().get("amountincents").getAsInt();
        return ok();
    }

    /** The barcode travels encrypted: the next unused ticket of data.json is the one scanned; 204 when none is left. */
    private JsonObject scanTicket() {
        JsonArray tickets = s.array("gated_tickets");
        if (tickets.size() == 0) {
            return obj("status", 204);
        }
        s.ticket = tickets.get(0).getAsJsonObject();
        s.zone = s.findZone("zoneid", str(s.ticket, "zoneid"));
        return ok("ticket", obj("id", str(s.ticket, "id"), "barcode", str(s.ticket, "barcode")), "zone_data", s.zoneJson(s.zone));
    }

    private Instant ticketEntry() {
        return s.startedAt.minusSeconds(60L * s.ticket.get("minutes_ago").getAsInt());
    }

    private JsonObject ticketZone() {
        return s.findZone("zoneid", str(s.ticket, "zoneid"));
    }

    private JsonArray gatedItems() {
        long secs = Duration.between(ticketEntry(), s.now()).getSeconds();
        JsonArray items = new JsonArray();
        items.add(item("Garage", str(ticketZone(), "name")));
        items.add(item("Ticket", str(s.ticket, "barcode")));
        items.add(item("Entered", s.shown(ticketEntry())));
        items.add(item("Parked", StandInState.duration(secs)));
        items.add(item("Total", s.money(s.price(ticketZone(), secs))));
        return items;
    }

    /** Pays the scanned ticket: the session runs from the ticket's entry to the end of the exit grace time. */
    private JsonObject startGated() {
        if (s.ticket == null) {
            return error(404, 404, null, null);
        }
        if (!s.canPay()) {
            return error(400, 101, null, null);
        }
        JsonObject zone = ticketZone();
        Instant entry = ticketEntry();
        Instant now = s.now();
        StandInState.Parked p = s.park(zone, entry, now.plusSeconds(tariff(zone).get("grace_secs").getAsInt()),
                s.price(zone, Duration.between(entry, now).getSeconds()));
        s.array("gated_tickets").remove(s.ticket);
        s.ticket = null;
        return ok("data", obj("entryid", p.entryId));
    }

    /**
     * A garage's entry gate reads a QR code: an issued entry token (used once) opens a "qrgated"
     * session there, with its exit token. Returns the entry id, or 0 when the gate refuses.
     */
    int gateEntry(String garageNumber, String qrContent) {
        JsonObject zone = s.findZone("number", garageNumber);
        if (zone == null || !gateTokens.remove(gateToken(qrContent))) {
            return 0;
        }
        StandInState.Parked p = s.park(zone, s.now(), s.now().plusSeconds(s.maxSecs(zone)), 0);
        p.entryExitType = "qrgated";
        p.qrToken = StandInState.token("X");
        return p.entryId;
    }

    /** The garage's exit gate reads a QR code: the session with that exit token ends. Entry id, or 0. */
    int gateExit(String garageNumber, String qrContent) {
        for (StandInState.Parked p : s.active()) {
            if ("qrgated".equals(p.entryExitType) && p.qrToken.equals(gateToken(qrContent)) && garageNumber.equals(str(p.zone, "number"))) {
                end(p);
                return p.entryId;
            }
        }
        return 0;
    }

    private String gateToken(String qrContent) {
        String prefix = str(s.settings().getAsJsonObject("gated_parking"), "prefix");
        return prefix != null && qrContent.startsWith(prefix) ? qrContent.substring(prefix.length()) : qrContent;
    }

    /**
     * A zone's entry camera reads a plate enrolled in FastPass (the parker needs a wallet): a
     * "fastpass" session starts. Returns the entry id, or 0.
     */
    int plateEntry(String zoneNumber, String lpn) {
        JsonObject zone = s.findZone("number", zoneNumber);
        JsonObject vehicle = find(s.array("vehicles"), "lpn", lpn);
        if (zone == null || vehicle == null || !"1".equals(str(vehicle, "fastpass_enabled")) || s.array("wallets").size() == 0) {
            return 0;
        }
        StandInState.Parked p = s.park(zone, s.now(), s.now().plusSeconds(s.maxSecs(zone)), 0);
        p.entryExitType = "fastpass";
        p.lpn = str(vehicle, "lpn");
        p.lpnState = vehicle.getAsJsonObject("state").get("abbreviation").getAsString();
        return p.entryId;
    }

    /** The exit camera reads the plate: its FastPass session ends, paid from the parker's first wallet. Entry id, or 0. */
    int plateExit(String lpn) {
        for (StandInState.Parked p : s.active()) {
            if ("fastpass".equals(p.entryExitType) && lpn.equalsIgnoreCase(p.lpn)) {
                end(p);
                JsonObject wallet = s.array("wallets").get(0).getAsJsonObject();
                wallet.addProperty("balanceincents", wallet.get("balanceincents").getAsInt() - p.feeCents);
                s.walletEntry(wallet, "usage", p.feeCents, 0, p.lpn);
                return p.entryId;
            }
        }
        return 0;
    }

    /** Ends an open-ended session now, charged for the time parked. */
    private void end(StandInState.Parked p) {
        Instant now = s.now();
        p.stopped = now;
        p.exit = now;
        p.feeCents = s.price(p.zone, Duration.between(p.entry, now).getSeconds());
    }

    private JsonObject searchViolation(Map<String, String> form) {
        String number = form.get("ticketnumber");
        String lpn = form.get("lpn");
        String vin = form.get("vin");
        JsonObject state = find(s.data.getAsJsonObject("rmc").getAsJsonArray("states"), "id", form.get("stateid"));
        JsonArray found = new JsonArray();
        for (JsonElement e : s.array("citations")) {
            JsonObject c = e.getAsJsonObject();
            boolean match = number != null ? number.trim().equalsIgnoreCase(str(c, "ticketnumber"))
                    : lpn != null ? lpn.trim().equalsIgnoreCase(str(c, "lpn")) && (state == null || str(state, "abbr").equals(str(c, "state")))
                    : vin != null && vin.trim().equalsIgnoreCase(str(c, "vin"));
            if (match) {
                found.add(c.deepCopy());
            }
        }
        return found.size() > 0 ? ok("data", found)
                : error(404, 404, null, str(s.data.getAsJsonObject("rmc").getAsJsonObject("strings"), "novioloation_errormsg"));
    }

    /** HTML of getzoneinfowebviewcontent (GET, readable query). Empty when the zone is unknown. */
    String zoneInfoPage(Map<String, String> query) {
        JsonObject zone = s.findZone("zoneid", query.get("zoneid"));
        if (zone == null) {
            return "";
        }
        JsonObject z = s.zoneJson(zone);
        String space = query.get("spacenumber");
        return "<html><body><h2>" + StandInServer.html(str(z, "number") + " - " + str(z, "name")) + "</h2>"
                + (space != null ? "<p>Space " + StandInServer.html(space) + "</p>" : "")
                + "<p>" + StandInServer.html(tariff(zone).get("address").getAsString() + ", " + str(z, "city") + ", " + str(z, "stateabbreviation")) + "</p>"
                + "<p>" + StandInServer.html(s.rateText(zone)) + "</p>"
                + "<p>" + z.get("available_spaces").getAsInt() + " of " + z.get("total_spaces").getAsInt() + " spaces available</p>"
                + "</body></html>";
    }

    /** HTML of getvalidationsiteswebviewcontent (GET): the merchants validating in the zone. */
    String validationSitesPage(Map<String, String> query) {
        StringBuilder html = new StringBuilder("<html><body><h2>Validating merchants</h2><ul>");
        for (JsonElement e : s.array("validation_merchants")) {
            JsonObject m = e.getAsJsonObject();
            if (query.get("zoneid") == null || m.getAsJsonArray("zones").toString().contains('"' + query.get("zoneid") + '"')) {
                html.append("<li><b>").append(StandInServer.html(str(m, "name"))).append("</b>, ").append(StandInServer.html(str(m, "address")))
                        .append(": ").append(StandInServer.html(str(m, "validates"))).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }
}
