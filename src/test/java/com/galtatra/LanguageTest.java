/*
 * Drives the main menu's learning-language chooser under Robolectric: it opens the chooser dialog,
 * picks a language row, and then follows the DownloadManager request by setting the shadow
 * request's status and sizes and advancing the main looper. openMenu runs before each test, and
 * the helpers share the controller and menu fields, which a test reassigns after it recreates the
 * activity. The checks cover the progress dialog's percentage, the unpacked asset files, the
 * deleted zip, the new learning language and the menu's restart. They also cover the failure
 * message, the progress dialog that a restored activity does not bring back, and the permission
 * request that comes before the chooser.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.LSUserHandlerUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The learning-language chooser of the main menu, and the download of a language's assets.
 */
public class LanguageTest extends AppTest {

    /**
     * Kept so that a test can recreate the activity through the same lifecycle controller and then
     * reach the new instance.
     */
    private ActivityController<GaltatraFrameActivity> controller;
    private GaltatraFrameActivity menu;

    @Before
    public void openMenu() {
        // Cleared before setup so that no first-start onboarding dialog opens and becomes the
        // latest dialog that openChooser reads.
        LSUserHandlerUtil.setFirstStartFalse();
        controller = Robolectric.buildActivity(GaltatraFrameActivity.class).setup();
        menu = controller.get();
    }

    private AlertDialog openChooser() {
        // Granted first because without it the button asks for the permission instead of showing
        // the chooser, as the last test checks.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.findViewById(R.id.learning_language_chooser_button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(Language language) {
        ListView list = openChooser().getListView();
        // Rows follow the order of getAvailableLanguages, so a language's index in that list is
        // its adapter position; the same number is passed as the item id.
        int position = Language.getAvailableLanguages().indexOf(language);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static ShadowDownloadManager.ShadowRequest download() {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the first enqueued request; each test that calls this has started only one
        // download by then.
        return shadowOf(shadowOf(manager).getRequest(0));
    }

    private DialogFragment progressDialog() {
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(GaltatraFrameActivity.DIALOG_ASSET_TAG);
    }

    private static void poll() {
        // Moves the looper clock forward 500 ms so that delayed tasks due in that window run, and
        // then idle drains whatever those tasks post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
    }

    @Test
    public void missingLanguageIsDownloadedUnpackedAndSwitchedTo() throws Exception {
        AlertDialog chooser = openChooser();
        // The chooser shows one row for each available language.
        assertEquals(Language.getAvailableLanguages().size(), chooser.getListView().getAdapter().getCount());
        pick(Language.LANGUAGE_SPANISH);

        // The request's URL carries the language tag, here es-ES in android-es-ES.zip.
        assertEquals("https://media.downloads.example/android/android-es-ES.zip", download().getUri().toString());
        download().setStatus(DownloadManager.STATUS_PENDING);
        poll();
        assertTrue(progressDialog().isVisible());
        // A pending download with no known size shows 0 %.
        assertEquals("0 %", ((TextView) progressDialog().getView().findViewById(R.id.current_progress_holder)).getText().toString());
        // running, its size not known yet; the screen turns, then the size comes
        download().setStatus(DownloadManager.STATUS_RUNNING);
        poll();
        // recreate returns a new activity instance, and the field is reassigned so that
        // progressDialog searches that instance's fragment manager.
        menu = controller.recreate().get();
        download().setTotalSize(200);
        download().setBytesSoFar(50);
        poll();
        assertTrue(progressDialog().isVisible());
        // 50 of 200 bytes is 50 * 100 / 200 = 25, shown as "25 %"; the dialog also survived the
        // recreate.
        assertEquals("25 %", ((TextView) progressDialog().getView().findViewById(R.id.current_progress_holder)).getText().toString());

        // Written where the download lands, the public downloads directory, under the language
        // tag's name, which is the file the success path unpacks and deletes.
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "es-ES.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("fonts/manuscrita/name.txt"));
            out.write("Manuscrita".getBytes(StandardCharsets.UTF_8));
        }
        download().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        poll();

        // On success the zip entry's path appears under the language's asset path, the zip is
        // removed, the progress dialog is gone and Spanish becomes the learning language.
        assertTrue(new File(AssetUnpacker.getAssetPath(app(), "es-ES"), "fonts/manuscrita/name.txt").exists());
        assertFalse(zip.exists());
        assertNull(progressDialog());
        assertEquals(Language.LANGUAGE_SPANISH, GaltaTraApplication.localeManager.getLearningLanguage());
        // Switching the language finishes the menu and starts a fresh GaltatraFrameActivity.
        assertTrue(menu.isFinishing());
        assertEquals(GaltatraFrameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedDownloadSaysSoAndScreenOffClosesProgress() {
        pick(Language.LANGUAGE_FRENCH);
        download().setStatus(DownloadManager.STATUS_FAILED);
        poll();
        // A failed download shows the download_failed text as the message of the latest dialog.
        assertEquals(app().getString(R.string.download_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The learning language stays English, the one it had before the pick.
        assertEquals(Language.LANGUAGE_ENGLISH, GaltaTraApplication.localeManager.getLearningLanguage());

        pick(Language.LANGUAGE_GERMAN);
        // German has no unpacked assets in this test, so picking it starts a download and shows
        // the progress dialog.
        assertTrue(progressDialog().isVisible());
        // a restored process has no download that reports to it
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // An activity built from the saved state does not bring the progress dialog back.
        GaltatraFrameActivity restored = Robolectric.buildActivity(GaltatraFrameActivity.class).setup(state).get();
        idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag(GaltatraFrameActivity.DIALOG_ASSET_TAG));
        // The screen-off broadcast closes the progress dialog on the original menu.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(progressDialog());
    }

    @Test
    public void downloadedLanguageSwitchesAtOnceAndChooserNeedsStoragePermission() {
        menu.findViewById(R.id.learning_language_chooser_button).performClick();
        // Without the storage permission, the click only requests it and opens no chooser.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);

        // The de-DE asset directory plus a fonts folder inside it is enough for German to count as
        // downloaded, so picking it starts no request and switches the language at once.
        assertTrue(new File(AssetUnpacker.getAssetPath(app(), "de-DE"), "version.hash").getParentFile().mkdirs());
        new File(AssetUnpacker.getAssetPath(app(), "de-DE"), "fonts").mkdirs();
        pick(Language.LANGUAGE_GERMAN);
        assertEquals(0, shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(Language.LANGUAGE_GERMAN, GaltaTraApplication.localeManager.getLearningLanguage());
        assertTrue(menu.isFinishing());
    }
}
