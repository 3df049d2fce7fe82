/*
 * Drives the main menu activity under Robolectric by touching its RecyclerView cards and reading
 * which game, web page or dialog opens. The helpers build a menu whose first delayed tasks have
 * run, write the full-version purchase into preferences, tap a card by its adapter position and
 * check the started game intent. Tests set the first-start flag, the learning language, purchases
 * or dynamic cards before building the menu, because the menu reads them while it sets up. Other
 * tests cover the first-start onboarding, the push token copied from Firebase's own store into the
 * app's preferences, and the restart with an app review after a purchase.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.ThirdPartyGameActivity;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.onboarding.StartDialogStep2;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.DynamicCardUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

/**
 * The main menu: its cards, the first-start onboarding, the push token and the app review.
 */
public class MenuTest extends AppTest {

    /**
     * Three dynamic cards: a free English one without a close button, a paid English one and a
     * Spanish one; an English menu shows only the first two.
     */
    private static final String CARDS = "[{\"title\":\"Free game\",\"link\":\"https://games.example/free/\",\"cardFree\":true,\"closeVisible\":false,\"language\":\"en-US\"},"
            + "{\"title\":\"Paid game\",\"link\":\"https://games.example/paid/\",\"cardFree\":false,\"closeVisible\":true,\"language\":\"en-US\"},"
            + "{\"title\":\"Juego\",\"link\":\"https://games.example/es/\",\"cardFree\":true,\"closeVisible\":true,\"language\":\"es-ES\"}]";

    /**
     * The menu once its first half second (initial scroll, onboarding) has passed.
     */
    static GaltatraFrameActivity menu() {
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        // Idling 600 ms, a little past that half second, lets the delayed tasks run before a test
        // inspects the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return menu;
    }

    static void buyFullVersion() {
        // Writes directly into the preferences the app reads purchases from, with commit so that
        // the write is done before the next read; a menu built earlier sees it only through a call
        // such as onPurchased.
        app().getSharedPreferences("preferences", 0).edit()
                .putStringSet("iapListKey", Collections.singleton("com.nonconsumable.yearly1.es")).commit();
    }

    /**
     * Taps the card at this adapter position, as a finger would.
     */
    static void tap(GaltatraFrameActivity menu, int position) {
        RecyclerView list = menu.findViewById(R.id.item_list);
        // Scrolling first makes the card's view holder exist, since
        // findViewHolderForAdapterPosition returns null for a position with no view.
        list.scrollToPosition(position);
        // apart from an earlier tap by more than a double tap's time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View card = list.findViewHolderForAdapterPosition(position).itemView;
        // The card's offsets are relative to the list, which is the coordinate space that
        // dispatchTouchEvent on the list expects.
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP 10 ms later at the same point reads as a tap, not a long press
        // or a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling that the list posts after the UP event.
        idle();
    }

    private static Intent gameStarted(GaltatraFrameActivity menu) {
        // Games start for a result with GAME_ACTIVITY_RESULT, and the started intent names the
        // game activity.
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(GaltatraFrameActivity.GAME_ACTIVITY_RESULT, started.requestCode);
        assertEquals(GaltaTraActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static boolean subscriptionShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, so a subscription dialog that was replaced or dismissed
        // reads as false.
        return dialog instanceof SubscriptionDialog && dialog.isShowing();
    }

    @Test
    public void freeSetOpensGameLockedSetOpensSubscription() {
        LSUserHandlerUtil.setFirstStartFalse();
        GaltatraFrameActivity menu = menu();

        // Position 0 is padding, so positions 1 to 6 are sets 1 to 6, and position 2 opens set2 in
        // English.
        tap(menu, 2);
        Intent game = gameStarted(menu);
        assertEquals("set2", game.getStringExtra(GaltaTraActivity.STARTING_SET_KEY));
        assertEquals("en-US", game.getStringExtra(GaltaTraActivity.STARTING_LANGUAGE_KEY));
        assertFalse(subscriptionShows());

        // 6 sets and 2 padding items: the second half is locked without the full version
        tap(menu, 4);
        // The locked set starts no game and shows the subscription dialog instead.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        assertTrue(subscriptionShows());
    }

    @Test
    @Config(qualifiers = "w915dp-h412dp-land-mdpi")
    public void wideMenuRestsOnACentredCardBelowTheButtons() {
        LSUserHandlerUtil.setFirstStartFalse();
        // Built without menu() because this test runs the looper one task at a time.
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        // a task at a time for two seconds, so that a list that never rests fails instead of hanging
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 2000;
        // A zero next-task time means that nothing is queued, so the loop ends once the list has
        // settled; it also stops after 2 s of clock time and fails at 1000 tasks.
        for (int task = 0; SystemClock.uptimeMillis() < end && !looper.getNextScheduledTaskTime().isZero(); task++) {
            assertTrue("still scrolling", task < 1000);
            looper.runOneTask();
        }
        RecyclerView list = menu.findViewById(R.id.item_list);
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
        View card = list.findViewHolderForAdapterPosition(2).itemView;
        // Card 2's centre lies within 1 px of the list's centre, and the list starts below the
        // trial button.
        assertEquals(list.getWidth() / 2f, (card.getLeft() + card.getRight()) / 2f, 1);
        assertTrue(list.getTop() > menu.findViewById(R.id.trial_button).getBottom());
    }

    @Test
    public void fullVersionOpensEverySet() {
        LSUserHandlerUtil.setFirstStartFalse();
        // The purchase is written before the menu is built, so the menu is created with the full
        // version.
        buyFullVersion();
        GaltatraFrameActivity menu = menu();
        // With the full version the trial button is gone.
        assertEquals(View.GONE, menu.findViewById(R.id.trial_button).getVisibility());

        // Set6, the last set, opens as a game with no subscription dialog.
        tap(menu, 6);
        assertEquals("set6", gameStarted(menu).getStringExtra(GaltaTraActivity.STARTING_SET_KEY));
        assertFalse(subscriptionShows());
    }

    @Test
    public void tryCardSwitchesToEnglish() {
        LSUserHandlerUtil.setFirstStartFalse();
        // Set before the menu is built so that the Spanish list is used: padding, sets at
        // positions 1 to 6, and the try card at 7.
        GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_SPANISH);
        GaltatraFrameActivity menu = menu();

        // Spanish: 6 sets, then the try card
        tap(menu, 7);
        // The try card sets English as the learning language and restarts the menu.
        assertEquals(Language.LANGUAGE_ENGLISH, GaltaTraApplication.localeManager.getLearningLanguage());
        assertTrue(menu.isFinishing());
        assertEquals(GaltatraFrameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dynamicCardsOpenTheirGameOrSubscriptionOrSayOffline() {
        LSUserHandlerUtil.setFirstStartFalse();
        // Saved before the menu is built, because the menu reads the dynamic cards during setup.
        DynamicCardUtil.saveDynamicCards(JsonParser.parseString(CARDS).getAsJsonArray());
        GaltatraFrameActivity menu = menu();
        // the English cards only, counted from the end: 6 sets, "Paid game", "Free game"
        assertEquals(10, ((RecyclerView) menu.findViewById(R.id.item_list)).getAdapter().getItemCount());

        tap(menu, 8);
        // The free card opens its web activity as a plain start, not for a result.
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(ThirdPartyGameActivity.class.getName(), web.getComponent().getClassName());
        // Built from the started intent, the web activity loads the card's link and hides the
        // close button, as closeVisible is false.
        Activity game = Robolectric.buildActivity(ThirdPartyGameActivity.class, web).setup().get();
        assertEquals("https://games.example/free/", shadowOf((android.webkit.WebView) game.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, game.findViewById(R.id.closeButton).getVisibility());

        // The paid card starts nothing and shows the subscription dialog.
        tap(menu, 7);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(subscriptionShows());

        // With no active network the free card now starts nothing and opens the no-internet
        // dialog.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(menu, 8);
        assertNull(shadowOf(menu).getNextStartedActivity());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(app().getString(R.string.nointernet_title), title.getText().toString());
    }

    @Test
    public void firstStartWithoutBackendOnboardingShowsLegacyOne() {
        // The first-start flag is left set and no backend onboarding data is saved, so the menu
        // shows the legacy onboarding dialog.
        GaltatraFrameActivity menu = menu();

        Dialog onboarding = ShadowDialog.getLatestDialog();
        assertTrue(onboarding instanceof StartDialogStep2);
        assertTrue(onboarding.isShowing());
        // Showing the onboarding clears the first-start flag.
        assertFalse(LSUserHandlerUtil.isFirstStart());

        onboarding.findViewById(R.id.trial_button).performClick();
        assertTrue(subscriptionShows());
        // back from the account settings that the subscription page opened
        menu.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertFalse(onboarding.isShowing());
    }

    @Test
    public void pushTokenIsKept() throws Exception {
        // a token that FCM fetched before, in its own store: sender 119000000000, app version 119
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        // The method is private, so reflection must make it accessible before it can be invoked
        // statically.
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        // FCM drops a store it finds without its marker, as after a restore from backup
        new File(app().getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        app().getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|119000000000|*",
                "{\"token\":\"fcm-token-1\",\"appVersion\":\"119\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();

        menu();
        // The token arrives asynchronously, so await polls until the cached token has been copied
        // into the app's preferences under deviceToken.
        await(() -> "fcm-token-1".equals(app().getSharedPreferences("preferences", 0).getString("deviceToken", null)));
    }

    @Test
    public void fullVersionPurchaseRestartsMenuWithAppReview() {
        LSUserHandlerUtil.setFirstStartFalse();
        GaltatraFrameActivity menu = menu();
        buyFullVersion();
        // The purchase is written after the menu is built, and onPurchased then makes the menu
        // restart itself.
        menu.onPurchased(null);

        Intent restarted = shadowOf(menu).getNextStartedActivity();
        assertTrue(menu.isFinishing());
        // The restart intent carries SHOW_APP_REVIEW_KEY set to true.
        assertTrue(restarted.getBooleanExtra(BaseActivity.SHOW_APP_REVIEW_KEY, false));

        assertFalse(reviewRequested());
        Robolectric.buildActivity(GaltatraFrameActivity.class, restarted).setup();
        // No review is requested until a menu is set up from that intent.
        assertTrue(reviewRequested());
    }

    /**
     * Play's review flow binds to the Play Store's review service.
     */
    private static boolean reviewRequested() {
        // Any bound connection whose class lies in the com.google.android.play.core package counts
        // as a review request.
        return shadowOf(app()).getBoundServiceConnections().stream()
                .anyMatch(connection -> connection.getClass().getName().startsWith("com.google.android.play.core"));
    }
}
