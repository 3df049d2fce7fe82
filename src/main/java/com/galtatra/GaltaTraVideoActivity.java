/*
 * Start-up screen that plays the bundled intro video while the en-US assets unpack on a background
 * thread. It also keeps a register link taken from a deep link and stores remote app-config values
 * in settings. When the video completes, a timer polls every 500 ms until assets are unpacked and
 * either the teacher and in-app helpers are ready or there is no network. It then opens
 * GaltatraFrameActivity, forwarding the link; after 20 s it opens regardless. finish reports to
 * analytics and the performance trace whether those resources were ready.
 */
package com.galtatra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.galtatra.analytics.AnalyticsManager;
import com.galtatra.ui.LSVideoView;
import com.galtatra.ui.subscription.TeacherManager;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.Logger;
import com.galtatra.utils.MemoryUtil;
import com.galtatra.utils.NetworkUtil;
import com.galtatra.utils.SettingsUtil;
import com.welvelin.android.configuration.appconfig.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GaltaTraVideoActivity extends Activity {
    private LSVideoView videoView;
    private static final String SCREEN_TRACE_NAME = "video_activity_trace";
    /**
     * Started in onCreate and stopped in finish, so it spans the whole start-up wait.
     */
    final Trace screenTrace = FirebasePerformance.getInstance().newTrace(SCREEN_TRACE_NAME);
    public static  final String STUDENT_REGISTER_URL_KEY = "registerStudentUrlKey";

    private static final String TAG = "LSVideo";
    private static final int WAIT_TIME_IN_MILLISEC = 500;
    /**
     * The cap of 20000 ms divided by the 500 ms period allows 40 checks.
     */
    private static final int MAX_WAIT_TIME_IN_MILLISEC = 20000;
    private static final String DEFAULT_VIDEO_LOCATION = "android.resource://com.galtatra.es/raw/introls";
    
    /**
     * Stays null unless a matching deep link carries the register prefix.
     */
    String registerStudent = null;

    int waitingCount = 0;
    /**
     * Volatile because the executor thread writes it while the timer thread reads it.
     */
    volatile boolean assetsUnpacked = false;
    /**
     * Set on the UI thread just before the next activity is launched, and reported by finish.
     */
    boolean openApp = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      screenTrace.start();

      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_video);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      videoView = findViewById(R.id.videoView);
      // init unpack
      ExecutorService unpackExecutor = Executors.newSingleThreadExecutor();
      // shutdown below lets this already submitted task finish but accepts no more.
      unpackExecutor.submit(() -> {
          unpackDefaultLanguage();
      });
      unpackExecutor.shutdown();

      Intent intent = getIntent();
      String action = intent.getAction();
      if (Intent.ACTION_VIEW.equals(action)) {
          Uri uri = intent.getData();
          if (uri != null && uri.getScheme() != null && uri.getScheme().equals("letterschoolfree")) {
              String uriString = uri.toString();

              // Everything after the first occurrence of the prefix becomes the student id, and
              // the URL is rebuilt as prefix plus id, so any text before the prefix is dropped.
              // For example, an id of "abc" gives the prefix followed by "abc".
              if (uriString.contains("https://www.tracing-app.example/register/")) {
                  String registerStudentSubStr = "https://www.tracing-app.example/register/";
                  int registerStudentIndex = uriString.indexOf(registerStudentSubStr);
                  String studentId = uriString.substring(registerStudentIndex + registerStudentSubStr.length());
                  registerStudent = registerStudentSubStr + studentId;
              }
          }
      }

      startVideo();
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // Only on API 21 and later. Each entry under "app" is saved as a string. A non-map "app"
          // would fail the unchecked cast, and a null value makes requireNonNull throw inside the
          // callback.
          AppConfig.getInstance().check(this, "galtatra_enus_android", "live", result -> {
              Map<String, Object> appParams = (Map<String, Object>)result.getParams().get("app");

              if (appParams != null) {
                  for (String key : appParams.keySet())
                  {
                      SettingsUtil.saveConfigString(key, Objects.requireNonNull(appParams.get(key)).toString());
                  }
              }
          });
      }
  }

  
  private void startVideo() {
      Uri uri = Uri.parse(DEFAULT_VIDEO_LOCATION);
      videoView.setVideoURI(uri);
      // The white background is hidden only once the video is prepared.
      videoView.setOnPreparedListener(mp -> {
          mp.setLooping(false);
          videoView.start();
          findViewById(R.id.whiteBg).setVisibility(View.GONE);
      });


      // Polling begins only when playback completes. The first check runs at once with
      // waitingCount 0.
      videoView.setOnCompletionListener(mp -> {
              final Timer timer = new Timer();
              final TimerTask timerTask = new TimerTask() {
                  @Override
                  public void run() {
                      boolean hasTeacher = TeacherManager.isInitialized();
                      boolean hasInapp = GaltaTraApplication.getInappHelper().isInitialized();
                      boolean hasNetwork = NetworkUtil.isNetworkAvailable(GaltaTraVideoActivity.this);
                      // For example, "teacher:true_iap:false_network:true_assets:true".
                      String resources =
                              "teacher:" + (hasTeacher ? "true" : "false") + "_iap:" + (hasInapp ? "true" : "false") + "_network:" + (hasNetwork ? "true" : "false") + "_assets:" + (!assetsUnpacked ? "false" : "true");

                      AnalyticsManager.getInstance().debugAppStartEvents("timer", "check", resources, waitingCount);
                      screenTrace.putAttribute("resources", resources);
                      screenTrace.incrementMetric("check_timer", 1);
                      // The elapsed wait is derived from the tick count, so count 40 gives 20000
                      // ms and meets the cap.
                      int time = waitingCount * WAIT_TIME_IN_MILLISEC;

                      // The cap lets the app open even when assets are not yet unpacked. Offline,
                      // the teacher and in-app helpers are not awaited.
                      if (time >= MAX_WAIT_TIME_IN_MILLISEC || (assetsUnpacked && ((hasInapp && hasTeacher) || !hasNetwork))) {
                          screenTrace.putAttribute("resources_ok", "");

                          AnalyticsManager.getInstance().debugAppStartEvents("timer", "end", resources, waitingCount);

                          // Cancelling here stops further ticks. The launch itself must run on the
                          // UI thread.
                          timer.cancel();

                          runOnUiThread(() -> {
                              openApp = true;
                              Intent intent = new Intent(GaltaTraVideoActivity.this, GaltatraFrameActivity.class);
                              if (registerStudent != null) {
                                  intent.putExtra(STUDENT_REGISTER_URL_KEY, registerStudent);
                              }
                              startActivity(intent);
                              finish();
                          });
                      } else {
                          AnalyticsManager.getInstance().debugAppStartEvents("timer", "increase_count", resources, waitingCount);

                          waitingCount++;

                          Logger.log(TAG, "Waiting for initialization ( " + time + " ms ) (" + MemoryUtil.getMemoryLogString() + ")");
                      }
                  }
              };

              timer.scheduleAtFixedRate(timerTask, 0, WAIT_TIME_IN_MILLISEC);
          }

      );
  }

    /**
     * Unpacks the assets of the default language and creates its prefs folder.
     */
  private void unpackDefaultLanguage() {
      Trace trace = FirebasePerformance.startTrace("unpackDefaultLanguage");
      String assetPath = AssetUnpacker.getAssetPath(this, "en-US");
      String prefPath = AssetUnpacker.getPrefsPath(this, "en-US");

      try {
          AssetUnpacker.unpackAssets(getAssets(), new File(assetPath));
          new File(prefPath).mkdirs();
      } catch (IOException e) {
          e.printStackTrace();
      }
      // Set even when unpacking throws IOException, so the timer wait still ends.
      assetsUnpacked = true;
      trace.stop();
  }

    @Override
    public void finish() {
        boolean hasTeacher = TeacherManager.isInitialized();
        boolean hasInapp = GaltaTraApplication.getInappHelper().isInitialized();
        boolean hasNetwork = NetworkUtil.isNetworkAvailable(GaltaTraVideoActivity.this);
        String resources =
                "teacher:" + (hasTeacher ? "true" : "false") + "_iap:" + (hasInapp ? "true" : "false") + "_network:" + (hasNetwork ? "true" : "false") + "_assets:" + (assetsUnpacked ? "true" : "false");
        Logger.log(TAG, "Close video without open cards: " + resources);
        // Uses the same readiness rule as the timer but without the time cap. For example, opening
        // at the cap with assets still unpacking reports "failed".
        boolean error = !assetsUnpacked || (!((hasInapp && hasTeacher) || !hasNetwork));
        AnalyticsManager.getInstance().debugAppStartEvents("finish", error ? "failed" : "success", resources, waitingCount);
        screenTrace.putAttribute("close_without_open_cards", error ? "true" : "false");
        screenTrace.putAttribute("open_app_called", openApp ? "true" : "false");
        screenTrace.stop();
        super.finish();

    }

    @Override
    public void onBackPressed() { }

    @Override
    protected void onPause() {
        // Forwards pause and resume to the shared in-app helper that the timer checks for
        // readiness.
        GaltaTraApplication.getInappHelper().onPause();
        super.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();
        GaltaTraApplication.getInappHelper().onResume();
    }

}
