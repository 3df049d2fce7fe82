package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galtatra.inapp.InappHelper;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.LSUserHandlerUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The subscription page and what it calls back: purchases and the teacher login.
 */
public class SubscriptionTest extends ServerAppTest {

    @After
    public void forgetPrices() throws Exception {
        setPrice("monthPrice", null);
    }

    /** What billing would set once it has loaded the subscriptions' details. */
    private static void setPrice(String field, Object price) throws Exception {
        // The field is static, so set takes a null receiver; setAccessible lets the test write it
        // even when it is private.
        Field prices = InappHelper.class.getDeclaredField(field);
        prices.setAccessible(true);
        prices.set(null, price);
    }

    private static SubscriptionDialog openFromMenu(GaltatraFrameActivity menu) {
        menu.findViewById(R.id.trial_button).performClick();
        return (SubscriptionDialog) ShadowDialog.getLatestDialog();
    }

    /** What the page's script calls on window.Android. */
    private static void callFromPage(SubscriptionDialog dialog, String method, String argument) throws Exception {
        Object page = shadowOf((WebView) dialog.findViewById(R.id.webView)).getJavascriptInterface("Android");
        // getDeclaredMethod finds only methods declared on the bridge's own class, not inherited
        // ones.
        Method call = page.getClass().getDeclaredMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(page, argument);
    }

    @Test
    public void pageCarriesPricesAndCloses() throws Exception {
        // Price is built by reflection from display text, an amount and a currency code; the URL
        // below turns 4_990_000 into 4.99, which is the amount divided by 1,000,000.
        Constructor<?> price = Class.forName("com.galtatra.inapp.Price").getDeclaredConstructor(String.class, long.class, String.class);
        price.setAccessible(true);
        setPrice("monthPrice", price.newInstance("4,99 €", 4_990_000L, "EUR"));
        LSUserHandlerUtil.setFirstStartFalse();
        SubscriptionDialog dialog = openFromMenu(MenuTest.menu());

        String url = shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL carries an empty idfv and the es-ES app code; the month price is the currency
        // and the amount, with '+' standing for the encoded space, and the quarter and year
        // prices, which were never loaded, are sent as "-".
        assertTrue(url, url.startsWith("https://www.subscriptions.example/upgrade/index.php?idfv=&app_code=es-ES&"));
        assertTrue(url, url.endsWith("&device=android&month_price=EUR+4.99&quarter_price=-&year_price=-"));

        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buyingWithoutBillingAsksForGoogleAccount() throws Exception {
        LSUserHandlerUtil.setFirstStartFalse();
        GaltatraFrameActivity menu = MenuTest.menu();
        // The page asks for a yearly subscription while no Google account is found, and the app
        // answers with a question dialog.
        callFromPage(openFromMenu(menu), "subscriptSelected", "com.nonconsumable.yearly1.es");
        idle();

        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.error_google_account_not_found),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
        assertFalse(GaltaTraApplication.getInappHelper().isFullversion());
    }

    @Test
    public void teacherLoginWithAccessMakesFullVersion() throws Exception {
        await(() -> app().getSharedPreferences("preferences", 0).contains("dynamicCards"));
        LSUserHandlerUtil.setFirstStartFalse();
        GaltatraFrameActivity menu = MenuTest.menu();
        SubscriptionDialog dialog = openFromMenu(menu);

        // The argument joins a sub and an id with '_'; afterwards the stored credentials have the
        // id 1001, the part after the underscore.
        callFromPage(dialog, "teacherLoggedIn", "5f0c2a9e-3b7d-4e61-9a2f-8c1d7e4b6a01_1001");
        // The login takes effect asynchronously, so the test waits for the menu to finish before
        // checking the dialog and the full version.
        await(menu::isFinishing);
        assertFalse(dialog.isShowing());
        assertTrue(GaltaTraApplication.getInappHelper().isFullversion());
        assertEquals("1001", GaltaTraApplication.getCredentialStore().getCredentials().getId());
    }
}
