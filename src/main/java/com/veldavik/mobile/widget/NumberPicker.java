/*
 * Compound view counting from 0 to 10 with up and down buttons; each click moves the value one
 * step through setValue, which wraps past either end and shows the new number in the label.
 */
package com.veldavik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;

public class NumberPicker extends LinearLayout {
	
	private final int minValue = 0;    // Start
	private final int maxValue = 10;   // End
	private int value = 0; 			   // Initial value
	private final int step = 1;        // Increment/Decrement per action
	
	private TextView valueLabel;
	
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.picker_layout, this);
		initComponents();
	}
	
	private void setValue(int i) {
		if (i >= minValue && i <= maxValue) {
			value = i;
			valueLabel.setText(i+"");
		} else if (i >= maxValue) {
			setValue(minValue);
		} else {
			setValue(maxValue);
		}
	}
	
	private void initComponents() {
		findViewById(R.id.spinner_up_button).setOnClickListener(v -> increment());
		findViewById(R.id.spinner_down_button).setOnClickListener(v -> decrement());
		valueLabel = (TextView) findViewById(R.id.spinner_text);
	}
	
	private void increment() {
		setValue(value + step);
	}

	private void decrement() {
		setValue(value - step);
	}
	
}
