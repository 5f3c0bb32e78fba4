/*
 * An EditText that shows a clear icon in the right compound-drawable slot while it holds text and
 * wipes the text when that icon is tapped. It can also run callbacks for taps on a left drawable
 * or for any other touch release. Every constructor calls build, which wires a touch listener, a
 * text watcher and a focus listener that share the left drawable, the clear icon and both
 * callbacks with the public setters. The clear tap is honoured only while the right slot is
 * filled, so showing and hiding the icon also switches that tap on and off.
 */
package com.veldavik.mobile.utils.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.concurrent.Callable;

public class ClearableEditText extends EditText {

    private Drawable imgClearButton;
    private Callable<Void> focusTouchAction = null;

    private Drawable leftDrawable = null;
    private Callable<Void> leftTouchAction = null;

    public ClearableEditText(Context context) {
        super(context);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build();
    }

    @TargetApi(21)
    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {

        // We don't want to do any of this stuff if we're currently showing a layout preview.
        if (isInEditMode()) {
            return;
        }

        imgClearButton = ViewUtils.getDrawable(getContext(), R.drawable.clear_input_icon);

        hideClearButton();

        setOnTouchListener((v, event) -> {
            // Check if we're touching to the left drawable
            if (this.leftTouchAction != null && this.leftDrawable != null  && event.getAction() == MotionEvent.ACTION_UP){

                // A release counts as a left tap when x is below the drawable width plus the left
                // padding, e.g. 24 + 16 = 40 pixels; returning true consumes it, so the clear
                // check and the focus action are skipped.
                if (event.getX() < this.leftDrawable.getIntrinsicWidth() + getPaddingLeft()) {
                    try {
                        leftTouchAction.call(); // Calls the callback we set
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            // Check if we're touching the clear button
            if (getCompoundDrawables()[2] != null) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // The hit area is the icon's width inside the right padding, e.g. width 600,
                    // padding 16 and icon 24 give x above 560.
                    if (event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                        // Clearing the text also fires afterTextChanged, which hides the button as
                        // well.
                        setText("");
                        hideClearButton();
                        return true;
                    }
                }
            }
            // Runs on any release not consumed above; returning false afterwards lets EditText
            // still handle the touch, e.g. by placing the cursor.
            if (focusTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    focusTouchAction.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        });

        addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    showClearButton();
                }
                else {
                    hideClearButton();
                }
            }
        });

        setOnFocusChangeListener((v, hasFocus) -> {

            // Gaining focus shows the icon only when text is present; losing focus closes the soft
            // keyboard and always hides the icon.
            if (hasFocus) {

                if (getText().length() > 0) {
                    showClearButton();
                }
                else {
                    hideClearButton();
                }
            }
            else {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                hideClearButton();
            }
        });
    }

    public void setLeftDrawable(Drawable image) {
        this.leftDrawable = image;
        // This call is overwritten by the branch below, which keeps the clear icon when there is
        // text.
        setCompoundDrawablesWithIntrinsicBounds(this.leftDrawable, null, null, null);
        if (getText().length()>0) {
            setCompoundDrawablesWithIntrinsicBounds(this.leftDrawable, null, imgClearButton, null);
        }
        else {
            setCompoundDrawablesWithIntrinsicBounds(this.leftDrawable, null, null, null);
        }
    }

    public void setFocusTouchAction(Callable<Void> focusAction) {
        this.focusTouchAction = focusAction;
    }

    public void setLeftTouchAction(Callable<Void> touchAction) { this.leftTouchAction = touchAction; }

    public void callLeftTouchAction() {
        try {
            // A null action throws NullPointerException here, and the catch only prints it.
            leftTouchAction.call();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideClearButton() {
        // Uses setCompoundDrawables, which keeps the left drawable's current bounds instead of
        // applying intrinsic ones; in this class those bounds are set by the intrinsic-bounds
        // calls in setLeftDrawable and showClearButton.
        setCompoundDrawables(this.leftDrawable, null, null, null);
    }

    private void showClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(this.leftDrawable, null, imgClearButton, null);
    }
}
