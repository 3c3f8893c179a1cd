package com.dratanex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class ImageCache {
    private final Context context;

    private final File cacheDir;

    private final int size;

    private final BitmapFactory.Options options;

    public ImageCache(Context ctx) {
        // Default: at most 13 files in the "imagecache" folder.
        this(ctx, "imagecache", 13);
    }

    public ImageCache(Context ctx, String folderName, int size) {
        this.context = ctx;
        this.cacheDir = ctx.getDir(folderName, Context.MODE_PRIVATE);
        this.size = size;
        this.options = new BitmapFactory.Options();
        options.inPurgeable = true;
    }

    /**
     * Add a new image to the cache with key url
     *
     * @param url
     * @param image
     */
    public synchronized void put(String url, Bitmap image) {
        if (url != null) {
            // Evicts at most one file per put. With size 13 and 13 files, the oldest goes and the
            // new one makes 13 again; rewriting a url already cached leaves 12.
            cull();

            File file = getFile(url);
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file);
                // JPEG at quality 90, so any transparency is lost.
                image.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            }
            catch (IOException e) {
                LogIt.e(this, e);
            }
            finally {
                if (fileOutputStream != null) {
                    try {
                        // Synced before closing so the bytes are on disk before a later get()
                        // decodes them.
                        fileOutputStream.getFD().sync();
                        fileOutputStream.close();
                    }
                    catch (IOException e) {
                        LogIt.e(this, e);
                    }
                }
            }
        }
    }

    /**
     * Check whether an an image exists in the cache or not
     *
     * @param url
     * @return
     */
    public synchronized boolean has(String url) {
        // A null url is treated as not cached.
        return url == null ? false : getFile(url).exists();
    }

    /**
     * Retrieve an image from the cache
     *
     * @param url
     * @return
     */
    public synchronized Bitmap get(String url) {
        return url == null ? null : getImage(getFile(url));
    }

    /**
     * Gets the url file location by url
     *
     * @param url
     * @return
     */
    public File getFile(String url) {
        // URL-encoding makes each url a single file name, e.g. "a/b" becomes "a%2Fb".
        return new File(cacheDir, URLEncoder.encode(url));
    }

    /**
     * Decode an image from a file
     *
     * @param file
     * @return
     */
    private Bitmap getImage(File file) {
        // Returns null if the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Looks at configuration of the cache and culls out any old files as needed
     */
    private void cull() {
        File[] cachedFiles = cacheDir.listFiles();

        // A size of zero or less turns culling off.
        if (size > 0 && cachedFiles != null && cachedFiles.length >= size) {
            int lru = -1;

            for (int i = 0; i < cachedFiles.length; i++) {
                if (!"..".equals(cachedFiles[i].getName()) && !".".equals(cachedFiles[i].getName())) {
                    // Age is the last write time; reads do not update it.
                    if (lru == -1 || cachedFiles[i].lastModified() < cachedFiles[lru].lastModified()) {
                        lru = i;
                    }
                }
            }

            if (lru != -1) {
                cachedFiles[lru].delete();
            }
        }
    }
}
