package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONObject;

/**
 * The family (fleet) zone cash wallet of the parker, from parkerstatus'
 * data.paymentmethods.familyzonecash[0]. Missing fields read as "".
 */
public class FamilyZoneCash {

    private final String familyId;
    private final String zoneCashId;

    public FamilyZoneCash(JSONObject json) {
        familyId = json.optString(PRestService.JSONKeys.FAMILY_ACCOUNT_ID);
        zoneCashId = json.optString("id");
    }

    public String getFamilyId() {
        return familyId;
    }

    public String getZoneCashId() {
        return zoneCashId;
    }
}
