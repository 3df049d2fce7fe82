package com.galtatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.stubs.BackendServer;
import com.galtatra.stubs.ConfigServer;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static BackendServer backend;
    static ConfigServer config;
    @org.junit.BeforeClass public static void servers() throws Exception {
        Servers.start();
    }
    @org.junit.AfterClass public static void stopServers() throws Exception { Servers.stop(); }

    @Test
    public void launcherOpensMenu() throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { new Throwable("EXIT " + status).printStackTrace(); System.out.flush(); }
        });
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("DEFAULT HANDLER " + Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<GaltaTraVideoActivity> c = Robolectric.buildActivity(GaltaTraVideoActivity.class, launch).setup();
            GaltaTraVideoActivity video = c.get();
            ShadowVideoView sv = shadowOf((android.widget.VideoView) video.findViewById(R.id.videoView));
            sv.getOnCompletionListener().onCompletion(null);
            long end = System.currentTimeMillis() + 25000;
            Intent next = null;
            while (System.currentTimeMillis() < end && (next = shadowOf(video).getNextStartedActivity()) == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("NEXT: " + next + "");
            GaltatraFrameActivity frame = Robolectric.buildActivity(GaltatraFrameActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = frame.findViewById(R.id.item_list);
            System.out.println("ITEMS: " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
            System.out.println("TITLE " + ((android.widget.Button) frame.findViewById(R.id.trial_button)).getText());
            System.out.println("CARDS " + com.galtatra.utils.DynamicCardUtil.getDynamicCards("en-US").size());
        } finally {
        }
    }
}
