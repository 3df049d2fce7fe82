/*
 * Opens the settings dialog from the main menu and checks what its spinners and buttons store and
 * start. Before each test, openSettings unpacks the English assets, clears the first-start flag,
 * builds the menu and clicks its settings button. After each change, layout() idles the main
 * looper for 50 ms so that the spinner callbacks have run before the asserts. The tests cover the
 * font stored for each user, the restart in a new menu language, and the reset, support and shop
 * buttons.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.settings.SettingsDialog;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.SettingsUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The settings dialog, opened from the main menu.
 */
public class SettingsTest extends AppTest {

    private GaltatraFrameActivity menu;
    private SettingsDialog settings;

    @Before
    public void openSettings() throws Exception {
        // The en-US assets are put at the asset path the app reads, before the menu is built.
        AssetUnpacker.unpackAssets(app().getAssets(), new File(AssetUnpacker.getAssetPath(app(), "en-US")));
        LSUserHandlerUtil.setFirstStartFalse();
        menu = MenuTest.menu();
        menu.findViewById(R.id.settings_button).performClick();
        // ShadowDialog hands back the most recently shown dialog, which the settings button has
        // just opened.
        settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        layout();
    }

    /** Lets the dialog lay out, which is when spinners report their selection. */
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Positions are adapter indices: in the sorted en-US font list, 1 is print and 0 is cursive.
     */
    private void select(int spinner, int position) {
        ((Spinner) settings.findViewById(spinner)).setSelection(position);
        layout();
    }

    @Test
    public void fontIsChosenForTheSelectedUser() {
        // the en-US fonts, sorted: cursive, print
        select(R.id.menuTypefaceSpinner, 1);
        // user1 is the selected user when the dialog opens, so the new font is saved under user1.
        assertEquals("print", LSFontUtil.loadFontName("en-US", "user1"));

        // Switching to user2 moves the spinner to user2's font, position 0 (cursive), and stores
        // that for user2, while user1 keeps print.
        settings.findViewById(R.id.user2Button).performClick();
        layout();
        assertEquals(2, SettingsUtil.getSelectedUserNumber(Language.LANGUAGE_ENGLISH));
        assertEquals(0, ((Spinner) settings.findViewById(R.id.menuTypefaceSpinner)).getSelectedItemPosition());
        assertEquals("cursive", LSFontUtil.loadFontName("en-US", "user2"));
        assertEquals("print", SettingsUtil.getSelectedFont(Language.LANGUAGE_ENGLISH, "user1"));

        // Going back to user1 puts the spinner back at position 1, so the spinner follows each
        // user's stored font.
        settings.findViewById(R.id.user1Button).performClick();
        layout();
        assertEquals(1, ((Spinner) settings.findViewById(R.id.menuTypefaceSpinner)).getSelectedItemPosition());
    }

    @Test
    public void menuLanguageChangeRestartsMenuInIt() {
        // The index of Spanish in getAvailableLanguages is used as the spinner position.
        select(R.id.menuLanguageSpinner, Language.getAvailableLanguages().indexOf(Language.LANGUAGE_SPANISH));

        assertEquals(Language.LANGUAGE_SPANISH, GaltaTraApplication.localeManager.getMenuLanguage());
        // The change closes the dialog and finishes the menu; the intent that the menu started
        // builds a new menu, whose trial button is in Spanish.
        assertFalse(settings.isShowing());
        assertTrue(menu.isFinishing());
        Intent restarted = shadowOf(menu).getNextStartedActivity();
        GaltatraFrameActivity spanishMenu = Robolectric.buildActivity(GaltatraFrameActivity.class, restarted).setup().get();
        assertEquals("Prueba gratis", ((Button) spanishMenu.findViewById(R.id.trial_button)).getText().toString());
    }

    @Test
    public void resetSupportAndShop() throws Exception {
        // mkdirs returns false when the directory already exists, so this assert only passes if
        // user1's folder was not there before.
        File progress = new File(AssetUnpacker.getPrefsPath(app(), "en-US"), "user1/progress.dat");
        assertTrue(progress.getParentFile().mkdirs() && progress.createNewFile());
        // Reset deletes the progress file and leaves the dialog open.
        settings.findViewById(R.id.reset).performClick();
        assertFalse(progress.exists());
        assertTrue(settings.isShowing());

        // Support closes the dialog and starts an activity for the support URL.
        settings.findViewById(R.id.support_button).performClick();
        assertFalse(settings.isShowing());
        assertEquals("http://www.app-support.example/support", shadowOf(menu).getNextStartedActivity().getDataString());

        // The first dialog was closed by support, so a fresh one is opened and looked up again
        // through getLatestDialog.
        menu.showSettings();
        ShadowDialog.getLatestDialog().findViewById(R.id.shop_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
