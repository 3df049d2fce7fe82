/*
 * Lists the app's languages. Each one ties a short language code and an asset code to a large and
 * a small flag drawable, a number of sets, a display-name string resource and an availability
 * switch. Lookups by either code scan the constants in declaration order and fall back to English
 * when nothing matches. getAvailableLanguages filters on the switch and keeps declaration order;
 * the settings spinner maps positions through that order. toString gives the display name through
 * the application context, so adapters show readable names.
 */
package com.galtatra.ui.languagechooser;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.galtatra.GaltaTraApplication;
import com.galtatra.R;

import java.util.ArrayList;
import java.util.List;

public enum Language {

    /**
     * Arguments in order: language code, asset code, flag, small flag, number of sets, name
     * resource, available. All twelve constants are available, so getAvailableLanguages returns
     * all of them in this order.
     */
    LANGUAGE_ENGLISH             ("en", "en-US",  R.drawable.flag_en, R.drawable.flag_en_small, 6, R.string.language_en_US, true),
    LANGUAGE_PORTUGAL            ("pt", "pt-BR",  R.drawable.flag_br, R.drawable.flag_br_small, 6, R.string.language_pt_BR, true),
    LANGUAGE_SPANISH             ("es", "es-ES",  R.drawable.flag_es, R.drawable.flag_es_small, 6, R.string.language_es_ES, true),
    LANGUAGE_FRENCH              ("fr", "fr-FR",  R.drawable.flag_fr, R.drawable.flag_fr_small, 6, R.string.language_fr_FR, true),
    LANGUAGE_GERMAN              ("de", "de-DE",  R.drawable.flag_de, R.drawable.flag_de_small, 6, R.string.language_de_DE, true),
    LANGUAGE_DUTCH               ("nl", "nl-NL",  R.drawable.flag_nl, R.drawable.flag_nl_small, 3, R.string.language_nl_NL, true),
    LANGUAGE_JAPANISH            ("ja", "jp-JP",  R.drawable.flag_jp, R.drawable.flag_jp_small, 4, R.string.language_jp_JP, true),
    LANGUAGE_SWEDISH             ("sv", "se-SE",  R.drawable.flag_sw, R.drawable.flag_sw_small, 3, R.string.language_se_SE, true),
    LANGUAGE_NORVEGIAN           ("no", "nv-NV",  R.drawable.flag_no, R.drawable.flag_no_small, 3, R.string.language_nv_NV, true),
    LANGUAGE_DANISH              ("da", "dk-DK",  R.drawable.flag_da, R.drawable.flag_da_small, 3, R.string.language_dk_DK, true),
    LANGUAGE_FINNISH             ("fi", "fi-FI",  R.drawable.flag_fi, R.drawable.flag_fi_small, 3, R.string.language_fi_FI, true),
    LANGUAGE_ARABIC              ("ar", "sa-SA",  R.drawable.flag_sa, R.drawable.flag_sa_small, 2, R.string.language_sa_SA, true),

    /**
     * The semicolon ends the constant list; new constants go above it.
     */
    ;

    private String langCode;
    private String assetCode;
    private int flagResource;
    private int smallFlagResource;
    private int numberOfSets;
    private int stringResource;
    /**
     * Read only by getAvailableLanguages. The two code lookups ignore it, so they can still return
     * an unavailable language.
     */
    private boolean available;

    Language(String langCode, String assetCode, int flagResource, int smallFlagResource,
            int numberOfSets, int stringResource, boolean available) {
        this.langCode = langCode;
        this.assetCode = assetCode;
        this.flagResource = flagResource;
        this.smallFlagResource = smallFlagResource;
        this.numberOfSets = numberOfSets;
        this.stringResource = stringResource;
        this.available = available;
    }

    /**
     * Matches case-sensitively against the short code only. "pt" gives LANGUAGE_PORTUGAL, while
     * "pt-BR" or null gives English, because equals(null) is false.
     */
    public static Language getLanguageForLangCode(String langCode) {
        for (Language language : Language.values()) {
            if (language.langCode.equals(langCode)) {
                return language;
            }
        }
        return LANGUAGE_ENGLISH; // if the langcode is not supported in GaltaTra
    }

    /**
     * Matches against asset codes, so "pt-BR" gives LANGUAGE_PORTUGAL and "pt" falls back to
     * English.
     */
    public static Language getLanguageForAssetCode(String assetCode) {
        for (Language language : Language.values()) {
            if (language.assetCode.equals(assetCode)) {
                return language;
            }
        }
        return LANGUAGE_ENGLISH; // if the assetcode is not supported in GaltaTra
    }

    /**
     * Builds a new list on each call, in declaration order. Callers can therefore compare indexes
     * taken from separate calls.
     */
    public static List<Language> getAvailableLanguages() {
        List<Language> languages = new ArrayList<>();
        for (Language language : Language.values()) {
            if (language.isAvailable()) {
                languages.add(language);
            }
        }
        return languages;
    }

    /**
     * Resolved with the application context's resources, so the name follows that context's
     * configuration, not any per-call locale.
     */
    @Override
    public String toString() {
        return GaltaTraApplication.getContext().getString(getStringResource());
    }

    /**
     * Resolves the resource against the given context's resources and theme.
     */
    public Drawable getFlagDrawable(Context context) {
        return ContextCompat.getDrawable(context, flagResource);
    }

    public Drawable getSmallFlagDrawable(Context context) {
        return ContextCompat.getDrawable(context, smallFlagResource);
    }

    public String getLangCode() {
        return langCode;
    }

    public String getAssetCode() {
        return assetCode;
    }

    public int getNumberOfSets() {
        return numberOfSets;
    }

    public int getStringResource() {
        return stringResource;
    }

    public boolean isAvailable() {
        return available;
    }
}
