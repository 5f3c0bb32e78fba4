/*
 * Shows one saved payment card passed in the "card" parcelable param: its type image, a text
 * description and, when the operator setting use_default_card is on, a toggle to make it the
 * default card. Delete asks for confirmation, calls the server and goes back on success. Failures
 * from server calls hide the spinner and show the API error message.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public class CardDetailActivity extends PActivity {
  private PCard card;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_card_detail);
    setupUI(findViewById(R.id.parent));
    initComponents();
  }

  private void initComponents() {
    // card must be set before the setters below, which all read it.
    card = activityParams.getParcelable("card");

    setCardTypeImage();
    setCardDescription();

    if (Whitelabel.getOperatorSettings().isEnabled("use_default_card")) {
      setMakeDefaultToggle();
    }
  }

  private void setCardTypeImage() {
    final ImageView iv = (ImageView) findViewById(R.id.cdaCardTypeImage);
    iv.setImageResource(PCard.getResourceForCardType(card));
  }

  private void setCardDescription() {
    // A null or blank name falls back to the formatted card type and tail; a name gets the tail
    // added only when it does not already contain it, so "Work" with tail "1234" becomes "Work
    // (1234)", then " - month/year" is appended.
    if (card.getCardName() == null || card.getCardName().trim().equals("")) {
      setViewText(findViewById(R.id.cdaCardDescription), Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail()) + " - " + card.getExpMonth() + "/" + card.getExpYear());
    } else {
      String details = card.getCardName();
      if (!details.contains(card.getCardTail())) {
        details = details + " (" + card.getCardTail() + ")";
      }
      details = details + " - " + card.getExpMonth() + "/" + card.getExpYear();
      setViewText(findViewById(R.id.cdaCardDescription), details);
    }
  }

  private void setMakeDefaultToggle() {
    final ToggleSetting ts = (ToggleSetting) findViewById(R.id.cdaMakeDefaultToggleSetting);
    final ToggleSwitch tSwitch = ts.getField();

    // Rank "1" marks the current default card, so its switch is shown on and locked because a
    // default cannot be turned off here.
    if (this.card.getCardRank().equals("1")) {
      tSwitch.toggle(true);
      tSwitch.setInputEnabled(false);
    } else {
      tSwitch.toggle(false);
      tSwitch.setInputEnabled(true);
    }

    tSwitch.setOnToggleCallback(toggle -> {
      // Only switching on sends a request; switching off does nothing.
      if (toggle) {
        showSpinner(Strings.get(R.string.loading));
        PRestService.updateDefaultCard(new HashMap<String, String>() {{
          put("cardId", card.getId());
        }}, response -> {
          hideSpinner();
          // After a successful change the whole setting is locked, as for a card that was default
          // from the start.
          ts.setInputEnabled(false);
        }, response -> {
          hideSpinner();
          // On failure the switch is set back to off to match the server.
          tSwitch.toggle(false);
          ViewUtils.showApiErrorMessage(response);
        });
      }
    });

    setViewVisibility(ts, true);
  }

  private void deleteCard() {
    showSpinner(Strings.get(R.string.ccd_deleting));
    PRestService.deleteCard(new HashMap<String, String>() {{
      put("cardId", card.getId());
    }}, response -> {
      hideSpinner();
      // Goes back only after the server confirms the delete; on failure the user stays on this
      // screen.
      navigateBack();
    }, response -> {
      hideSpinner();
      ViewUtils.showApiErrorMessage(response);
    });
  }

  public void onDeleteButtonClick(View v) {
    // deleteCard runs only on the positive button; the null action means the negative button does
    // nothing but close the dialog.
    PDialog dialog = new PDialog(this, Strings.get(R.string.ccd_delete), Strings.get(R.string.ccd_deleteConfirmation), this::deleteCard, null);
    dialog.setPositiveButtonText(Strings.get(R.string.yes));
    dialog.setNegativeButtonText(Strings.get(R.string.no));
    dialog.show();
  }

  public void onPrivacyClick(View v) {
    Router.go(PrivacyActivity.class);
  }
}
