/*
 * Builds a named group of confirmation items from JSON. Each object entry of the items array
 * becomes a PConfirmationItem, and entries that are not objects are skipped.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSubItem
{
	private String name = null;
	private List<PConfirmationItem> items = null;

	public PSubItem(JSONObject options) throws JSONException
	{
		name = options.has("name") ? options.getString("name") : null;

		// The list is created even when items is absent, so getItems never returns null.
		items = new ArrayList<PConfirmationItem>();

		// This local array shadows the field, so the loop adds through this.items.
		JSONArray items = options.has("items") ? options.getJSONArray("items") : null;
		if (items != null && items.length() > 0)
		{
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject jsonItem = items.optJSONObject(i);
				if (jsonItem != null)
				{
					PConfirmationItem citem = new PConfirmationItem(jsonItem);
					this.items.add(citem);
				}
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public List<PConfirmationItem> getItems()
	{
		return items;
	}
}
