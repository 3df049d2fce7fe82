/*
 * Starts the app from a launcher intent and from a deep link, against the backend and config
 * servers that ServerAppTest starts in their own process, then checks what reaches the screens.
 * Device registration, the config check and teacher validation all run off the main thread. Each
 * test therefore polls with await until their results are saved before it asserts. The first start
 * registers the device and shows the onboarding dialog. A later start checks the stored teacher
 * credentials against the backend and turns the full version on or off.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.galtatra.stubs.StartApp;
import com.galtatra.ui.subscription.CredentialStore;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.ui.subscription.TeacherManager;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.OnboardingUtil;
import com.galtatra.utils.SettingsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The start from the launcher, against the backend and config stand-ins.
 */
public class AppStartTest extends ServerAppTest {

    /**
     * This id and sub are expected to be accepted by the backend as a teacher with access; a
     * mismatched sub is expected to be refused.
     */
    private static final String TEACHER_ID = "1001";
    private static final String TEACHER_SUB = "5f0c2a9e-3b7d-4e61-9a2f-8c1d7e4b6a01";

    /**
     * Registration finishes in the background, so callers poll this through await.
     */
    private static boolean registered() {
        // the last thing the registration keeps
        return SettingsUtil.getSavedConfig("dynamicCards") != null;
    }

    @Test
    public void launcherOpensMenuWithConfigAndBackendCards() throws Exception {
        GaltaTraVideoActivity video = StartApp.startVideo(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The menu reads the saved cards and the trial title when it is built, so both must be
        // stored before the video ends.
        await(() -> registered() && SettingsUtil.getTrialButtonTitle(GaltaTraApplication.localeManager.getLearningLanguage()) != null);
        GaltatraFrameActivity menu = StartApp.endVideo(video);

        assertTrue(new File(AssetUnpacker.getAssetPath(app(), "en-US"), "fonts/print/name.txt").exists());
        assertEquals("Try every letter free", ((Button) menu.findViewById(R.id.trial_button)).getText().toString());
        // The empty entries at both ends are list items without a card title; between them come
        // six numbered sets and then the two cards from the backend's dynamicCards.
        assertEquals(Arrays.asList("", "1", "2", "3", "4", "5", "6", "Word Rocket", "Letter Garden", ""),
                StartApp.cardTitles(menu.findViewById(R.id.item_list)));
    }

    @Test
    public void registerStudentLinkOpensSubscriptionOnIt() throws Exception {
        // Everything after "?" is a full URL, which the subscription dialog loads unchanged, as
        // the assertion below checks.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("letterschoolfree://open?https://www.tracing-app.example/register/4711"));
        StartApp.endVideo(StartApp.startVideo(link));

        SubscriptionDialog dialog = (SubscriptionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://www.tracing-app.example/register/4711",
                shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void firstStartRegistersDeviceAndShowsBackendOnboarding() throws Exception {
        await(AppStartTest::registered);
        // a new device has no teacher access, so it keeps no credentials
        assertFalse(GaltaTraApplication.getCredentialStore().isTeacherValid());
        assertTrue(OnboardingUtil.shouldShowSubscriptionOnboarding(app()));

        // Opening the menu on a first start is what shows the onboarding dialog, and it also
        // clears the first-start flag checked below.
        MenuTest.menu();
        SubscriptionDialog onboarding = (SubscriptionDialog) ShadowDialog.getLatestDialog();
        assertTrue(onboarding.isShowing());
        assertEquals("https://www.subscriptions.example/onboarding/",
                shadowOf((WebView) onboarding.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.closeButton).getVisibility());
        assertFalse(LSUserHandlerUtil.isFirstStart());
    }

    @Test
    public void laterStartValidatesTeacher() throws Exception {
        await(AppStartTest::registered);
        // This makes the start count as a later one, so that checkOnStart validates credentials.
        LSUserHandlerUtil.setFirstStartFalse();
        CredentialStore store = GaltaTraApplication.getCredentialStore();

        store.setCredentials(TEACHER_SUB, TEACHER_ID);
        TeacherManager.checkOnStart();
        // Validation is asynchronous, and only its answer changes isTeacherValid.
        await(() -> isTeacherValid(store));
        assertTrue(GaltaTraApplication.getInappHelper().isFullversion());
        assertEquals(TEACHER_ID, store.getCredentials().getId());

        // The sub no longer matches the teacher's, so the backend answers no_access; the app then
        // drops the full version and clears the stored id to "".
        store.setCredentials("wrong", TEACHER_ID);
        TeacherManager.checkOnStart();
        await(() -> !isTeacherValid(store));
        assertFalse(GaltaTraApplication.getInappHelper().isFullversion());
        assertEquals("", store.getCredentials().getId());
    }

    /**
     * A BooleanSupplier cannot throw checked exceptions, so any failure here becomes a test
     * failure.
     */
    private static boolean isTeacherValid(CredentialStore store) {
        try {
            return store.isTeacherValid();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
