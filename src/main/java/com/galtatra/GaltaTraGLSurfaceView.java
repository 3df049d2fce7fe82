/*
 * Hosts a native drawing engine in a GLSurfaceView. setParams stores the launch values and
 * installs the renderer. The renderer records the surface size, and on the first frame after a
 * size is known it initializes the native side with those values and notifies the activity. Each
 * later frame passes the elapsed milliseconds to drawFrame and then sleeps to hold about 30 frames
 * per second. Lifecycle, touch, orientation and menu calls are posted with queueEvent, so they run
 * on the GL thread in turn with the renderer callbacks. That is how they share mIsInitialized,
 * mIsRunning and mLastTime without locks.
 */
package com.galtatra;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GaltaTraGLSurfaceView extends GLSurfaceView {

    public class GaltaTraRenderer implements Renderer {

        /**
         * A new surface while the engine is initialized means native state from the old context is
         * shut down, and the cleared flag makes the next onDrawFrame initialize it afresh.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (mIsInitialized) {
                GaltaTraNativeInterface.shutdown();
                mIsInitialized = false;
            }
        }

        public void onDrawFrame(GL10 gl) {
            // Initialization waits until onSurfaceChanged has replaced the -1 size sentinels. The
            // activity passed to setParams must be a GaltaTraActivity, or the cast after
            // initialize throws ClassCastException.
            if (!mIsInitialized && mWidth != -1 && mHeight != -1) {
                GaltaTraNativeInterface.initialize(mAssetPath, mPrefPath, mWidth, mHeight, mPixelsPerPoint, mIsFullVersion, LSFontUtil.loadFontName(mLanguageFolder, mUser), mStartOrientation, mStartingSet, mLanguageFolder, mSetNumber, mUser);
                mIsInitialized = true;
                mIsRunning = true;
                ((GaltaTraActivity) activity).glViewInitialized();
            }

            if (mIsInitialized && mIsRunning) {
                long timeNow = SystemClock.elapsedRealtime();
                // A negative mLastTime marks the first frame after initialization or resume, so
                // that frame gets a delta of 0 instead of the time since boot.
                if (mLastTime < 0) {
                    mLastTime = timeNow;
                }

                // For example, frames starting at 1000 ms and 1033 ms send drawFrame(33).
                GaltaTraNativeInterface.drawFrame(timeNow - mLastTime);
                mLastTime = timeNow;
                // The time is measured from before the draw. If drawing took 10 ms, the sleep is
                // (long)(33.33 - 10) = 23 ms. Because mLastTime was already set, the next delta
                // includes that sleep. Queued events also wait out the sleep, since they share
                // this thread.
                long timeTaken = SystemClock.elapsedRealtime() - timeNow;
                // 30 fps, 1000/30
                double frameTime = 1000d / 30;
                if (timeTaken < frameTime) {
                    SystemClock.sleep((long) (frameTime - timeTaken));
                }

                int lastGlError;
                // glGetError reports one flag per call, so the loop drains every pending error
                // until it returns GL_NO_ERROR.
                do {
                    lastGlError = GLES10.glGetError();
                    if (lastGlError == GLES10.GL_NO_ERROR) {
                        break;
                    }
                    Logger.error("GaltaTra", "glGetError:  " + lastGlError);
                }while (true);
            }
        }

        /**
         * The size is only taken before initialization. Later size changes are not forwarded here,
         * and orientation reaches the engine through onOrientationChanged instead.
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (!mIsInitialized) {
                mWidth = width;
                mHeight = height;
            }
        }
    }

    private Activity activity;
    private GaltaTraRenderer mRenderer;

    private boolean mIsFullVersion;
    private String mAssetPath;
    private String mPrefPath;
    private float mPixelsPerPoint;

    private boolean touchEnabled = true;
    
    private int mStartOrientation = 0;
    private String mStartingSet = "set1";
    private String mLanguageFolder = "en-US";
    private int mSetNumber = 6;
    private String mUser = "user1";


    /**
     * These three fields are read and written only by the renderer callbacks and queued events,
     * which all run on the GL thread.
     */
    private boolean mIsInitialized = false;
    private boolean mIsRunning = false;
    private long mLastTime = -1;
    /**
     * Last reported touch position in raw pixels, not points.
     */
    private float mPrevX = 0;
    private float mPrevY = 0;

    /**
     * -1 until onSurfaceChanged gives a size before initialization.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    public GaltaTraGLSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setParams(final Activity activity, String assetPath, String prefsPath, float pixelsPerPoint, boolean fullVersion, int startOrientation, String startingSet, String languageFolder, int setNumber, String user) {
        this.activity = activity;
        mAssetPath = assetPath;
        mPrefPath = prefsPath;
        mPixelsPerPoint = pixelsPerPoint;
        mIsFullVersion = fullVersion;
        mStartOrientation = startOrientation;
        mStartingSet = startingSet;
        mLanguageFolder = languageFolder;
        mSetNumber = setNumber;
        mUser = user;

        // Asks for RGBA 8888 with a 16-bit depth buffer and no stencil, on a GLES 1.x context.
        // These settings must precede setRenderer, which GLSurfaceView accepts only once.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setEGLContextClientVersion(1);
        // Keeping the context across pauses lets native GL resources survive, so onPause below
        // only flags the engine as in the background.
        setPreserveEGLContextOnPause(true);
        mRenderer = new GaltaTraRenderer();
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void onPause() {
        super.onPause();
        queueEvent(() -> {
            if (mIsInitialized && mIsRunning) {
                GaltaTraNativeInterface.setInBackground(true);
                // Resetting to -1 keeps the paused duration out of the first delta after resume.
                mLastTime = -1;
                mIsRunning = false;
            }
        });
    }
    
    public void onResume() {
        super.onResume();
        queueEvent(() -> {
            if (mIsInitialized && !mIsRunning) {
                GaltaTraNativeInterface.setInBackground(false);
                mLastTime = -1;
                mIsRunning = true;
            }
        });
    }

    public void onDestroy() {
        // Shuts the engine down and clears every flag. If frames keep arriving with a known size,
        // onDrawFrame would initialize it again.
        queueEvent(() -> {
            if (mIsInitialized) {
                GaltaTraNativeInterface.shutdown();
                mLastTime = -1;
                mIsRunning = false;
                mIsInitialized = false;
            }
        });
        
    }

    /**
     * Every event is consumed, even when touch is disabled or the engine is not yet running.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Coordinates go from pixels to points. For example, x = 300 px with mPixelsPerPoint 2.0
        // sends 150. The GL thread reads a copy: the framework recycles the event once this returns.
        MotionEvent event = MotionEvent.obtain(motionEvent);
        queueEvent(() -> {
            if (mIsInitialized && mIsRunning && touchEnabled) {
                try {
                    // getAction is not masked, so secondary-pointer actions and ACTION_CANCEL
                    // match no case and are dropped.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // Moves of 2 pixels or less on both axes are skipped without updating
                            // the previous point, so small moves build up. For example, (100,100)
                            // to (101,102) is skipped, but a later (101,103) is sent.
                            if (Math.abs(event.getX() - mPrevX) > 2 || Math.abs(event.getY() - mPrevY) > 2) {
                                GaltaTraNativeInterface.touchesMoved(event.getX() / mPixelsPerPoint, event.getY() / mPixelsPerPoint, mPrevX / mPixelsPerPoint, mPrevY / mPixelsPerPoint);
                                mPrevX = event.getX();
                                mPrevY = event.getY();
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            mPrevX = event.getX();
                            mPrevY = event.getY();
                            GaltaTraNativeInterface.touchesBegan(event.getX() / mPixelsPerPoint, event.getY() / mPixelsPerPoint);
                            break;
                        case MotionEvent.ACTION_UP:
                            mPrevX = event.getX();
                            mPrevY = event.getY();
                            GaltaTraNativeInterface.touchesEnded(event.getX() / mPixelsPerPoint, event.getY() / mPixelsPerPoint);
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    Logger.error("GSSurface", "On touch error: " + e.getCause());
                }
            }
            // Recycling sits outside the check so the copy is released even when the event is
            // dropped.
            event.recycle();
        });

        return true;
    }
    
    /**
     * After this shutdown, the next onDrawFrame re-runs initialize with the current fields,
     * including any value set through setFullVersion.
     */
    protected void onPurchased() {
        queueEvent(() -> {
            if (mIsInitialized) {
                mIsInitialized = false;
                mIsRunning = false;
                GaltaTraNativeInterface.shutdown();
            }
        });
    }

    public void onOrientationChanged(final int orientation) {
        // Negative orientations are dropped before anything is queued.
        if (orientation >= 0) {
            queueEvent(() -> {
                if (mIsInitialized) {
                    GaltaTraNativeInterface.orientationChanged(orientation);
                }
            });
        }
    }

    public void onBackPressed() {
        queueEvent(() -> {
            if (mIsInitialized) {
                GaltaTraNativeInterface.backPressed();
            }
        });
    }

    public void userSelected(String userName) {
        queueEvent(() -> {
            if (mIsInitialized) {
                GaltaTraNativeInterface.userSelected(userName);
            }
        });
    }

    public void fontSelected(String fontName) {
        queueEvent(() -> {
            if (mIsInitialized) {
                GaltaTraNativeInterface.fontSelected(fontName);
            }
        });
    }

    public void resetGame() {
        queueEvent(() -> {
            if (mIsInitialized) {
                GaltaTraNativeInterface.resetGame();
            }
        });
    }

    public boolean isFullVersion() {
        return mIsFullVersion;
    }

    /**
     * The value only reaches native code through initialize, so it takes effect at the next
     * initialization.
     */
    public void setFullVersion(boolean fullVersion) {
        mIsFullVersion = fullVersion;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * The flag is checked when a queued touch runs on the GL thread, not when the touch is
     * received.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }
}
