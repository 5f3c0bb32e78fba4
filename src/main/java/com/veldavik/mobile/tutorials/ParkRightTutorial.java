/*
 * Builds the ordered list of tutorial steps and appends them to the inherited tutorialSteps list
 * when the manager is constructed; each step is tied to the activity class it runs on. Each step's
 * onRender receives the live activity and the shared overlay. It then sets the overlay's window
 * shape and bounds from measured or on-screen positions of that activity's views, and adds text
 * built by the inherited createTutorialStepText or createTextView helpers. Most steps use a
 * circular window, which ActivityTutorialView draws with half the bounds' width as radius, centred
 * on the bounds' centre. The views each step looks up must exist, because the results are used
 * directly.
 */
package com.veldavik.mobile.tutorials;

import android.app.Activity;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.MapFiltersActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

/**
 * Defines the tutorial steps for the ParkRight application.
 */
public class ParkRightTutorial extends TutorialManager {
  /**
   * Steps are created once per instance and kept in the order the add calls run, so reordering
   * those calls reorders the list.
   */
  protected ParkRightTutorial() {
    createSteps();
  }

  private void createSteps() {
    // Introduction step
    //
    // Shows instructions on swiping and closing the tutorial.
    TutorialStep introductionStep = new TutorialStep(ParkingMapActivity.class) {
      // Sets no window type or bounds. It only adds two instruction blocks: a swipe hint centred
      // on the overlay, and a close hint placed beside the close button.
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        // Show swipe instructions.
        RelativeLayout swipeInstructionContainer = new RelativeLayout(activity);
        // The WRAP_CONTENT width is overwritten further down with the swipe image's measured
        // width.
        RelativeLayout.LayoutParams swipeInstructionContainerLayoutParams
          = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Both centring rules together put the swipe block in the middle of the overlay.
        swipeInstructionContainerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        swipeInstructionContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        swipeInstructionContainer.setLayoutParams(swipeInstructionContainerLayoutParams);

        ImageView swipeInstructionImage = new ImageView(activity);
        // The id gives the text's BELOW rule an anchor; without it the text would not stack under
        // the image.
        swipeInstructionImage.setId(R.id.parkRightTutorialSwipeInstructionImage);
        swipeInstructionImage.setLayoutParams(new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        swipeInstructionImage.setImageResource(R.drawable.tutorial_hand_swipe);
        swipeInstructionContainer.addView(swipeInstructionImage);

        TextView swipeInstructionText = createTextView(activity, Strings.get(R.string.tutorial_intro_handswipe));
        // The cast requires createTextView to return a view that already carries
        // RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams swipeInstructionTextLayoutParams
          = (RelativeLayout.LayoutParams)swipeInstructionText.getLayoutParams();
        swipeInstructionTextLayoutParams.addRule(RelativeLayout.BELOW,
          swipeInstructionImage.getId());
        swipeInstructionTextLayoutParams.topMargin
          = activity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        swipeInstructionText.setGravity(Gravity.CENTER);
        swipeInstructionContainer.addView(swipeInstructionText);

        // Adjust the container width to match the width of the swipe image.
        swipeInstructionImage.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so the image reports its drawable's natural
        // width, and a container that wide keeps the text wrapped to the image. Editing the params
        // after setLayoutParams still takes effect, because the container holds this same object.
        swipeInstructionContainerLayoutParams.width = swipeInstructionImage.getMeasuredWidthAndState();
        tutorialView.addView(swipeInstructionContainer);

        // Show close instructions.
        RelativeLayout closeInstructionContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams closeInstructionContainerLayoutParams
          = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Anchors the block to the overlay bottom; together with LEFT_OF it sits just left of the
        // close button.
        closeInstructionContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Place the close container left of the close button, raised to the button's vertical center.
        TextView closeButton = (TextView)tutorialView.findViewById(R.id.tutorialCloseButton);
        // Measuring here gives the button's height before any layout pass, which the margin below
        // needs. The overlay must contain a tutorialCloseButton view, or this call throws.
        closeButton.measure(0, 0);
        closeInstructionContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
        // For example, a form_padding of 16 px and a 48 px tall button give a bottom margin of 16
        // + 24 = 40 px.
        closeInstructionContainerLayoutParams.bottomMargin
          = activity.getResources().getDimensionPixelSize(R.dimen.form_padding)
          + closeButton.getMeasuredHeightAndState() / 2;
        closeInstructionContainer.setLayoutParams(closeInstructionContainerLayoutParams);

        TextView closeInstructionText = createTextView(activity, Strings.get(R.string.tutorial_intro_close));
        // The id is required because the arrow image is placed BELOW this text.
        closeInstructionText.setId(R.id.parkRightTutorialCloseInstructionText);
        closeInstructionText.setGravity(Gravity.CENTER);
        closeInstructionContainer.addView(closeInstructionText);

        ImageView closeInstructionImage = new ImageView(activity);
        RelativeLayout.LayoutParams closeInstructionImageLayoutParams
          = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeInstructionImageLayoutParams.addRule(RelativeLayout.BELOW, closeInstructionText.getId());
        // Puts the arrow on the container's right edge, the side next to the close button.
        closeInstructionImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeInstructionImageLayoutParams.topMargin = activity.getResources()
          .getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        closeInstructionImage.setLayoutParams(closeInstructionImageLayoutParams);
        closeInstructionImage.setImageResource(R.drawable.tutorial_arrow);
        closeInstructionContainer.addView(closeInstructionImage);

        // Adjust the container width to match the width of the swipe image.
        closeInstructionContainerLayoutParams.width = swipeInstructionImage.getMeasuredWidthAndState();
        // The block is added only after its width is fixed to the swipe image's width, so both
        // blocks wrap their text to the same width.
        tutorialView.addView(closeInstructionContainer);
      }
    };

    // Turns off the step counter for this step only; the other steps keep the TutorialStep
    // default.
    introductionStep.setStepCounterEnabled(false);
    // Added first, so it is the first entry in tutorialSteps.
    tutorialSteps.add(introductionStep);

    // Shows the search box.
    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        View mapSearchBar = activity.findViewById(R.id.mapSearchBar);
        // The third argument is 0 here, while the later steps pass a measured size.
        RectF mapSearchBarFrame = ViewUtils.getViewFrame(activity, mapSearchBar, 0);
        // Left extends one bar height past the bar's left edge, and right stops at the bar's
        // horizontal midpoint, so the radius is (width/2 + height)/2. For example, a frame at left
        // 20, top 100, 600 wide and 60 high gives left -40 and right 320, so the centre is at x
        // 140 and the radius is 180.
        float left = mapSearchBarFrame.left - mapSearchBarFrame.height();
        // Top and bottom sit half the bar width either side of the bar's vertical centre, so that
        // centre becomes the window's centre. With the same frame, top -170 and bottom 430 centre
        // the window at y 130.
        float top = mapSearchBarFrame.top + mapSearchBarFrame.height() / 2.0f
          - mapSearchBarFrame.width() / 2.0f;
        float right = mapSearchBarFrame.left + mapSearchBarFrame.width() / 2.0f;
        float bottom = mapSearchBarFrame.top + mapSearchBarFrame.height() / 2.0f
          + mapSearchBarFrame.width() / 2.0f;

        tutorialView.setWindowBounds(new RectF(left, top, right, bottom));

        // The cast below requires the returned layout to carry RelativeLayout.LayoutParams.
        RelativeLayout stepText
          = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_1_title),
          Strings.get(R.string.tutorial_screen_1_text));
        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        // The rule is added to the params object the view already holds, so no setLayoutParams
        // call is needed before addView.
        stepTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }
    });

    // Shows the filter menu button.
    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        View filterButton = activity.findViewById(R.id.filterButton);
        // measure(0, 0) gives the button's unconstrained width before layout, which is passed to
        // getViewFrame as its third argument.
        filterButton.measure(0, 0);
        RectF windowBounds = ViewUtils.getViewFrame(activity, filterButton,
          filterButton.getMeasuredWidthAndState());
        tutorialView.setWindowBounds(windowBounds);

        RelativeLayout stepText
          = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_2_title),
          Strings.get(R.string.tutorial_screen_2_text));
        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        stepTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }
    });

    // Shows the zone availability label.
    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        View availabilityLabel = activity.findViewById(R.id.availabilityLabel);
        availabilityLabel.measure(0, 0);
        // Here the third argument is twice the label's unconstrained measured height.
        RectF windowBounds = ViewUtils.getViewFrame(activity, availabilityLabel,
          availabilityLabel.getMeasuredHeightAndState() * 2);
        tutorialView.setWindowBounds(windowBounds);

        RelativeLayout stepText = createTutorialStepText(activity,
          Strings.get(R.string.tutorial_screen_3_title), Strings.get(R.string.tutorial_screen_3_text));

        // An extra image is added inside the step text layout and placed under its message view.
        ImageView availabilityImage = new ImageView(activity);
        RelativeLayout.LayoutParams availabilityImageLayoutParams
          = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The step text must contain a view with id tutorialStepMessage, or this lookup fails
        // before the rule is set.
        availabilityImageLayoutParams.addRule(RelativeLayout.BELOW,
          stepText.findViewById(R.id.tutorialStepMessage).getId());
        availabilityImageLayoutParams.topMargin
          = activity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        availabilityImage.setLayoutParams(availabilityImageLayoutParams);
        availabilityImage.setImageResource(R.drawable.tutorial_availability);
        stepText.addView(availabilityImage);

        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        stepTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }
    });

    // Shows the list view button.
    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        View listViewButton = activity.findViewById(R.id.locationListModeIcon);
        listViewButton.measure(0, 0);
        // The list button passes three times its unconstrained measured width as the third
        // argument.
        RectF windowBounds = ViewUtils.getViewFrame(activity, listViewButton,
          listViewButton.getMeasuredWidthAndState() * 3);
        tutorialView.setWindowBounds(windowBounds);

        RelativeLayout stepText
          = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_4_title),
          Strings.get(R.string.tutorial_screen_4_text));
        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        stepTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }
    });

    // Shows a zone on the map.
    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class,
      new HashMap<String, Object>() { { put("tutorialFocusOnZone", true); }}) {
      // The step's constructor also receives a map holding tutorialFocusOnZone set to true;
      // onRender itself only sets the window and the text.
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // The bounds span the full screen width and the top two thirds of the height, so the
        // circle's centre is (width/2, height/3) and its radius is width/2. On a 1080 x 1920
        // display that gives bounds 0,0,1080,1280, centre (540, 640) and radius 540.
        tutorialView.setWindowBounds(new RectF(0, 0, displayMetrics.widthPixels,
          displayMetrics.heightPixels / 1.5f));

        RelativeLayout stepText = createTutorialStepText(activity,
          Strings.get(R.string.tutorial_screen_5_title), Strings.get(R.string.tutorial_screen_5_text));
        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        // The ABOVE rule sets the text's bottom edge at the close button's top; the overlay must
        // contain tutorialCloseButton.
        stepTextLayoutParams.addRule(RelativeLayout.ABOVE,
          tutorialView.findViewById(R.id.tutorialCloseButton).getId());
        tutorialView.addView(stepText);
      }
    });

    // Shows the map filters page.
    tutorialSteps.add(new TutorialStep(MapFiltersActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Same geometry as the map zone step, applied to the filters screen.
        tutorialView.setWindowBounds(new RectF(0, 0, displayMetrics.widthPixels,
          displayMetrics.heightPixels / 1.5f));

        RelativeLayout stepText = createTutorialStepText(activity,
          Strings.get(R.string.tutorial_screen_6_title), Strings.get(R.string.tutorial_screen_6_text));
        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        // Same text anchoring above the close button as the previous step.
        stepTextLayoutParams.addRule(RelativeLayout.ABOVE,
          tutorialView.findViewById(R.id.tutorialCloseButton).getId());
        tutorialView.addView(stepText);
      }
    });

    // Shows the parking zone list view.
    tutorialSteps.add(new TutorialStep(NearbyZoneListActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Same full-width, two-thirds-height window as the two previous steps.
        tutorialView.setWindowBounds(new RectF(0, 0, displayMetrics.widthPixels,
          displayMetrics.heightPixels / 1.5f));

        RelativeLayout stepText = createTutorialStepText(activity,
          Strings.get(R.string.tutorial_screen_7_title), Strings.get(R.string.tutorial_screen_7_text));
        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        stepTextLayoutParams.addRule(RelativeLayout.ABOVE,
          tutorialView.findViewById(R.id.tutorialCloseButton).getId());
        tutorialView.addView(stepText);
      }
    });

    // Shows a parking zone in the list view.
    tutorialSteps.add(new TutorialStep(NearbyZoneListActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        // The cast requires nearbyZonesList to be a ListView.
        ListView nearbyZoneList = (ListView)activity.findViewById(R.id.nearbyZonesList);
        // getChildAt counts visible rows, not adapter positions, so this targets the second row on
        // screen, or the first when only one row is laid out.
        View zoneRow = nearbyZoneList.getChildAt(Math.min(1, nearbyZoneList.getChildCount() - 1));
        // With no laid-out rows the index is -1 and getChildAt returns null. In that case the step
        // shows centred text and returns without setting window bounds.
        if (zoneRow == null) {
          RelativeLayout stepText = createTutorialStepText(activity,
            Strings.get(R.string.tutorial_screen_8_title), Strings.get(R.string.tutorial_screen_8_text));
          ((RelativeLayout.LayoutParams)stepText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
          tutorialView.addView(stepText);
          return;
        }
        // The icon is looked up inside the chosen row, not the whole activity, so it belongs to
        // that row.
        View availabilityIcon = zoneRow.findViewById(R.id.availabilityIcon);
        availabilityIcon.measure(0, 0);
        // The third argument is twice the icon's unconstrained measured width.
        RectF windowBounds = ViewUtils.getViewFrame(activity, availabilityIcon,
          availabilityIcon.getMeasuredWidthAndState() * 2);
        tutorialView.setWindowBounds(windowBounds);

        RelativeLayout stepText = createTutorialStepText(activity,
          Strings.get(R.string.tutorial_screen_8_title), Strings.get(R.string.tutorial_screen_8_text));

        RelativeLayout.LayoutParams stepTextLayoutParams
          = (RelativeLayout.LayoutParams)stepText.getLayoutParams();
        // The text starts below the window bottom plus the border width. For example, a bottom of
        // 400 with the default border width of 38 gives a top margin of 438, truncated to int.
        stepTextLayoutParams.topMargin = (int)(windowBounds.bottom + tutorialView.getWindowBorderWidth());

        tutorialView.addView(stepText);
      }
    });

    // Shows the zone info page, which contains full zone details.
    tutorialSteps.add(new TutorialStep(ZoneInfoActivity.class) {
      @Override
      public void onRender(Activity activity, ActivityTutorialView view) {
        view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

        //  Center a circle on the top portion of the screen.
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Insets the window by this dimension on the left, top and right.
        int margin = activity.getResources().getDimensionPixelSize(
            R.dimen.tutorial_step_text_margin_left_right);
        // (widthPixels - margin) / 2 is integer division done before widening to float. For
        // example, width 1080 and margin 40 give bounds 40,40,1040,520, so the circle has radius
        // 500 around (540, 280) and extends past the top of the screen.
        RectF circleBounds = new RectF(margin, margin, displayMetrics.widthPixels - margin,
            (displayMetrics.widthPixels - margin) / 2);

        view.setWindowBounds(circleBounds);

        RelativeLayout stepView = createTutorialStepText(activity,
          Strings.get(R.string.tutorial_screen_9_title),
          Strings.get(R.string.tutorial_screen_9_text));

        RelativeLayout.LayoutParams layoutParams
            = (RelativeLayout.LayoutParams)stepView.getLayoutParams();
        // Anchors the text above the close button, as in the full-screen steps.
        layoutParams.addRule(RelativeLayout.ABOVE, view.findViewById(R.id.tutorialCloseButton).getId());
        view.addView(stepView);
      }
    });
  }
}
