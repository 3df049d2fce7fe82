/*
 * Stores what the game screen hands the engine in public static fields: initialize fills them and
 * sets initialized, while the touch, back and reset calls add strings to events. drawFrame does
 * nothing.
 */
package com.galtatra;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game engine (the renderer that the shipped app loads through JNI). The
 * engine is not rebuilt: this class keeps what the game screen and its GL renderer hand it, so
 * that the game screen runs and what it was handed can be read back.
 */
public class GaltaTraNativeInterface {

    public static Activity activity;
    public static boolean initialized;
    public static String assetPath;
    public static String prefPath;
    public static int width;
    public static int height;
    public static float pixelsPerPoint;
    public static boolean fullVersion;
    public static String fontName;
    public static int orientation;
    public static String startingSet;
    public static String languageFolder;
    public static int setNumber;
    public static String user;
    public static boolean inBackground;
    /** Touches (in points), back presses and resets, in the order the engine got them. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void setActivity(Activity activity) {
        GaltaTraNativeInterface.activity = activity;
    }

    public static void initialize(String assetPath, String prefPath, int width, int height, float pixelsPerPoint,
                                  boolean isFullVersion, String fontName, int startOrientation, String startingSet,
                                  String languageFolder, int setNumber, String user) {
        GaltaTraNativeInterface.assetPath = assetPath;
        GaltaTraNativeInterface.prefPath = prefPath;
        GaltaTraNativeInterface.width = width;
        GaltaTraNativeInterface.height = height;
        GaltaTraNativeInterface.pixelsPerPoint = pixelsPerPoint;
        GaltaTraNativeInterface.fullVersion = isFullVersion;
        GaltaTraNativeInterface.fontName = fontName;
        GaltaTraNativeInterface.orientation = startOrientation;
        GaltaTraNativeInterface.startingSet = startingSet;
        GaltaTraNativeInterface.languageFolder = languageFolder;
        GaltaTraNativeInterface.setNumber = setNumber;
        GaltaTraNativeInterface.user = user;
        inBackground = false;
        initialized = true;
    }

    public static void drawFrame(long elapsedMillis) {
    }

    public static void shutdown() {
        initialized = false;
    }

    public static void setInBackground(boolean inBackground) {
        GaltaTraNativeInterface.inBackground = inBackground;
    }

    public static void touchesBegan(float x, float y) {
        events.add("began " + x + "," + y);
    }

    public static void touchesMoved(float x, float y, float prevX, float prevY) {
        events.add("moved " + prevX + "," + prevY + " to " + x + "," + y);
    }

    public static void touchesEnded(float x, float y) {
        events.add("ended " + x + "," + y);
    }

    public static void orientationChanged(int orientation) {
        GaltaTraNativeInterface.orientation = orientation;
    }

    public static void backPressed() {
        events.add("back");
    }

    public static void userSelected(String user) {
        GaltaTraNativeInterface.user = user;
    }

    public static void fontSelected(String fontName) {
        GaltaTraNativeInterface.fontName = fontName;
    }

    public static void resetGame() {
        events.add("reset");
    }
}
