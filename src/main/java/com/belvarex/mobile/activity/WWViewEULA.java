/*
 * Shows the EULA from the raw eula resource. The text is read into a string and loaded as UTF-8
 * HTML into a WebView built in code and added to the layout's scroll view. An agree button, when
 * the layout has one, just closes the screen.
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

public class WWViewEULA extends WWActivity  {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vieweula);

		ScrollView scrlView = (ScrollView)findViewById(R.id.webscroll);

		WebView html = new WebView(this);

		html.getSettings().setDefaultTextEncodingName("UTF-8");

		InputStream is = getResources().openRawResource(R.raw.eula);

		String rawText = "";
		// A read failure is swallowed, so the WebView then loads an empty page.
		try {
			rawText = IOUtil.readAsString(is);
		}
		catch (IOException e) {
			
		}

		html.loadDataWithBaseURL(null,rawText,"text/html", "UTF-8", null);

		scrlView.addView(html);


		Button button = (Button)findViewById(R.id.AgreeButton);
		if(button != null) {
		    button.setOnClickListener(new View.OnClickListener() {	
                @Override
                public void onClick(View v) {
                    finish(); 
                }
            });
		}
	}

}
