/*
 * Shows a bundled raw HTML resource picked by a name from the intent. The name is adjusted per
 * locale, mapped to a raw resource id, read, escaped and loaded into a WebView added to the
 * layout. The screen title comes from a second intent extra.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dratanex.util.IOUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.IOException;
import java.io.InputStream;

public class WWViewRawXML extends WWActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewrawxml);

        RelativeLayout scrlView = (RelativeLayout) findViewById(R.id.webscroll);

        Intent intent = getIntent();

        String passedraw = intent.getStringExtra(getApplicationContext().getPackageName() + ".viewrawxml");

        // Stays -1 when no name was passed; getIdentifier gives 0 for an unknown name. Either way
        // openRawResource throws NotFoundException, which is logged and leaves the page empty.
        int rid = -1;

        // French Canada normalises any casing of Salades_info to that form; other locales map any
        // casing of Salade_info to Salad_info.
        if (LocaleUtil.isFrenchCanada(this)) {
            if (passedraw != null && passedraw.equalsIgnoreCase("Salades_info")) {
                passedraw = "Salades_info";
            }
        } else {
            if (passedraw != null && passedraw.equalsIgnoreCase("Salade_info")) {
                passedraw = "Salad_info";
            }
        }

        if (passedraw != null) {
            // Raw resource names are lowercase. Spain, Sweden and the Netherlands also drop
            // spaces, so "Salad info" looks up "saladinfo".
            if (LocaleUtil.isSpain(getApplicationContext()) || LocaleUtil.isSweden(getApplicationContext())|| LocaleUtil.isNetherlands(getApplicationContext())) {
                rid = this.getResources().getIdentifier(passedraw.replace(" ", "").toLowerCase(), "raw", this.getPackageName());
            } else {
                rid = getResources().getIdentifier(passedraw.toLowerCase(), "raw", getPackageName());
            }
        }

        WebView html = new WebView(this);

        InputStream is;
        String rawText = "";
        try {
            is = getResources().openRawResource(rid);
            rawText = IOUtil.readAsString(is);
        } catch (Resources.NotFoundException nftx) {
            LogIt.e(nftx, nftx.getMessage());
        } catch (IOException iox) {
            LogIt.e(iox, iox.getMessage());
        }
        // loadData reads the text as encoded data, so % and # are percent-encoded and newlines
        // become spaces. Quotes and accented or typographic characters become HTML entities.
        rawText = rawText.replace("\n", " ").replace("%", "%25").replace("#", "%23").replaceAll("\'","&#39;").replaceAll("é","&eacute;").replaceAll("&amp;#233;","&eacute;").replaceAll("º","&deg;").replaceAll("°","&deg;")
                .replaceAll("“","&ldquo;").replaceAll("”","&rdquo;").replaceAll("‘","&lsquo;").replaceAll("’","&rsquo;").replaceAll("ó","&oacute;").replaceAll("í","&iacute;").replaceAll("é","&#233;");
        html.loadData(rawText, "text/html; charset=utf-8", "utf-8");
        scrlView.addView(html);


            if(LocaleUtil.isFrenchCanada(this)&& getIntent().getStringExtra(getApplicationContext().getPackageName() + ".viewrawxmltitle").equalsIgnoreCase("pasta")){
               this.setTitle(R.string.pasta);
            }else{
               this.setTitle(getIntent().getStringExtra(
                       getApplicationContext().getPackageName() + ".viewrawxmltitle"));
            }
    }
}
