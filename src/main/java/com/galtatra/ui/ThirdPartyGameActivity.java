/*
 * Shows a dynamic card's link in a full-screen web view. showActivity only builds the intent with
 * the link and the close flag, and the caller starts it; onCreate then reads both extras back to
 * load the page and to show or hide the close button.
 */
package com.galtatra.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galtatra.R;
import com.galtatra.ui.subscription.LSWebViewClient;

/**
 * A dynamic card's web game, full screen, with a close button when the card asks for one.
 */
public class ThirdPartyGameActivity extends AppCompatActivity {

    private static final String LINK_KEY = "link";
    private static final String CLOSE_VISIBLE_KEY = "closeVisible";

    public static Intent showActivity(Context context, String link, boolean closeVisible) {
        Intent intent = new Intent(context, ThirdPartyGameActivity.class);
        intent.putExtra(LINK_KEY, link);
        intent.putExtra(CLOSE_VISIBLE_KEY, closeVisible);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the subscription dialog's layout, which supplies the webView and closeButton ids
        // found below.
        setContentView(R.layout.dialog_subscription);
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new LSWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(LINK_KEY));
        View closeButton = findViewById(R.id.closeButton);
        // An intent without the flag keeps the close button visible, so the user can still leave
        // the game.
        closeButton.setVisibility(getIntent().getBooleanExtra(CLOSE_VISIBLE_KEY, true) ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(view -> finish());
    }
}
