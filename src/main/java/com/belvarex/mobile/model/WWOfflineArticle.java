/*
 * Describes an article shipped in the app's assets: getLink builds a file URL to an HTML page
 * named after the article id under offline_articles, and getImage decodes a bundled image,
 * returning null when opening the asset fails.
 */
package com.belvarex.mobile.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.WWArticle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WWOfflineArticle extends WWArticle {

    @Override
    public String getLink() {
        return getPath() + String.format("%s.html", getId());
    }

    public static Bitmap getImage(final String imagePath) {
        // Keeps the last separator and what follows it, so a/b/pic.png becomes
        // offline_articles/images/pic.png; a path with no separator gives index -1, and substring
        // then throws.
        final int index = imagePath.lastIndexOf(File.separatorChar);
        final String path = "offline_articles" + File.separatorChar + "images" + imagePath.substring(index);
        Bitmap bitmap = null;
        try (InputStream in = WWApplication.getInstance().getAssets().open(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            LogIt.e(WWOfflineArticle.class, ex);
        }
        return (bitmap);
    }

    private static String getPath() {
        return "file:///android_asset/offline_articles" + File.separatorChar;
    }

    protected WWOfflineArticle() {
        super(0, null);
    }
}
