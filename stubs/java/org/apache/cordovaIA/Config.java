/*
 * Stand-in for org.apache.cordovaIA.Config (renamed Cordova-Android 3.x, not in the sources): the
 * white list of the app's res/xml/config.xml, whose <access origin="..."/> patterns ('*' for any
 * text) name the urls a Cordova web view may load.
 */
package org.apache.cordovaIA;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * The url white list; empty (nothing allowed) until init has read config.xml.
 */
public class Config {
    private static final List<Pattern> whiteList = new ArrayList<Pattern>();

    private Config() {
    }

    /**
     * Reads the access origins of the activity's xml/config resource, replacing any read before.
     */
    public static synchronized void init(Activity activity) {
        whiteList.clear();
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        if (id == 0) {
            Log.e("Config", "res/xml/config.xml is missing");
            return;
        }
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "access".equals(xml.getName())) {
                    String origin = xml.getAttributeValue(null, "origin");
                    if (origin != null) {
                        whiteList.add(Pattern.compile(("\\Q" + origin + "\\E").replace("*", "\\E.*\\Q")));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Config", "res/xml/config.xml cannot be read", e);
        } finally {
            xml.close();
        }
    }

    /**
     * True when url matches one of the access origins as a whole.
     */
    public static synchronized boolean isUrlWhiteListed(String url) {
        for (Pattern origin : whiteList) {
            if (origin.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }
}
