/*
 * Shows a landscape home screen whose horizontal card carousel snaps to the nearest card, and
 * routes each card tap to a built-in game set, a third-party web game, a switch to English, or the
 * subscription dialog, depending on the card's position and the full-version flag. The snapping
 * depends on one piece of shared state, allPixels: onScrolled adds every horizontal delta to it,
 * and calculatePositionAndScroll and scrollListToPosition turn it into a card index and a distance
 * to scroll. The value is saved and restored with the instance state. After purchases reload,
 * onResume re-snaps once on the next layout. As the purchase callback, the activity restarts after
 * a full-version purchase and otherwise rebuilds the card list.
 */
package com.galtatra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galtatra.inapp.PurchaseCallback;
import com.galtatra.model.DynamicCard;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.ThirdPartyGameActivity;
import com.galtatra.ui.cardlist.CardListAdapter;
import com.galtatra.ui.cardlist.CardType;
import com.galtatra.ui.cardlist.CenterZoomLayoutManager;
import com.galtatra.ui.cardlist.OnItemTouchListener;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.onboarding.StartDialogStep2;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.DynamicCardUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.Logger;
import com.galtatra.utils.NetworkUtil;
import com.galtatra.utils.OnboardingUtil;
import com.galtatra.utils.PermissionManager;

import java.util.List;

public class GaltatraFrameActivity extends BaseActivity implements PurchaseCallback {

    /**
     * Request code for game launches; onActivityResult drops results that carry it.
     */
    public static final int GAME_ACTIVITY_RESULT = 3125;
    public static final String GAME_ACTIVITY_ORIENTATION_KEY = "orientation";
    public static final String DIALOG_ASSET_TAG = "asset-languageChooserDialog";

    private static final String TAG = "FrameActivity";
    private static final String BUNDLE_LIST_PIXELS = "allPixels";

    private RecyclerView tilesRecycleView;
    private String languageCode = "en-US";

    private StartDialogStep2 facebookCallback;
    /**
     * Static handle to the most recently created instance, set in onCreate; it stays null until
     * the first onCreate has run.
     */
    public static GaltatraFrameActivity activity;
    /**
     * Card width in pixels, read from a dimension resource; it is the step size when converting
     * between scroll offset and card index.
     */
    private float itemWidth;
    private float firstItemWidth;
    /**
     * Half the screen width left over beside one card, so a card at this offset sits centred; e.g.
     * a 1920 px screen and 600 px cards give 660.
     */
    private float padding;
    /**
     * Running sum of every horizontal scroll delta, used as the list's current offset in pixels.
     * It is reset to 0 in onCreate and restored from the bundle on recreation.
     */
    private float allPixels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        setContentView(R.layout.activity_frame);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Language appLang = GaltaTraApplication.localeManager.getMenuLanguage();
        languageCode = appLang.getAssetCode();
        ((Button) findViewById(R.id.trial_button)).setText(LocaleManager.getString(this,appLang , R.string.gamesetselector_startfreetrial));
        // Get width of the screen
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        itemWidth = getResources().getDimension(R.dimen.item_width);
        padding = (size.x - itemWidth) / 2;
        this.firstItemWidth = getResources().getDimension(R.dimen.padding_item_width);
        allPixels = 0;


        tilesRecycleView = findViewById(R.id.item_list);
        CenterZoomLayoutManager categoryLayoutManager = new CenterZoomLayoutManager(getApplicationContext());
        categoryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tilesRecycleView.setLayoutManager(categoryLayoutManager);
        tilesRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Snap to the nearest item once scrolling stops
                synchronized(this){
                    // Snapping only when the list goes idle lets a fling finish first; the smooth
                    // scroll that follows changes the state again and ends in another idle snap,
                    // which lands on the same card.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        calculatePositionAndScroll(recyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This is the only place the offset is tracked, so the snap's own smoothScrollBy
                // also feeds back in here.
                allPixels += dx;
            }
        });

        Language language = GaltaTraApplication.localeManager.getLearningLanguage();
        // Fill the RecyclerView
        List<DynamicCard> dynamicCards = DynamicCardUtil.getDynamicCards(language.getAssetCode());
        final CardListAdapter adapter = new CardListAdapter(this, dynamicCards);

        tilesRecycleView.setAdapter(adapter);
        tilesRecycleView.addOnItemTouchListener(
                new OnItemTouchListener(this, new OnItemTouchListener.OnItemClickListenerAdapter() {
                    @Override
                    public void onItemClick(@NonNull final View view, final int position) {
                        super.onItemClick(view, position);
                        boolean fullVersion = GaltaTraApplication.getInappHelper().isFullversion();

                        // The try card sits just before the dynamic cards; e.g. with 12 items and
                        // 3 dynamic cards it is at position 12 - 2 - 3 = 7.
                        if (CardType.hasTryCard(GaltaTraApplication.localeManager.getLearningLanguage())
                            && position == adapter.getItemCount() - 2 - dynamicCards.size()) {
                            // Tapping the try card switches the learning language to English and
                            // restarts the screen.
                            GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_ENGLISH);
                            restart(false);
                        } else {
                            // Dynamic cards are counted backwards from itemCount - 2; e.g. with 12
                            // items, positions 10, 9 and 8 map to indices 0, 1 and 2.
                            if (!dynamicCards.isEmpty() && (adapter.getItemCount() - 2 - position < dynamicCards.size())) {
                                int thirdPartyIndex = adapter.getItemCount() - 2 - position;
                                DynamicCard dynamicCard = dynamicCards.get(thirdPartyIndex);
                                Log.e(TAG, "thirparty index: " + dynamicCard.getTitle());
                                // Free cards open directly. For paid cards the nested check comes
                                // down to the full-version flag, because getCardFree is already
                                // false there: without the full version the subscription dialog
                                // opens, with it the game opens.
                                if (dynamicCard.getCardFree()) {
                                    showThirdPartyGame(dynamicCard);
                                } else {
                                    if (dynamicCard.getCardFree() || !fullVersion) {
                                        showSubscription(view.getContext(), null, true);
                                    } else {
                                        showThirdPartyGame(dynamicCard);
                                    }
                                }

                            } else {
                                // Built-in cards open with the full version, or without it for
                                // positions in the first half; e.g. with 12 items, positions 0 to
                                // 5 open. The card type is looked up at position - 1, one less
                                // than the adapter position.
                                if (fullVersion || (position < adapter.getItemCount() / 2)) {
                                    Language language = GaltaTraApplication.localeManager.getLearningLanguage();
                                    CardType currentCard = adapter.getCardType(position - 1);
                                    int setToOpen = currentCard.getSetToOpen(language);

                                    // Lifts the landscape lock from onCreate before the game
                                    // starts; onResume sets it again.
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                                    Intent gameIntent = GaltaTraActivity.showActivity(GaltatraFrameActivity.this,
                                            language.getAssetCode(), "set" + setToOpen);
                                    startActivityForResult(gameIntent, GAME_ACTIVITY_RESULT);
                                }

                                // Without the full version, second-half positions open the
                                // subscription dialog instead of the game, so at most one of these
                                // two branches acts on a tap.
                                if (!fullVersion && position >= (adapter.getItemCount() / 2)) {
                                    showSubscription(view.getContext(), null, true);
                                }
                            }
                        }
                    }
                })
        );

        Button buyFullVersionButton = findViewById(R.id.trial_button);
        this.setTrialButtonTitle(buyFullVersionButton);
        buyFullVersionButton.setOnClickListener(v -> {
            showSubscription(v.getContext(), null, true);
        });

        showSubscriptionButton(!GaltaTraApplication.getInappHelper().isFullversion());

        // Runs only on a fresh start, not on recreation from saved state. After 500 ms it snaps to
        // card 1, then shows the legacy onboarding if needed, and only otherwise the subscription
        // onboarding.
        if (null == savedInstanceState) {
            Handler handler = new Handler();
            handler.postDelayed(() ->
                    GaltatraFrameActivity.this.runOnUiThread(() -> {
                        scrollListToPosition(tilesRecycleView, 1);
                        if(OnboardingUtil.shouldShowLegacy(this)) {
                            OnboardingUtil.showLegacyOnboarding(this);
                        } else {
                              if(OnboardingUtil.shouldShowSubscriptionOnboarding(this)) {
                                  showOnboarding(this);
                              }
                        }
                    }),
            500);
        }

        // Fetches the messaging registration token asynchronously; on failure it logs and returns
        // without storing anything.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        Logger.log("Firebase", "FCM registration token: " + token);
                        LSUserHandlerUtil.setDeviceToken(token);
                    }
                });

        // An incoming student registration URL opens the subscription dialog with that URL right
        // away.
        String registerStudentUrl = getIntent().getStringExtra(GaltaTraVideoActivity.STUDENT_REGISTER_URL_KEY);
        if (registerStudentUrl != null) {
            showSubscription(this, registerStudentUrl, true);
        }

        Button languageChooserButton = findViewById(R.id.learning_language_chooser_button);
        languageChooserButton.setBackground(GaltaTraApplication.localeManager.getLearningLanguage().getFlagDrawable(this));
        languageChooserButton.setOnClickListener(view -> {
            // The language chooser opens only when external storage permission is already granted;
            // otherwise this tap only requests the permission.
            if (PermissionManager.checktExternalStoragePermission(this)) {
                GaltatraFrameActivity.this.showLanguageChooserDialog(true);
            } else {
                PermissionManager.requestExternalStoragePermission(this);
            }
        });

        Button settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(view -> {
            showSettings();
        });

        showAppReviewWindowOnStartIfNeeded(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from a game, which lifts the landscape lock
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        GaltaTraApplication.getInappHelper()
                .loadPurchasedItems(() -> this.runOnUiThread(() -> {
                    showSubscriptionButton(!GaltaTraApplication.getInappHelper().isFullversion());
                    RecyclerView recyclerView = findViewById(R.id.item_list);

                    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first, so each registration snaps
                                // only once, on the next layout pass, when the list has its
                                // measured size.
                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                calculatePositionAndScroll(recyclerView);
                                GaltatraFrameActivity.this.findViewById(android.R.id.content).invalidate();
                            }
                        }
                    );
                }));
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved offset is restored so snapping continues from where the list was, instead of
        // from the 0 set in onCreate.
        allPixels = savedInstanceState.getFloat(BUNDLE_LIST_PIXELS);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(BUNDLE_LIST_PIXELS, allPixels);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Game results are dropped without calling super. Other request codes go to the Facebook
        // step callback when one is set, and otherwise to the default handling.
        if (requestCode != GAME_ACTIVITY_RESULT) {
            if (this.facebookCallback != null) {
                this.facebookCallback.onActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Turns the running offset into the nearest card index and snaps to it; it is the inverse of
     * scrollListToPosition.
     */
    final void calculatePositionAndScroll(RecyclerView recyclerView) {
        // Example with 600 px cards, 660 px padding, a 200 px first item and an offset of 1000:
        // 1000 + 660 - 200 = 1460, and 1460 / 600 = 2.43 rounds to card 2.
        float toBeScrolled = allPixels + padding - firstItemWidth;
        int position = Math.round(toBeScrolled / itemWidth);
        if (position < 0) {
            position = 0;
        } else if (position >= recyclerView.getAdapter().getItemCount() - 2) {
            position -= 1;
        }

        scrollListToPosition(recyclerView, position);
    }

    private void scrollListToPosition(RecyclerView recyclerView, int position) {
        // Same numbers as above: card 2 sits at 2 * 600 + 200 - 660 = 740, so from offset 1000 the
        // list scrolls by -260. A zero distance skips the scroll, which would add no delta anyway.
        float location = position * itemWidth + firstItemWidth - padding;
        float toBeScrolled = location - allPixels;
        if (toBeScrolled != 0) {
            recyclerView.smoothScrollBy((int) toBeScrolled, 0);
        }
    }

    /**
     * The trial button is removed from layout entirely (GONE) rather than just hidden.
     */
    private void showSubscriptionButton(boolean show) {
        View subscriptionButton = findViewById(R.id.trial_button);
        subscriptionButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void changeScreenOrientation(int orientation) {
    }

    /**
     * Opens the subscription onboarding dialog, fullscreen-themed when onboarding asks for it, and
     * clears the first-start flag after showing it.
     */
    public void showOnboarding(Context ctx) {
        String urlToOpen = OnboardingUtil.urlToShow();
        SubscriptionDialog subscriptionOnboardingDialog;
        if(OnboardingUtil.isFullScreen()) {
            subscriptionOnboardingDialog = new SubscriptionDialog(ctx,this, urlToOpen,android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        } else {
            subscriptionOnboardingDialog = new SubscriptionDialog(ctx,this, urlToOpen);
        }

        subscriptionOnboardingDialog.setCloseButtonVisible(OnboardingUtil.showCloseButton());
        subscriptionOnboardingDialog.show();
        // The window is resized after show(), so the dialog fills the screen in both theme
        // variants.
        subscriptionOnboardingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        LSUserHandlerUtil.setFirstStartFalse();
    }

    @Override
    public void onPurchased(String productId) {
        // Dismisses the subscription dialog if it is still open, before the button and the list
        // update.
        if (subscriptionDialog != null && subscriptionDialog.isShowing()) {
            subscriptionDialog.dismiss();
        }
        showSubscriptionButton(!GaltaTraApplication.getInappHelper().isFullversion());
        // A full-version purchase restarts the screen. Anything else rebuilds the adapter from
        // freshly loaded dynamic cards and keeps the activity.
        if (GaltaTraApplication.getInappHelper().isFullversion()) {
            restart(true);
        } else {
            Language language = GaltaTraApplication.localeManager.getLearningLanguage();
            List<DynamicCard> dynamicCards = DynamicCardUtil.getDynamicCards(language.getAssetCode());
            final CardListAdapter adapter = new CardListAdapter(this, dynamicCards);
            tilesRecycleView.setAdapter(adapter);
            // A one-pixel nudge after swapping adapters; it also adds 1 to allPixels through
            // onScrolled.
            tilesRecycleView.scrollBy(1, 0);
            this.findViewById(R.id.contentRelativeLayout).invalidate();
            getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
        }
    }

    @Override
    public void onFail(String errorMessage) {
        // A null message shows no alert at all.
        if (errorMessage != null) {
            AlertUtil.showError(getString(R.string.error), errorMessage, this);
        }
    }

    public void setFacebookCallback(StartDialogStep2 callback) {
        this.facebookCallback = callback;
    }

    public static GaltatraFrameActivity getActivity() {
        return activity;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the chosen locale before super, so this activity's
        // resources resolve in that language.
        super.attachBaseContext(GaltaTraApplication.localeManager.setLocale(newBase));
        Logger.log(TAG,"attachBaseContext");
    }

    @Override
    public boolean isInGame() {
        return false;
    }

    public void showThirdPartyGame(DynamicCard dynamicCard) {
        // Third-party games open only with a network connection; otherwise an error titled with
        // the no-internet string and an empty message is shown.
        boolean hasInternetConnection = NetworkUtil.isNetworkAvailable(this);
        if (hasInternetConnection) {
            Intent intent = ThirdPartyGameActivity.showActivity(this, dynamicCard.getLink(), dynamicCard.getCloseVisible());
            startActivity(intent);
        } else {
            AlertUtil.showError(getString(R.string.nointernet_title), "", this);
        }

    }
}
