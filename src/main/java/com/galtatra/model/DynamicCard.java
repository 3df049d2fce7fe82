package com.galtatra.model;

/**
 * An extra card of the main menu: a web game the backend sends, shown for one learning language.
 * Read with Gson from the backend's "dynamicCards".
 */
public class DynamicCard {

    private String title;
    private String link;
    private boolean cardFree;
    private boolean closeVisible;
    /** The asset code of the learning language, e.g. "en-US". */
    private String language;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public boolean getCardFree() {
        return cardFree;
    }

    public boolean getCloseVisible() {
        return closeVisible;
    }

    public String getLanguage() {
        return language;
    }
}
