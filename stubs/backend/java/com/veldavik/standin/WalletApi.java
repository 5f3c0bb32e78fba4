// Stand-in of the operator's backend for local runs and tests (not the operator's code): payment
// cards and the card store, PayPal, zone-cash wallets and family accounts.
package com.veldavik.standin;

import static com.veldavik.standin.StandInState.error;
import static com.veldavik.standin.StandInState.find;
import static com.veldavik.standin.StandInState.newest;
import static com.veldavik.standin.StandInState.obj;
import static com.veldavik.standin.StandInState.ok;
import static com.veldavik.standin.StandInState.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Map;

/**
 * The card store call (savepaymentcard2) is plain and checks the card for real; the API calls are
 * encrypted and act on the newest card, wallet or family, or on the next entry of data.json's
 * waiting lists (family contacts to invite, families that invited the parker).
 */
final class WalletApi {

    private final StandInState s;

    WalletApi(StandInState state) {
        s = state;
    }

    void register(Map<String, StandInServer.Handler> api) {
        api.put("getpcitokens", f -> {
            String token = StandInState.token("T");
            s.pciTokens.add(token);
            return ok("data", obj("tokens", Arrays.asList(token)));
        });
        api.put("savepaymentcard2", this::storeCard);
        api.put("savepaymentcard3", f -> saveCard());
        api.put("deleteparkercreditcard", f -> deleteCard());
        api.put("updatedefaultcard", f -> {
            // The card id travels encrypted: the newest card that is not the default becomes it.
            JsonArray cards = s.array("cards");
            for (int i = cards.size() - 1; i >= 0; i--) {
                if (!"1".equals(str(cards.get(i).getAsJsonObject(), "rank"))) {
                    for (JsonElement c : cards) {
                        c.getAsJsonObject().addProperty("rank", c == cards.get(i) ? "1" : "0");
                    }
                    break;
                }
            }
            return ok();
        });

        api.put("authorizepaypaluser", f -> {
            String token = StandInState.token("EC-");
            s.paypalTokens.add(token);
            return ok("data", obj("token", token));
        });
        api.put("deactivatepaypaluser", f -> {
            if (!s.parker().get("paypalapproved").getAsBoolean()) {
                return error(404, 404, null, null);
            }
            s.parker().addProperty("paypalapproved", false);
            return ok();
        });

        api.put("getzonecashoffers", f -> {
            JsonArray offers = new JsonArray();
            for (JsonElement e : s.array("zone_cash_offers")) {
                offers.add(e.deepCopy());
            }
            return ok("data", offers);
        });
        api.put("acceptzonecashoffer", f -> buyZoneCash());
        api.put("changezonecashfundingsource", f -> {
            // The wallet and the new source travel encrypted: the newest wallet is funded by the
            // newest card other than its current one (a change of source), else the default card,
            // or by PayPal when the parker has no card.
            JsonObject wallet = newest(s.array("wallets"));
            if (wallet == null) {
                return error(404, 404, null, null);
            }
            JsonObject card = null;
            for (JsonElement c : s.array("cards")) {
                if (!str(c.getAsJsonObject(), "cardid").equals(str(wallet, "card_id"))) {
                    card = c.getAsJsonObject();
                }
            }
            card = card != null ? card : s.defaultCard();
            wallet.add("card_id", card == null ? null : card.get("cardid"));
            wallet.addProperty("parkerpaypal_id", card == null && s.parker().get("paypalapproved").getAsBoolean() ? str(s.parker(), "parkerid") : "0");
            return ok();
        });
        // The auto-refill values travel encrypted: acknowledged for an existing wallet, nothing changes.
        api.put("updatezonecashsettings", f -> newest(s.array("wallets")) == null ? error(404, 404, null, null) : ok());
        api.put("getzonecashdebitcredithistory", f -> walletHistory());

        api.put("getfamilyaccounts", f -> ok("data", s.familyAccounts()));
        api.put("getfamilyaccountownerdetails", f -> {
            // The owner id travels encrypted: the owner of the newest family the parker belongs to.
            JsonObject family = newest(member("active"));
            return family == null ? error(404, 404, null, null) : ok("data", family.getAsJsonObject("owner").deepCopy());
        });
        api.put("createfamilyaccount", f -> createFamily());
        api.put("deletefamilyaccount", f -> {
            JsonArray owned = s.family().getAsJsonArray("owned");
            if (owned.size() == 0) {
                return error(404, 404, null, null);
            }
            owned.remove(owned.size() - 1);
            return ok();
        });
        api.put("sendfamilyaccountinvite", f -> invite());
        api.put("deletependingfamilyaccountinvite", f -> {
            JsonArray pending = newestOwnedList("invites", "pending");
            if (pending == null || pending.size() == 0) {
                return error(404, 404, null, null);
            }
            pending.remove(pending.size() - 1);
            return ok("data", obj("owned", s.family().getAsJsonArray("owned").deepCopy()));
        });
        api.put("deletefamilyaccountmember", f -> {
            JsonArray members = newestOwnedList("members", "active");
            if (members == null || members.size() == 0) {
                return error(404, 404, null, null);
            }
            members.remove(members.size() - 1);
            return ok();
        });
        api.put("leavefamilyaccount", f -> {
            JsonArray active = member("active");
            if (active.size() == 0) {
                return error(404, 404, null, null);
            }
            active.remove(active.size() - 1);
            return ok();
        });
        api.put("joinfamilyaccount", f -> {
            // The invite code travels encrypted: the parker joins the next family that invited them.
            JsonArray invitations = s.family().getAsJsonArray("invitations");
            if (invitations.size() == 0) {
                return error(404, 404, null, null);
            }
            JsonObject invitation = invitations.remove(0).getAsJsonObject();
            JsonObject family = invitation.getAsJsonObject("family").deepCopy();
            family.add("owner", invitation.get("owner"));
            member("active").add(family);
            return ok();
        });
        api.put("setparkerfamilyalertshown", f -> {
            // The family id travels encrypted: the newest removed (else deleted) family's notice is done.
            JsonArray list = member("removed").size() > 0 ? member("removed") : member("deleted");
            if (list.size() > 0) {
                list.remove(list.size() - 1);
            }
            return ok();
        });
    }

    /** The card store: checks the token, the number (Luhn, brand, accepted) and the expiry, then keeps the card for savepaymentcard3. */
    private JsonObject storeCard(Map<String, String> form) {
        if (!s.pciTokens.remove(form.getOrDefault("accesstoken", ""))) {
            return error(401, 401, null, null);
        }
        String number = form.getOrDefault("cardnumber", "").replaceAll("[^0-9]", "");
        String type = brand(number);
        if (type == null || !luhn(number)) {
            return error(400, 103, null, null);
        }
        if (!Arrays.asList(str(s.settings(), "acceptedcardtypes").toLowerCase().split(",")).contains(type.toLowerCase())) {
            return error(400, 851, null, null);
        }
        int month;
        int year;
        try {
            month = Integer.parseInt(form.getOrDefault("expmonth", "").trim());
            year = Integer.parseInt(form.getOrDefault("expyear", "").trim());
        } catch (NumberFormatException e) {
            return error(400, 103, null, null);
        }
        year = year < 100 ? 2000 + year : year;
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now(s.tz))) {
            return error(400, 103, null, null);
        }
        String hash = StandInState.token("H");
        s.storedCard = obj("cardhash", hash, "cardtype", type, "tail", number.substring(number.length() - 4),
                "expmonth", String.format("%02d", month), "expyear", String.valueOf(year));
        return ok("data", obj("cardhash", hash, "cardtype", type));
    }

    static String brand(String n) {
        if (n.length() < 13 || n.length() > 19) {
            return null;
        } else if (n.startsWith("4")) {
            return "Visa";
        } else if (n.matches("^(5[1-5]|2[2-7]).*")) {
            return "Mastercard";
        } else if (n.matches("^3[47].*")) {
            return "AmericanExpress";
        } else if (n.matches("^(6011|65|64[4-9]).*")) {
            return "Discover";
        }
        return null;
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    /** The card hash travels encrypted: the card the card store kept last is saved. */
    private JsonObject saveCard() {
        JsonObject stored = s.storedCard;
        if (stored == null) {
            return error(400, 103, null, null);
        }
        s.storedCard = null;
        if (s.pinResetTail != null) {
            // A PIN reset's card check: only the card on file passes, and it is not added again.
            if (!s.pinResetTail.equals(str(stored, "tail"))) {
                return error(400, 103, null, null);
            }
            s.pinResetTail = null;
            return ok("data", obj("cardid", str(s.defaultCard(), "cardid"), "paymentmethods", s.paymentMethods()));
        }
        String id = s.newId();
        JsonArray cards = s.array("cards");
        cards.add(obj("cardid", id, "expmonth", str(stored, "expmonth"), "expyear", str(stored, "expyear"), "tail", str(stored, "tail"),
                "cardtype", str(stored, "cardtype"), "name", str(stored, "cardtype") + "-" + str(stored, "tail"),
                "rank", cards.size() == 0 ? "1" : "0"));
        return ok("data", obj("cardid", id, "paymentmethods", s.paymentMethods()));
    }

    /** The card id travels encrypted: the newest card is deleted; the first remaining one becomes the default if needed. */
    private JsonObject deleteCard() {
        JsonArray cards = s.array("cards");
        if (cards.size() == 0) {
            return error(404, 404, null, null);
        }
        JsonObject removed = cards.remove(cards.size() - 1).getAsJsonObject();
        if ("1".equals(str(removed, "rank")) && cards.size() > 0) {
            cards.get(0).getAsJsonObject().addProperty("rank", "1");
        }
        for (JsonElement w : s.array("wallets")) {
            if (str(removed, "cardid").equals(str(w.getAsJsonObject(), "card_id"))) {
                w.getAsJsonObject().add("card_id", null);
            }
        }
        return ok();
    }

    /**
     * The offer and amount travel encrypted: the newest wallet is recharged with its offer's value;
     * a parker without a wallet gets one from the first offer.
     */
    private JsonObject buyZoneCash() {
        JsonObject card = s.defaultCard();
        if (card == null && !s.parker().get("paypalapproved").getAsBoolean()) {
            return error(404, 101, null, null);
        }
        JsonArray wallets = s.array("wallets");
        JsonObject wallet = newest(wallets);
        if (wallet == null) {
            wallet = obj("id", s.newId(), "offer_id", str(s.array("zone_cash_offers").get(0).getAsJsonObject(), "id"), "balanceincents", 0,
                    "autorefill", false, "refillamountincents", 0, "card_id", card == null ? null : str(card, "cardid"),
                    "parkerpaypal_id", card == null ? str(s.parker(), "parkerid") : "0", "manualrechargeenabled", true);
            wallets.add(wallet);
        }
        JsonObject offer = find(s.array("zone_cash_offers"), "id", str(wallet, "offer_id"));
        int charge = Integer.parseInt(str(offer, "buyamountincents"));
        int credit = Integer.parseInt(str(offer, "valueincents"));
        wallet.addProperty("balanceincents", wallet.get("balanceincents").getAsInt() + credit);
        s.walletEntry(wallet, "purchase", charge, credit, "");
        return ok("data", obj("duplicate", false, "paymentmethods", s.paymentMethods()));
    }

    /** The wallet id travels encrypted: the newest wallet's transactions, newest first. */
    private JsonObject walletHistory() {
        JsonObject wallet = newest(s.array("wallets"));
        if (wallet == null) {
            return error(404, 404, null, null);
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : s.array("wallet_history")) {
            JsonObject h = e.getAsJsonObject();
            if (!str(wallet, "id").equals(str(h, "wallet_id"))) {
                continue;
            }
            JsonObject card = find(s.array("cards"), "cardid", str(h, "card_id"));
            String at = h.has("at") ? str(h, "at") : StandInState.utc(s.startedAt.minus(Duration.ofDays(h.get("days_ago").getAsLong())));
            int charge = h.get("chargeamountincents").getAsInt();
            int credit = h.get("creditamountincents").getAsInt();
            int balance = h.get("newbalance").getAsInt();
            out.add(obj("lpn", str(h, "lpn"), "type", str(h, "type"), "chargeamountincents", charge, "creditamountincents", credit,
                    "newbalance", balance, "transactiondate", at, "tail", card == null ? "" : str(card, "tail"),
                    "cardtype", card == null ? "" : str(card, "cardtype"),
                    "used_by", str(s.parker(), "firstname") + " " + str(s.parker(), "lastname"),
                    "formatted", obj("chargeamount", s.money(charge), "creditamount", s.money(credit), "newbalance", s.money(balance))));
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = out.size() - 1; i >= 0; i--) {
            newestFirst.add(out.get(i));
        }
        return ok("data", newestFirst);
    }

    private JsonArray member(String list) {
        return s.family().getAsJsonObject("member").getAsJsonArray(list);
    }

    private JsonArray newestOwnedList(String group, String list) {
        JsonObject family = newest(s.family().getAsJsonArray("owned"));
        return family == null ? null : family.getAsJsonObject(group).getAsJsonArray(list);
    }

    /** The name, wallet and e-mail travel encrypted: a family named after the parker, funded by the newest wallet. */
    private JsonObject createFamily() {
        JsonObject wallet = newest(s.array("wallets"));
        if (wallet == null) {
            return error(404, 404, null, "A wallet is needed to fund a family account.");
        }
        s.family().getAsJsonArray("owned").add(obj("id", s.newId(), "name", str(s.parker(), "lastname") + " Family",
                "owner_id", str(s.parker(), "parkerid"), "wallet_id", str(wallet, "id"),
                "members", obj("active", new JsonArray()), "invites", obj("pending", new JsonArray())));
        return ok();
    }

    /**
     * The contact travels encrypted: each send takes the next contact of data.json's
     * contacts_to_invite (what the parker types, in order) and invites it to the newest owned family.
     */
    private JsonObject invite() {
        JsonArray pending = newestOwnedList("invites", "pending");
        JsonArray contacts = s.family().getAsJsonArray("contacts_to_invite");
        if (pending == null) {
            return error(404, 404, null, null);
        }
        if (contacts.size() == 0) {
            return error(400, 860, null, null);
        }
        JsonObject contact = contacts.remove(0).getAsJsonObject();
        String info = str(contact, "contact_info");
        if (info.equalsIgnoreCase(str(s.parker(), "emailaddress")) || info.equals(str(s.parker(), "phonenumber"))) {
            return error(400, 861, null, null);
        }
        for (JsonElement m : newestOwnedList("members", "active")) {
            if (info.equalsIgnoreCase(str(m.getAsJsonObject(), "emailaddress")) || info.equals(str(m.getAsJsonObject(), "phonenumber"))) {
                return error(400, 858, null, null);
            }
        }
        if (find(pending, "contact_info", info) != null) {
            return error(400, 859, null, null);
        }
        pending.add(obj("id", s.newId(), "name", str(contact, "name"), "contact_info", info));
        return ok();
    }

    /** The PayPal approval page at PAYPAL_URL + token; paypal_success=1 / paypal_canceled=1 end it. */
    String paypalPage(String token, Map<String, String> query) {
        if (!s.paypalTokens.contains(token)) {
            return "<html><body><h2>This PayPal link has expired.</h2></body></html>";
        }
        if ("1".equals(query.get("paypal_success"))) {
            s.paypalTokens.remove(token);
            s.parker().addProperty("paypalapproved", true);
            return "<html><body><h2>Your PayPal account is linked.</h2></body></html>";
        }
        if ("1".equals(query.get("paypal_canceled"))) {
            s.paypalTokens.remove(token);
            return "<html><body><h2>PayPal linking was cancelled.</h2></body></html>";
        }
        return "<html><body><h2>Link your PayPal account</h2><p>Allow " + StandInServer.html(str(s.settings().getAsJsonObject("operator_details"), "name"))
                + " to charge your PayPal account for parking.</p>"
                + "<p><a id=\"approve\" href=\"?paypal_success=1\">Agree and continue</a></p>"
                + "<p><a id=\"cancel\" href=\"?paypal_canceled=1\">Cancel</a></p></body></html>";
    }
}
