/*
 * Web view that loads a page and exposes one or two locations and five flags to its JavaScript.
 * Each constructor turns on JavaScript and automatic image loading. loadLocations stores the
 * values, installs a client that reports page completion to the PageLoadedListener, registers a
 * bridge object under the name "android", then loads the URL. The bridge reads the fields at the
 * moment the page calls it, so a later loadLocations changes what an already loaded page sees.
 */
package com.beardedhen.common.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Extending {@link WebView}, this class provides a simple interface for loading locations.
 *
 */
@SuppressWarnings("unused")
@SuppressLint("SetJavaScriptEnabled")
public class LocationWebView extends WebView {

    // Vars used to store related locations
    private Location location;
    /**
     * May be null; the bridge then reports no destination and zero coordinates.
     */
    private Location destination;

    /**
     * Passed to the page as given, with no meaning attached on the Java side.
     */
    private boolean firstOption, secondOption, thirdOption, fourthOption, fifthOption;

    private PageLoadedListener pageLoadedListener;

    public LocationWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    public LocationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public LocationWebView(Context context) {
        super(context);
        initSettings();
    }

    private void initSettings() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadsImagesAutomatically(true);
    }

    /**
     * Loads with no destination and only the first option set.
     */
    public void loadLocation(Location location, String url) {
        loadLocations(location, null, true, false, false, false, false, url);
    }

    public void loadLocations(Location main, Location secondary, boolean firstOption, boolean secondOption,
                              boolean thirdOption, boolean fourthOption, boolean fifthOption, String path) {

        this.location = main;
        this.destination = secondary;

        this.firstOption = firstOption;
        this.secondOption = secondOption;
        this.thirdOption = thirdOption;
        this.fourthOption = fourthOption;
        this.fifthOption = fifthOption;

        // A new client is set on each call and replaces the previous one.
        this.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The listener is read when loading finishes, so setLoadedListener may come after
                // loadLocations.
                if (pageLoadedListener != null) {
                    pageLoadedListener.onPageLoaded();
                }
            }
        });

        // Registered before loadUrl because the interface object becomes visible to pages loaded
        // after it is added.
        addJavascriptInterface(new JsLocationBridge(), "android");
        loadUrl(path);
    }

    public void setLoadedListener(PageLoadedListener listener) {
        this.pageLoadedListener = listener;
    }

    /**
     * Sub Class for allowing access to variables via JavaScript
     */
    private class JsLocationBridge {

        /**
         * Determines if a secondary destination has been supplied.
         *
         * @return {@code true} if a destination has been supplied, {@code false} otherwise.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean hasDestination() {
            return destination != null;
        }

        @JavascriptInterface
        public double getLatitude() {
            // The main location has no fallback, so loadLocations needs a non-null main location
            // before the page asks for it.
            return location.getLatitude();
        }

        @JavascriptInterface
        public double getLongitude() {
            return location.getLongitude();
        }

        @JavascriptInterface
        public double getDestinationLatitude() {
            // 0 stands for absent, so the page needs hasDestination to tell it from a real zero
            // coordinate.
            return destination != null ? destination.getLatitude() : 0;
        }

        @JavascriptInterface
        public double getDestinationLongitude() {
            return destination != null ? destination.getLongitude() : 0;
        }

        @JavascriptInterface
        public boolean isFirstOption() {
            return firstOption;
        }

        @JavascriptInterface
        public boolean isSecondOption() {
            return secondOption;
        }

        @JavascriptInterface
        public boolean isThirdOption() {
            return thirdOption;
        }

        @JavascriptInterface
        public boolean isFourthOption() {
            return fourthOption;
        }

        @JavascriptInterface
        public boolean isFifthOption() {
            return fifthOption;
        }

    }
}
