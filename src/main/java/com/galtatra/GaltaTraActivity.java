/*
 * Hosts the game's GL surface view full-screen and feeds it the asset and prefs paths, starting
 * set, language and user that come from the launching intent. showActivity builds the intent whose
 * extras onCreate reads. The static activity and languagePrefix fields are set in onCreate, and
 * activity is cleared in onDestroy, so static callers can reach the live instance. An
 * OrientationEventListener snaps sensor angles to whole degrees, publishes the result in
 * orientationForResult, forwards it to the view and moves the purchase button through
 * setPurchaseButtonOrientation. Lifecycle, purchase, back-press and user, font and reset calls are
 * forwarded to the view, and glViewInitialized swaps the loading spinner for the game.
 */
package com.galtatra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.galtatra.inapp.PurchaseCallback;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.DeviceUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.OrientationHelper;
import com.galtatra.utils.SettingsUtil;

import java.io.File;

public class GaltaTraActivity extends BaseActivity implements PurchaseCallback {
    public static final String TAG = "LSActivity";
    /**
     * Intent extra keys that showActivity writes and onCreate reads back.
     */
    public static final String STARTING_SET_KEY = "startingSet";
    public static final String STARTING_LANGUAGE_KEY = "startingLanguage";
    public static final String IS_PORTAIT_KEY = "isPortraitKey";
    /**
     * Holds the current instance from onCreate until onDestroy and is null otherwise; getActivity
     * and showTrialButton read it.
     */
    private static Activity activity;
    private static String languagePrefix;
    /**
     * The last angle, in degrees, that the orientation listener sent to the GL view;
     * setPurchaseButtonOrientation is called with it on every sensor callback.
     */
    public static int orientationForResult = 0;
    private GaltaTraGLSurfaceView mGLView;
    private Display mDisplay;
    private OrientationEventListener mOrientationListener;
    private String mAssetPath;
    private String mPrefsPath;
    /**
     * The previous snapped angle, reused when the sensor reports a negative orientation, such as
     * when the device lies flat.
     */
    private int lastOrientationInt = 0;
    private int startOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SensorEventListener mAccelerometerListener;

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Only builds the intent; the caller must start it. The orientation extra is the int from
     * OrientationHelper.getScreenOrientation, and onCreate uses it directly as startOrientation.
     */
    public static Intent showActivity(final Activity context, final String startingLanguagePrefix,
                                      final String startingSet) {
        Intent intent = new Intent(context, GaltaTraActivity.class);
        intent.putExtra(STARTING_SET_KEY, startingSet);
        intent.putExtra(STARTING_LANGUAGE_KEY, startingLanguagePrefix);
        intent.putExtra(IS_PORTAIT_KEY, OrientationHelper.getScreenOrientation(context));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent that reaches a copy that isn't the task root is closed at once.
        // Returning early skips all setup below, so mGLView and the listeners stay null, which is
        // why the later methods check them for null.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Registers with the native interface before the view exists; onDestroy undoes both
        // references.
        GaltaTraNativeInterface.setActivity(this);
        activity = this;

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (DeviceUtil.isChromeBook(this)) {
            setContentView(R.layout.activity_galtatra_chromebook);
        } else {
            setContentView(R.layout.activity_galtatra);
        }

        // Without the extra, startOrientation keeps its default of reverse landscape, except on
        // Chromebooks, which start in portrait.
        if (getIntent().hasExtra(IS_PORTAIT_KEY)) {
            startOrientation = getIntent().getIntExtra(IS_PORTAIT_KEY, 0);
        } else if (DeviceUtil.isChromeBook(this)) {
            startOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // Without the extra the language prefix falls back to "en-US".
        if (getIntent().hasExtra(STARTING_LANGUAGE_KEY)) {
            languagePrefix = getIntent().getStringExtra(STARTING_LANGUAGE_KEY);
        } else {
            languagePrefix = "en-US";
        }

        // The listener is enabled before mGLView is looked up, so its callback must cope with a
        // null view.
        setupOrientationListener();

        // Both paths depend on languagePrefix, so they must follow the block that sets it.
        mAssetPath = AssetUnpacker.getAssetPath(this, getLanguagePrefix());
        mPrefsPath = AssetUnpacker.getPrefsPath(this, getLanguagePrefix());

        // Any exception in this block is only logged; the activity carries on, possibly without a
        // configured GL view.
        try {
            new File(mPrefsPath).mkdirs();

            final float density = getResources().getDisplayMetrics().density;
            final boolean isFullVersion = GaltaTraApplication.getInappHelper().isFullversion();
            // With no set extra the game starts at "set1".
            final String setName = getIntent().hasExtra(STARTING_SET_KEY) ? getIntent().getStringExtra(STARTING_SET_KEY) : "set1";
            final Language language = GaltaTraApplication.localeManager.getLearningLanguage();
            mGLView = findViewById(R.id.glSurfaceView);
            mGLView.setParams(
                    this,
                    mAssetPath,
                    mPrefsPath,
                    density,
                    isFullVersion,
                    startOrientation,
                    setName,
                    getLanguagePrefix(),
                    language.getNumberOfSets(),
                    "user" + SettingsUtil.getSelectedUserNumber(language)
            );
            // Only a landscape start moves the button. Any other value leaves the inflated layout
            // in place.
            if (startOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                // A landscape start places the button at 270 degrees, and a reverse-landscape
                // start places it at 90.
                setPurchaseButtonOrientation(OrientationEnum.REVERSE_LANDSCAPE.degree);
            } else if (startOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                setPurchaseButtonOrientation(OrientationEnum.LANDSCAPE.degree);
            }
        } catch (Exception e) {
            Logger.error("GaltaTraActivity", "Can't unpack assets from APK", e);
        }
        // Set up outside the try, so the trial button works even when asset setup failed.
        final Button trialButton = findViewById(R.id.trial_button);
        setTrialButtonTitle(trialButton);
        trialButton.setOnClickListener(v -> showSubscription(this, null, true));
        showAppReviewWindowOnStartIfNeeded(getIntent());
    }

    /**
     * Posts its work to the UI thread, so it may be called from any thread. The purchase button
     * shows only for users without the full version.
     */
    public void glViewInitialized() {
        runOnUiThread(() -> {
            final boolean isFullVersion = GaltaTraApplication.getInappHelper().isFullversion();
            if (!isFullVersion) {
                findViewById(R.id.rotate).setVisibility(View.VISIBLE);
            }
            mGLView.setVisibility(View.VISIBLE);
            // Chromebooks get a single 0-degree update here, because the orientation listener
            // never forwards angles on them.
            if (DeviceUtil.isChromeBook(GaltaTraActivity.this)) {
                mGLView.onOrientationChanged(0);
            }
            findViewById(R.id.loading_progress).setVisibility(View.GONE);
        });
    }

    /**
     * Forwards pause to the view; the view is null when onCreate returned early.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mGLView != null) {
            mGLView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGLView != null) {
            mGLView.onResume();
        }
    }

    /**
     * Clears the static and native references so nothing reaches the destroyed activity, then
     * stops the view, the orientation listener and the accelerometer listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
        GaltaTraNativeInterface.setActivity(null);
        if (mGLView != null) {
            mGLView.onDestroy();
        }
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mAccelerometerListener);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the app's chosen locale to the base context before any resources load, so
        // strings come in that language.
        super.attachBaseContext(GaltaTraApplication.localeManager.setLocale(base));
    }

    /**
     * Closes an open subscription dialog and locks the screen to portrait. It then syncs the view
     * and button with the current purchase state. After a purchase that grants the full version,
     * the review prompt appears 10000 ms (10 s) later.
     */
    @Override
    public void onPurchased(String skuId) {
        if (subscriptionDialog != null && subscriptionDialog.isShowing()) {
            subscriptionDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (mGLView != null) {
            final boolean isFullVersion = GaltaTraApplication.getInappHelper().isFullversion();
            if (isFullVersion) {
                findViewById(R.id.rotate).setVisibility(View.GONE);
                mGLView.setFullVersion(true);
                // runOnUiThread keeps the prompt on the UI thread whatever looper this Handler is
                // bound to.
                new Handler().postDelayed(() -> {
                    runOnUiThread(this::showAppReviewWindow);
                }, 10000);
            } else {
                findViewById(R.id.rotate).setVisibility(View.VISIBLE);
                mGLView.setFullVersion(false);
            }
            mGLView.onPurchased();
            showTrialButton(!GaltaTraApplication.getInappHelper().isFullversion());
        }
    }

    @Override
    public void onFail(final String error) {
        // A null error shows nothing.
        if (error != null) {
            AlertUtil.showError(getString(R.string.error), error, this);
        }
    }

    /**
     * super is never called, so Back never closes the activity here. It reaches the game only
     * while touch is enabled and is ignored otherwise.
     */
    @Override
    public void onBackPressed() {
        if (mGLView != null && mGLView.isTouchEnabled()) {
            mGLView.onBackPressed();
        }
    }

    /**
     * Goes through the static activity reference and does nothing once it is null or finishing.
     */
    public void showTrialButton(final boolean isVisible) {
        runOnUiThread(() -> {
            if (activity != null && !activity.isFinishing()) {
                activity.findViewById(R.id.rotate).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }

        });
    }

    /**
     * With no browser installed, a short toast appears instead of a crash.
     */
    public void openSite(String site) {
        if (!isFinishing()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "There are no browser applications installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static String getLanguagePrefix() {
        return languagePrefix;
    }

    /**
     * Three cases apply on non-Chromebooks. Portrait-default tablets snap the angle to the nearest
     * quarter turn: 100 becomes 90, 200 becomes 180 and 330 becomes 0. Landscape-default tablets
     * map the angle to a 0..360 value in steps of ten. Other devices pass the raw angle through.
     */
    private void setupOrientationListener() {
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mGLView != null && !DeviceUtil.isChromeBook(GaltaTraActivity.this)) {
                    if (DeviceUtil.isTabletDevice(GaltaTraActivity.this) && DeviceUtil.getDeviceDefaultOrientation(GaltaTraActivity.this) == Configuration.ORIENTATION_PORTRAIT) {
                        // A negative angle repeats the last snapped value, and an angle of exactly
                        // 0 falls through every branch and stays 0.
                        if (orientation < 0) {
                            orientation = lastOrientationInt;
                        } else if ((orientation > 0 && orientation < 45) || orientation >= 315) {
                            orientation = 0;
                        } else if (orientation >= 45 && orientation <= 135) {
                            orientation = 90;
                        } else if (orientation > 135 && orientation <= 225) {
                            orientation = 180;
                        } else if (orientation > 225 && orientation < 315) {
                            orientation = 270;
                        }
                        lastOrientationInt = orientation;
                        orientationForResult = orientation;
                        mGLView.onOrientationChanged(orientation);
                    } else if (DeviceUtil.isTabletDevice(GaltaTraActivity.this) && DeviceUtil.getDeviceDefaultOrientation(GaltaTraActivity.this) == Configuration.ORIENTATION_LANDSCAPE) {
                        // A negative angle resolves from the last value: within (250,340) it gives
                        // 270, within (160,250) it gives 180, and above 340 it gives 360. Readings
                        // from 0 to 39 also become 360.
                        if (orientation < 0 && lastOrientationInt > 250 && lastOrientationInt < 340) {
                            orientation = 270;
                        } else if (orientation < 0 && lastOrientationInt < 250 && lastOrientationInt > 160) {
                            orientation = 180;
                        } else if ((orientation >= 0 && orientation < 40) || (orientation < 0 && lastOrientationInt > 340)) {
                            orientation = 360;
                        }
                        lastOrientationInt = orientation;
                        // The integer division drops the remainder before rounding. For example,
                        // 360 gives 270 and 125 gives (35/10)*10 = 30, while 50 gives -40, which
                        // is clamped to 0.
                        orientationForResult = Math.max(0, Math.min(360, Math.round((orientation - 90) / 10) * 10));
                        mGLView.onOrientationChanged(orientationForResult);
                    } else {
                        orientationForResult = orientation;
                        mGLView.onOrientationChanged(orientation);
                    }
                }
                // Runs on every callback, even on Chromebooks and before the view exists; the
                // called method itself skips Chromebooks and angles that aren't exact.
                setPurchaseButtonOrientation(orientationForResult);
            }
        };

        // On Chromebooks an accelerometer listener is also registered at game rate; onDestroy
        // unregisters it.
        if (DeviceUtil.isChromeBook(this)) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mAccelerometerListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER && mGLView == null) {
                    }

                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {

                }
            };
            mSensorManager.registerListener(mAccelerometerListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        // The listener is enabled only when the device can detect orientation.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * Builds fresh layout params for exactly 0, 90, 180 or 270 degrees. It anchors the
     * RotateLayout to the matching edge with a 20-pixel margin, then rotates it by the same angle.
     * Any other angle, such as 360 or 45, returns early and leaves the button as it was.
     * Chromebooks are skipped entirely.
     */
    private void setPurchaseButtonOrientation(int orientation) {
        if (!DeviceUtil.isChromeBook(this)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            RotateLayout rotateLayout = findViewById(R.id.rotate);
            if (orientation == OrientationEnum.LANDSCAPE.degree) {
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.setMargins(0, 0, 20, 0);
            } else if (orientation == OrientationEnum.PORTRAIT.degree) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.setMargins(0, 0, 0, 20);
            } else if (orientation == OrientationEnum.REVERSE_PORTRAIT.degree) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.setMargins(0, 20, 0, 0);
            } else if (orientation == OrientationEnum.REVERSE_LANDSCAPE.degree) {
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.setMargins(20, 0, 0, 0);
            } else {
                return;
            }
            rotateLayout.setLayoutParams(params);
            rotateLayout.setAngle(orientation);
        }

    }

    /**
     * Forwards the user, font and reset requests to the view, and does nothing when the view is
     * missing.
     */
    public void userSelected(String userDir) {
        if (mGLView != null) {
            mGLView.userSelected(userDir);
        }
    }

    public void fontSelected(String fontDir) {
        if (mGLView != null) {
            mGLView.fontSelected(fontDir);
        }
    }

    public void resetGame() {
        if (mGLView != null) {
            mGLView.resetGame();
        }
    }

    /**
     * Always reports that the game is running.
     */
    @Override
    public boolean isInGame() {
        return true;
    }

    /**
     * Maps each screen orientation to the rotation angle, in degrees, that
     * setPurchaseButtonOrientation compares against.
     */
    enum OrientationEnum {
        PORTRAIT(0),
        REVERSE_PORTRAIT(180),
        LANDSCAPE(90),
        REVERSE_LANDSCAPE(270);

        private int degree;

        OrientationEnum(int degree) {
            this.degree = degree;
        }

    }
}
