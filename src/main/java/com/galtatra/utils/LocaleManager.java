/*
 * Keeps two language choices in the default shared preferences: the menu language, which sets the
 * app's UI locale, and the learning language. The first time an instance is created, it maps the
 * device language to a menu language and stores it, so later reads find a stored code. setLocale
 * and setNewMenuLocale build a context whose resources use the chosen locale. The static getString
 * and getDimens read one resource in another language without switching the activity to it.
 */
package com.galtatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.galtatra.ui.languagechooser.Language;

import java.util.List;
import java.util.Locale;

public class LocaleManager {

    private static final String LANGUAGE_KEY = "language_key";
    private static final String LEARNING_LANGUAGE_KEY = "menu_language_key";
    private static final String TAG = "LocaleManager";
    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = prefs.getString(LANGUAGE_KEY, null);
        // With no stored menu language, the device language is mapped and persisted here. On the
        // way, the process default locale is also set.
        if (lang == null) {
            setDefaultLanguage(context);
        }
    }

    public Context setLocale(Context c) {
        return updateResources(c, getMenuLanguage().getLangCode());
    }

    public Context setNewMenuLocale(Context c, Language language) {
        // The code is committed before the resources are updated, so getMenuLanguage returns it as
        // soon as this call finishes.
        persistLanguage(language.getLangCode());
        return updateResources(c, language.getLangCode());
    }

    public Language getMenuLanguage() {
        // Falls back to English's code when no menu language is stored.
        String language = prefs.getString(LANGUAGE_KEY, Language.LANGUAGE_ENGLISH.getLangCode());
        return Language.getLanguageForLangCode(language);

    }

    /**
     * This method and setLearningLanguage are synchronized on the instance, so on one
     * LocaleManager a read waits for a write already in progress.
     */
    public synchronized Language getLearningLanguage() {
        String language = prefs.getString(LEARNING_LANGUAGE_KEY, Language.LANGUAGE_ENGLISH.getLangCode());
        return Language.getLanguageForLangCode(language);
    }

    public synchronized void setLearningLanguage(Language language) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LEARNING_LANGUAGE_KEY, language.getLangCode());
        // commit writes synchronously, so the value is stored by the time this method returns.
        editor.commit();
    }

    private void persistLanguage(String language) {
        prefs.edit().putString(LANGUAGE_KEY, language).commit();
    }

    private Context updateResources(Context context, String language) {
        // Locale.setDefault changes the default for the whole process, which affects
        // locale-sensitive formatting everywhere, not just this context.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        // From API 17 on, the copied configuration produces a new context while the passed one
        // keeps its old resources, so callers must use the returned context. Older versions change
        // the shared Resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return context;
    }

    public static Locale getMenuLocale(Resources res) {
        Configuration config = res.getConfiguration();
        // From Android N the configuration holds a list of locales, and the first is the primary
        // one. Older versions have only the single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    private void setDefaultLanguage(Context ctx) {
        //Check devise language and select one of them.
        String language = Locale.getDefault().getLanguage();
        // Only the language part is matched, so pt-BR maps to Portuguese and es-MX to Spanish. Any
        // language not listed, such as "it", falls through to English.
        switch (language) {
            case "en":
                setNewMenuLocale(ctx, Language.LANGUAGE_ENGLISH);
                break;
            case "de":
                setNewMenuLocale(ctx, Language.LANGUAGE_GERMAN);
                break;
            case "fr":
                setNewMenuLocale(ctx, Language.LANGUAGE_FRENCH);
                break;
            case "ar":
                setNewMenuLocale(ctx, Language.LANGUAGE_ARABIC);
                break;
            case "da":
                setNewMenuLocale(ctx, Language.LANGUAGE_DANISH);
                break;
            case "nl":
                setNewMenuLocale(ctx, Language.LANGUAGE_DUTCH);
                break;
            case "fi":
                setNewMenuLocale(ctx, Language.LANGUAGE_FINNISH);
                break;
            case "ja":
                setNewMenuLocale(ctx, Language.LANGUAGE_JAPANISH);
                break;
            case "no":
                setNewMenuLocale(ctx, Language.LANGUAGE_NORVEGIAN);
                break;
            case "pt":
                setNewMenuLocale(ctx, Language.LANGUAGE_PORTUGAL);
                break;
            case "sv":
                setNewMenuLocale(ctx, Language.LANGUAGE_SWEDISH);
                break;
            case "es":
                setNewMenuLocale(ctx, Language.LANGUAGE_SPANISH);
                break;
            default: // english default
                setNewMenuLocale(ctx, Language.LANGUAGE_ENGLISH);
        }

    }

    public static boolean isLanguageDownloaded(Context ctx, String assetCode) {
        return FileUtil.isLanguageFolderExist(ctx, assetCode);
    }

    public static List<Language> getAvailableLanguages() {
        return Language.getAvailableLanguages();
    }

    /**
     * Reads a string in the given language without changing the activity's own locale.
     */
    public static String getString(Activity activity, Language language, int string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources resources = activity.getResources();
            Configuration configuration = resources.getConfiguration();
            // The copy leaves the activity's own configuration untouched. The temporary context
            // serves this one lookup and is then dropped.
            Configuration configCopy = new Configuration(configuration);
            configCopy.locale = new Locale(language.getLangCode());
            Context copyLang = activity.createConfigurationContext(configCopy);
            Resources res = copyLang.getResources();
            return res.getString(string);
        } else {
            Resources res = activity.getResources();
            Configuration conf = res.getConfiguration();
            // Below API 17 the activity's own configuration is switched, read and then switched
            // back. For the span of the call, the activity's resources report the requested
            // language.
            Locale savedLocale = conf.locale;
            conf.locale = new Locale(language.getLangCode());
            res.updateConfiguration(conf, null);

            String resourcestring = res.getString(string);
            // restore saved locale
            conf.locale = savedLocale;
            res.updateConfiguration(conf, null);
            return resourcestring;
        }
    }

    /**
     * Same approach as getString, for a dimension in pixels; the language can select
     * locale-specific dimension values.
     */
    public static float getDimens(Activity activity, Language language, int dimen) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources resources = activity.getResources();
            Configuration configuration = resources.getConfiguration();
            Configuration configCopy = new Configuration(configuration);
            configCopy.locale = new Locale(language.getLangCode());
            Context copyLang = activity.createConfigurationContext(configCopy);
            Resources res = copyLang.getResources();
            return res.getDimension(dimen);
        } else {

            Resources res = activity.getResources();
            Configuration conf = res.getConfiguration();
            Locale savedLocale = conf.locale;
            conf.locale = new Locale(language.getLangCode());
            res.updateConfiguration(conf, null);

            float resourceDimen = res.getDimension(dimen);
            // restore saved locale
            conf.locale = savedLocale;
            res.updateConfiguration(conf, null);
            return resourceDimen;

        }


    }
}
