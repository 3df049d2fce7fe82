/*
 * Builds a settings dialog with no title; all setup happens in initLayout, which every constructor
 * calls. It reads the menu and learning languages from the shared locale manager, fills the font
 * spinner with fonts for the learning language, and labels the controls in the menu language.
 * Three user buttons switch and save the active user, move the font spinner to that user's saved
 * font and repaint the highlights. Font changes are then stored under the key "user" plus that
 * number. Choosing a menu language saves the new locale and, outside GaltaTraActivity, restarts
 * the frame activity in a fresh task.
 */
package com.galtatra.ui.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.GaltaTraActivity;
import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.FileUtil;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.Logger;
import com.galtatra.utils.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the three users' fonts, menu language, learning language, reset, support and shop.
 * The context is cast to Activity and BaseActivity, so it must be one. Several actions behave
 * differently when it is a GaltaTraActivity.
 */
public class SettingsDialog extends AppCompatDialog {

    private static final String TAG = "SettingsDialog";
    private static final String SUPPORT_URL = "http://www.app-support.example/support";

    private Spinner typefaceSpinner;
    /**
     * Same order as the font spinner's adapter, so a spinner position indexes this list. Lookups
     * use indexOf, so a match depends on how LSTypeface compares.
     */
    private List<LSTypeface> typefaceList;

    private Button user1Button, user2Button, user3Button;
    private Context context;
    /**
     * Each flag turns true on its spinner's first onItemSelected call, which the spinner makes by
     * itself after setup. Only later calls are treated as user choices.
     */
    private boolean languagesLoaded = false;
    private boolean fontsLoaded = false;

    /**
     * Ranges over 1 to 3. It builds the "userN" font key and picks which button is highlighted;
     * the default is replaced by the saved value in initLayout.
     */
    private int selectedUserNumber = 1;

    public SettingsDialog(@NonNull Context context) {
        super(context);
        initLayout(context);
    }

    public SettingsDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initLayout(context);
    }

    protected SettingsDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initLayout(context);
    }

    /**
     * The order matters. The window feature must be requested before setContentView, and
     * typefaceList and selectedUserNumber must be set before the spinners and highlights that read
     * them are built.
     */
    private void initLayout(Context context) {
        this.context = context;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar
        setContentView(R.layout.dialog_settings);

        // transparent background
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Language menuLanguage = GaltaTraApplication.localeManager.getMenuLanguage();
        Language learningLanguage = GaltaTraApplication.localeManager.getLearningLanguage();

        // init fonts
        typefaceList = new ArrayList<>();
        // Fonts depend on the learning language, so each learning language has its own list.
        List<String> fonts = LSFontUtil.getFonts(context, learningLanguage);
        for (String font : fonts) {
            typefaceList.add(new LSTypeface(font, learningLanguage));
        }

        // Read before the buttons are wired, so updateUserSelection highlights the saved user on
        // opening.
        selectedUserNumber = SettingsUtil.getSelectedUserNumber(learningLanguage);

        user1Button = findViewById(R.id.user1Button);
        user1Button.setOnClickListener(view -> {
            // Set before selectFontForUser: moving the spinner can fire its listener, which then
            // saves the shown font under this user's key. If the field were updated later, the
            // font would land under the previous user.
            selectedUserNumber = 1;
            SettingsUtil.setSelectedUserNumber(learningLanguage, 1);
            if (isInGaltatra()) {
                ((GaltaTraActivity) GaltaTraActivity.getActivity()).userSelected("user1");
            }

            // If this user's saved font is not in the list, position 0 is shown, and its font may
            // then be saved for the user through the spinner listener.
            selectFontForUser(learningLanguage, "user1");

            updateUserSelection();

        });
        user2Button = findViewById(R.id.user2Button);
                user2Button.setOnClickListener(view -> {
                    selectedUserNumber = 2;
                    SettingsUtil.setSelectedUserNumber(learningLanguage, 2);
                    if (isInGaltatra()) {
                        ((GaltaTraActivity) GaltaTraActivity.getActivity()).userSelected("user2");
                    }
                    selectFontForUser(learningLanguage, "user2");
                    updateUserSelection();
                });
        user3Button = findViewById(R.id.user3Button);
                user3Button.setOnClickListener(view -> {
                    selectedUserNumber = 3;
                    SettingsUtil.setSelectedUserNumber(learningLanguage, 3);
                    if (isInGaltatra()) {
                        ((GaltaTraActivity) GaltaTraActivity.getActivity()).userSelected("user3");
                    }
                    selectFontForUser(learningLanguage, "user3");

                    updateUserSelection();
                });
        updateUserSelection();
        findViewById(R.id.closeButton).setOnClickListener(view -> dismiss());
        // The dialog closes after handing off to the host's language chooser.
        findViewById(R.id.learningLanguageButton).setOnClickListener(view -> {
            ((BaseActivity)context).openLanguageChooser(false);
            dismiss();
        });
        // Dismisses first, so the dialog is gone even when no app can open the link. In that case
        // startActivity throws ActivityNotFoundException, which is only logged.
        findViewById(R.id.support_button).setOnClickListener(view -> {
            try {
                dismiss();
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL));
                context.startActivity(browse);
            } catch(ActivityNotFoundException e) {
                Log.e(TAG, "Support button - error", e);
            }
        });
        findViewById(R.id.shop_button).setOnClickListener(view -> {
            dismiss();
            ((BaseActivity)context).showSubscription(context, null, false);
        });

        // Uses the context's own resources. The other labels below go through LocaleManager with
        // the menu language.
        String learningLanguageString = context.getString(learningLanguage.getStringResource());
        Button learningLanguageButton = findViewById(R.id.learningLanguageButton);
        learningLanguageButton.setText(learningLanguageString);

        Button resetButton = findViewById(R.id.reset);
        resetButton.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.reset_game));

        Button supportButton = findViewById(R.id.support_button);
        supportButton.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.support));

        Button shopButton = findViewById(R.id.shop_button);
        shopButton.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.shop));

        TextView titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.settings));

        TextView languageTextview = findViewById(R.id.language_textview);
        languageTextview.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.language));

        TextView menuLanguageTextview = findViewById(R.id.menu_lang_textview);
        menuLanguageTextview.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.app_language));

        TextView learningLanguageTextview = findViewById(R.id.learning_language_textview);
        learningLanguageTextview.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.asset_language));

        TextView typefaceTextview = findViewById(R.id.menu_typeface_textview);
        typefaceTextview.setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.LSTypeface));

        Spinner langSpinner = findViewById(R.id.menuLanguageSpinner);
        MenuLanguagesAdapter adapter = new MenuLanguagesAdapter(context, R.layout.spinner_item, Language.getAvailableLanguages());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langSpinner.setAdapter(adapter);
        // The index comes from a fresh getAvailableLanguages list, which has the same order as the
        // adapter's list, so it points at the current menu language.
        langSpinner.setSelection(Language.getAvailableLanguages().indexOf(GaltaTraApplication.localeManager.getMenuLanguage()));
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first call comes from the initial selection and only sets the flag. After
                // that, position i maps straight into the available-languages list, for example i
                // = 1 gives LANGUAGE_PORTUGAL.
                if (languagesLoaded) {
                    // only change it if it's not the first launch (onItemSelected is always called on launch)
                    Language selectedLanguage = Language.getAvailableLanguages().get(i);
                    // Passing false makes setNewLocale dismiss instead of ending the process.
                    setNewLocale(selectedLanguage, false);
                    Logger.log(TAG, "Change menu language to: " + selectedLanguage.getLangCode());
                    dismiss();
                } else {
                    languagesLoaded = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        typefaceSpinner = findViewById(R.id.menuTypefaceSpinner);
        TypefaceAdapter typefaceAdapter = new TypefaceAdapter(context, R.layout.spinner_item, typefaceList);
        typefaceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typefaceSpinner.setAdapter(typefaceAdapter);
        // Shows the font saved for the active user. A saved font not found among this learning
        // language's fonts falls back to the first entry.
        LSTypeface selectedFont = new LSTypeface(SettingsUtil.getSelectedFont(learningLanguage, "user" + selectedUserNumber), learningLanguage);
        int selectedFontPosition = typefaceList.indexOf(selectedFont);
        if (selectedFontPosition == -1) {
            // if not found in list
            selectedFontPosition = 0;
        }
        typefaceSpinner.setSelection(selectedFontPosition);
        typefaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (fontsLoaded) {
                    // only change it if it's not the first launch (onItemSelected is always called on launch)
                    LSTypeface selectedTypeface = typefaceList.get(i);
                    String selectedFont = selectedTypeface.getTypeface();
                    // Reads the field when the selection happens, so with user 2 active the font
                    // is saved under "user2".
                    String user = "user" + selectedUserNumber;
                    SettingsUtil.setSelectedFont(learningLanguage, selectedFont, user);
                    if (isInGaltatra()) {
                        ((GaltaTraActivity) GaltaTraActivity.getActivity()).fontSelected(selectedFont);
                    }
                } else {
                    fontsLoaded = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Outside GaltaTraActivity it deletes the progress files of the saved user and the dialog
        // stays open. Inside it, the running activity resets the game and the dialog closes.
        findViewById(R.id.reset).setOnClickListener(view -> {
            if(!isInGaltatra()) {
                FileUtil.removeProgressFiles(context, SettingsUtil.getSelectedUserNumber(learningLanguage));
            } else {
                ((GaltaTraActivity)GaltaTraActivity.getActivity()).resetGame();
                dismiss();
            }
        });

        // Runs last, once the content view and all its buttons exist.
        setFontFaces();
    }

    /**
     * Same lookup and fallback to position 0 as in initLayout. It is used after a user switch, and
     * the resulting selection change can reach the font listener.
     */
    private void selectFontForUser(Language learningLanguage, String userKey) {
        String selectedFont = SettingsUtil.getSelectedFont(learningLanguage, userKey);
        LSTypeface selectedTypeface = new LSTypeface(selectedFont, learningLanguage);
        int selectedFontPosition = typefaceList.indexOf(selectedTypeface);
        if (selectedFontPosition == -1) {
            // if not found in list
            selectedFontPosition = 0;
        }
        typefaceSpinner.setSelection(selectedFontPosition);
    }

    /**
     * Saves the new menu locale first, so the restarted screens read it. Outside GaltaTraActivity
     * it starts the frame activity with NEW_TASK and CLEAR_TASK, which replaces the current task,
     * then calls restart(false) on the frame activity. A true restartProcess ends the process with
     * System.exit(0); the only call here passes false. It always returns true.
     */
    private boolean setNewLocale(Language language, boolean restartProcess) {
        GaltaTraApplication.localeManager
                .setNewMenuLocale(context, language);

        if(!isInGaltatra()) {
            Intent i = new Intent(context, GaltatraFrameActivity.class);
            GaltatraFrameActivity baseActivity = GaltatraFrameActivity.getActivity();
            baseActivity.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            GaltatraFrameActivity.getActivity().restart(false);
        }

        if (restartProcess) {
            System.exit(0);
        } else {
            dismiss();
        }
        return true;
    }

    /**
     * Applies the same bold font from the raw resource to the three user buttons, the action
     * buttons and three labels.
     */
    private void setFontFaces() {
        Typeface font = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);

        Button user1Button = findViewById(R.id.user1Button);
        user1Button.setTypeface(font);
        Button user2Button = findViewById(R.id.user2Button);
        user2Button.setTypeface(font);
        Button user3Button = findViewById(R.id.user3Button);
        user3Button.setTypeface(font);
        Button supportButton = findViewById(R.id.support_button);
        supportButton.setTypeface(font);
        Button resetButton = findViewById(R.id.reset);
        resetButton.setTypeface(font);
        Button shopButton = findViewById(R.id.shop_button);
        shopButton.setTypeface(font);
        Button learningLanguageButton = findViewById(R.id.learningLanguageButton);
        learningLanguageButton.setTypeface(font);
        TextView titleTextView = findViewById(R.id.title_textview);
        titleTextView.setTypeface(font);
        TextView languageTextview = findViewById(R.id.language_textview);
        languageTextview.setTypeface(font);
        TextView menuLanguageTextview = findViewById(R.id.menu_lang_textview);
        menuLanguageTextview.setTypeface(font);
    }



    /**
     * Resets all three buttons to their normal images, then marks only the selected one as active.
     * A number outside 1 to 3 leaves none highlighted.
     */
    private void updateUserSelection() {
        user1Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid1));
        user2Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid2));
        user3Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid3));

        switch (selectedUserNumber) {
            case 1:
                user1Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid1_active));
                break;
            case 2:
                user2Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid2_active));
                break;
            case 3:
                user3Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid3_active));
                break;
        }
    }

    /**
     * Every close path runs through here, including setNewLocale. On a GaltaTraActivity host it
     * locks the screen to portrait. It hides the keyboard through the decor view's window token
     * before the base dismiss.
     */
    @Override
    public void dismiss() {
        if (context instanceof GaltaTraActivity) {
            ((GaltaTraActivity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        super.dismiss();
    }

    /**
     * Tests the context given to the constructor. The actions it guards then reach the activity
     * through the static GaltaTraActivity.getActivity().
     */
    private boolean isInGaltatra() {
        return this.context instanceof GaltaTraActivity;
    }

}
