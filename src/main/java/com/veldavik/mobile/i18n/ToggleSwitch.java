/*
 * A sliding on/off switch. build inflates toggle_switch, listens for clicks on its container, and
 * prepares two 150 ms animators that move the slider between x 0 and x slideDistance. A click or
 * toggle stores the new state, starts the matching slide, crossfades the two state containers and,
 * unless suppressed, reports the state to the callback. setEnabled jumps straight to a state
 * without a callback. The crossfading flag and the animators' running state make toggle drop
 * requests that arrive while a change is still animating.
 */
package com.veldavik.mobile.i18n;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldavik.mobile.R;

public class ToggleSwitch extends RelativeLayout implements View.OnClickListener {

    private View slider;
    private View containerOn;
    private View containerOff;

    /**
     * Travel of the slider in pixels: track width minus track height. For example, dimensions of
     * 60 and 30 give 30.
     */
    private float slideDistance;

    /**
     * toggleOn moves the slider from slideDistance to 0 and is started when switching off.
     * toggleOff moves it from 0 to slideDistance and is started when switching on.
     */
    private ObjectAnimator toggleOn;
    private ObjectAnimator toggleOff;

    private OnToggleCallback onToggleCallback;

    /**
     * The on/off state. Through the isEnabled and setEnabled overrides it replaces View's enabled
     * flag, so setting it false does not disable the view.
     */
    private boolean enabled;
    /**
     * True from the start of a crossfade until the fade of the hiding view ends.
     */
    private boolean crossfading;
    /**
     * When false, clicks are ignored, but toggle and setEnabled still change the state.
     */
    private boolean inputEnabled = true;

    public ToggleSwitch(Context context) {
        super(context);
        this.build();
    }

    public ToggleSwitch(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.build();
    }

    public ToggleSwitch(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.build();
    }

    @TargetApi(21)
    public ToggleSwitch(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.build();
    }

    private void build() {
        LayoutInflater.from(getContext()).inflate(R.layout.toggle_switch, this);

        this.findViewById(R.id.switchContainer).setOnClickListener(this);

        this.containerOn = this.findViewById(R.id.containerOn);
        this.containerOff = this.findViewById(R.id.containerOff);
        this.slider = this.findViewById(R.id.slider);

        // Both dimensions are read in pixels. The animators are built once with fixed end points,
        // so a later change in size would not affect them.
        this.slideDistance = this.getResources().getDimension(R.dimen.toggle_switch_width) - this.getResources().getDimension(R.dimen.toggle_switch_height);
        this.toggleOn = ObjectAnimator.ofFloat(slider, "x", slideDistance, 0f).setDuration(150);
        this.toggleOff = ObjectAnimator.ofFloat(slider, "x", 0f, slideDistance).setDuration(150);
    }

    public void toggle(boolean enable) {
        this.toggle(enable, false);
    }

    public void toggle(boolean enable, boolean suppressCallback) {
        // The call is ignored if the state already matches or if a slide or crossfade is still
        // running. Taps during an animation are dropped, not queued.
        if (this.enabled != enable && !this.toggleOn.isRunning() && !this.toggleOff.isRunning() && !crossfading) {
            this.enabled = enable;
            if (enable) {
                this.toggleOff.start();
                // Enabling fades out containerOn and shows containerOff over 80 ms. Disabling does
                // the reverse over 255 ms.
                this.crossfade(containerOn, containerOff, 80);
            } else {
                this.toggleOn.start();
                this.crossfade(containerOff, containerOn, 255);
            }
            // The callback fires right after the animations start, not when they finish.
            if (!suppressCallback && onToggleCallback != null) {
                onToggleCallback.onToggle(enable);
            }
        }
    }

    /**
     * This sets the state with none of toggle's checks and without the callback. The slider jumps
     * into place and the containers swap over 1 ms. It also sets crossfading, so a toggle right
     * after it is dropped until that fade ends.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            slider.setX(slideDistance);
            this.crossfade(containerOn, containerOff, 1);
        } else {
            slider.setX(0);
            this.crossfade(containerOff, containerOn, 1);
        }
    }

    /**
     * Both fades start together, and only the hiding view's listener hides that view and clears
     * crossfading. setListener(null) removes a listener the showing view kept from an earlier
     * crossfade in which it was hiding; otherwise that listener would hide it again.
     */
    private void crossfade(final View hiding, View showing, int duration) {
        this.crossfading = true;
        showing.setAlpha(0);
        showing.setVisibility(VISIBLE);
        showing.animate().alpha(1).setDuration(duration).setListener(null);

        hiding.animate().alpha(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hiding.setVisibility(GONE);
                crossfading = false;
            }
        });
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setOnToggleCallback(OnToggleCallback onToggleCallback) {
        this.onToggleCallback = onToggleCallback;
    }

    /**
     * When false, the whole switch is dimmed to half opacity; the on/off state is untouched.
     */
    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
        this.setAlpha(this.inputEnabled ? 1.0f : 0.5f);
    }

    /**
     * Taps go through toggle, so they obey its animation guard and notify the callback.
     */
    @Override
    public void onClick(View v) {
        if (!this.inputEnabled) {
            return;
        }
        this.toggle(!enabled);
    }

    /**
     * Receives the new state after each toggle that was not suppressed; setEnabled does not call
     * it.
     */
    public interface OnToggleCallback {

        void onToggle(boolean enabled);
    }
}
