/*
 * Shows the end-user agreement, read from the raw eula resource, as HTML in a WebView placed
 * inside the layout's scroll view. Pressing the agree button closes the screen through finish(int)
 * with result code 1, so a caller that started it for result can tell agreement apart from other
 * ways of leaving.
 */
package com.belvarex.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import com.dratanex.util.IOUtil;
import com.belvarex.mobile.nlnl.R;

import java.io.IOException;
import java.io.InputStream;

public class WWAppAgreement extends WWActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
        setContentView(R.layout.appagreement);
        
        Button wrkBtnAgree = (Button) findViewById(R.id.AgreeButton);

        wrkBtnAgree.setOnClickListener(
        	new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			WWAppAgreement.this.finish(1);
        		}
        	}
        );
        
        WebView html = new WebView(this);
        html.getSettings().setDefaultTextEncodingName("UTF-8");
        InputStream is = getResources().openRawResource(R.raw.eula);
        String rawText = "";
        try {
        	rawText = IOUtil.readAsString(is);
        } catch (IOException e) {
        	// fails gracefully -- rawText remains ""
        }
        // The null base URL and the explicit UTF-8 encoding render the raw text as HTML. If
        // reading failed, the view just shows empty content.
        html.loadDataWithBaseURL(null, rawText, "text/html", "UTF-8", null);

        ScrollView scrlView = (ScrollView) findViewById(R.id.ScrollView01);
        // The WebView is created in code and added here, so the layout's ScrollView must have no
        // child yet.
        scrlView.addView(html);
	}
	
	/**
	 * Sets the given result code before finishing.
	 */
	public void finish(int rc) {
		setResult(rc);
		super.finish();
	}
}
