/*
 * Holds one article's text fields and image URLs, and decides whether the article is a special
 * message by looking up its id in a set of ids. The set is built on first use from a bundled raw
 * resource plus an optional file on external storage, one id per line. It is cached in a static
 * soft reference shared by every instance. When the garbage collector clears that reference, the
 * next call rebuilds the set from both sources.
 */
package com.belvarex.mobile.model.legacy;

import android.content.Context;
import android.os.Environment;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.nlnl.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Set;

public class WWArticle implements Serializable {
    /**
     * Null until the first successful load; a soft reference lets memory pressure drop the set,
     * which isSpecialMessage then reloads.
     */
    private static volatile SoftReference<Set<String>> specialMessageIdSet;

    private long id;
    private String title;
    private String link;
    private String description;
    private String guid;
    private String pubdate;
    private String author;
    private String subcategory;
    private String category;
    private String quote;

    private String imageUrl;
    private String largeImageUrl;

    /**
     * Only the id and title are set here; every other field stays null until its setter runs.
     */
    public WWArticle(long _id, String _title) {
        setId(_id);
        setTitle(_title);
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    public void setLargeImageUrl(String largeImageUrl) {
        this.largeImageUrl = largeImageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public synchronized boolean isSpecialMessage(Context context) {
        // Both null cases lead to a full reload: either the set was never loaded, or it was loaded
        // and then reclaimed.
        if (specialMessageIdSet == null || specialMessageIdSet.get() == null) {
            Set<String> sethold = new HashSet<String>();
            BufferedReader buff = null;
            try {
                buff = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.special_messages)));
                String tmp;
                // Lines are trimmed and blank lines skipped, so padded or empty lines in either
                // source add nothing.
                while ((tmp = buff.readLine()) != null) {
                    tmp = tmp.trim();
                    if (tmp.length() != 0) {
                        sethold.add(tmp);
                    }
                }
                // Closed here because buff is reassigned to the second reader below; the finally
                // block only sees the last reader.
                buff.close();
                // optional extra ids from external storage
                File file = new File(Environment.getExternalStorageDirectory(), "specialmessages.txt");
                if (file.exists()) {
                    buff = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    while ((tmp = buff.readLine()) != null) {
                        tmp = tmp.trim();
                        if (tmp.length() != 0) {
                            // The set removes duplicates, so an id listed in both sources counts
                            // once.
                            sethold.add(tmp);
                        }
                    }
                }
                // The set is published only once both files have been read.
                specialMessageIdSet = new SoftReference<Set<String>>(sethold);
            } catch (IOException ex) {
                LogIt.e(this, ex);
                // If either file fails, nothing is published, this call returns false and the
                // next call retries.
                return false;
            } finally {
                if (buff != null) {
                    try {
                        buff.close();
                    } catch (IOException ex) {
                        LogIt.e(this, ex);
                    }
                }
            }
            // The id is matched as its decimal string: id 42 matches a line reading 42 or a padded
            // 42, but not 042.
            return specialMessageIdSet.get().contains(String.valueOf(getId()));
        }
        else {
            return specialMessageIdSet.get().contains(String.valueOf(getId()));
        }
    }

}
