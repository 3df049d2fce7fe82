package com.galtatra.ui.subscription;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galtatra.utils.Logger;

/**
 * Web pages load in the view; any other link (mail, store, app links) goes to the activity, which
 * hands it to the app that opens it.
 */
public class LSWebViewClient extends WebViewClient {

    private static final String TAG = "LSWebViewClient";

    private final AppCompatActivity activity;

    public LSWebViewClient(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No app opens " + url, e);
        }
        return true;
    }
}
