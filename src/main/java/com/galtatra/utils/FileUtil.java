package com.galtatra.utils;

import android.content.Context;

import com.galtatra.GaltaTraApplication;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the progress the game keeps for this user of the learning language: the user's
     * folder under the prefs path the game is given.
     */
    public static void removeProgressFiles(Context context, int userNumber) {
        String assetCode = GaltaTraApplication.localeManager.getLearningLanguage().getAssetCode();
        AssetUnpacker.deleteDirectory(new File(AssetUnpacker.getPrefsPath(context, assetCode), "user" + userNumber));
    }

    /**
     * True once the language's assets are unpacked: its asset folder exists and is not empty.
     */
    public static boolean isLanguageFolderExist(Context context, String assetCode) {
        String[] files = new File(AssetUnpacker.getAssetPath(context, assetCode)).list();
        return files != null && files.length > 0;
    }
}
