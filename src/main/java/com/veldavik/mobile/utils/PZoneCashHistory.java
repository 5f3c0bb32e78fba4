/*
 * Reads one zone cash history entry from JSON with strict getters, so any missing key makes the
 * constructor throw JSONException. Display-ready amount strings come from a nested formatted
 * object, alongside the raw cent values. The transaction date is kept as raw text and turned into
 * display text by ViewUtils on each call.
 */
package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PZoneCashHistory {
	private String lpn;
	private String type;
	private int chargeAmtInCents;
	private int creditAmtInCents;
	private int newBalanceAmtInCents;
	private String transactionDate;
	private String tail;
	private String cardType;
	private String usedBy;

	private String formattedChargeAmount;
	private String formattedCreditAmount;
	private String formattedNewBalance;
	
	/**
	 * Public and mutable, not read from JSON; it starts false and only callers change it.
	 */
	public boolean isExpanded = false;

	public PZoneCashHistory(JSONObject zoneCashHistory) throws JSONException {
		lpn = zoneCashHistory.getString("lpn");
		type = zoneCashHistory.getString("type");
		chargeAmtInCents = zoneCashHistory.getInt("chargeamountincents");
		creditAmtInCents = zoneCashHistory.getInt("creditamountincents");
		newBalanceAmtInCents = zoneCashHistory.getInt("newbalance");
		transactionDate = zoneCashHistory.getString("transactiondate");
		tail = zoneCashHistory.getString("tail");
		cardType = zoneCashHistory.getString("cardtype");
		usedBy=zoneCashHistory.getString("used_by");

		// The formatted object and its three keys are required as well; a missing one throws.
		JSONObject formatted = zoneCashHistory.getJSONObject("formatted");
		formattedChargeAmount = formatted.getString("chargeamount");
		formattedCreditAmount = formatted.getString("creditamount");
		formattedNewBalance = formatted.getString("newbalance");

	}
	
	public String getUsedBy()
	{
		return usedBy;
	}
	
	public String getLPN() {
		return lpn;
	}
	
	public String getType() {
		return type;
	}
	
	public int getChargeAmtInCents() {
		return chargeAmtInCents;
	}
	
	public int getCreditAmtInCents() {
		return creditAmtInCents;
	}
	
	public int getNewBalanceAmtInCents() {
		return newBalanceAmtInCents;
	}
	
	/**
	 * Parses the stored MySQL-style datetime into a local Date, then formats that Date with
	 * getFriendlyTime; the work repeats on every call.
	 */
	public String getTransactionDate() {
		java.util.Date transactionDateTime = ViewUtils.getLocalDateFromMysqlDateTime(transactionDate);
		
		return ViewUtils.getFriendlyTime(transactionDateTime);
	}
	
	/**
	 * Parses and formats in a single ViewUtils call from the raw text, with no Date kept here.
	 */
	public String getTransactionDateFriendly() {
		return ViewUtils.getFriendlyTimeFromMysqlDateTime(transactionDate);
	}
	
	public String getTail() {
		return tail;
	}
	
	public String getCardType() {
		return cardType;
	}

	public String getFormattedChargeAmount() {
		return formattedChargeAmount;
	}

	public String getFormattedCreditAmount() {
		return formattedCreditAmount;
	}

	public String getFormattedNewBalance() {
		return formattedNewBalance;
	}
}
