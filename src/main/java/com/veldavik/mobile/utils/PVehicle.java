/*
 * Reads one vehicle from JSON into plate, name, state abbreviation, fast-pass flag and type.
 * Missing or JSON-null strings become empty and a missing type becomes 0, and the source JSON text
 * is kept for getJsonData.
 */
package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PVehicle {
	private String id = "";
	private String lpn = "";
	private String name = "";
	private String stateAbbreviation = "";
	private final String jsonData;
	private boolean enrolledInFastPass;
	private int type = 0;

	public PVehicle(JSONObject vehicle) throws JSONException {

		jsonData = vehicle.toString();

		// isNull is true for both a missing key and an explicit JSON null, so either case yields
		// an empty id.
		id = !vehicle.isNull("id") ? vehicle.getString("id") : "";

		lpn = !vehicle.isNull("lpn") ? vehicle.getString("lpn") : "";

		name = !vehicle.isNull("name") ? vehicle.getString("name") : "";

		if (!vehicle.isNull("state")) {
			JSONObject state = vehicle.getJSONObject("state");
			if (!state.isNull("abbreviation"))
				stateAbbreviation = state.getString("abbreviation");
		}

		// Enrolled only when fastpass_enabled is present and reads as exactly "1".
		this.enrolledInFastPass = !vehicle.isNull("fastpass_enabled") && "1".equals(vehicle.getString("fastpass_enabled"));

		this.type = !vehicle.isNull("vehicle_type_id") ? vehicle.getInt("vehicle_type_id") : 0;
	}

	public boolean isEnrolledInFastPass() {
		return enrolledInFastPass;
	}

	/**
	 * Appends " (state)" and " - name" only when those parts are non-empty. For lpn "ABC123",
	 * state "WA" and name "Car" it returns "ABC123 (WA) - Car"; with neither it returns just
	 * "ABC123".
	 */
	public String getFullName() {

		return	lpn
		+ ("".equals(stateAbbreviation)? "" : " (" + stateAbbreviation + ")")
		+ ("".equals(name)? "" : " - " + name);
	}

	public String getId() {
		return id;
	}

	public String getJsonData() {
		return jsonData;
	}

	public String getLpn() {
		return lpn;
	}

	public String getName() {
		return name;
	}

	public String getStateAbbreviation() {
		return stateAbbreviation;
	}

	public int getType() {
		return type;
	}
}
