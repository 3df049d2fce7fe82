/*
 * Exercises the kit's static helpers under Robolectric on the application from app(): the
 * singleton AppConfig's synchronous check, the app-info, install and permission queries in
 * AppUtils, and the on-screen test and gradient background in ViewUtils. Each test calls a helper
 * directly and then reads either its result or the shadowed Android state it leaves behind, so the
 * tests share no state beyond the application itself.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.welvelin.android.configuration.appconfig.AppConfig;
import com.welvelin.android.configuration.appconfig.AppConfigResult;
import com.welvelin.android.utility.AppUtils;
import com.welvelin.android.utility.ViewUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/**
 * The kit's calls: app info, views on screen, and the synchronous remote-config check against the
 * config stand-in.
 */
public class KitTest extends ServerAppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void configCheckGivesParamsAndKeepsThemForFailures() throws Exception {
        // check returns only once the config has been fetched, so its params can be read on the
        // next line; the "app" entry is itself a map whose keys end in a locale tag.
        AppConfigResult live = AppConfig.getInstance().check(app(), "galtatra_enus_android", "live");
        Map<String, Object> appParams = (Map<String, Object>) live.getParams().get("app");
        assertEquals("Try every letter free", appParams.get("trialButtonTitle-en-US"));

        // An app id the config does not know still yields the params of the earlier good check,
        // not an empty map, so callers keep working values after a failed lookup.
        AppConfigResult unknown = AppConfig.getInstance().check(app(), "no_such_app", "live");
        assertEquals(live.getParams(), unknown.getParams());
    }

    @Test
    public void appInfoAndPermissions() {
        assertEquals("2.6.1", AppUtils.getApplicationVersion(app()));
        // Both checks pass an empty second argument; the agent begins with the kit's name and
        // version and ends with the app name and the version read on the line above.
        assertTrue(AppUtils.getAnalyticsUserAgent(app(), "").startsWith("WelvelinKit 1.1.0 Android "));
        assertTrue(AppUtils.getAnalyticsUserAgent(app(), "").endsWith("(GaltaTra 2.6.1)"));
        // The package manager here knows the app's own package but not a store's, so only the
        // second query is true.
        assertFalse(AppUtils.isAppInstalled(app(), "com.android.vending"));
        assertTrue(AppUtils.isAppInstalled(app(), app().getPackageName()));

        assertFalse(AppUtils.isLocationAccessGranted(app()));
        // Coarse location alone is enough for isLocationAccessGranted to turn true.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(AppUtils.isLocationAccessGranted(app()));

        // no store and no browser here: nothing opens
        AppUtils.launchMarketForApp(app(), app().getPackageName());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void viewsOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // A view that was never laid out has zero size, so it does not count as on screen even
        // with the same arguments that pass below.
        assertFalse(ViewUtils.isOnScreen(view, 0, 320, 470));
        view.layout(0, 0, 100, 100);
        assertTrue(ViewUtils.isOnScreen(view, 0, 320, 470));
        // Once laid out at 0,0 to 100,100 the view is on screen for the arguments 0, 320, 470;
        // raising the second to 100, or setting the third to 0, makes each check false.
        assertFalse(ViewUtils.isOnScreen(view, 100, 320, 470));
        assertFalse(ViewUtils.isOnScreen(view, 0, 0, 470));

        GradientDrawable drawable = new GradientDrawable();
        // With a single colour the drawable gets a colour filter and no gradient colours; with two
        // colours it gets both as its gradient.
        ViewUtils.applyJBGradientBackground(drawable, new int[]{0xff000000});
        assertTrue(drawable.getColorFilter() != null);
        assertNull(drawable.getColors());
        ViewUtils.applyJBGradientBackground(drawable, new int[]{0xff000000, 0xffffffff});
        assertEquals(2, drawable.getColors().length);
    }
}
