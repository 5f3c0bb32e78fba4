/*
 * Wraps one family-account member read from JSON, with missing fields becoming empty strings
 * through optString.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PFamilyAccountMember {
  private final String id;
  private final String name;
  private final String emailAddress;
  private final String phoneNumber;

  public PFamilyAccountMember(JSONObject jso) {
    this.id = jso.optString("id");
    this.name = jso.optString("name");
    this.emailAddress = jso.optString("emailaddress");
    this.phoneNumber = jso.optString("phonenumber");
  }

  public String getName() { return this.name; }
  public String getId() { return this.id; }
  public String getPhoneNumber() { return this.phoneNumber; }
  public String getEmailAddress() { return this.emailAddress; }

  /**
   * Prefers the email address unless, after trimming, it is blank or the literal text null; for
   * example, an email of "  " returns the phone number.
   */
  public String getContactInfo() {
    return ((this.emailAddress != null)
        && (!this.emailAddress.trim().equals(""))
        && (!this.emailAddress.trim().equals("null")))
          ? this.emailAddress : this.phoneNumber;
  }
}
