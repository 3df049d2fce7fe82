/*
 * A full-screen dialog that cannot be cancelled and shows the percentage of a running download, as
 * text and on a tinted progress bar. Callers pass in a DownloadProgress with setDownloadProgress.
 * Its value is drawn once the views exist, and again each time a new object arrives. The instance
 * is kept across rotations, and onAttach refreshes the activity it uses for the keep-screen-on
 * flag and the screen-off receiver. That receiver is registered in onStart, unregistered in
 * onStop, and dismisses the dialog when the screen turns off.
 */
package com.galtatra.ui.languagechooser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galtatra.R;
import com.galtatra.utils.Logger;
import com.galtatra.utils.filedownloader.DownloadProgress;

import java.util.Locale;

public class AssetDownloadDialog extends DialogFragment {

    /**
     * Set by the activity constructor and replaced in onAttach. With the no-argument constructor
     * it stays null until onAttach, which runs before onCreate reads it.
     */
    private Activity activity;
    private TextView currentProgressHolder;
    private ProgressBar currentProgressBar;
    /**
     * Latest progress source; while it is null the dialog shows 0.
     */
    private DownloadProgress downloadProgress;

    /**
     * Used by the system when it re-creates the dialog in a restored process.
     */
    public AssetDownloadDialog() {
        super();
    }

    public AssetDownloadDialog(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // after a rotation, the screen that now shows this kept dialog
        activity = requireActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across rotations, so the running download goes on reporting to this dialog.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            // re-created in a restored process, where no download reports to it
            dismissAllowingStateLoss();
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        setCancelable(false);
        // Added to the host activity's window, so the screen stays on while the download runs.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_asset_download, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        currentProgressHolder = view.findViewById(R.id.current_progress_holder);
        currentProgressBar = view.findViewById(R.id.progress);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the download
        // colour.
        currentProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.download_progesss_color), PorterDuff.Mode.SRC_IN);
        // Draws any progress that was handed in before the views existed.
        updateProgress();
    }

    /**
     * Does nothing until onViewCreated has bound both views, so early calls are harmless. For a
     * progress of 42 the text reads "42 %": the "%%" prints a literal percent sign and the digits
     * follow the default locale.
     */
    private void updateProgress() {
        if (currentProgressHolder != null && currentProgressBar != null) {
            int progress = 0;
            if (downloadProgress != null) {
                progress = downloadProgress.getProgress();
            }
            currentProgressHolder.setText(String.format(Locale.getDefault(), "%d %%", progress));
            currentProgressBar.setProgress(progress);
        }
    }

    /**
     * If the view is not created yet, the object is only stored, and onViewCreated draws it later.
     */
    public void setDownloadProgress(DownloadProgress progressDownload) {
        this.downloadProgress = progressDownload;
        if (currentProgressHolder == null) {
            return;
        }
        // Posting runs the update on the text view's UI thread, whichever thread calls this
        // method.
        currentProgressHolder.post(this::updateProgress);
    }

    /**
     * While the dialog shows, turning the screen off closes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        activity.registerReceiver(screenLockReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart. Skipping it would leave the receiver registered
        // on the activity.
        activity.unregisterReceiver(screenLockReceiver);
        super.onStop();
    }

    /**
     * Only ACTION_SCREEN_OFF reaches it, because of the filter used in onStart. It dismisses on
     * the UI thread with state loss allowed, so a dismiss after state was saved does not throw.
     */
    private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.error("screenLockReceiver", "screen locked");
            // just dismiss
            activity.runOnUiThread(() -> dismissAllowingStateLoss());
        }
    };
}
