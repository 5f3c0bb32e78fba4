/*
 * Wraps one family-account invite from a JSON object; optString turns a missing id, name or
 * contact_info into an empty string.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PFamilyAccountInvite {
  private final String id;
  private final String name;
  private final String contact_info;

  public PFamilyAccountInvite(JSONObject jso) {
    this.id = jso.optString("id");
    this.name = jso.optString("name");
    this.contact_info = jso.optString("contact_info");
  }

  public String getId() { return this.id; }
  public String getName() { return this.name; }
  public String getContactInfo() { return this.contact_info; }
}
