package com.galtatra.ui.cardlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.GaltaTraApplication;
import com.galtatra.R;
import com.galtatra.model.DynamicCard;
import com.galtatra.ui.languagechooser.Language;

import java.util.List;

/**
 * The main menu's cards. Position 0 and the last position are empty padding, so that the first
 * and the last card can be centred. Between them: a card a set of the learning language, the try
 * card (when the language has one), then the dynamic cards counted back from the end, so that
 * position itemCount - 2 is the first dynamic card.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {

    private static final int VIEW_TYPE_PADDING = 0;
    private static final int VIEW_TYPE_CARD = 1;

    private final Context context;
    private final List<DynamicCard> dynamicCards;
    private final int setCount;
    private final boolean hasTryCard;

    public CardListAdapter(Context context, List<DynamicCard> dynamicCards) {
        this.context = context;
        this.dynamicCards = dynamicCards;
        Language language = GaltaTraApplication.localeManager.getLearningLanguage();
        setCount = language.getNumberOfSets();
        hasTryCard = CardType.hasTryCard(language);
    }

    @Override
    public int getItemCount() {
        return setCount + (hasTryCard ? 1 : 0) + dynamicCards.size() + 2;
    }

    /**
     * The set card at this index of the sets (its position - 1).
     */
    public CardType getCardType(int index) {
        return CardType.values()[index];
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 || position == getItemCount() - 1 ? VIEW_TYPE_PADDING : VIEW_TYPE_CARD;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PADDING) {
            View padding = new View(context);
            padding.setLayoutParams(new RecyclerView.LayoutParams(
                    (int) context.getResources().getDimension(R.dimen.padding_item_width), 0));
            // taps on the padding open nothing
            padding.setEnabled(false);
            return new CardViewHolder(padding);
        }
        return new CardViewHolder(LayoutInflater.from(context).inflate(R.layout.item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        if (holder.title == null) {
            return;
        }
        if (position <= setCount) {
            holder.title.setText(String.valueOf(getCardType(position - 1).getSetToOpen(
                    GaltaTraApplication.localeManager.getLearningLanguage())));
        } else if (hasTryCard && position == setCount + 1) {
            holder.title.setText(Language.LANGUAGE_ENGLISH.getStringResource());
        } else {
            holder.title.setText(dynamicCards.get(getItemCount() - 2 - position).getTitle());
        }
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {

        final TextView title;

        CardViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.card_title);
        }
    }
}
