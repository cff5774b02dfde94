/*
 * A WebView that marks page loads as the app's and reports load progress and touch-driven
 * scrolling to listeners. init must run before any navigation. It records the host of the home
 * URL, enables JavaScript and DOM storage, and installs a client that routes same-host links
 * through loadWithHeaders, which adds the query mark and the X-Client header. onPageStarted clears
 * a failure flag that onReceivedError sets, so onPageFinished reports success only when no error
 * arrived since that start. setCallbacks turns raw touch events into one start call and one stop
 * call per gesture.
 */
package de.zalrivel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's web view: loads pages marked as the app's and reports loading and scrolling.
 */
public class MainWebView extends URLCatchWebView {

    private static final String APP_MARK = "x-client=app";
    private static final String APP_HEADER = "X-Client";

    public interface ScrollCallbacks {
        void onScrollStarted();

        void onScrollStopped();
    }

    public interface WebViewListener {
        void onStartLoading(String url);

        void onLoadFinished(boolean success, String url);

        void onReceivedError(int errorCode, String description, String failingUrl);

        void onShareRequest(String url);
    }

    private String homeHost;
    private WebViewListener listener;
    private ScrollCallbacks callbacks;
    private boolean inScroll;
    private boolean loadFailed;

    public MainWebView(Context context) {
        super(context);
    }

    public MainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Marks the URL as requested by the app, once: "x-client=app" is added to its query.
     */
    public static String prepareUrl(String url) {
        // This is a plain substring test: any URL already containing the mark anywhere is returned
        // unchanged, so repeated calls never add it twice.
        if (url.contains(APP_MARK)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + APP_MARK;
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields null, which counts as offline here, just like a network that
        // exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(String homeUrl, WebViewListener webViewListener) {
        // Only the host is kept, so the scheme and path of a link do not matter: http and https
        // links on this host are both caught.
        homeHost = Uri.parse(homeUrl).getHost();
        listener = webViewListener;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the portal's own host are loaded as the app's; others load as they are.
                if (homeHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    loadWithHeaders(url);
                    // Returning true tells the WebView the app has handled the navigation, so it
                    // does not also load the bare, unmarked URL.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset at every page start so that an error from an earlier load cannot mark this
                // one as failed.
                loadFailed = false;
                listener.onStartLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Success is false when onReceivedError flagged a failure at any point since the
                // last onPageStarted.
                listener.onLoadFinished(!loadFailed, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadFailed = true;
                listener.onReceivedError(errorCode, description, failingUrl);
            }
        });
    }

    public void loadWithHeaders(String url) {
        Map<String, String> headers = new HashMap<String, String>();
        // The header goes along with the query mark, so the page is marked both ways on each load
        // made by the app.
        headers.put(APP_HEADER, "app");
        loadUrl(prepareUrl(url), headers);
    }

    /**
     * A touch going down or moving starts a scroll; lifting or cancelling it stops the scroll.
     */
    public void setCallbacks(ScrollCallbacks scrollCallbacks) {
        callbacks = scrollCallbacks;
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // inScroll keeps the stream of ACTION_MOVE events from repeating
                        // onScrollStarted; only the first down or move of a gesture triggers it.
                        if (!inScroll) {
                            inScroll = true;
                            callbacks.onScrollStarted();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (inScroll) {
                            inScroll = false;
                            callbacks.onScrollStopped();
                        }
                        break;
                    default:
                }
                // Returning false leaves the event to the WebView, so it still scrolls and handles
                // taps itself.
                return false;
            }
        });
    }
}
