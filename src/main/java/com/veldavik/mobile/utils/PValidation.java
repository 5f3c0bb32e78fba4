/*
 * Holds the validated amount in cents, read as a string from a validation JSON object; it is null
 * when the key is absent.
 */
package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PValidation
{
	private String validatedAmountInCents = null;

	public PValidation(JSONObject validation) throws JSONException
	{
		validatedAmountInCents = validation.has("validatedamountincents") ? validation.getString("validatedamountincents") : null;
	}

	public String getValidatedAmountInCents()
	{
		return validatedAmountInCents;
	}
}
