/*
 * Shows a WebView dialog with JavaScript and DOM storage enabled. It loads either a given
 * registration URL or a subscription page whose query string carries the app code, version, device
 * language and the three store prices. The page calls back into the app through
 * JavaScriptInterface, bound as the JavaScript object "Android", to start a purchase, report a
 * restore, store teacher login data or open the review window. Purchase, restore and login end in
 * the host activity's PurchaseCallback.onPurchased. The host activity sits in a static field
 * shared by all instances; show() switches it to landscape, and dismiss() returns a
 * GaltaTraActivity to portrait.
 */
package com.galtatra.ui.subscription;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.BuildConfig;
import com.galtatra.GaltaTraActivity;
import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.inapp.InappHelper;
import com.galtatra.inapp.PurchaseCallback;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.keychain.KeyChainException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SubscriptionDialog extends AppCompatDialog {

    private static final String TAG = "SubscriptionDialog";
    private static final String BASE_URL = "https://www.subscriptions.example/upgrade/index.php?";

    private static final String IDFV_KEY = "idfv";
    private static final String APP_CODE_KEY = "app_code";
    private static final String APP_VERSION_KEY = "app_version";
    private static final String DEVICE_LANG_CODE_KEY = "device_language_code";
    private static final String APP_LANGUAGE_CODE_KEY = "app_code";
    private static final String DEVICE_KEY = "device";

    private static final String MONTH_KEY = "month_price";
    private static final String QUATER_KEY = "quarter_price";
    private static final String YEAR_KEY = "year_price";

    private static final String DEVICE_VALUE = "android";

    /**
     * Also governs the back key: while false, onBackPressed does nothing.
     */
    private boolean closeButtonVisible = true;

    /**
     * Read once in initLayout; when set, it is loaded in place of the built subscription URL.
     */
    private String studentRegistrationUrl = null;

    /**
     * Static, so every dialog shares the activity passed in last; constructors without one use
     * whatever an earlier call set, which may still be null.
     */
    private static AppCompatActivity activity;

    public SubscriptionDialog(@NonNull Context context) {
        super(context);
        initLayout(context);
    }

    public SubscriptionDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initLayout(context);
    }

    public SubscriptionDialog(@NonNull Context context, @NonNull AppCompatActivity act) {
        super(context);
        // Assigned before initLayout because the web client and the JavaScript bridge capture the
        // activity there.
        activity = act;
        initLayout(context);
    }

    public SubscriptionDialog(@NonNull Context context, @NonNull AppCompatActivity act, String studentRegistrationUrl) {
        super(context);
        activity = act;
        // Must also be set before initLayout, which reads it to choose the page to load.
        this.studentRegistrationUrl = studentRegistrationUrl;
        initLayout(context);
    }

    public SubscriptionDialog(@NonNull Context context, @NonNull AppCompatActivity act, String studentRegistrationUrl, int themeResId) {
        super(context, themeResId);
        activity = act;
        this.studentRegistrationUrl = studentRegistrationUrl;
        initLayout(context);
    }

    protected SubscriptionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // initLayout then calls setCancelable(false), so this dialog also ends up not cancelable.
        setCancelable(true);
        initLayout(context);
    }

    private void initLayout(Context context) {
        // remove title; must be done before setContentView
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_subscription);
        // Outside touches and the back key do not cancel it; closing goes through the close button
        // or onBackPressed.
        setCancelable(false);

        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new LSWebViewClient(activity));

        // Enable Javascript
        webView.addJavascriptInterface(new JavaScriptInterface(context, activity), "Android");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        if (studentRegistrationUrl != null) {
            webView.loadUrl(studentRegistrationUrl);
        } else {
            // idfv is always sent empty; each segment ends with "&" so the next key can be
            // appended directly.
            String url = BASE_URL + IDFV_KEY + "=" + ""
                    + "&" + APP_CODE_KEY + "=" + BuildConfig.APP_CODE_VALUE
                    + "&" + APP_LANGUAGE_CODE_KEY + "=" + BuildConfig.APP_CODE_VALUE
                    + "&" + APP_VERSION_KEY + "=" + BuildConfig.VERSION_NAME
                    + "&";

            // Takes the system locale, not the app's configured one, e.g. "de" on a German device.
            String languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();

            url += DEVICE_LANG_CODE_KEY + "=" + languageCode + "&"
                    + DEVICE_KEY + "=" + DEVICE_VALUE + "&";

            try {
                // Each price stays "-" when InappHelper has none for that period.
                String monthValue = "-";
                String quaterValue = "-";
                String yearValue = "-";
                if (InappHelper.getMonthPrice() != null) {
                    monthValue = InappHelper.getMonthPrice().normalizePrice();
                }
                if (InappHelper.getQuaterPrice() != null) {
                    quaterValue = InappHelper.getQuaterPrice().normalizePrice();
                }
                if (InappHelper.getYearPrice() != null) {
                    yearValue = InappHelper.getYearPrice().normalizePrice();
                }
                // Prices are percent-encoded as UTF-8: a value such as "4,99 €" becomes
                // "4%2C99+%E2%82%AC".
                url += MONTH_KEY + "=" + URLEncoder.encode(monthValue, "utf-8") + "&"
                        + QUATER_KEY + "=" + URLEncoder.encode(quaterValue, "utf-8") + "&"
                        + YEAR_KEY + "=" + URLEncoder.encode(yearValue, "utf-8");

                webView.loadUrl(url);
            } catch (RuntimeException | UnsupportedEncodingException e) {
                Logger.error(TAG, "Couldn't load price data.");
                e.printStackTrace();
            }
        }

        View closeButton = findViewById(R.id.closeButton);

        closeButton.setOnClickListener(view -> {
            dismiss();
        });
    }

    public void setActivity(@NonNull AppCompatActivity act) {
        activity = act;
    }

    @Override
    public void onBackPressed() {
        // With the close button hidden, the back key is ignored and the dialog stays open.
        if (closeButtonVisible) {
            // super.onBackPressed already dismisses the dialog, so the following dismiss() relies
            // on the isShowing guard.
            super.onBackPressed();
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Portrait is restored only for GaltaTraActivity hosts, while show() switches any host to
        // landscape.
        if (activity instanceof GaltaTraActivity) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
        // Hides any keyboard the page opened, using the dialog window's token.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // The guard lets dismiss run twice, e.g. from onBackPressed, without calling super.dismiss
        // a second time.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // Needs the static activity to have been set by a constructor or setActivity.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void setCloseButtonVisible(boolean closeButtonVisible) {
        this.closeButtonVisible = closeButtonVisible;
        // Hiding the button also disables the back key through closeButtonVisible.
        findViewById(R.id.closeButton).setVisibility((closeButtonVisible) ? View.VISIBLE : View.GONE);
    }


    private static class JavaScriptInterface {

        private static final String TAG = "JavaScriptInterface";
        Context context;
        /**
         * Captured at construction, so it can differ from the static activity if setActivity is
         * called later.
         */
        AppCompatActivity activity;

        /**
         * Instantiate the interface and set the context
         */
        public JavaScriptInterface(Context c, AppCompatActivity activity) {
            context = c;
            this.activity = activity;
        }

        /**
         * Starts the purchase of the product selected on the web page
         */
        @JavascriptInterface
        public void subscriptSelected(String prodID) {
            // The purchase runs against the static activity, but the result goes to this bridge's
            // own activity, cast to PurchaseCallback.
            if (GaltaTraApplication.getInappHelper().isInappSet()) {
                GaltaTraApplication.getInappHelper().buy(SubscriptionDialog.activity, prodID, (PurchaseCallback) this.activity);
            } else {
                // Without in-app billing set up, the user is asked to open the system settings;
                // only the positive answer has an action.
                AlertUtil.showQuestion(
                        SubscriptionDialog.activity,
                        SubscriptionDialog.activity.getString(R.string.error),
                        SubscriptionDialog.activity.getString(R.string.error_google_account_not_found),
                        (dialog, which) -> {
                            SubscriptionDialog.activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        },
                        null
                );
            }
        }

        @JavascriptInterface
        public void restorePurchase() {
            Logger.log("jsinterface", "restore method called");

            ((PurchaseCallback) this.activity).onPurchased(null);

        }

        @JavascriptInterface
        public void teacherLoggedIn(String loginData) {
            // Expects "sub_id": "abc_42" gives sub "abc" and id "42"; parts after a second
            // underscore are ignored, and input without one throws IndexOutOfBoundsException,
            // caught below, so nothing is stored.
            String[] loginDataSplit = loginData.split("_");
            try {
                // Credentials are stored before validation, and checkValidation takes the id first
                // and the sub second.
                GaltaTraApplication.getCredentialStore().setCredentials(loginDataSplit[0], loginDataSplit[1]);
                TeacherManager.checkValidation(loginDataSplit[1], loginDataSplit[0], success -> {
                    // The callback ignores success and always calls onPurchased, posted to the UI
                    // thread because bridge methods run off it.
                    activity.runOnUiThread(() -> ((PurchaseCallback) this.activity).onPurchased(null));
                });
            } catch (IndexOutOfBoundsException | KeyChainException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showAppReviewWindow() {
            // Runs only on API 21 or later, and the activity must be a GaltatraFrameActivity for
            // the cast to succeed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((GaltatraFrameActivity) activity).showAppReviewWindow();
            }
        }

    }

}
