package org.apache.cordovaIA;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import java.security.InvalidParameterException;

/**
 * Tracks the vertical scroll range of a web view and compares it with the web view's content height.
 */
public class InterAppContentScrollManager {
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private final WebView webView;
    private int maxScrollRange = 0;
    private int verticalScrollRange = 0;
    private int currentContentHeight = 1;

    /**
     * Rejects a null web view. Display metrics are read once here, so later display changes are
     * not picked up.
     */
    public InterAppContentScrollManager(WebView webView) throws InvalidParameterException {
        if (webView == null) {
            throw new InvalidParameterException("webView parameter cannot be null");
        }

        this.webView = webView;

        // find the current metrics for the display
        WindowManager windowManager = (WindowManager) this.webView.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    public void setVerticalScrollRange(int value) {
        verticalScrollRange = value;

        // we don't want the max current scroll range to shrink
        if (maxScrollRange < verticalScrollRange) {
            // maxScrollRange only ever grows.
            maxScrollRange = verticalScrollRange;
        }

        // convert the vertical scroll range to density-independent pixels
        if (displayMetrics == null) {
            currentContentHeight = 1;
        } else {
            // Pixels to dp, truncated: a range of 1501 at density 2.0 gives 750.
            currentContentHeight = (int) (verticalScrollRange / displayMetrics.density);
        }
    }

    public int getCurrentContentHeight() {
        return currentContentHeight;
    }

    // true when the web view's content height is within one of the computed content height
    public boolean IsContentHeightEquivalent() {
        int wvch = webView.getContentHeight();

        // The ±1 margin covers truncation; a computed 750 accepts 749 through 751.
        return ((wvch >= (currentContentHeight - 1)) && (wvch <= (currentContentHeight + 1)));
    }
}
