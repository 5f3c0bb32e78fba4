// Stand-in of the operator's backend for local runs and tests (not the operator's code): start-up,
// sign-in, account, vehicle, eligibility and support endpoints.
package com.veldavik.standin;

import static com.veldavik.standin.StandInState.error;
import static com.veldavik.standin.StandInState.find;
import static com.veldavik.standin.StandInState.obj;
import static com.veldavik.standin.StandInState.ok;
import static com.veldavik.standin.StandInState.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * All of these requests are encrypted, so no request value is read: answers come from data.json
 * and the state. The PIN and the verification code cannot be compared with anything here, so
 * verifypin and verify* accept whatever was typed once the state allows it.
 */
final class AccountApi {

    private final StandInState s;

    AccountApi(StandInState state) {
        s = state;
    }

    void register(Map<String, StandInServer.Handler> api) {
        api.put("getoperatorsettings", f -> ok("data", s.settings().deepCopy()));
        api.put("getwhitelabelappsettings", f -> ok("data", s.data.get("app_settings").deepCopy()));
        // Every in-tree caller sends version "0.0", i.e. it holds no table yet, so the whole table
        // is always new (200); 204 would mean "keep yours".
        api.put("getstrings", f -> ok("data", stringsJson()));
        api.put("servertime", f -> ok("servertime", StandInState.utc(s.now())));
        api.put("getcountries", f -> ok("data", s.array("countries").deepCopy()));
        api.put("getstates", this::states);
        // The typed phone number or address travels encrypted: the code goes to the next contact
        // of data.json's contacts_to_verify, or to the parker's own once none is left.
        api.put("requestverificationcode3", f -> {
            JsonArray contacts = s.array("contacts_to_verify");
            s.contact = contacts.size() > 0 ? contacts.remove(0).getAsJsonObject() : obj("new", false);
            return ok();
        });
        api.put("verifyphonenumber3", this::verifyCode);
        api.put("verifyemail2", this::verifyCode);
        api.put("saveparker", f -> {
            if (s.newParkerId == null) {
                s.parker().addProperty("has_pin", true);
            }
            return ok("data", obj("parkerid", s.newParkerId != null ? s.newParkerId : str(s.parker(), "parkerid"),
                    "ppsessiondata", StandInState.token("S"),
                    "ppverifiedparker", StandInState.token("V")));
        });
        api.put("verifypin", f -> s.newParkerId != null || s.parker().get("has_pin").getAsBoolean()
                ? ok("data", obj("ppsessiondata", StandInState.token("S"), "term", s.parker().get("pending_terms").deepCopy()))
                : error(404, 404, null, null));
        api.put("accepttermsandconditions", f -> {
            s.parker().add("pending_terms", new JsonArray());
            return ok();
        });
        api.put("beginpinreset", f -> {
            if (s.parker().get("pin_reset_bypass").getAsBoolean()) {
                return ok("data", obj("bypassid", StandInState.token("B")));
            }
            // Without a bypass id the parker proves the account by entering the card on file again.
            s.pinResetTail = str(s.defaultCard(), "tail");
            return ok("data", obj("newCardOk", false, "cardDetails", obj("tail", s.pinResetTail)));
        });
        // The new profile values, PIN and settings travel encrypted: acknowledged, nothing changes.
        api.put("updateaccountinfo", f -> ok());
        api.put("linkfbtoparker", f -> ok());
        api.put("registerforpush", f -> ok());
        api.put("getaccountinfo", f -> ok("data", accountInfo()));
        api.put("parkerstatus2", f -> s.parkerStatus());
        api.put("emailsupport", f -> ok());

        api.put("getvehicletypes", f -> ok("data", s.array("vehicle_types").deepCopy()));
        api.put("saveparkervehicle", this::saveVehicle);
        api.put("updateparkervehicle", f -> updateVehicle());
        api.put("deleteparkervehicle", f -> {
            // The vehicle id travels encrypted: the newest vehicle is removed.
            JsonArray vehicles = s.array("vehicles");
            if (vehicles.size() == 0) {
                return error(404, 404, null, null);
            }
            vehicles.remove(vehicles.size() - 1);
            return ok();
        });

        api.put("getidentifiers", f -> deals(s.data.getAsJsonObject("eligibility").getAsJsonArray("enrolled"), true));
        api.put("getallavailabledeals", f -> deals(s.data.getAsJsonObject("eligibility").getAsJsonArray("programs"), false));
        api.put("getassociates", f -> enroll());
        api.put("setdefaultdeal", f -> activateDeal());
    }

    private JsonObject stringsJson() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : s.strings.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    /** The country travels encrypted: the states of the operator's plate country are listed. */
    private JsonObject states(Map<String, String> form) {
        JsonElement list = s.data.getAsJsonObject("states").get(str(s.settings(), "countriesInLPNentryStateSelect"));
        return list == null ? error(404, 404, null, null) : ok("data", obj("stateabbreviation", list.deepCopy()));
    }

    private JsonObject verifyCode(Map<String, String> form) {
        if (s.contact == null) {
            return error(404, 404, null, null);
        }
        // A new contact becomes a new parker with no PIN yet; saveparker gives it one.
        boolean isNew = s.contact.get("new").getAsBoolean();
        s.contact = null;
        s.newParkerId = isNew ? s.newId() : null;
        return ok("data", obj("ppverifiedparker", StandInState.token("V"), "haspin", !isNew && s.parker().get("has_pin").getAsBoolean(),
                "parkerid", isNew ? s.newParkerId : str(s.parker(), "parkerid")));
    }

    private JsonObject accountInfo() {
        JsonObject p = s.parker();
        JsonObject o = new JsonObject();
        for (String key : new String[]{"firstname", "lastname", "phonenumber", "emailaddress", "phonetype_id", "emailtype_id", "address",
                "address2", "city", "stateabbreviation", "country_abbreviation", "zipcode", "fb_id", "additionalinfoitems"}) {
            o.add(key, p.get(key).deepCopy());
        }
        return o;
    }

    /**
     * The vehicle id and its new name, type and FastPass flag travel encrypted: the next change of
     * data.json's vehicle_updates is made to the newest vehicle (none waiting: nothing changes).
     */
    private JsonObject updateVehicle() {
        JsonArray vehicles = s.array("vehicles");
        JsonArray pending = s.array("vehicle_updates");
        if (vehicles.size() > 0 && pending.size() > 0) {
            JsonObject vehicle = vehicles.get(vehicles.size() - 1).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : pending.remove(0).getAsJsonObject().entrySet()) {
                vehicle.add(e.getKey(), e.getValue());
            }
        }
        return ok("data", obj("vehicles", vehicles.deepCopy()));
    }

    /** The typed plate travels encrypted: the next vehicle of data.json's vehicles_to_add is registered. */
    private JsonObject saveVehicle(Map<String, String> form) {
        JsonArray pool = s.array("vehicles_to_add");
        if (pool.size() == 0) {
            return error(404, 404, null, null);
        }
        JsonObject vehicle = pool.remove(0).getAsJsonObject();
        vehicle.addProperty("id", s.newId());
        s.array("vehicles").add(vehicle);
        return ok("data", obj("vehicles", s.array("vehicles").deepCopy()));
    }

    private JsonObject deals(JsonArray rows, boolean enrolled) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            JsonObject program = find(s.data.getAsJsonObject("eligibility").getAsJsonArray("programs"), "verification_id", str(row, "verification_id")).deepCopy();
            program.add("identifier", enrolled ? row.get("identifier") : null);
            program.add("default", enrolled ? row.get("default") : null);
            out.add(program);
        }
        // A parker with no deals gets an empty list: on a 404 the screen would not go on to load
        // the available programs. With no programs at all, 404 means "none".
        return out.size() == 0 && !enrolled ? error(404, 404, null, null) : ok("data", out);
    }

    /** The program and identifier travel encrypted: the first program not yet enrolled is enrolled. */
    private JsonObject enroll() {
        JsonObject eligibility = s.data.getAsJsonObject("eligibility");
        for (JsonElement e : eligibility.getAsJsonArray("programs")) {
            String id = str(e.getAsJsonObject(), "verification_id");
            if (find(eligibility.getAsJsonArray("enrolled"), "verification_id", id) == null) {
                eligibility.getAsJsonArray("enrolled").add(obj("verification_id", id, "identifier", "ID" + s.newId(), "default", "0"));
                return ok();
            }
        }
        return error(404, 404, null, null);
    }

    /** The identifier travels encrypted: the newest enrolled, not yet active deal becomes active. */
    private JsonObject activateDeal() {
        JsonObject eligibility = s.data.getAsJsonObject("eligibility");
        JsonArray enrolled = eligibility.getAsJsonArray("enrolled");
        for (int i = enrolled.size() - 1; i >= 0; i--) {
            JsonObject row = enrolled.get(i).getAsJsonObject();
            if ("0".equals(str(row, "default"))) {
                row.addProperty("default", "1");
                JsonObject program = find(eligibility.getAsJsonArray("programs"), "verification_id", str(row, "verification_id"));
                return ok("message", str(program, "partner_name") + " discount is now active.");
            }
        }
        return error(404, 404, null, null);
    }
}
