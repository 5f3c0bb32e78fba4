/*
 * Wraps a family account JSON object. It copies id, name, owner_id and wallet_id with optString,
 * which gives an empty string when a key is absent. It also keeps the object itself, so
 * getAccountDetails returns that same instance; later changes to it show through there but not in
 * the copied fields.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PParkerFamilyAccount {
  private final String id;
  private final String name;
  private final String walletId;
  private final String ownerId;
  private final JSONObject familyAccountData;

  public PParkerFamilyAccount(JSONObject jso) {
    familyAccountData = jso;
    this.id = familyAccountData.optString("id");
    this.name = familyAccountData.optString("name");
    this.ownerId = familyAccountData.optString("owner_id");
    this.walletId = familyAccountData.optString("wallet_id");
  }

  public String getName() { return this.name; }
  public String getId() { return this.id; }
  public String getWalletId() { return this.walletId; }
  public String getOwnerId() { return this.ownerId; }

  public JSONObject getAccountDetails() {
    return this.familyAccountData;
  }
}
