package com.galtatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltaTraVideoActivity;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric (the Android host here) the way Android does, from its launcher,
 * against the stand-in servers: the intro video plays to its end, and the screen it leads to is
 * printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long MAX_WAIT_MILLIS = 25000;

    /** The servers run before the app (its application starts with the test). */
    @BeforeClass
    public static void startServers() throws IOException {
        StubProcess.start();
    }

    @AfterClass
    public static void stopServers() throws InterruptedException {
        StubProcess.stop();
    }

    @Test
    public void start() throws Exception {
        GaltatraFrameActivity menu = endVideo(startVideo(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        System.out.println("Screen: " + menu.getClass().getSimpleName());
        System.out.println("  trial button: " + ((Button) menu.findViewById(R.id.trial_button)).getText());
        System.out.println("  learning language: " + GaltaTraApplication.localeManager.getLearningLanguage());
        System.out.println("  cards: " + cardTitles(menu.findViewById(R.id.item_list)));
    }

    /**
     * Launches the intro video activity with the intent.
     */
    public static GaltaTraVideoActivity startVideo(Intent intent) {
        return Robolectric.buildActivity(GaltaTraVideoActivity.class, intent).setup().get();
    }

    /**
     * Plays the video to its end and opens the screen that the video activity starts once the app
     * is ready.
     */
    public static GaltatraFrameActivity endVideo(GaltaTraVideoActivity video) throws InterruptedException {
        ShadowVideoView videoView = shadowOf((VideoView) video.findViewById(R.id.videoView));
        videoView.getOnPreparedListener().onPrepared(new MediaPlayer());
        videoView.getOnCompletionListener().onCompletion(null);
        long end = System.currentTimeMillis() + MAX_WAIT_MILLIS;
        Intent next;
        while ((next = shadowOf(video).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        if (next == null) {
            throw new IllegalStateException("the intro video led nowhere");
        }
        return Robolectric.buildActivity(GaltatraFrameActivity.class, next).setup().get();
    }

    /**
     * The title of every card of the list, in order; padding items are empty.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<String> cardTitles(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            TextView title = holder.itemView.findViewById(R.id.card_title);
            titles.add(title != null ? title.getText().toString() : "");
        }
        return titles;
    }
}
