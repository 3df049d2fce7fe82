package com.galtatra.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.galtatra.GaltaTraApplication;
import com.galtatra.ui.languagechooser.LanguageChooserDialog;
import com.galtatra.ui.settings.SettingsDialog;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.PermissionManager;
import com.galtatra.utils.SettingsUtil;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * What the main menu and the game screen share: the subscription page, the settings, the
 * language chooser, the trial button's title and the app review.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Asks a restarted screen to show the app review (after a full-version purchase). */
    public static final String SHOW_APP_REVIEW_KEY = "showAppReview";

    protected SubscriptionDialog subscriptionDialog;

    /**
     * Opens the subscription page, or the student registration page when a URL is given, full
     * screen or as a dialog.
     */
    public void showSubscription(Context context, String studentRegistrationUrl, boolean fullScreen) {
        if (fullScreen) {
            subscriptionDialog = new SubscriptionDialog(context, this, studentRegistrationUrl,
                    android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        } else {
            subscriptionDialog = new SubscriptionDialog(context, this, studentRegistrationUrl);
        }
        subscriptionDialog.show();
    }

    /**
     * The title the remote config gives the trial button for the learning language; without one
     * the button keeps its text.
     */
    public void setTrialButtonTitle(Button button) {
        String title = SettingsUtil.getTrialButtonTitle(GaltaTraApplication.localeManager.getLearningLanguage());
        if (title != null) {
            button.setText(title);
        }
    }

    /**
     * Starts this screen anew and closes this one.
     */
    public void restart(boolean showAppReview) {
        Intent intent = new Intent(this, getClass());
        intent.putExtra(SHOW_APP_REVIEW_KEY, showAppReview);
        startActivity(intent);
        finish();
    }

    public void showAppReviewWindowOnStartIfNeeded(Intent intent) {
        if (intent.getBooleanExtra(SHOW_APP_REVIEW_KEY, false)) {
            showAppReviewWindow();
        }
    }

    /**
     * Play's in-app review; Play decides whether it shows.
     */
    public void showAppReviewWindow() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (request.isSuccessful() && !isFinishing()) {
                manager.launchReviewFlow(this, request.getResult());
            }
        });
    }

    public abstract boolean isInGame();

    public void showSettings() {
        new SettingsDialog(this).show();
    }

    /**
     * Without the storage permission this only asks for it; the chooser opens on the next try.
     */
    public void openLanguageChooser(boolean cancelable) {
        if (PermissionManager.checktExternalStoragePermission(this)) {
            showLanguageChooserDialog(cancelable);
        } else {
            PermissionManager.requestExternalStoragePermission(this);
        }
    }

    /**
     * @param cancelable whether the chooser may be closed without a pick
     */
    public void showLanguageChooserDialog(boolean cancelable) {
        new LanguageChooserDialog(this).show(cancelable);
    }
}
