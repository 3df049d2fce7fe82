package com.galtatra.utils;

import com.galtatra.model.DynamicCard;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra cards (web games) that the backend sends, kept until the next answer.
 */
public class DynamicCardUtil {

    private static final String DYNAMIC_CARDS_KEY = "dynamicCards";

    public static void saveDynamicCards(JsonArray cards) {
        SettingsUtil.saveConfigString(DYNAMIC_CARDS_KEY, cards.toString());
    }

    /**
     * The saved cards for the learning language with this asset code, in the backend's order.
     */
    public static List<DynamicCard> getDynamicCards(String assetCode) {
        List<DynamicCard> cards = new ArrayList<>();
        String json = SettingsUtil.getSavedConfig(DYNAMIC_CARDS_KEY);
        if (json != null) {
            for (DynamicCard card : new Gson().fromJson(json, DynamicCard[].class)) {
                if (assetCode.equals(card.getLanguage())) {
                    cards.add(card);
                }
            }
        }
        return cards;
    }
}
