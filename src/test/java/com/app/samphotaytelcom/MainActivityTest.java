/*
 * Checks how MainActivity behaves by faking the active network's transport types, building the
 * activity, and then calling the callbacks it registered directly. These include its WebView
 * client, chrome client, refresh listener, back dispatcher and insets listener. Afterwards each
 * test reads what the shadows recorded: the last loaded URL, the evaluated JavaScript or the
 * started intent. Every test builds its own activity, so no state carries over between tests. The
 * network capabilities must be installed before setup, because they have to be in place when
 * onCreate decides between the app and the offline page.
 */
package com.app.samphotaytelcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL that every online start must load exactly, with no fragment; most tests compare
     * against it or build sub-page URLs from it.
     */
    private static final String APP = "https://webapp.example/app/";

    /**
     * Gives the active network capabilities holding only the given transports, then returns an
     * unstarted controller so a test can still change activity fields before onCreate runs. The
     * tests treat Wi-Fi, cellular and Ethernet as online and Bluetooth alone as offline.
     */
    private static ActivityController<MainActivity> controller(int... transports) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(caps).addTransportType(transport);
        }
        // Registering the capabilities under the active network means a lookup of the current
        // network's capabilities returns exactly these transports.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return Robolectric.buildActivity(MainActivity.class);
    }

    /**
     * setup drives the activity through create, start and resume, so the first page load has
     * already happened when this returns.
     */
    private static MainActivity start(int... transports) {
        return controller(transports).setup().get();
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.myweb);
    }

    /**
     * The WebView engine does nothing here, so calling this client's callbacks by hand stands in
     * for real navigation and errors.
     */
    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static String asset(MainActivity activity, String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A minimal GET request with no headers, no redirect and a user gesture; between tests only
     * the URL and the main-frame flag change.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Delivers a response with the given status and no body or headers, as WebView reports an
     * error status for a request.
     */
    private static void httpError(MainActivity activity, String url, boolean mainFrame, int status) {
        client(activity).onReceivedHttpError(web(activity), request(url, mainFrame),
                new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
    }

    @Test
    public void startOnlineSetsUpWebViewAndLoadsApp() {
        // Each transport gets a fresh activity, so all three online cases must produce the same
        // load and settings.
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET}) {
            WebView web = web(start(transport));
            ShadowWebView shadow = shadowOf(web);
            assertEquals(APP, shadow.getLastLoadedUrl());
            assertTrue(web.getSettings().getJavaScriptEnabled());
            assertTrue(web.getSettings().getDomStorageEnabled());
            // The cache must be cleared with includeDiskFiles set to true; a memory-only clear
            // fails this assertion.
            assertTrue(shadow.wasClearCacheCalled() && shadow.didClearCacheIncludeDiskFiles());
        }
    }

    @Test
    public void startOnlineStripsFragmentFromAppUrl() {
        ActivityController<MainActivity> controller = controller(NetworkCapabilities.TRANSPORT_WIFI);
        // Set before setup so onCreate reads the altered value: "APP#home" must still load as
        // plain APP.
        controller.get().webUrl = APP + "#home";
        assertEquals(APP, shadowOf(web(controller.setup().get())).getLastLoadedUrl());
    }

    @Test
    public void startOfflineLoadsLocalNoConnectionPage() throws Exception {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        // Offline, the activity loads the bundled page instead of APP, and that page must carry
        // the no-connection message.
        assertEquals("file:///android_asset/error_page.html", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(asset(activity, "error_page.html").contains("No internet connection"));
    }

    @Test
    public void mainFrameHttpErrorLoadsErrorPageWithFailedUrl() throws Exception {
        for (int status : new int[] {404, 500}) {
            MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
            httpError(activity, APP, true, status);
            // The failed URL goes into the url query parameter percent-encoded, so ':' becomes %3A
            // and each '/' becomes %2F. The page reads it back with get('url') to offer Try again.
            assertEquals("file:///android_asset/error_fix.html?url=https%3A%2F%2Fwebapp.example%2Fapp%2F",
                    shadowOf(web(activity)).getLastLoadedUrl());
            String page = asset(activity, "error_fix.html");
            assertTrue(page.contains("Try again") && page.contains("get('url')"));
        }
    }

    @Test
    public void subResourceErrorsAndErrorsOnErrorPageLeaveThePage() {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
        // A 404 on a sub-resource such as an image must not replace the page, so the last load
        // stays APP.
        httpError(activity, APP + "logo.png", false, 404);
        assertEquals(APP, shadowOf(web(activity)).getLastLoadedUrl());

        httpError(activity, APP, true, 500);
        String errorPage = shadowOf(web(activity)).getLastLoadedUrl();
        // An error reported for the error page itself must not trigger another error-page load;
        // the URL stays the same, so no chain of error pages builds up.
        httpError(activity, errorPage, true, 404);
        assertEquals(errorPage, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void linksOpenOutsideStripFragmentsOrLoadInWebView() {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
        WebView web = web(activity);

        // A link to another host is handled (true) by firing ACTION_VIEW with the unchanged URL.
        assertTrue(client(activity).shouldOverrideUrlLoading(web, request("https://wa.me/123", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://wa.me/123", intent.getDataString());

        // An in-app link with a fragment is also handled, but by loading it without the fragment:
        // "page#top" loads as "page".
        assertTrue(client(activity).shouldOverrideUrlLoading(web, request(APP + "page#top", true)));
        assertEquals(APP + "page", shadowOf(web).getLastLoadedUrl());

        // A plain in-app link returns false so the WebView loads it itself, and no intent is
        // started.
        assertFalse(client(activity).shouldOverrideUrlLoading(web, request(APP + "other", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void finishedPageWithFragmentScrollsToElement() {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
        WebView web = web(activity);
        // A finished URL without a fragment must run no JavaScript at all.
        client(activity).onPageFinished(web, APP);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // The fragment "section-2" becomes the element id for getElementById, and that element is
        // then scrolled into view.
        client(activity).onPageFinished(web, APP + "page#section-2");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.contains("document.getElementById(\"section-2\")") && js.contains("scrollIntoView()"));
    }

    @Test
    public void pullToRefreshReloadsAndHidesSpinner() throws Exception {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        swipe.setRefreshing(true);
        // Under Robolectric nothing draws, so the spinner's animation never hands the pull on
        // to the listener: call the listener that MainActivity registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One refresh must give exactly one reload and clear the spinner.
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void progressBarShowsWhileLoadingAndHidesAt100() {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        WebView web = web(activity);
        // At 40 the bar is visible and shows 40; only at 100 is it hidden with GONE, not
        // INVISIBLE.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backWalksHistoryThenPreviousUrlThenCloses() {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
        WebView web = web(activity);
        // While the WebView has history, back calls goBack once instead of finishing.
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // With no history, the main-frame errors on APP and then APP+"b" leave the activity a
        // previous URL to return to. The first back reloads APP and keeps the activity open, and
        // the second back, with nothing earlier left, finishes it.
        httpError(activity, APP, true, 500);
        web.loadUrl(APP + "b");
        httpError(activity, APP + "b", true, 500);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // With no history and no recorded errors, the first back finishes right away.
        MainActivity fresh = start(NetworkCapabilities.TRANSPORT_WIFI);
        fresh.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void systemBarInsetsBecomeRootPadding() {
        MainActivity activity = start(NetworkCapabilities.TRANSPORT_WIFI);
        View root = activity.findViewById(R.id.main);
        // Distinct values for the four sides (1, 24, 3, 48) show that each system-bar inset is
        // copied to the matching side of the root padding.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(1, root.getPaddingLeft());
        assertEquals(24, root.getPaddingTop());
        assertEquals(3, root.getPaddingRight());
        assertEquals(48, root.getPaddingBottom());
    }
}
