package com.veldavik.mobile.tutorials;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.utils.OnSwipeTouchListener;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class controls the tutorial flow, and calls other classes as necessary.
 */

abstract class TutorialManager {
    /**
     * Always the entry at currentStepNumber - 1 once the tutorial has begun. It is null before
     * begin().
     */
    private TutorialStep currentStep;

    /**
     * One-based position of the current step. 0 means not started, and the value stays within
     * 0..tutorialSteps.size().
     */
    private int currentStepNumber = 0;
    /**
     * Steps run in list order. They must be added before begin() is called.
     */
    final ArrayList<TutorialStep> tutorialSteps = new ArrayList<>();

    /**
     * Begin the tutorial.
     */
    public void begin() {
        // Starts at step 1 because currentStepNumber begins at 0. With an empty tutorialSteps list
        // nothing happens.
        this.moveForward();
    }

    /**
     * Decrement current step number and move backward one step in the tutorial.
     */
    private void moveBack() {
        // Step 1 is the floor. Back on step 1 is routed to onFinish by overrideBackButtonPress,
        // and swipe right there does nothing.
        if (currentStepNumber <= 1) {
            return;
        }

        currentStepNumber--;
        // The list is zero-based and the counter one-based, so the index is number - 1.
        currentStep = tutorialSteps.get(currentStepNumber - 1);

        // Unlike moveForward, no render callbacks are registered here, so this manager draws
        // nothing on the screen being returned to.
        Router.back();
    }

    /**
     * Increment current step number and move forward one step in the tutorial.
     */
    private void moveForward() {
        // On the last step, swipe left does nothing. Leaving is only possible through the close
        // button or back.
        if (currentStepNumber >= tutorialSteps.size()) {
            return;
        }

        currentStepNumber++;
        currentStep = tutorialSteps.get(currentStepNumber - 1);

        // Both callbacks are registered before Router.go so they are in place when the new
        // activity starts. The temporary overlay covers the screen right away, and the full step
        // view replaces it once layout completes.
        MobileApp.notifyNewActivityStarted(this::renderTemporaryOverlay);
        MobileApp.notifyActivityLayoutComplete(this::renderTutorialStep);

        // This is the step's own map, so the two flags below are written into it and stay there.
        HashMap<String, Object> activityParams = currentStep.getActivityParams();
        activityParams.put("disableSpinner", true);
        activityParams.put("tutorialFlow", true);

        Router.go(currentStep.getActivityClass(), activityParams);
    }

    /**
     * Renders the temporary overlay on top of an activity.
     *
     * @param activity Activity on which the overlay is being rendered
     */
    private void renderTemporaryOverlay(Activity activity) {
        TutorialOverlayView tutorialOverlayView = new TutorialOverlayView(activity);
        // Kept on the step so renderTutorialStep can find and remove it after layout.
        currentStep.setTemporaryOverlayView(tutorialOverlayView);

        // Every activity in the flow must contain a ViewGroup with id parent; otherwise addView
        // fails on null.
        ViewGroup parent = activity.findViewById(R.id.parent);
        parent.addView(tutorialOverlayView);
    }

    /**
     * Renders the tutorial step's views onto the screen.
     *
     * @param activity Activity on which the tutorial step's views will be rendered
     */
    private void renderTutorialStep(final Activity activity) {
        ActivityTutorialView tutorialView = new ActivityTutorialView(activity);

        // The back behaviour depends on the step number at render time. Step 1 finishes the
        // tutorial, and later steps go back one.
        overrideBackButtonPress(activity);

        setLeftRightSwipeListener(activity, tutorialView);

        if (currentStep.isStepCounterEnabled()) {
            tutorialView.addView(buildStepCounter(activity));
        }

        tutorialView.addView(buildCloseButton(activity));

        ViewGroup parent = activity.findViewById(R.id.parent);

        // The temporary overlay is removed before the real step view is added, so the two never
        // stack.
        parent.removeView(currentStep.getTemporaryOverlayView());
        currentStep.setTemporaryOverlayView(null);
        parent.addView(tutorialView);
        // Keeps the step view above any activity content added to parent after it.
        tutorialView.bringToFront();

        // Runs last so step-specific views sit above the counter and close button and the view is
        // already attached.
        currentStep.onRender(activity, tutorialView);
    }

    /**
     * Override the back button press within the tutorial to allow for backward step navigation.
     *
     * @param activity Activity on which the current tutorial step's views are rendered
     */
    private void overrideBackButtonPress(Activity activity) {
        // Activities of any other type keep their normal back handling.
        if (activity instanceof PActivity) {
            ((PActivity) activity).setOnBackPressedOverride(
                    currentStepNumber == 1 ? this::onFinish : this::moveBack
            );
        } else if (activity instanceof PFragmentActivity) {
            ((PFragmentActivity) activity).setOnBackPressedOverride(
                    currentStepNumber == 1 ? this::onFinish : this::moveBack
            );
        }
    }

    /**
     * Allow for swiping left/right during the tutorial in order to move between steps.
     *
     * @param activity Activity on which the current tutorial steps are rendered
     * @param tutorialView The view on which the swipe listener is set
     */
    private void setLeftRightSwipeListener(Activity activity, ActivityTutorialView tutorialView) {
        // Swiping left turns to the next step and swiping right returns to the previous one.
        tutorialView.setOnTouchListener(new OnSwipeTouchListener(activity) {
            public void onSwipeLeft() {
                moveForward();
            }
            public void onSwipeRight() {
                moveBack();
            }
        });
    }

    /**
     * Builds the step counter text view showing the current progress in the tutorial.
     *
     * @param context Context in which the view is being created
     * @return TextView showing the number of the current tutorial step
     */
    private TextView buildStepCounter(Context context) {
        // Only counter-enabled steps are counted. For steps [A(off), B, C, D] on step 3 (C), B and
        // C come before position 3 out of B, C, D, so it shows "2/3". indexOf finds the first
        // occurrence, so a step added twice counts at its first position.
        TextView stepCounter = createTextView(
                context,
                Stream.of(tutorialSteps)
                        .filter((t) -> t.isStepCounterEnabled() && tutorialSteps.indexOf(t) < currentStepNumber)
                        .count()
                        + "/"
                        + Stream.of(tutorialSteps)
                        .filter(TutorialStep::isStepCounterEnabled)
                        .count()
        );
        stepCounter.setId(R.id.tutorialStepCounter);
        stepCounter.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.form_font_size_extra_small)
        );

        // The cast holds because createTextView always sets RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stepCounter.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);

        return stepCounter;
    }

    /**
     * Builds the tutorial close button.
     *
     * @param context Context in which the button is being created
     * @return TextView acting as the tutorial close button
     */
    private TextView buildCloseButton(Context context) {
        TextView closeButton = createTextView(
                context,
                Strings.get(R.string.tutorial_close_button)
        );
        closeButton.setId(R.id.tutorialCloseButton);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
        params.setMargins(margin, margin, margin, margin);

        closeButton.setBackground(
                ViewUtils.getDrawable(context, R.drawable.tutorial_close_button)
        );

        // Closing ends the tutorial through onFinish, which does nothing unless a subclass
        // overrides it.
        closeButton.setOnClickListener((v) -> this.onFinish());

        return closeButton;
    }

    /**
     * Builds the TextView used elsewhere in the tutorial flow.
     *
     * @param context Context in which the view is being created
     * @param text String text to display in the TextView
     * @return TextView with the passed-in text
     */
    TextView createTextView(Context context, String text) {
        // Shared styling for all tutorial text. Callers override the size or id afterwards as
        // needed.
        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(params);
        textView.setTextColor(
                ViewUtils.getColor(context, R.color.tutorial_overlay_text_color)
        );
        textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.form_font_size)
        );
        textView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        textView.setText(text);

        return textView;
    }

    /**
     * Create a group of TextViews to show a tutorial step's title and message.
     *
     * @param context Context in which the views are being created
     * @param stepTitle String title to display as the step's title
     * @param stepText String message to display as the step's message
     * @return RelativeLayout holding the two created TextViews (title and message)
     */
    RelativeLayout createTutorialStepText(Context context, String stepTitle, String stepText) {
        RelativeLayout tutorialStepLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        int rightLeftMargin = context.getResources()
                .getDimensionPixelSize(R.dimen.tutorial_step_text_margin_left_right);
        params.leftMargin = params.rightMargin = rightLeftMargin;
        tutorialStepLayout.setLayoutParams(params);

        TextView stepTitleView = createTextView(context, stepTitle);
        stepTitleView.setId(R.id.tutorialStepTitle);
        stepTitleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.form_font_size_large)
        );
        tutorialStepLayout.addView(stepTitleView);

        TextView stepTextView = createTextView(context, stepText);
        // The title needs an id for the BELOW rule; the message needs one so it can be referenced
        // the same way.
        stepTextView.setId(R.id.tutorialStepMessage);
        RelativeLayout.LayoutParams stepTextViewParams = (RelativeLayout.LayoutParams)
                stepTextView.getLayoutParams();
        // Places the message under the title with form_vertical_spacing between them.
        stepTextViewParams.addRule(RelativeLayout.BELOW, stepTitleView.getId());
        stepTextViewParams.topMargin = context.getResources().getDimensionPixelOffset(
                R.dimen.form_vertical_spacing
        );
        tutorialStepLayout.addView(stepTextView);

        return tutorialStepLayout;
    }

    /**
     * Override TutorialManager.onFinish() in order to handle navigation on finish.
     */
    public void onFinish() {}
}
