package com.galtatra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.galtatra.GaltaTraApplication;
import com.galtatra.ui.languagechooser.Language;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's fonts are the folders under "fonts" in a language's unpacked assets. The chosen one
 * is kept for each learning language and user.
 */
public class LSFontUtil {

    private static final String FONTS_FOLDER = "fonts";
    private static final String FONT_KEY = "font-";

    /**
     * The font names of the language, sorted; none before its assets are unpacked.
     */
    public static List<String> getFonts(Context context, Language language) {
        String[] fonts = new File(AssetUnpacker.getAssetPath(context, language.getAssetCode()), FONTS_FOLDER).list();
        if (fonts == null) {
            return new ArrayList<>();
        }
        Arrays.sort(fonts);
        return new ArrayList<>(Arrays.asList(fonts));
    }

    public static void saveFontName(String font, String assetCode, String user) {
        SharedPreferences pref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        pref.edit().putString(FONT_KEY + assetCode + "-" + user, font).apply();
    }

    /**
     * The font saved for this user of the language; the language's first font when none was saved.
     */
    public static String loadFontName(String assetCode, String user) {
        Context context = GaltaTraApplication.getContext();
        String font = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(FONT_KEY + assetCode + "-" + user, null);
        if (font == null) {
            List<String> fonts = getFonts(context, Language.getLanguageForAssetCode(assetCode));
            font = fonts.isEmpty() ? null : fonts.get(0);
        }
        return font;
    }

    /**
     * A font shipped as a raw resource, copied once to the cache to be read.
     */
    public static Typeface getFontFromRes(int rawId) {
        Context context = GaltaTraApplication.getContext();
        File fontFile = new File(context.getCacheDir(), "font-" + rawId + ".ttf");
        if (!fontFile.exists()) {
            try (InputStream in = context.getResources().openRawResource(rawId);
                 OutputStream out = new FileOutputStream(fontFile)) {
                AssetUnpacker.copy(in, out);
            } catch (IOException e) {
                Logger.error("LSFontUtil", "Could not read font " + rawId, e);
                fontFile.delete();
                return Typeface.DEFAULT;
            }
        }
        return Typeface.createFromFile(fontFile);
    }
}
