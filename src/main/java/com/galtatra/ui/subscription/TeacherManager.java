/*
 * Registers the device with a backend, or revalidates its stored credentials, when the app starts,
 * and records whether the user has teacher access. checkOnStart calls register on first start and
 * checkValidation otherwise. Each of these runs on its own single-thread executor, builds a query
 * URL by hand, waits for a DownloadFile result and parses it into a Gson JsonObject. Results go
 * into the application's credential store (sub, id, teacher validity) and, through
 * saveOnboardingData, into onboarding settings and dynamic cards. The static initialized flag is
 * the shared state that other code polls through isInitialized; inappDebug, which reports purchase
 * state to a debug endpoint, also sets it.
 */
package com.galtatra.ui.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.galtatra.GaltaTraApplication;
import com.galtatra.utils.DynamicCardUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.OnboardingUtil;
import com.galtatra.utils.keychain.KeyChainException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TeacherManager {

    private final static String TAG = "TeacherManager";

    private static final String BASE_URL = "https://backend.example/";
    private static final String REGISTER_URL = "api/register.php?";
    private static final String VALIDATION_URL= "api/index.php?";
    private static final String DEBUG_URL = "api/debug-iap.php?";
    private static final String REGISTRATION_KEY = "id";
    private static final String IDFV_KEY = "idfv";
    private static final String LANGUAGE_SETTING_KEY = "language_setting";
    private static final String APP_LANGUAGE_SETTING_KEY = "app_language_setting";
    private static final String LANGUAGE_CODE_KEY = "language_code";
    private static final String DEVICE_KEY = "device";
    private static final String APP_VERSION_KEY = "app_version";
    private static final String SUB_KEY = "sub";
    private static final String APP_CODE_KEY = "app_code";
    private static final String FULL_VERSION_KEY = "full_version";
    private static final String TEACHER_STATUS_KEY = "status";

    /**
     * The only status value counted as teacher access. The match is exact, so any other string,
     * even one differing only in case, counts as not valid.
     */
    private static final String TEACHER_VALID = "access";

    public static final String STUDENT_URL = "https://www.students.example/register/";
    private static final String STUDENT_URL_SCHEME = "www.students.example/register/";

    /**
     * Set to true by register and inappDebug in every outcome, and by checkValidation whenever a
     * response arrives. Nothing here sets it back to false.
     */
    private static boolean initialized = false;

    /**
     * SharedPreferences key in the "lsPrefs" file that counts app starts; checkOnStart is the only
     * code here that increments it.
     */
    private static final String NUMBER_OF_STARTS = "numberOfStarts";

    /**
     * Keys read from the register or validation response, which saveOnboardingData hands to
     * OnboardingUtil and DynamicCardUtil.
     */
    private static final String SHOW_SCREEN_KEY = "showScreen";
    private static final String SHOW_CLOSE_BUTTON_KEY = "showCloseButton";
    private static final String URL_TO_SHOW_KEY = "urlToShow";
    private static final String IS_FULL_SCREEN_KEY = "full_screen";
    private static final String IS_PORTRAIT_KEY = "portrait";
    private static final String DYNAMIC_CARDS_KEY = "dynamicCards";

    /**
     * Reads the stored credentials (id and sub stay null when none are stored), then either
     * registers or revalidates, and then bumps the start counter. Both network paths only submit
     * work to a background executor, so the method returns at once and the counter is written
     * before any response arrives.
     */
    public static void checkOnStart() {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("lsPrefs", Context.MODE_PRIVATE);
        int starts = prefs.getInt(NUMBER_OF_STARTS, 0);

        CredentialStore.Credentials credentials = GaltaTraApplication.getCredentialStore().getCredentials();

        String id = null;
        String sub = null;

        if (credentials != null) {
            id = credentials.getId();
            sub = credentials.getSub();
        }

        // On first start there are no credentials worth checking, so register asks the server for
        // a new id and sub instead.
        if (LSUserHandlerUtil.isFirstStart()) {
            register();
        } else {
            // With a null callback the result is only written to the credential store.
            checkValidation(id,sub,null);
        }

        // apply() writes in the background. A missing key reads as 0, so the very first start
        // stores 1.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NUMBER_OF_STARTS, starts + 1);
        editor.apply();
    }

    /**
     * Receives the outcome from checkValidation. It is invoked on the executor's background
     * thread, not the UI thread.
     */
    interface TeacherCallback {
        void onCheckedResult(boolean isValidated);
    }

    /**
     * Sends device, language, version and full-version details to the register endpoint. It stores
     * the returned sub, id and access status, then saves any onboarding data in the same response.
     * Every path except a failed credential-store write ends with initialized set to true.
     */
    private static void register() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {

            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append(BASE_URL)
                    .append(REGISTER_URL)
                    .append(IDFV_KEY);

            urlBuilder.append("=");
            urlBuilder.append("");

            urlBuilder.append("&");

            urlBuilder.append(LANGUAGE_SETTING_KEY);
            urlBuilder.append("=");

            // Uses the device system language from Resources.getSystem, not the app's own
            // configuration, e.g. "en".
            String locale = Resources.getSystem().getConfiguration().locale.getLanguage();
            urlBuilder.append(locale);

            urlBuilder.append("&");

            urlBuilder.append(APP_LANGUAGE_SETTING_KEY);
            urlBuilder.append("=");

            // Asset codes are sent with underscores, so "pt-BR" becomes "pt_BR"; the learning
            // language below gets the same conversion.
            String menuLanguageAssetCode = GaltaTraApplication.localeManager.getMenuLanguage().getAssetCode();
            menuLanguageAssetCode = menuLanguageAssetCode.replace("-", "_"); // Replace '-' with '_'.
            urlBuilder.append(menuLanguageAssetCode);

            urlBuilder.append("&");

            urlBuilder.append(LANGUAGE_CODE_KEY);
            urlBuilder.append("=");

            String learningLanguageAssetCode = GaltaTraApplication.localeManager.getLearningLanguage().getAssetCode();
            learningLanguageAssetCode = learningLanguageAssetCode.replace("-", "_"); // Replace '-' with '_'.
            urlBuilder.append(learningLanguageAssetCode);

            urlBuilder.append("&");

            urlBuilder.append(DEVICE_KEY);
            urlBuilder.append("=");
            urlBuilder.append("Android");

            urlBuilder.append("&");

            urlBuilder.append(APP_VERSION_KEY);
            urlBuilder.append("=");
            urlBuilder.append("2.6.1");

            urlBuilder.append("&");

            urlBuilder.append(APP_CODE_KEY);
            urlBuilder.append("=");
            urlBuilder.append("es-ES");

            urlBuilder.append("&");

            urlBuilder.append(FULL_VERSION_KEY);
            urlBuilder.append("=");

            // Sent as the literal "true" or "false"; checkValidation sends the same parameter the
            // same way.
            boolean fullVersion = GaltaTraApplication.getInappHelper().isFullversion();
            urlBuilder.append(fullVersion ? "true" : "false");

            ByteArrayOutputStream response = null;
            String teacherId = null;
            JsonObject result = null;

            try {
                // get() makes this background task wait for the download; a failure inside it
                // surfaces as ExecutionException and is caught below.
                response = new DownloadFile().execute(urlBuilder.toString()).get();

                // With no response, the task marks itself initialized and stops, leaving stored
                // credentials and onboarding data untouched.
                if (response == null) {
                    TeacherManager.initialized = true;
                    return;
                }

                String json = new String(response.toByteArray(), "UTF-8");
                Gson gson = new Gson();

                // An empty body makes Gson return null. The next line then throws
                // NullPointerException, which the RuntimeException catch turns into
                // teacher-not-valid.
                result = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8"))), JsonObject.class);

                // All three fields must be present before anything is stored; if any one is
                // missing, the task only logs and earlier credentials stay. getAsJsonPrimitive
                // throws if a field exists but is not a primitive, which also lands in the catch.
                if (result.getAsJsonPrimitive(SUB_KEY) != null && result.getAsJsonPrimitive(REGISTRATION_KEY) != null && result.getAsJsonPrimitive(TEACHER_STATUS_KEY) != null) {

                    String code = result.getAsJsonPrimitive(SUB_KEY).getAsString();
                    teacherId = result.getAsJsonPrimitive(REGISTRATION_KEY).getAsString();
                    String status = result.getAsJsonPrimitive(TEACHER_STATUS_KEY).getAsString();

                    // Arguments go in the order sub, then id.
                    GaltaTraApplication.getCredentialStore().setCredentials(code, teacherId);

                    if (status.equals(TEACHER_VALID)) {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(true);
                    } else {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(false);
                    }

                    TeacherManager.initialized = true;
                } else {
                    Logger.log(TAG, "no id or sub for this user");

                    TeacherManager.initialized = true;
                }

                // Onboarding data is saved whether or not the credential fields were present, and
                // its own catch keeps bad onboarding keys from failing the registration.
                saveOnboardingData(result);

            } catch (RuntimeException | ExecutionException | InterruptedException | IOException | KeyChainException e) {
                e.printStackTrace();
                Logger.error(TAG, "registration failed");

                // Any failure marks the teacher as not valid. If that write itself throws
                // KeyChainException, initialized stays false.
                try {
                    GaltaTraApplication.getCredentialStore().setTeacherValid(false);

                    TeacherManager.initialized = true;
                } catch (KeyChainException ex) {
                    ex.printStackTrace();
                }
            } finally {
                // Runs on every path, including the early return, so the download buffer is always
                // closed when one exists.
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "Failed to close stream", e);
                    }
                }
            }
        });
    }

    /**
     * Reports the saved and current purchase state, the IAP list and whether a new purchase or
     * restore triggered the report. The response is discarded; the task only waits for it, and
     * then initialized is set in finally whatever the outcome.
     */
    public static void inappDebug(boolean savedState, boolean newState, String listOfIaps, boolean newPurchaseOrRestored) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append(BASE_URL)
                    .append(DEBUG_URL)
                    .append(DEVICE_KEY)
                    .append("=")
                    .append("Android")
                    .append("&")
                    .append(APP_VERSION_KEY)
                    .append("=")
                    .append("2.6.1")
                    .append("&")
                    .append("saved_state")
                    .append("=")
                    .append(savedState)
                    .append("&")
                    .append("current_state")
                    .append("=")
                    .append(newState)
                    .append("&")
                    .append("iap_list")
                    .append("=")
                    .append(listOfIaps)
                    .append("&")
                    .append("new_purchase")
                    .append("=")
                    .append(newPurchaseOrRestored);

            try {
                new DownloadFile().execute(urlBuilder.toString()).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt status so the executor thread still sees it.
                Thread.currentThread().interrupt();
            } finally {
                TeacherManager.initialized = true;
            }
        });
    }

    /**
     * Asks the validation endpoint whether the given id and sub still grant access, stores the
     * answer and reports it to the optional callback. A null id or sub is left out of the query:
     * with id "42" and no sub, the URL ends "...full_version=false&id=42&", trailing ampersand
     * included.
     */
    public static void checkValidation(String id, String sub, TeacherCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append(BASE_URL).append(VALIDATION_URL)
                    .append(APP_VERSION_KEY)
                    .append("=")
                    .append("2.6.1")
                    .append("&")
                    .append(APP_CODE_KEY)
                    .append("=");

            urlBuilder.append("es-ES")
                    .append("&")
                    .append(FULL_VERSION_KEY)
                    .append("=");

            boolean fullVersion = GaltaTraApplication.getInappHelper().isFullversion();
            urlBuilder.append(fullVersion ? "true" : "false")
                    .append("&");

            if (id != null) {
                urlBuilder.append(REGISTRATION_KEY)
                        .append("=")
                        .append(id)
                        .append("&");
            }
            if (sub != null) {
                urlBuilder.append(SUB_KEY)
                        .append("=")
                        .append(sub)
                        .append("&");
            }

            String url = urlBuilder.toString();

            ByteArrayOutputStream response = null;
            String status;
            JsonObject result = null;

            try {
                response = new DownloadFile().execute(url).get();

                // A null download ends the task here. initialized, the stored validity and the
                // callback are all left as they were.
                if (response == null) {
                    return;
                }

                String json = new String(response.toByteArray(), "UTF-8");
                Gson gson = new Gson();

                result = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8"))), JsonObject.class);

                // Only the status field is needed. A null parse result or a missing status stores
                // not-valid without invoking the callback.
                if (result != null && result.getAsJsonPrimitive(TEACHER_STATUS_KEY) != null) {

                    status = result.getAsJsonPrimitive(TEACHER_STATUS_KEY).getAsString();

                    boolean teacherIsValid = status.equals(TEACHER_VALID);

                    Logger.log(TAG, "teacher login result: " + (teacherIsValid ? "valid" : "not valid"));

                    if (teacherIsValid) {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(true);
                    } else {
                        GaltaTraApplication.getCredentialStore().setTeacherValid(false);
                    }

                    // Set before the callback runs, so callback code that checks isInitialized
                    // sees true.
                    TeacherManager.initialized = true;

                    if (callback != null) {
                        callback.onCheckedResult(status.equals(TEACHER_VALID));
                    }
                } else {
                    Logger.error(TAG, "no id or sub for this user");

                    TeacherManager.initialized = true;

                    GaltaTraApplication.getCredentialStore().setTeacherValid(false);
                }

                // Also runs when result is null; the catch inside saveOnboardingData then absorbs
                // the NullPointerException.
                saveOnboardingData(result);

            } catch (RuntimeException | ExecutionException | InterruptedException | KeyChainException | UnsupportedEncodingException e) {
                // Unlike register, a failure here leaves the stored teacher validity as it was and
                // only sets initialized.
                e.printStackTrace();

                TeacherManager.initialized = true;
                Logger.error(TAG, "registration failed");
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "Failed to close stream", e);
                    }
                }
            }
        });
    }

    /**
     * Reads five onboarding values as strings (null when absent) plus the dynamic-card array, and
     * passes them on. Any exception, such as a null result or a dynamicCards value that is not an
     * array, is logged and swallowed. If DynamicCardUtil fails, the onboarding values saved just
     * before stay saved.
     */
    private static void saveOnboardingData(JsonObject result) {
        try {
            OnboardingUtil.saveOnboardingData(
                    getJsonObject(result, SHOW_SCREEN_KEY),
                    getJsonObject(result, SHOW_CLOSE_BUTTON_KEY),
                    getJsonObject(result, URL_TO_SHOW_KEY),
                    getJsonObject(result, IS_FULL_SCREEN_KEY),
                    getJsonObject(result, IS_PORTRAIT_KEY)
            );

            DynamicCardUtil.saveDynamicCards(result.getAsJsonArray(DYNAMIC_CARDS_KEY));
        } catch (Exception e) {
            Log.e(TAG, "Missing parameter from JSON.", e);
        }
    }

    // Null-safe helper function
    private static String getJsonObject(JsonObject result, String key) {
        // Returns the primitive's string form, so a boolean true comes back as "true". A missing
        // key gives null, but a null result object or a non-primitive value still throws.
        JsonPrimitive jsonPrimitive = result.getAsJsonPrimitive(key);
        return jsonPrimitive != null ? jsonPrimitive.getAsString() : null;
    }

    /**
     * Callers must poll this flag, because nothing notifies them when a request task settles.
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
