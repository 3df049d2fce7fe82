package com.galtatra.ui.cardlist;

import com.galtatra.ui.languagechooser.Language;

/**
 * The letter-set cards of the main menu, one a set, in the order the menu shows them.
 */
public enum CardType {
    SET_1, SET_2, SET_3, SET_4, SET_5, SET_6;

    /**
     * The try card switches the learning language to English, so it only shows for another one.
     */
    public static boolean hasTryCard(Language language) {
        return language != Language.LANGUAGE_ENGLISH;
    }

    /**
     * The number of the set this card opens; a language with fewer sets opens its last one.
     */
    public int getSetToOpen(Language language) {
        return Math.min(ordinal() + 1, language.getNumberOfSets());
    }
}
