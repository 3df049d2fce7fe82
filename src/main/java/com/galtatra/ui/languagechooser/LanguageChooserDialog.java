/*
 * Lets the user pick a learning language from an alert list and switches to it. If the language's
 * assets are already on the device, the switch happens at once. Otherwise pick opens a progress
 * dialog and starts a download, and this object, as the download listener, forwards the progress,
 * unpacks the zip from the public Downloads folder into the asset path, deletes the zip and then
 * switches. pickedLanguage and assetDownloadDialog are set in pick and read by the callbacks, so
 * pick must run first.
 */
package com.galtatra.ui.languagechooser;

import android.content.Context;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.settings.MenuLanguagesAdapter;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.Logger;
import com.galtatra.utils.filedownloader.AssetDownloadManager;
import com.galtatra.utils.filedownloader.DownloadProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lists the learning languages with their flags. A pick switches to that language and restarts
 * the menu; a language whose assets are not here yet is downloaded and unpacked first, while
 * AssetDownloadDialog shows the progress.
 */
public class LanguageChooserDialog implements AssetDownloadManager.OnAssetDownloadListener {

    private static final String TAG = "LanguageChooserDialog";

    private final BaseActivity activity;
    private Language pickedLanguage;
    private AssetDownloadDialog assetDownloadDialog;

    public LanguageChooserDialog(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * @param cancelable whether it may be closed without a pick
     */
    public void show(boolean cancelable) {
        // The same list feeds the adapter and the click handler, so the index which maps straight
        // to the picked language.
        List<Language> languages = Language.getAvailableLanguages();
        new AlertDialog.Builder(activity)
                .setTitle(LocaleManager.getString(activity, GaltaTraApplication.localeManager.getMenuLanguage(), R.string.asset_language))
                .setAdapter(new MenuLanguagesAdapter(activity, R.layout.spinner_item, languages),
                        (dialog, which) -> pick(languages.get(which)))
                .setCancelable(cancelable)
                .show();
    }

    private void pick(Language language) {
        pickedLanguage = language;
        if (LocaleManager.isLanguageDownloaded(activity, language.getAssetCode())) {
            switchLanguage();
        } else {
            assetDownloadDialog = new AssetDownloadDialog(activity);
            assetDownloadDialog.show(activity.getSupportFragmentManager(), GaltatraFrameActivity.DIALOG_ASSET_TAG);
            AssetDownloadManager downloadManager = new AssetDownloadManager(activity, this);
            // assetDownloadDialog is assigned before the download starts, because the progress,
            // success and failure callbacks all use it.
            downloadManager.startDownload(language.getAssetCode());
            downloadManager.checkProgress();
        }
    }

    /**
     * The menu restarts in the new language; from the game, the game closes first.
     */
    private void switchLanguage() {
        // The language is stored before any restart, so the restarted menu reads the new one.
        GaltaTraApplication.localeManager.setLearningLanguage(pickedLanguage);
        if (activity.isInGame()) {
            // Closing the game first leaves the menu as the screen that gets restarted.
            activity.finish();
        }
        GaltatraFrameActivity menu = GaltatraFrameActivity.getActivity();
        // Without a menu instance nothing is restarted; only the stored language changes.
        if (menu != null) {
            menu.restart(false);
        }
    }

    @Override
    public void onAssetDownloadProgress(Context context, DownloadProgress downloadProgress) {
        assetDownloadDialog.setDownloadProgress(downloadProgress);
    }

    @Override
    public void onAssetDownloadSuccess(Context context) {
        String assetCode = pickedLanguage.getAssetCode();
        // The zip is looked for under the asset code in the public Downloads folder, e.g.
        // en-US.zip for en-US.
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), assetCode + ".zip");
        try {
            unzip(zip, new File(AssetUnpacker.getAssetPath(context, assetCode)));
        } catch (IOException e) {
            Logger.error(TAG, "Could not unpack " + zip, e);
            // A failed unpack is handled like a failed download: the dialog closes, an error shows
            // and the language stays as it was.
            onAssetDownloadFailed(context);
            return;
        } finally {
            // The zip is deleted whether unpacking worked or not.
            zip.delete();
        }
        assetDownloadDialog.dismissAllowingStateLoss();
        switchLanguage();
    }

    @Override
    public void onAssetDownloadFailed(Context context) {
        assetDownloadDialog.dismissAllowingStateLoss();
        AlertUtil.showError(activity.getString(R.string.error), activity.getString(R.string.download_failed), activity);
    }

    private static void unzip(File zip, File targetDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are paths relative to targetDir. Folders are created as they come,
                // and each file's parent is created too, because a zip need not list its folder
                // entries.
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // copy reads only the current entry's data from the zip stream; getNextEntry
                    // then moves on to the next entry.
                    AssetUnpacker.copy(in, out);
                }
            }
        }
    }
}
