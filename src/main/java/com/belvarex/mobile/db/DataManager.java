/*
 * Expands a phrase into one synonym group per word. expandSynonyms splits the phrase with a
 * locale-aware word iterator and calls getSynonyms for each word, which reads a comma-separated
 * list from the synonym table, unescapes HTML and trims each entry.
 */
package com.belvarex.mobile.db;

import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.belvarex.mobile.WWApplication;

import java.text.BreakIterator;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DataManager {
	
	public static List<String[]> expandSynonyms(String phrase) {
		List<String[]> synonymList = new LinkedList<String[]>();
		BreakIterator boundary = BreakIterator.getWordInstance(Locale.getDefault());
		boundary.setText(phrase);
		int start = boundary.first();
		// Whitespace-only slices trim to empty and are skipped, so groups follow word order.
		for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
			String word = phrase.substring(start, end).trim();
			if (word.length() != 0) {
				List<String> wordList = new LinkedList<String>();
				Collections.addAll(wordList, getSynonyms(word));
				// A word with no row, e.g. "Dog", comes back as ["dog"], so the original spelling
				// is added: ["dog", "Dog"].
				if (!wordList.contains(word)) {
					wordList.add(word);
				}
				synonymList.add(wordList.toArray(new String[wordList.size()]));
			}
		}
		return synonymList;
	}

	public static String[] getSynonyms(String phrase) {
		phrase = phrase.toLowerCase();

		Cursor cursor = null;
		try {
			cursor = WWApplication.getDatabase().query("SELECT list FROM synonym WHERE word = ?", phrase);
			// Returns from the first row with a non-empty list, and finally still closes the
			// cursor.
			while (null != cursor && cursor.moveToNext()) {
				String synonyms = cursor.getString(cursor.getColumnIndex("list"));
				if (null != synonyms && !TextUtils.isEmpty(synonyms)) {

					String[] synonymsSplit = Html.fromHtml(synonyms).toString().split(",");
					for (int i = 0; i < synonymsSplit.length; i++) {
						synonymsSplit[i] = synonymsSplit[i].trim();
					}

					return synonymsSplit;
				}
			}
		} catch (Exception e) {
			// Query failures are only logged and fall through to the single-word fallback.
			Log.e(DataManager.class.getName(), "Failed getting synonyms for:" + phrase, e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		return new String[] { phrase };
	}

}
