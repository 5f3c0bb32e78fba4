package com.veldavik.mobile.tutorials;

import android.app.Activity;

import java.util.HashMap;

/**
 * This class houses the logic necessary to represent a single step in a tutorial.
 */

class TutorialStep {
    private final Class<?> activityClass;
    /**
     * Empty by default. The two-argument constructor stores the caller's map itself, so keys added
     * by TutorialManager end up in that map.
     */
    private HashMap<String, Object> activityParams = new HashMap<>();
    /**
     * Steps are counted in the "n/m" counter unless this is turned off.
     */
    private boolean stepCounterEnabled = true;
    /**
     * Set only between the new activity starting and its layout completing; renderTutorialStep
     * sets it back to null.
     */
    private TutorialOverlayView temporaryOverlayView;

    TutorialStep(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    TutorialStep(Class<?> activityClass, HashMap<String, Object> activityParams) {
        this.activityClass = activityClass;
        this.activityParams = activityParams;
    }

    Class<?> getActivityClass() {
        return activityClass;
    }

    public HashMap<String, Object> getActivityParams() {
        return activityParams;
    }

    boolean isStepCounterEnabled() {
        return stepCounterEnabled;
    }

    void setStepCounterEnabled(boolean stepCounterEnabled) {
        this.stepCounterEnabled = stepCounterEnabled;
    }

    TutorialOverlayView getTemporaryOverlayView() {
        return temporaryOverlayView;
    }

    void setTemporaryOverlayView(TutorialOverlayView temporaryOverlayView) {
        this.temporaryOverlayView = temporaryOverlayView;
    }

    /**
     * Override TutorialStep.onRender() in order to render extra views unique to this tutorial step.
     *
     * @param activity Activity on which the tutorial step's views will be rendered
     * @param tutorialView A parent view that the step's view will be appended to
     */
    public void onRender(Activity activity, ActivityTutorialView tutorialView) {}
}
