/*
 * Drives the game activity as the menu opens it. GaltaTraNativeInterface's static fields record
 * what the activity and its GL view hand to the engine: start values, touches, back, pause and
 * reset. Robolectric has no GL thread, so openGame calls the renderer itself to draw the first
 * frame that starts the engine. The tests then check these fields after touches, settings,
 * lifecycle changes and a purchase. Every test depends on resetEngine clearing that static state
 * first.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.SettingsUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The game screen over the engine (its stand-in keeps what it is handed).
 */
public class GameTest extends AppTest {

    /**
     * openGame sets these four fields, so every test must call it before using them.
     */
    private ActivityController<GaltaTraActivity> controller;
    private GaltaTraActivity game;
    private GaltaTraGLSurfaceView glView;
    private GaltaTraGLSurfaceView.GaltaTraRenderer renderer;

    @Before
    public void resetEngine() throws Exception {
        // These static fields outlive each Robolectric application, so without this reset one test
        // would see another test's engine state.
        GaltaTraNativeInterface.initialized = false;
        GaltaTraNativeInterface.events.clear();
        // The engine is given this path, so the en-US assets must be unpacked there before the
        // game opens.
        AssetUnpacker.unpackAssets(app().getAssets(), new File(AssetUnpacker.getAssetPath(app(), "en-US")));
        LSUserHandlerUtil.setFirstStartFalse();
    }

    /**
     * Opens the game as the menu does, and lets GL draw its first frame (Robolectric has no GL
     * surface, so the test is the GL thread here).
     */
    private void openGame(String set) {
        // setup() runs create, start and resume, so the view tree exists before the renderer is
        // called.
        controller = Robolectric.buildActivity(GaltaTraActivity.class,
                GaltaTraActivity.showActivity(MenuTest.menu(), "en-US", set)).setup();
        game = controller.get();
        glView = game.findViewById(R.id.glSurfaceView);
        // This renderer is a new instance made by the test and bound to glView; it is not the one
        // the view installed.
        renderer = glView.new GaltaTraRenderer();
        // A surface of 800 by 480 pixels; the 800 reappears as the engine's width.
        renderer.onSurfaceChanged(null, 800, 480);
        // The first frame is what initializes the engine with the activity's settings.
        renderer.onDrawFrame(null);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are equal, and meta state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        // as the framework does once the event is handled
        event.recycle();
    }

    @Test
    @Config(qualifiers = "land")
    public void engineGetsSetUserFontAndLanguage() {
        // User number 2 and font "print"/"user2" are the values expected to reach the engine
        // below.
        SettingsUtil.setSelectedUserNumber(Language.LANGUAGE_ENGLISH, 2);
        SettingsUtil.setSelectedFont(Language.LANGUAGE_ENGLISH, "print", "user2");
        openGame("set3");

        assertTrue(GaltaTraNativeInterface.initialized);
        assertEquals("set3", GaltaTraNativeInterface.startingSet);
        assertEquals("user2", GaltaTraNativeInterface.user);
        assertEquals("print", GaltaTraNativeInterface.fontName);
        assertEquals("en-US", GaltaTraNativeInterface.languageFolder);
        assertEquals(6, GaltaTraNativeInterface.setNumber);
        assertEquals(AssetUnpacker.getAssetPath(app(), "en-US"), GaltaTraNativeInterface.assetPath);
        // Nothing has been bought in this test, so the engine starts as the trial.
        assertFalse(GaltaTraNativeInterface.fullVersion);
        assertEquals(800, GaltaTraNativeInterface.width);

        // unpaid: the trial button shows, turned to the landscape the game started in
        View rotate = game.findViewById(R.id.rotate);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        assertEquals(View.VISIBLE, glView.getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.loading_progress).getVisibility());
        // In landscape the rotate view is pinned to the parent's left edge.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) rotate.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void touchesBackAndPauseReachEngine() throws Exception {
        openGame("set1");

        // the GL thread gets to the touches only after all of them are handled and recycled
        CountDownLatch touched = new CountDownLatch(1);
        glView.queueEvent(() -> {
            try {
                touched.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        touch(glView, MotionEvent.ACTION_DOWN, 300, 200);
        touch(glView, MotionEvent.ACTION_MOVE, 301, 201);
        touch(glView, MotionEvent.ACTION_MOVE, 320, 200);
        touch(glView, MotionEvent.ACTION_UP, 320, 200);
        // This releases the GL thread only after all four touches are queued; the back press is
        // queued after them.
        touched.countDown();
        game.onBackPressed();
        // There are four events and not five: down (300,200) becomes 150,100, the 1-pixel move is
        // dropped, the 20-pixel move reaches 160,100, then the up and back follow.
        await(() -> GaltaTraNativeInterface.events.size() == 4);
        // in points: 2 pixels each; the 1-pixel move is too small
        assertEquals("[began 150.0,100.0, moved 150.0,100.0 to 160.0,100.0, ended 160.0,100.0, back]",
                GaltaTraNativeInterface.events.toString());
        // Back goes to the engine and does not close the activity.
        assertFalse(game.isFinishing());

        controller.pause();
        // Pausing the activity tells the engine it is in the background, and resuming tells it it
        // is back, each asynchronously.
        await(() -> GaltaTraNativeInterface.inBackground);
        controller.resume();
        await(() -> !GaltaTraNativeInterface.inBackground);
    }

    @Test
    public void chromebookGameLetsGoOfTheAccelerometerWhenClosed() {
        // This system feature marks the device as a Chromebook, the case in which the game listens
        // to the accelerometer.
        shadowOf(app().getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        openGame("set1");
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        // The full teardown must unregister every sensor listener the game added.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void settingsFromGameReachEngine() throws Exception {
        openGame("set1");
        game.showSettings();
        // Choosing user 3 in the settings dialog is expected to reach the engine as "user3",
        // asynchronously.
        ShadowDialog.getLatestDialog().findViewById(R.id.user3Button).performClick();
        await(() -> "user3".equals(GaltaTraNativeInterface.user));

        // Reset is expected both to send "reset" to the engine and to close the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.reset).performClick();
        await(() -> GaltaTraNativeInterface.events.contains("reset"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fullVersionPurchaseRestartsEngineAsFullVersion() throws Exception {
        openGame("set1");
        MenuTest.buyFullVersion();
        // The purchase callback shuts the engine down, so initialized turns false.
        game.onPurchased(null);
        await(() -> !GaltaTraNativeInterface.initialized);

        // The next frame starts the engine again, now as the full version, and the trial's rotate
        // view is hidden.
        renderer.onDrawFrame(null);
        assertTrue(GaltaTraNativeInterface.initialized);
        assertTrue(GaltaTraNativeInterface.fullVersion);
        assertEquals(View.GONE, game.findViewById(R.id.rotate).getVisibility());
    }
}
