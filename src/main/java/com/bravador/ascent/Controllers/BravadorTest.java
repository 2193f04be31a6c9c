/*
 * Test screen hosting a WebView that loads a maps page with JavaScript, DOM storage, database, app
 * cache, file and content access enabled, and geolocation granted without a prompt.
 */
package com.bravador.ascent.Controllers;

import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.ascent.R;

public class BravadorTest extends AppCompatActivity {

    private WebView bravadorWV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bravador_test);

        // Hides the action bar so the WebView fills the screen.
        getSupportActionBar().hide();

        bravadorWV = findViewById(R.id.bravador_webviewtest);


        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        bravadorWV.setWebViewClient(new WebViewClient());
        // Together with overview mode, this honours the page's viewport meta tag and zooms out so
        // the page width fits the screen.
        bravadorWV.getSettings().setUseWideViewPort(true);
        bravadorWV.getSettings().setLoadWithOverviewMode(true);
        bravadorWV.getSettings().setAllowContentAccess(true);
        bravadorWV.setClickable(true);
        bravadorWV.getSettings().supportMultipleWindows();
        bravadorWV.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        bravadorWV.getSettings().setAllowFileAccess(true);

        bravadorWV.getSettings().setJavaScriptEnabled(true);
        bravadorWV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        bravadorWV.getSettings().setAppCacheEnabled(true);
        bravadorWV.getSettings().setGeolocationEnabled(true);

        bravadorWV.getSettings().setDatabaseEnabled(true);
        bravadorWV.getSettings().setDomStorageEnabled(true);

        // Grant geolocation to the page without prompting
        bravadorWV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Arguments are allow = true and retain = false, so the grant is not remembered
                // and this callback runs again on the next request.
                callback.invoke(origin, true, false);
            }
        });


        // The page loads last, after all settings and clients are in place, so the first page load
        // uses them.
        bravadorWV.loadUrl("https://maps.google.com");


    }


}
