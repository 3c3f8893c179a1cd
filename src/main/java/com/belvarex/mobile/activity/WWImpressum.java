/*
 * Shows a static HTML page, read from a raw resource, in a WebView that is added to the layout's
 * scroll view.
 */
package com.belvarex.mobile.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.dratanex.util.IOUtil;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.io.InputStream;

public class WWImpressum extends WWActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.impressum);

        ScrollView scrlView = (ScrollView)findViewById(R.id.impressumScroll);
        WebView html = new WebView(this);

        // UTF-8 is set both as the default encoding and in loadDataWithBaseURL so that non-ASCII
        // text renders correctly.
        html.getSettings().setDefaultTextEncodingName("UTF-8");

        InputStream is = getResources().openRawResource(R.raw.impressum);
        String rawText = "";

        try {
            // A read failure is ignored, and loading still goes ahead with rawText's initial
            // value.
            rawText = IOUtil.readAsString(is);
        } catch (IOException e) {
        }

        html.loadDataWithBaseURL(null, rawText, "text/html", "UTF-8", null);

        scrlView.addView(html);
    }
}
