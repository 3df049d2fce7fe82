package com.galtatra.ui.onboarding;

import android.content.Intent;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.utils.LocaleManager;

/**
 * The legacy first-start onboarding, for when the backend sent none: it offers the free trial.
 * While it is open the menu hands it the results of the screens it led to.
 */
public class StartDialogStep2 extends AppCompatDialog {

    private final GaltatraFrameActivity activity;

    public StartDialogStep2(GaltatraFrameActivity activity) {
        super(activity);
        this.activity = activity;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_start);

        Button trialButton = findViewById(R.id.trial_button);
        trialButton.setText(LocaleManager.getString(activity, GaltaTraApplication.localeManager.getMenuLanguage(),
                R.string.gamesetselector_startfreetrial));
        trialButton.setOnClickListener(view -> activity.showSubscription(activity, null, true));
        findViewById(R.id.closeButton).setOnClickListener(view -> dismiss());
        setOnDismissListener(dialog -> activity.setFacebookCallback(null));
        activity.setFacebookCallback(this);
    }

    /**
     * The user came back from a screen the trial led to (e.g. the account settings): the
     * onboarding has done its part and closes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dismiss();
    }
}
