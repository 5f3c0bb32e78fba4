/*
 * Feeds the slide-out menu list with two kinds of rows: section headers, recognised by a label
 * starting with "SECTION", and ordinary entries with a label and icon. getItemViewType decides the
 * kind, getView inflates the matching layout once per recycled view and stores its widgets in a
 * MenuItemHolder kept as the view's tag, then later calls read that tag back instead of searching
 * the layout again.
 */
package com.veldavik.mobile.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.slidemenu.MenuHelper;

import java.util.List;

public class SlideMenuAdapter extends BaseAdapter
{
	private static final int TYPE_ROW = 0;
	private static final int TYPE_SECTION = 1;

	/**
	 * Equals the highest type plus one (1 + 1 = 2), which tells the list how many separate
	 * recycling pools to keep; any new type constant must stay below this count.
	 */
	private static final int VIEWS_COUNT = TYPE_SECTION + 1;

	private final Activity act;
	private final List<MenuHelper.SlideMenuItem> items;
	private final Typeface itemFont;

	private static final String SECTION = "SECTION";

	class MenuItemHolder
	{
		public TextView label;
		public ImageView icon;
	}

	public SlideMenuAdapter(Activity act, List<MenuHelper.SlideMenuItem> items, Typeface itemFont)
	{
		this.act = act;
		this.items = items;
		this.itemFont = itemFont;
	}

	@Override
	public int getItemViewType(int position)
	{
		MenuHelper.SlideMenuItem item = items.get(position);
		// The same prefix test is repeated in getView, so the type and the displayed text always
		// agree on which items are sections.
		if (item.label.startsWith(SECTION))
		{
			return TYPE_SECTION;
		}

		return TYPE_ROW;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEWS_COUNT;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		View view = rowView;

		LayoutInflater inflater = act.getLayoutInflater();
		MenuHelper.SlideMenuItem item = items.get(position);
		int type = getItemViewType(position);
		String text = item.label;
		if (text.startsWith(SECTION))
		{
			// Section labels carry their display text after a dash, e.g. "SECTION-Account" shows
			// "Account"; a section label with no dash throws ArrayIndexOutOfBoundsException.
			text = text.split("-")[1];
		}

		MenuItemHolder viewHolder;
		if (rowView == null)
		{
			viewHolder = new MenuItemHolder();
			switch (type)
			{
				case TYPE_ROW:
					view = inflater.inflate(R.layout.menu_list_item, null);
					viewHolder.label = (TextView) view.findViewById(R.id.menu_label);
					viewHolder.icon = (ImageView) view.findViewById(R.id.menu_icon);
				break;

				case TYPE_SECTION:
					view = inflater.inflate(R.layout.menu_section_item, null);
					// The section layout's root is itself the TextView, so the holder has a label
					// but no icon.
					viewHolder.label = (TextView) view;
				break;

				default:
				break;
			}

			// The font is set only when a view is first created; recycled views keep it through
			// their holder.
			if (itemFont != null)
			{
				viewHolder.label.setTypeface(itemFont);
			}

			if (view != null)
			{
				view.setTag(viewHolder);
				// each row gets a view id offset from a fixed base id
				view.setId(2131231281 + position);
			}
		}
		else
		{
			// Relies on the tag set when this view was created, and on the list passing back only
			// views of the same type.
			viewHolder = (MenuItemHolder) rowView.getTag();
		}

		viewHolder.label.setText(text);
		if (type == TYPE_ROW)
		{
			// Only row holders have an icon, so section holders must never reach this line.
			viewHolder.icon.setImageDrawable(item.icon);
		}

		return view;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int i)
	{
		return null;
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}
}
