/*
 * Holds one zone cash offer parsed leniently from JSON. optString and optInt give "" and 0 for
 * missing keys, so absent fields do not make construction throw. Buy amount and value stay
 * strings, while the limits, increment, threshold and max buyable are ints.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PZoneCashOffer {
	private final String id;
	private final String name;
	private final String buyAmountInCents;
	private final String valueInCents;
	private final String description;
	private final int offerTypeId;
	private final boolean forcedAutoRecharge;
	private final int minAmountInCents;
	private final int maxAmountInCents;
	private final int incrementAmountInCents;
	private final int rechargeThresholdInCents;
	private final int maxBuyable;
	
	public PZoneCashOffer(JSONObject zonecashoffer) {
		id = zonecashoffer.optString("id");
		name = zonecashoffer.optString("name");
		buyAmountInCents = zonecashoffer.optString("buyamountincents");
		valueInCents = zonecashoffer.optString("valueincents");
		// description is null rather than "" when the key is missing or holds JSON null, because
		// isNull covers both cases.
		description = !zonecashoffer.isNull("description")? zonecashoffer.optString("description") : null;
		offerTypeId = zonecashoffer.optInt("offertype_id");
		// Only the value 1 marks forced auto-recharge; a missing key reads as 0, so the flag is
		// false.
		forcedAutoRecharge = zonecashoffer.optInt("forcedautorecharge",0) == 1;
		// These limits default to 0 when absent, so a stored 0 cannot be told apart from an
		// explicit zero.
		minAmountInCents = zonecashoffer.optInt("minamountincents");
		maxAmountInCents = zonecashoffer.optInt("maxamountincents");
		incrementAmountInCents = zonecashoffer.optInt("incrementamountincents");
		rechargeThresholdInCents = zonecashoffer.optInt("rechargethresholdincents");
		// max_buyable also falls back to 0 when the key is missing.
		maxBuyable = zonecashoffer.optInt("max_buyable");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBuyAmountInCents() {
		return buyAmountInCents;
	}

	public String getValueIncents() {
		return valueInCents;
	}

	public String getDescription() {
		return description;
	}
	
	public boolean isForcedAutoRecharge() {
		return forcedAutoRecharge;
	}

	public int getOfferTypeId() {
		return offerTypeId;
	}

	public int getMinAmountInCents() {
		return minAmountInCents;
	}

	public int getMaxAmountInCents() {
		return maxAmountInCents;
	}

	public int getIncrementAmountInCents() {
		return incrementAmountInCents;
	}

	public int getRechargeThresholdInCents() {
		return rechargeThresholdInCents;
	}

	public int getMaxBuyable() {
		return maxBuyable;
	}
}
