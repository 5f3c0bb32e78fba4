package com.veldavik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Duration picker with up/down columns for days, hours and minutes (each built from picker_layout).
 * The value is a total in minutes, kept within the zone's minimum and maximum; the minutes column
 * steps by the zone's increment, the hours column by 60 and the days column by 1440.
 */
public class DurationPicker extends LinearLayout {

	public interface OnDurationChangeListener {
		void onDurationChanged(int minutes);
	}

	private static final int MINUTES_PER_HOUR = 60;
	private static final int MINUTES_PER_DAY = 1440;

	private final List<OnDurationChangeListener> listeners = new ArrayList<>();

	private int minMinutes = 0;
	/**
	 * 0 means no upper limit.
	 */
	private int maxMinutes = 0;
	private int incrementalMinutes = 1;
	private int value = 0;

	private final View daysColumn;
	private final View hoursColumn;
	private final View minutesColumn;
	private final TextView daysText;
	private final TextView hoursText;
	private final TextView minutesText;

	public DurationPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		daysColumn = addColumn(Strings.get(R.string.days), MINUTES_PER_DAY);
		hoursColumn = addColumn(Strings.get(R.string.duration_hours), MINUTES_PER_HOUR);
		minutesColumn = addColumn(Strings.get(R.string.duration_minutes), 0);
		daysText = daysColumn.findViewById(R.id.spinner_text);
		hoursText = hoursColumn.findViewById(R.id.spinner_text);
		minutesText = minutesColumn.findViewById(R.id.spinner_text);
	}

	/**
	 * Limits arrive in seconds and are rounded up to whole minutes, so a maximum of 5430 seconds
	 * allows 91 minutes. An increment of 0 or less steps by one minute.
	 */
	public void setDurationDefaults(int minimumSeconds, int maximumSeconds, int incrementalMinutes, int defaultMinutes) {
		this.minMinutes = (minimumSeconds + 59) / 60;
		this.maxMinutes = (maximumSeconds + 59) / 60;
		this.incrementalMinutes = incrementalMinutes > 0 ? incrementalMinutes : 1;
		// The default is shown as given; the caller has already taken it as its starting value.
		this.value = defaultMinutes;

		daysColumn.setVisibility(daysEnabled() ? VISIBLE : GONE);
		hoursColumn.setVisibility(hoursEnabled() ? VISIBLE : GONE);
		minutesColumn.setVisibility(minutesEnabled() ? VISIBLE : GONE);
		showValue();
	}

	public void addDurationChangeListener(OnDurationChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * The selected duration in minutes.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * A minutes column is needed unless the increment is a whole number of hours.
	 */
	public boolean minutesEnabled() {
		return incrementalMinutes % MINUTES_PER_HOUR != 0;
	}

	public boolean hoursEnabled() {
		return (maxMinutes == 0 || maxMinutes >= MINUTES_PER_HOUR) && incrementalMinutes % MINUTES_PER_DAY != 0;
	}

	public boolean daysEnabled() {
		return maxMinutes == 0 || maxMinutes >= MINUTES_PER_DAY;
	}

	/**
	 * Adds one picker_layout column with its unit label. A step of 0 means the zone's increment.
	 */
	private View addColumn(String label, final int step) {
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.picker_layout, column, true);

		TextView unitLabel = new TextView(getContext());
		unitLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		unitLabel.setText(label);
		column.addView(unitLabel);

		column.findViewById(R.id.spinner_up_button).setOnClickListener(v -> changeValue(step == 0 ? incrementalMinutes : step));
		column.findViewById(R.id.spinner_down_button).setOnClickListener(v -> changeValue(-(step == 0 ? incrementalMinutes : step)));

		addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return column;
	}

	/**
	 * Listeners hear about every press, also one stopped at a limit, so the caller can say which
	 * limit was reached.
	 */
	private void changeValue(int delta) {
		int newValue = value + delta;
		if (maxMinutes != 0 && newValue > maxMinutes) {
			newValue = maxMinutes;
		}
		if (newValue < minMinutes) {
			newValue = minMinutes;
		}
		value = newValue;
		showValue();

		for (OnDurationChangeListener listener : listeners) {
			listener.onDurationChanged(value);
		}
	}

	/**
	 * Each visible column shows its share of the total; the largest visible unit takes the rest,
	 * e.g. 1500 minutes with days hidden show as 25 hours and 0 minutes.
	 */
	private void showValue() {
		int rest = value;
		if (daysEnabled()) {
			daysText.setText(String.valueOf(rest / MINUTES_PER_DAY));
			rest = rest % MINUTES_PER_DAY;
		}
		if (hoursEnabled()) {
			hoursText.setText(String.valueOf(rest / MINUTES_PER_HOUR));
			rest = rest % MINUTES_PER_HOUR;
		}
		minutesText.setText(String.valueOf(rest));
	}
}
