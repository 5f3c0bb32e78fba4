// Stand-in of the operator's backend for local runs and tests (not the operator's code): the data
// of stubs/backend/data.json plus the state the endpoints change, and the JSON shapes the client
// reads (see the client's model classes PZone, PSession, PCard, PParkerZoneCash, PParkerHistory).
package com.veldavik.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One parker, one operator (512). Encrypted requests cannot be read here, so where an endpoint
 * needs to know which item it acts on, the helpers below pick it from the state: the zone last
 * looked up, the newest active session, the newest card, vehicle, wallet or family.
 */
final class StandInState {

    private static final DateTimeFormatter MYSQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A parking session, active until it is stopped or its exit time has passed. */
    static final class Parked {
        int entryId;
        JsonObject zone;
        String lpn;
        String lpnState;
        String space;
        Instant entry;
        Instant exit;
        Instant stopped;
        int feeCents;
        int validatedCents;
        boolean disputed;
        /** A ticket written during an ended session (number and amountincents), from data.json. */
        JsonObject ticket;
        boolean ticketPaid;
        /** "qrgated" (entered through a QR gate) or "fastpass" (plate read at the entry); "" otherwise. */
        String entryExitType = "";
        /** The token of the exit QR code of a "qrgated" session. */
        String qrToken = "";
    }

    final JsonObject data;
    final ZoneId tz;
    final Instant startedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    final Map<String, String> strings = new LinkedHashMap<>();
    final List<Parked> sessions = new ArrayList<>();
    final Set<String> pciTokens = new LinkedHashSet<>();
    final Set<String> paypalTokens = new LinkedHashSet<>();
    /** Set by zoneexists and scangatedticket: the zone the encrypted parking calls act on. */
    JsonObject zone;
    /** Set by scangatedticket, cleared when the gated session starts. */
    JsonObject ticket;
    /** Card details stored by the card store, waiting for savepaymentcard3. */
    JsonObject storedCard;
    /** Places of the last autocomplete answer. */
    JsonArray lastPlaces;
    /** The contact a verification code was last sent to (from contacts_to_verify), until it is verified. */
    JsonObject contact;
    /** The id of the parker a verified new contact signs up as, set by its verification. */
    String newParkerId;
    /** Set by beginpinreset without a bypass id: the tail of the card the parker must enter again. */
    String pinResetTail;
    private int nextId = 10000;
    private int nextEntryId;

    StandInState(String base) throws IOException {
        String dataPath = System.getProperty("standin.data", "stubs/backend/data.json");
        String text = new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{base}", base)).getAsJsonObject();
        tz = ZoneId.of(data.get("timezone").getAsString());
        nextEntryId = data.get("next_entryid").getAsInt();
        loadStrings();
        for (JsonElement e : data.getAsJsonArray("past_sessions")) {
            JsonObject p = e.getAsJsonObject();
            Parked s = new Parked();
            s.entryId = p.get("entryid").getAsInt();
            s.zone = findZone("zoneid", p.get("zoneid").getAsString());
            s.entry = startedAt.minus(Duration.ofDays(p.get("days_ago").getAsLong()));
            s.exit = s.entry.plusSeconds(60L * p.get("minutes").getAsInt());
            s.stopped = s.exit;
            s.space = str(p, "space");
            s.ticket = p.has("ticket") ? p.getAsJsonObject("ticket") : null;
            JsonObject vehicle = find(data.getAsJsonArray("vehicles"), "lpn", str(p, "vehicle"));
            if (vehicle != null) {
                s.lpn = vehicle.get("lpn").getAsString();
                s.lpnState = vehicle.getAsJsonObject("state").get("abbreviation").getAsString();
            }
            s.feeCents = price(s.zone, 60L * p.get("minutes").getAsInt()) + convenienceFee(s.zone);
            sessions.add(s);
        }
    }

    /**
     * The client's string table comes from the app's own values/strings.xml, read the way Android
     * reads resource strings, plus the server-only keys of data.json (vehicle types and the like).
     */
    private void loadStrings() {
        File file = new File(System.getProperty("standin.strings", "src/main/res/values/strings.xml"));
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                strings.put(element.getAttribute("name"), androidText(element.getTextContent()));
            }
        } catch (Exception e) {
            System.err.println("stand-in: cannot read strings from " + file + ": " + e);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("server_strings").entrySet()) {
            strings.put(e.getKey(), e.getValue().getAsString());
        }
    }

    /** Android resource rules: escapes, "quoted" parts kept verbatim, other white space collapsed. */
    static String androidText(String raw) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        // Unquoted white space becomes one space, written only when more text follows, so it
        // never leads or trails; quoted white space is kept as it is.
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                continue;
            } else if (!quoted && Character.isWhitespace(c)) {
                space = out.length() > 0;
                continue;
            }
            if (space) {
                out.append(' ');
                space = false;
            }
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                if (n == 'n') {
                    out.append('\n');
                } else if (n == 't') {
                    out.append('\t');
                } else if (n == 'u' && i + 4 < raw.length()) {
                    out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(n);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- JSON helpers ------------------------------------------------------------------------

    static JsonElement json(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(json(item));
            }
            return array;
        }
        throw new IllegalArgumentException("no JSON for " + value.getClass());
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
        }
        return o;
    }

    /** status 200 (a JSON integer, which startparking3 and extendparking4 need) plus the pairs. */
    static JsonObject ok(Object... keysAndValues) {
        JsonObject o = obj(keysAndValues);
        o.addProperty("status", 200);
        return o;
    }

    /** The error envelope; title and reason are left out when null so the client uses its own texts. */
    static JsonObject error(int status, int errorCode, String title, String reason) {
        JsonObject o = obj("status", status, "errorcode", errorCode);
        if (title != null) {
            o.addProperty("reasonclienttitle", title);
        }
        if (reason != null) {
            o.addProperty("reasonclient", reason);
        }
        return o;
    }

    static JsonObject item(String label, String value) {
        return obj("namelabel", label, "namevalue", value);
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject newest(JsonArray array) {
        return array.size() == 0 ? null : array.get(array.size() - 1).getAsJsonObject();
    }

    JsonArray array(String key) {
        return data.getAsJsonArray(key);
    }

    JsonObject settings() {
        return data.getAsJsonObject("operator_settings");
    }

    JsonObject parker() {
        return data.getAsJsonObject("parker");
    }

    JsonObject family() {
        return data.getAsJsonObject("family");
    }

    String newId() {
        return String.valueOf(nextId++);
    }

    static String token(String prefix) {
        StringBuilder s = new StringBuilder(prefix);
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
        for (int i = 0; i < 20; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }

    // ---- time and money ----------------------------------------------------------------------

    /** Whole seconds, like the "yyyy-MM-dd HH:mm:ss" times the client reads. */
    Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    String local(Instant t) {
        return MYSQL.format(t.atZone(tz));
    }

    static String utc(Instant t) {
        return MYSQL.format(t.atZone(ZoneOffset.UTC));
    }

    String shown(Instant t) {
        return SHOWN.format(t.atZone(tz));
    }

    String money(int cents) {
        return settings().get("currency_symbol").getAsString() + String.format(Locale.US, "%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    static String duration(long secs) {
        long h = secs / 3600;
        long m = (secs % 3600) / 60;
        return (h > 0 ? h + " h " : "") + m + " min";
    }

    // ---- zones and tariffs -------------------------------------------------------------------

    JsonObject findZone(String key, String value) {
        return find(array("zones"), key, value);
    }

    static JsonObject tariff(JsonObject zone) {
        return zone.getAsJsonObject("tariff");
    }

    int maxSecs(JsonObject zone) {
        return tariff(zone).get("max_parking_secs").getAsInt();
    }

    int price(JsonObject zone, long secs) {
        JsonObject t = tariff(zone);
        int rate = t.get("rate_per_hour_cents").getAsInt();
        if (t.has("per_started_hour") && t.get("per_started_hour").getAsBoolean()) {
            return (int) Math.max(1, (secs + 3599) / 3600) * rate;
        }
        return (int) Math.round(rate * secs / 3600.0);
    }

    int convenienceFee(JsonObject zone) {
        return zoneJson(zone).get("mobileusefeeincents").getAsInt();
    }

    /** The zone's duration shortcut (type 1, or the picker's default for type 2), in seconds. */
    long durationSecs(JsonObject zone) {
        for (JsonElement e : tariff(zone).getAsJsonArray("shortcuts")) {
            JsonObject s = e.getAsJsonObject();
            int type = s.get("type").getAsInt();
            if (type == 1) {
                return s.get("valueinseconds").getAsLong();
            } else if (type == 2) {
                return 60L * s.get("defaulttimeInMinutes").getAsInt();
            }
        }
        return 0;
    }

    /** The exit time of the zone's time-of-day shortcut (type 0): its next occurrence, or null. */
    Instant untilTime(JsonObject zone) {
        for (JsonElement e : tariff(zone).getAsJsonArray("shortcuts")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("type").getAsInt() == 0) {
                ZonedDateTime now = now().atZone(tz);
                ZonedDateTime until = now.with(LocalTime.parse(s.get("until").getAsString()));
                return (until.isAfter(now) ? until : until.plusDays(1)).toInstant();
            }
        }
        return null;
    }

    String rateText(JsonObject zone) {
        JsonObject t = tariff(zone);
        return money(t.get("rate_per_hour_cents").getAsInt()) + (t.has("per_started_hour") ? " per started hour" : " per hour")
                + ", up to " + duration(maxSecs(zone)) + ". " + t.get("hours").getAsString() + ".";
    }

    int activeIn(JsonObject zone) {
        int n = 0;
        for (Parked s : active()) {
            n += s.zone == zone ? 1 : 0;
        }
        return n;
    }

    /** The operator's settings with the zone's own overrides: what the client reads as POperatorSettings. */
    JsonObject zoneSettings(JsonObject zone) {
        JsonObject merged = settings().deepCopy();
        if (zone.has("operator_settings")) {
            for (Map.Entry<String, JsonElement> e : zone.getAsJsonObject("operator_settings").entrySet()) {
                merged.add(e.getKey(), e.getValue());
            }
        }
        return merged;
    }

    /** PZone as the client reads it: the zone's keys over the defaults, spaces counted from the sessions. */
    JsonObject zoneJson(JsonObject zone) {
        JsonObject o = data.getAsJsonObject("zone_defaults").deepCopy();
        for (Map.Entry<String, JsonElement> e : zone.entrySet()) {
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        o.remove("tariff");
        JsonObject t = tariff(zone);
        int total = t.get("total_spaces").getAsInt();
        int occupied = Math.min(total, t.get("occupied_spaces").getAsInt() + activeIn(zone));
        o.addProperty("total_spaces", total);
        o.addProperty("occupied_spaces", occupied);
        o.addProperty("available_spaces", total - occupied);
        o.add("rate", obj("externaldescription", rateText(zone), "internaldescription", ""));
        o.add("operator_settings", zoneSettings(zone));
        o.add("zonecashoffers", array("zone_cash_offers").deepCopy());
        return o;
    }

    /** Feet between the zone and a point. */
    static int distanceFeet(JsonObject zone, double lat, double lng) {
        double la1 = Math.toRadians(lat);
        double la2 = Math.toRadians(Double.parseDouble(zone.get("latitude").getAsString()));
        double dLa = la2 - la1;
        double dLo = Math.toRadians(Double.parseDouble(zone.get("longitude").getAsString()) - lng);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return (int) Math.round(2 * 20902231 * Math.asin(Math.sqrt(a)));
    }

    double[] mapCenter() {
        String[] c = settings().get("default_map_coordinates").getAsString().split(",");
        return new double[]{Double.parseDouble(c[0]), Double.parseDouble(c[1])};
    }

    // ---- sessions ----------------------------------------------------------------------------

    List<Parked> active() {
        List<Parked> list = new ArrayList<>();
        Instant now = now();
        for (Parked s : sessions) {
            if (s.stopped == null && s.exit.isAfter(now)) {
                list.add(s);
            }
        }
        return list;
    }

    /** The session an encrypted session call (extend, stop, validate) acts on: the newest active one. */
    Parked newestActive() {
        List<Parked> list = active();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The session a history call (receipt, dispute) acts on: the newest one that has ended. */
    Parked newestEnded() {
        Parked found = null;
        List<Parked> running = active();
        for (Parked s : sessions) {
            if (!running.contains(s) && (found == null || s.entry.isAfter(found.entry))) {
                found = s;
            }
        }
        return found;
    }

    Parked park(JsonObject zone, Instant entry, Instant exit, int feeCents) {
        Parked s = new Parked();
        s.entryId = nextEntryId++;
        s.zone = zone;
        s.entry = entry;
        s.exit = exit;
        s.feeCents = feeCents;
        String type = zone.get("zonetype_id").getAsString();
        if ("3".equals(type)) {
            // The chosen vehicle travels encrypted: the session gets the parker's newest vehicle.
            JsonObject vehicle = newest(array("vehicles"));
            if (vehicle != null) {
                s.lpn = vehicle.get("lpn").getAsString();
                s.lpnState = vehicle.getAsJsonObject("state").get("abbreviation").getAsString();
            }
        } else if ("6".equals(type)) {
            s.space = zoneJson(zone).get("singlespacenumber").getAsString();
        }
        sessions.add(s);
        return s;
    }

    int totalCents(Parked s) {
        return Math.max(0, s.feeCents - s.validatedCents);
    }

    JsonArray sessionItems(Parked s) {
        JsonArray items = new JsonArray();
        items.add(item("Zone", str(s.zone, "number") + " - " + str(s.zone, "name")));
        if (s.lpn != null) {
            items.add(item("Plate", s.lpnState + " " + s.lpn));
        }
        if (s.space != null) {
            items.add(item("Space", s.space));
        }
        items.add(item("Start", shown(s.entry)));
        if (s.stopped != null || s.entryExitType.isEmpty()) {
            // A gate or plate session has no set end while it runs.
            items.add(item(s.stopped == null ? "Ends" : "Ended", shown(s.stopped == null ? s.exit : s.stopped)));
        }
        if (s.validatedCents > 0) {
            items.add(item("Validated", money(s.validatedCents)));
        }
        items.add(item("Total", money(totalCents(s))));
        return items;
    }

    /** PSession as the client reads it from parkerstatus2 data.sessions[]. */
    JsonObject sessionJson(Parked s) {
        Instant now = now();
        JsonObject zone = zoneJson(s.zone);
        JsonObject o = obj("entryid", s.entryId, "zoneid", Integer.parseInt(str(s.zone, "zoneid")),
                "zonename", str(s.zone, "name"), "zonenumber", str(s.zone, "number"),
                "city", str(zone, "city"), "stateabbreviation", str(zone, "stateabbreviation"),
                "spacenumber", s.space, "zoneparentname", null, "zoneparentnumber", null,
                "entrytime", local(s.entry), "exittime", local(s.exit),
                "entrytime_utc", utc(s.entry), "exittime_utc", utc(s.exit),
                "maxparkingtimeinsecs", String.valueOf(maxSecs(s.zone)),
                "parkingdurationinsecs", (int) Duration.between(s.entry, now).getSeconds(),
                "zonegracetimeinsecs", tariff(s.zone).get("grace_secs").getAsInt(),
                "timetologoffinsecs", (int) Math.max(0, Duration.between(now, s.exit).getSeconds()),
                "currentfeeincents", String.valueOf(totalCents(s)), "enablereminders", "1",
                "entryexittype", s.entryExitType, "qrtoken", s.qrToken, "confirmationitems", sessionItems(s),
                "additionalinfoitems", new JsonArray(), "zone_data", zone);
        if (s.lpn != null) {
            o.addProperty("licenseplatenumber", s.lpn);
        }
        if (s.validatedCents > 0) {
            o.add("validation", obj("validatedamountincents", String.valueOf(s.validatedCents)));
        }
        return o;
    }

    /** PParkerHistory, newest first, active sessions included. */
    JsonArray historyJson() {
        List<Parked> list = new ArrayList<>(sessions);
        list.sort((a, b) -> b.entry.compareTo(a.entry));
        JsonObject fix = obj("disputeticketenabled", str(settings(), "disputeticketenabled"),
                "payticketenabled", str(settings(), "payticketenabled"), "sessionfixenabled", str(settings(), "sessionfixenabled"));
        JsonArray out = new JsonArray();
        for (Parked s : list.subList(0, Math.min(20, list.size()))) {
            String type = s.zone.get("zonetype_id").getAsString();
            out.add(obj("parkerentryid", String.valueOf(s.entryId), "zone_id", str(s.zone, "zoneid"),
                    "zonename", str(s.zone, "name"), "zonenumber", str(s.zone, "number"),
                    "zonetype", "6".equals(type) ? "single space" : "1".equals(type) ? "gated" : "2".equals(type) ? "space" : "lpn",
                    "spacenumber", s.space == null ? "" : s.space,
                    "formatted_entrytime", shown(s.entry), "formatted_totalfeeincents", money(totalCents(s)),
                    "exittime_utc", utc(s.stopped == null ? s.exit : s.stopped), "record_type", "parking",
                    "operator_settings", fix, "historydetailitems", sessionItems(s), "historysubitems", new JsonArray(),
                    "additionalinfoitems", new JsonArray()));
        }
        return out;
    }

    // ---- payment methods ---------------------------------------------------------------------

    JsonObject defaultCard() {
        JsonObject card = find(array("cards"), "rank", "1");
        return card != null ? card : newest(array("cards"));
    }

    boolean canPay() {
        return array("cards").size() > 0 || array("wallets").size() > 0 || parker().get("paypalapproved").getAsBoolean();
    }

    JsonObject offerJson(JsonObject offer) {
        JsonObject o = offer.deepCopy();
        JsonArray options = new JsonArray();
        int inc = Math.max(1, offer.get("incrementamountincents").getAsInt());
        for (int c = offer.get("minamountincents").getAsInt(); c <= offer.get("maxamountincents").getAsInt(); c += inc) {
            options.add(obj("incents", c, "formatted", money(c)));
        }
        o.add("formatted", obj("rechargethreshold", money(offer.get("rechargethresholdincents").getAsInt()),
                "buyamount", money(offer.get("buyamountincents").getAsInt()), "offeroptions", options));
        return o;
    }

    /** PParkerZoneCash as listed in paymentmethods.zonecash[]. */
    JsonObject walletJson(JsonObject wallet) {
        JsonObject offer = find(array("zone_cash_offers"), "id", str(wallet, "offer_id"));
        int balance = wallet.get("balanceincents").getAsInt();
        int refill = wallet.get("refillamountincents").getAsInt();
        return obj("id", str(wallet, "id"), "zonecash_id", str(offer, "id"), "parkerpaypal_id", str(wallet, "parkerpaypal_id"),
                "balanceincents", String.valueOf(balance), "autorefill", wallet.get("autorefill"),
                "refillamountincents", refill, "offer_description", str(offer, "description"),
                "manualrechargeenabled", wallet.get("manualrechargeenabled"),
                "card", find(array("cards"), "cardid", str(wallet, "card_id")),
                "formatted", obj("balance", money(balance), "refillamount", money(refill)), "offer", offerJson(offer));
    }

    JsonObject paymentMethods() {
        JsonArray wallets = new JsonArray();
        for (JsonElement w : array("wallets")) {
            wallets.add(walletJson(w.getAsJsonObject()));
        }
        return obj("cards", array("cards").deepCopy(), "zonecash", wallets, "familyzonecash", new JsonArray());
    }

    void walletEntry(JsonObject wallet, String type, int charge, int credit, String lpn) {
        JsonObject card = find(array("cards"), "cardid", str(wallet, "card_id"));
        array("wallet_history").add(obj("wallet_id", str(wallet, "id"), "type", type, "chargeamountincents", charge,
                "creditamountincents", credit, "newbalance", wallet.get("balanceincents").getAsInt(), "at", utc(now()),
                "lpn", lpn, "card_id", card == null ? null : str(card, "cardid")));
    }

    JsonObject familyAccounts() {
        return obj("owned", family().getAsJsonArray("owned").deepCopy(), "member", family().getAsJsonObject("member").deepCopy());
    }

    /** parkerstatus2: 200 with active sessions, 302 without (same data shape). */
    JsonObject parkerStatus() {
        JsonArray list = new JsonArray();
        JsonArray recent = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (Parked s : active()) {
            list.add(sessionJson(s));
        }
        List<Parked> byTime = new ArrayList<>(sessions);
        byTime.sort((a, b) -> b.entry.compareTo(a.entry));
        for (Parked s : byTime) {
            if (seen.add(str(s.zone, "number"))) {
                recent.add(obj("zonenumber", str(s.zone, "number"), "zonename", str(s.zone, "name")));
            }
        }
        JsonObject p = parker();
        JsonObject data = obj("sessions", list, "paymentmethods", paymentMethods(), "vehicles", array("vehicles").deepCopy(),
                "recent_zones", recent, "paypalapproved", p.get("paypalapproved"), "hasphonenumber", str(p, "phonenumber") != null,
                "sendreminder", p.get("sendreminder"), "enablereceipt", p.get("enablereceipt"), "smsoffersenabled", p.get("smsoffersenabled"),
                "emailaddress", p.get("emailaddress"), "firstname", p.get("firstname"), "lastname", p.get("lastname"),
                "familyaccounts", familyAccounts());
        return obj("status", list.size() > 0 ? 200 : 302, "data", data);
    }
}
