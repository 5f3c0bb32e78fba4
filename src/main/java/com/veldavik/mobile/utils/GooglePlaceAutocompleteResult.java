package com.veldavik.mobile.utils;

/**
 * One place suggestion or search-history entry of the map search: the place id and its
 * description.
 */
public class GooglePlaceAutocompleteResult {

    private final String id;
    private final String description;

    public GooglePlaceAutocompleteResult(String placeId, String description) {
        this.id = placeId;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
