/*
 * Binds saved payment cards to rows of card_list_item, each showing a card-type icon, a
 * description and an optional default-card label. A row is dimmed to 30% opacity when its card
 * type is not in the accepted list, unless all cards are allowed. Each row is tagged with its card
 * id.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.Arrays;
import java.util.List;

public class PCardListAdapter extends AutoSizeListAdapter<PCard> {

    /**
     * Holds lowercase type names. Lookups lowercase the card's type before calling contains, so an
     * entry with capitals here never matches. Arrays.asList keeps this list backed by the
     * constructor's array.
     */
    private final List<String> acceptedCardTypes;
    private final boolean allowAllCards;

    public PCardListAdapter(Context context, String[] acceptedCardTypes, boolean allowAllCards) {
        super(context, R.layout.card_list_item);
        this.acceptedCardTypes = Arrays.asList(acceptedCardTypes);
        this.allowAllCards = allowAllCards;
    }

    @Override
    @NonNull
    public View getView(int pos, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when none is recycled. Icon, alpha, description, typeface and
            // label visibility are all set again on each call, so a reused row keeps nothing from
            // its previous card.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_list_item, parent, false);
        }
        PCard card = getItem(pos);
        convertView.setTag(card.getId());
        convertView = setCardType(convertView, card);
        setCardDescriptionText(convertView, card);
        setDefaultCardInUseText(convertView, card);
        return convertView;
    }

    private View setCardType(View convertView, PCard card) {
        ImageView img = convertView.findViewById(R.id.cardTypeImage);
        img.setImageResource(PCard.getResourceForCardType(card));

        // allowAllCards overrides the accepted list. Alpha is set in both branches so a recycled
        // row does not stay dimmed.
        if (acceptedCardTypes.contains(card.getCardType().toLowerCase()) || allowAllCards) {
            convertView.setAlpha(1f);
        }
        else {
            convertView.setAlpha(0.3f);
        }
        return convertView;
    }

    private void setCardDescriptionText(View convertView, PCard card) {
        TextView descriptionTextView = convertView.findViewById(R.id.cardDescriptionText);
        // A null or whitespace-only name falls back to the ph_card_info string, built from the
        // card type and tail.
        if (card.getCardName() == null || card.getCardName().trim().equals("")) {
            String cardText = Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail());
            descriptionTextView.setText(cardText);
        }
        else {
            descriptionTextView.setText(card.getCardName());
        }
        descriptionTextView.setTypeface(ViewUtils.getDefaultHeavyTypeFace(getContext()));
    }

    private void setDefaultCardInUseText(View convertView, PCard card) {
        TextView cardInUseText = convertView.findViewById(R.id.cardInUseText);
        // The label shows only when the card is the default and the operator enables
        // use_default_card.
        cardInUseText.setVisibility(card.isDefault() && Whitelabel.getOperatorSettings().isEnabled("use_default_card")
                ? View.VISIBLE : View.GONE);
    }

}
