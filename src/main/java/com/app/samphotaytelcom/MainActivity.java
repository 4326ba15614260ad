/*
 * Hosts a web app in a WebView, loading a fixed start URL when the active network has a Wi-Fi,
 * cellular or Ethernet transport and a bundled error page otherwise. A WebViewClient sends
 * main-frame HTTP errors to a bundled error page, with the failing URL encoded as a query
 * parameter. It also hands wa.me links to an external app and strips fragments before loading.
 * lastLoadedUrl and previousUrl are shared between the HTTP-error handler, which records them, and
 * the back-press callback, which can reload previousUrl once WebView history runs out.
 * Swipe-to-refresh reloads the page, and a progress bar follows load progress.
 */
package com.app.samphotaytelcom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Start page; loadUrlSafely drops any fragment from it before loading.
     */
    String webUrl = "https://webapp.example/app/";
    WebView web;
    ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Variabel untuk melacak URL terakhir dan sebelumnya
    private String lastLoadedUrl = null;
    /**
     * Set only in onReceivedHttpError, when a main-frame error URL differs from lastLoadedUrl, and
     * cleared once the back button has reloaded it.
     */
    private String previousUrl = null;
    String encodedUrl = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.myweb);
        WebSettings mywebsettings = web.getSettings();

        mywebsettings.setJavaScriptEnabled(true);
        mywebsettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mywebsettings.setAllowFileAccess(false);
        mywebsettings.setAllowContentAccess(true);
        web.getSettings().setDomStorageEnabled(true);

        // Membersihkan cache WebView saat aplikasi dibuka
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Runs after web is assigned, so its null check passes; passing true also clears
        // disk-cached files on each creation.
        clearWebViewCache();

        // Connectivity is checked only once, here; when it fails, no WebViewClient, swipe listener
        // or progress client is set, and swipeRefreshLayout and progressBar stay null.
        if (isInternetAvailable()) {
            // WebViewClient untuk menangani navigasi dan error
            web.setWebViewClient(new WebViewClient() {

                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                    super.onReceivedHttpError(view, request, errorResponse);

                    String currentUrl = view.getUrl();
                    Log.d("WebViewDebug", "Error encountered for URL: " + currentUrl);

                    Log.e("WebViewError", "Error loading URL: " + currentUrl + " Response: " + errorResponse.getStatusCode());

                    // This check comes after the logging, so sub-resource errors are still logged
                    // but never redirect.
                    if (!request.isForMainFrame()) {  // Hanya tangani error dari main frame
                        Log.d("WebViewDebug", "Ignoring error for sub-resource: " + request.getUrl());
                        return;  // Abaikan error sub-resource
                    }

                    // Without this, an HTTP error reported while the error page is showing would
                    // load the error page again.
                    if (currentUrl.contains("file:///android_asset/error_fix.html")) {
                        Log.d("WebViewDebug", "Already on error page, no further action required.");
                        return;
                    }

                    // History shifts only on a new URL: errors at A then B leave previousUrl = A
                    // and lastLoadedUrl = B, while a second error at B changes neither.
                    if (!currentUrl.equals(lastLoadedUrl)) {
                        previousUrl = lastLoadedUrl;
                        lastLoadedUrl = currentUrl;
                    }


                    if (errorResponse.getStatusCode() == 404) {
                        Log.e("WebViewError", "404 Error - Page not found: " + currentUrl);
                        view.loadUrl("file:///android_asset/error_fix.html?url=" + Uri.encode(currentUrl));
                    } else {

                        view.loadUrl("file:///android_asset/error_fix.html?url=" + Uri.encode(currentUrl));
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Extract fragment from URL
                    Uri uri = Uri.parse(url);
                    String fragment = uri.getFragment();
                    if (fragment != null) {
                        // Inject JavaScript to scroll to the element with the matching id
                        String js = "var element = document.getElementById(" + JSONObject.quote(fragment) + ");"
                                + "if (element) { element.scrollIntoView(); }";
                        web.evaluateJavascript(js, null);
                    }
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    String url = request.getUrl().toString();
                    // Returning true stops the WebView from loading the link after ACTION_VIEW
                    // hands it to another app; contains also matches any host with "wa.me" inside
                    // it.
                    if (uri.getScheme().equals("https") && uri.getHost().contains("wa.me")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                    if (url.contains("#")) {

                        String cleanedUrl = url.split("#")[0];
                        view.loadUrl(cleanedUrl);
                        return true;
                    }

                    // False lets the WebView load the URL itself.
                    return false;
                }
            });

            loadUrlSafely(web, webUrl);


            web.getSettings().setLoadsImagesAutomatically(true);
            // Cache mode switches from LOAD_DEFAULT to LOAD_CACHE_ELSE_NETWORK after the first
            // load has started, so later loads use cached copies, even expired ones, before the
            // network.
            web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


            mywebsettings.setDomStorageEnabled(true);
            mywebsettings.setUseWideViewPort(true);
            mywebsettings.setSaveFormData(true);


            swipeRefreshLayout = findViewById(R.id.swipe);
            swipeRefreshLayout.setOnRefreshListener(() -> {
                web.reload();
                // The refresh spinner is hidden at once rather than when the reload finishes;
                // progressBar shows the real load progress.
                swipeRefreshLayout.setRefreshing(false);
            });

            progressBar = findViewById(R.id.progressBar);

            web.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // The bar is shown only when it is GONE and hidden at 100, so repeated updates
                    // below 100 just move the progress value.
                    if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                    progressBar.setProgress(progress);
                }
            });
        } else {
            // No WebViewClient is set in this branch, so the HTTP-error handling and link rules do
            // not apply to the offline page.
            web.loadUrl("file:///android_asset/error_page.html");
        }

        // Mengatur tombol kembali untuk WebView
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first walks WebView history, then reloads previousUrl once, and otherwise
                // closes the activity.
                if (web.canGoBack()) {
                    web.goBack();
                } else if (previousUrl != null) {
                    // previousUrl is set only by the HTTP-error handler, so without an earlier
                    // main-frame error this branch is skipped and back closes the activity.
                    web.loadUrl(previousUrl);
                    Log.d("WebViewDebug", "Navigating back to previous URL: " + previousUrl);
                    previousUrl = null;
                } else {
                    // Disable this callback so the default back handling closes the activity
                    setEnabled(false);
                    MainActivity.super.onBackPressed();
                }
            }
        });


        // EdgeToEdge draws content under the system bars, so the root view is padded by their
        // insets to keep the WebView clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    /**
     * Checks only the transport type of the active network, not whether it actually reaches the
     * internet; returns false when there is no service, no active network or no capabilities.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network);
                return networkCapabilities != null && (
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        }
        return false;
    }

    private void loadUrlSafely(WebView webView, String url) {
        // split keeps the text before the first '#'; a URL without '#' comes back unchanged as
        // element 0.
        String cleanedUrl = url.split("#")[0];
        webView.loadUrl(cleanedUrl);
        Log.d("WebViewDebug", "Loading URL Safely: " + cleanedUrl);
    }

    private void clearWebViewCache() {
        // Clear WebView cache
        if (web != null) {
            web.clearCache(true);
            Log.d("WebViewDebug", "WebView cache cleared.");
        }
    }
}
